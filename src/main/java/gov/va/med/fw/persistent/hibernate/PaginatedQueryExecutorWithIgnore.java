package gov.va.med.fw.persistent.hibernate;

import gov.va.med.fw.persistent.MaxRecordsExceededException;
import gov.va.med.fw.service.pagination.SearchQueryInfo;
import gov.va.med.fw.util.ObjectUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.logging.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;

/**
 * Paginated executor that, when asked to ignore the max-records limit, skips the count query and
 * treats the max allowed records as the total, so oversized searches return data capped at that
 * limit.
 */
public class PaginatedQueryExecutorWithIgnore extends PaginatedQueryExecutor{

	private Query myDataQuery;
	private Query myCountQuery;
	private Criteria myDataCriteria;

	private SearchQueryInfo mySearchQueryInfo;

	private boolean mySortPerformed;
	private int retrievedRecords;
	private boolean ignoreMaxRecordsExceededException;
	
	public PaginatedQueryExecutorWithIgnore(Query countQuery, Query dataQuery, SearchQueryInfo searchQueryInfo) {
		super(countQuery,dataQuery,searchQueryInfo);
		myDataQuery = dataQuery;
		myCountQuery = countQuery;
		mySearchQueryInfo = searchQueryInfo;

		if (myDataQuery != null && searchQueryInfo != null) {
			// Caps the data query at the max allowed records from the start, so a full read never
			// returns more than that limit.
			myDataQuery.setMaxResults(mySearchQueryInfo.getMaxAllowedRecords());
		}
	}
	
	
	public PaginatedQueryExecutorWithIgnore(Criteria countCriteria, Criteria dataCriteria, SearchQueryInfo searchQueryInfo, boolean sortPerformed) {
		super(countCriteria,dataCriteria,searchQueryInfo,sortPerformed);
		mySortPerformed = sortPerformed;
		myDataCriteria = dataCriteria;
		mySearchQueryInfo = searchQueryInfo;
	}
	
	public int getRetrievedRecords() {
		return retrievedRecords;
	}
	
