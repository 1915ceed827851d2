package gov.va.med.fw.report.data.hibernate;

import gov.va.med.fw.persistent.QueryIncrementTracker;
import gov.va.med.fw.persistent.QueryInfo;
import gov.va.med.fw.persistent.ScrollableCallback;
import gov.va.med.fw.persistent.hibernate.AbstractDAOAction;
import gov.va.med.fw.persistent.hibernate.AbstractDAOImpl;
import gov.va.med.fw.persistent.hibernate.ScrollableDAOAction;
import gov.va.med.fw.report.ReportConfiguration;
import gov.va.med.fw.report.data.PostProcessedList;
import gov.va.med.fw.report.data.ReportDataDAO;
import gov.va.med.fw.report.data.ReportDataException;

import java.util.List;

import org.apache.commons.lang.Validate;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * The base class to provide  data access via Hibernate/Spring.
 * Child classes have the following responsibilities:
 *   - they must provide specific implementation for buildQuery() 
 *   - the records must be post processed if neede via a post processed list.
 */
public abstract class HibernateReportDataDAO extends AbstractDAOImpl implements ReportDataDAO {

	private static final long serialVersionUID = 2573263207581367146L;

	private String queryName = null;
	
	/**
	 * Lower bound for the fetch size: getRecords uses the larger of this and maxRecord, e.g.
	 * maxRecord 500 gives 500 and maxRecord 20 gives 100.
	 */
	private int fetchSize = 100; //the default fetch size
	
	//whether the query results are cacheable
	private boolean cacheable = true;
	
	//paginates (or otherwise saves from paginating) a data set basing on the the first/maxNumberOfRecords 
	private boolean paginated = true; 
	
	private boolean postProcessRequired = true;
	
	protected HibernateReportDataDAO() {
	}
	
	
	@Override
	protected void initDao()throws Exception{	
		super.initDao();
	}
	

	public boolean isPostProcessRequired() {
		return postProcessRequired;
	}


	public void setPostProcessRequired(boolean postProcessRequired) {
		this.postProcessRequired = postProcessRequired;
	}


	/**
	 * Sets the size of chunks of data to be feched from the underlying data source.
	 * It might be useful to set this bigger number when a report retrieves lots of data rows from 
	 * the RDBMS.
	 * Otherwise, the default value equals to 100 as per initialization on this class.
	 * 
	 * @param fetchSize 
	 */
	public void setFetchSize(int fetchSize) {
		this.fetchSize = fetchSize;
	}


	/**
	 * Name of a custom Hibernate query  to be executed to retrieve report data.
	 */
	public void setQueryName(String queryName) {
		this.queryName = queryName;
	}


	/**
	 * @param cacheable whether the query results are cacheable
	 */
	public void setCacheable(boolean cacheable) {
		this.cacheable = cacheable;
	}

	/**
	 * @param paginated the paginated to set
	 */
	public void setPaginated(boolean paginated) {
		this.paginated = paginated;
	}

	/**
	 * @return the cacheable
	 */
	public boolean isCacheable() {
		return cacheable;
	}


	/**
	 * @return the fetchSize
	 */
	public int getFetchSize() {
		return fetchSize;
	}


	/**
	 * @return the paginated
	 */
	public boolean isPaginated() {
		return paginated;
	}


	/**
	 * Retrieves report records using the query provided by buildQuery() 
	 * and post processes them if required.
	 */
	public List getRecords(final ReportConfiguration config, final int firstRecord, final int maxRecord) throws ReportDataException {
		// The criteria is checked here, before a session is used, so buildQuery implementations
		// get a configuration whose criteria is not null.
		Validate.notNull(config, "A report configuration must not be NULL");
		Validate.notNull(config.getQueryCriteria(), "A report criteria must not be NULL");
		AbstractDAOAction callback = new AbstractDAOAction(){
			public Object execute(Session session){
				try{

					// With pagination off the row cap is Integer.MAX_VALUE, so every row from
					// firstRecord on is returned. The fetch size is never below maxRecord, so a
					// full page can come in one fetch.
					return buildQuery(config, session)
					.setCacheable(isCacheable())
					.setFirstResult(firstRecord)
					.setMaxResults(isPaginated() ? maxRecord: Integer.MAX_VALUE)
					.setFetchSize(maxRecord > getFetchSize() ? maxRecord : getFetchSize())
					.list();
				} catch(ReportDataException dataex){
					// ReportDataException is wrapped so it can leave execute(Session), which
					// declares no exceptions; the outer catch turns the failure back into a
					// ReportDataException.
					throw new HibernateException("Failed to retrieve a result set in a report dao", dataex);
				}				
			}
			
		};
		List results = null;
		try{
			results = (List)getHibernateTemplate().execute(callback);
			// Post-processing is skipped for an empty result, so postDataRetrieval never receives
			// an empty list. PostProcessedList gets both the processed list and the raw one.
			if(!results.isEmpty() && isPostProcessRequired()){
				results = new PostProcessedList(postDataRetrieval(results, config), results);
			}
			return results;
		} catch(Exception ex){
			throw new ReportDataException("Failed to execute a query to retrieve report data",
					ex);
		}

	}
	
	public void preDataRetrieval(ReportConfiguration config)throws ReportDataException{
		//nothing by default
		//here the position to make a synchronous call to update a data layer before generating a report
		//concurrency must be controlled on a different front (i.e Transactions)
	}
	
	/**
	 * Post processes the result set if this is required by a concrete implementation of ReportDataDAO
	 *  
	 * @param results the data to post-process
	 * @param config the report configuration
	 * @return a post processed list
	 * @throws ReportDataException
	 */	
	public List postDataRetrieval(List results, ReportConfiguration config) throws ReportDataException{
		// By default the same list is returned, so PostProcessedList receives the same instance
		// twice unless a subclass overrides this.
		return results;
	}

	
	protected String getQueryName() {
		return queryName;
	}


	/**
	 * conveniency method to obtain the configured named query.
	 * 
	 * @param session
	 * @return the named query or null if no session is given
	 */
	protected Query getNamedQuery(Session session){
		return getNamedQuery(queryName, session);
	}

	/**
	 * @param name the query name
	 * @param session
	 * @return the named query or null if no session is given
	 */
	protected Query getNamedQuery(String name, Session session) {
		// Gives null instead of throwing when no session is given, so callers must check the
		// result.
		return session != null ? session.getNamedQuery(name): null;
	}
	
	/**
	 * builds a Hibernate query by any given criteria.
	 * @param config The report configuration providing specific report criteria to generate a query
	 * @param session
	 * @return the query to retrieve report data
	 * @throws ReportDataException
	 */
	protected abstract Query buildQuery(ReportConfiguration config, Session session)throws ReportDataException;

	public Integer scroll(ScrollableCallback callback, QueryInfo query,
			QueryIncrementTracker tracker) {
		Validate.notNull(callback);
		Validate.notNull(query);
		//not read only to provide with object revisions if
		//they are configured to be checked up while hibernate update
		ScrollableDAOAction action = new ScrollableDAOAction(callback, query, tracker, true);
		return (Integer)getHibernateTemplate().execute(action);		
	}

}