	/**
	 * Produces the search results in a list.  The type of list will be different depending
	 * on the type of query executed based on various criteria.
	 * Execution of this method will cause the total number of records to be set
	 * in the SearchQueryInfo instance within this instance.
	 */
	public List executeQuery(boolean ignoreMaxRecordsExceededException) throws HibernateException, MaxRecordsExceededException {
		List results = new ArrayList();
		
		// Stored in a field because executeSinglePageQuery and executeFullQuery check it to choose
		// between this class's capped behaviour and the superclass's.
		this.ignoreMaxRecordsExceededException = ignoreMaxRecordsExceededException;
		
		if (!this.ignoreMaxRecordsExceededException) {
			return executeQuery();
		} else {
			Logger logger = getLogger();
	
			/* --------------------------------------------------------------- */
			/* -  Phase 1: Use the max allowed records as the total count.   - */
			/* --------------------------------------------------------------- */
			int numResults = mySearchQueryInfo.getMaxAllowedRecords();
			// No count query runs on this path, so the total reported is the limit itself, even
			// when fewer rows exist.
			mySearchQueryInfo.setTotalNumberOfEntries(numResults);
	
			// This is only reached when the max allowed records is 0, not when the data is
			// actually empty.
			if (numResults== 0) {
				//We have 0 results.  No need to do anything extra.
				mySearchQueryInfo.setSearchTypePerformed("readAll");
				return results;
			} else {
				String action = mySearchQueryInfo.getSearchAction();
				
				if (logger.isDebugEnabled()) {
					logger.debug("Action is \"" + action + "\".");
				}
	
				boolean sortPerformed = getSortPerformed();
				
				if (logger.isDebugEnabled()) {
					logger.debug("Data query is performing sort flag: \"" + sortPerformed + "\".");
				}
	
				mySearchQueryInfo.setSortPerformed(sortPerformed);
	
				// A null or empty sort list, or an ORDER BY already in the query, means the rows
				// can be paged straight from the database.
				if ((mySearchQueryInfo.getSortElements() == null) || (mySearchQueryInfo.getSortElements().size() == 0) || sortPerformed) {
					/* --------------------------------------------------------------- */
					/* -  Phase 2: Sort is not required or is handled by the query.  - */
					/* --------------------------------------------------------------- */
					 
					if ((action.equals("actionPage")) || 
								(action.equals("actionSort"))) {
						/* --------------------------------------------------------- */
						/* -  Phase 3: If user is paging or sorting, show            -
						/* -           page of data requested and stop.              - */
						/* --------------------------------------------------------- */
						return performSinglePageSearch();						
					} else {
						/* ------------------------------------------------------------------- */
						/* -  Phase 4: Reading of all data is flagged, read and return all of  - */
						/* -           the data.                                               - */
						/* ------------------------------------------------------------------- */
						String searchOptimizationType = mySearchQueryInfo.getSearchOptimizationType();
						if (logger.isDebugEnabled()) {
							logger.debug("Search Optimization Type is \"" + searchOptimizationType + "\".");
						}
		
						if (searchOptimizationType.equals("singlePage")) {
							return performSinglePageSearch();
						} else if (searchOptimizationType.equals("readAll")) {
							return performFullSearch();
						} else {
							/* -------------------------------------------------------------------------------- */
							/* -  Phase 5: Optimize retrieval of set amount of data.  Retrieve page of data.  - */
							/* -------------------------------------------------------------------------------- */
	
							if (logger.isDebugEnabled()) {
								logger.debug("Retrieving the first pages worth of data.");
							}
	
							results = executeSinglePageQuery(1);
	
							// A short first page on page 1 means every matching row is already in
							// hand, so no further query is needed.
							if ((results.size() < mySearchQueryInfo.getNumberPerPage()) && (mySearchQueryInfo.getPagingPage() == 1)) {							
								if (logger.isDebugEnabled()) {
									logger.debug("All " + mySearchQueryInfo.getTotalNumberOfEntries() + " records have been retrieved.");
								}
		
								// Since all of the results have been retrieved the performed
								// search type is read all.
								mySearchQueryInfo.setSearchTypePerformed("readAll");
		
								return results;
							} else {
								int firstPageSize = ObjectUtils.getObjectSize(results);
								int totalEstimatedSize = 0;
								// numResults was taken from getMaxAllowedRecords, so this branch
								// is never taken and the else branch always runs.
								if(numResults > mySearchQueryInfo.getMaxAllowedRecords()){
									// Per-record size times the record count; e.g. a 20,000 byte
									// page of 10 records with 500 records gives 2,000 × 500 =
									// 1,000,000 bytes.
									totalEstimatedSize = (firstPageSize / mySearchQueryInfo.getNumberPerPage()) * mySearchQueryInfo.getMaxAllowedRecords();
								}
								else{
									// Integer division drops the remainder first, so a page
									// smaller in bytes than the number per page estimates 0 and
									// leads to a full search.
									totalEstimatedSize = (firstPageSize / mySearchQueryInfo.getNumberPerPage()) * numResults;
								}
		
								if (logger.isDebugEnabled()) {
									logger.debug("The size of the first page is " + firstPageSize + " bytes and the total number of " + 
											"records is " + numResults + " so the total estimated size is " + totalEstimatedSize + " bytes.");
								}
	
								if (totalEstimatedSize > mySearchQueryInfo.getMaxInMemoryEstimatedResultsSizeInBytes()) {
									if (logger.isDebugEnabled()) {
										logger.debug("Since the estimated size of " + totalEstimatedSize + " bytes is > " + 
												"the maximum allowed of " + mySearchQueryInfo.getMaxInMemoryEstimatedResultsSizeInBytes() +
												", we will fetch only 1 pages worth of data.");
									}
		
									// Page 1 was already fetched above, so only other pages need a
									// second query.
									if (mySearchQueryInfo.getPagingPage() == 1){
										// Use the results previously retrieved.
									} else {
										// Retrieve the page.
										results = executeSinglePageQuery(mySearchQueryInfo.getPagingPage());
									}
		
									mySearchQueryInfo.setSearchTypePerformed("singlePage");
																
									return results;
								} else {
									if (logger.isDebugEnabled()) {
										logger.debug("Since the estimated size of " + totalEstimatedSize + " bytes is <= " + 
												"the maximum allowed of " + mySearchQueryInfo.getMaxInMemoryEstimatedResultsSizeInBytes() +
												", we will perform a full search.");
									}
		
									return performFullSearch();
								}
							}
						}
					}
				} else {
					/* ---------------------------------------------------------------------------------------- */
					/* -  Phase 6: Sort requested, not handled by query, retrieve all data, then sort and show  - */
					/* --            the first page of data.                                                    - */
					/* ---------------------------------------------------------------------------------------- */
					if (logger.isDebugEnabled()) {
						logger.debug("A requested GUI sort column is not supported within the database.  SortColumnMap: " + mySearchQueryInfo.getSortElements());
					}
	
					// Marks the search so the caller knows the sort is applied in memory rather
					// than by the query.
					mySearchQueryInfo.setSortColumnNotSupported(true);
	
					return performFullSearch();
				}
			}
		}
	}
	
	
	protected int executeCountQuery()  throws HibernateException {		
		if (myCountQuery == null)
			return super.executeCountQuery();
		// Expects the count query to return a BigDecimal; another numeric type throws
		// ClassCastException and a null result throws NullPointerException.
		return ((BigDecimal)myCountQuery.uniqueResult()).intValue();		
	}
	
	protected List executeSinglePageQuery(int pageNumber) throws HibernateException {
		if(!ignoreMaxRecordsExceededException)
			return super.executeSinglePageQuery(pageNumber);
		
		int numberPerPage = mySearchQueryInfo.getNumberPerPage();
		// Zero-based offset; e.g. page 3 with 25 per page starts at row 50.
		int firstRowNum = (pageNumber - 1) * numberPerPage;			
		
		if (myDataQuery != null) {
			myDataQuery.setFirstResult(firstRowNum);
			myDataQuery.setMaxResults(numberPerPage);
		} else {
			// The Criteria constructor leaves myDataQuery null, so the page runs on the criteria.
			return myDataCriteria.setFirstResult(firstRowNum).setMaxResults(numberPerPage).list();
		}

		return myDataQuery.list();
	}
	
	protected List executeFullQuery() throws HibernateException {
		
		if(!ignoreMaxRecordsExceededException)
			return super.executeFullQuery();
		
		if (myDataQuery != null) {
			myDataQuery.setFirstResult(0);
			// Clears any paging offset and size left on the shared query by an earlier single-page
			// call.
			myDataQuery.setMaxResults(mySearchQueryInfo.getMaxAllowedRecords());					
		} else {
			return myDataCriteria.setFirstResult(0).setMaxResults(mySearchQueryInfo.getMaxAllowedRecords()).list();
		}

		return myDataQuery.list();
	}
	
	/**
	 * Used to create a String representation of this instance.  This method
	 * dynamically builds a String representation of this instance using all 
	 * of the properties of the object including the properties of the parent 
	 * object.
	 */
	protected void buildToString(ToStringBuilder builder) {
		super.buildToString(builder);
		builder.append("myDataQuery", myDataQuery);
	}
	
	/**
	 * If the data query has a sort mapping that has been applied, then the 
	 * sort was performed by the query, so simply return true;
	 * @return
	 */
	private boolean getSortPerformed() {
		if (myDataQuery != null) {
			// A case-sensitive text match, so a lowercase "order by" counts as no sort.
			return (myDataQuery.getQueryString().indexOf("ORDER BY") != -1);
		} else {
			return mySortPerformed;
		}
	}
}
