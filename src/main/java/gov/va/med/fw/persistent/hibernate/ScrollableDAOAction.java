/*
 * Runs a query through a forward-only, read-only Hibernate scroll and hands its rows to a
 * ScrollableCallback in batches. execute builds the query on the given session, or on a new
 * stateless session for two query names, binds named parameters, and collects rows. At each batch
 * boundary it asks the handler whether to go on, then either passes the batch through the shared
 * tracker or stops. Any rows left over are passed at the end, and the count of rows read is
 * returned.
 */
package gov.va.med.fw.persistent.hibernate;

import gov.va.med.fw.persistent.QueryIncrementTracker;
import gov.va.med.fw.persistent.QueryInfo;
import gov.va.med.fw.persistent.QueryResults;
import gov.va.med.fw.persistent.ScrollableCallback;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.hibernate.Query;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.StatelessSession;

/**
 * Scrolling DAO Action
 * 
 */
public class ScrollableDAOAction extends AbstractDAOAction {

	private ScrollableCallback handler;

	private QueryInfo query;

	private QueryIncrementTracker tracker;

	protected ScrollableDAOAction(ScrollableCallback handler, QueryInfo query,
			QueryIncrementTracker tracker) {

		this.handler = handler;
		this.query = query;
		// Without a tracker, a new QueryResults is used so that callback always has one to fill.
		if (tracker != null)
			this.tracker = tracker;
		else
			this.tracker = new QueryResults();
	}

	public ScrollableDAOAction(ScrollableCallback handler, QueryInfo query,
			QueryIncrementTracker tracker, boolean fromReport) {

		this.handler = handler;
		this.query = query;
		if (tracker != null)
			this.tracker = tracker;
		else
			this.tracker = new QueryResults();
	}


	protected ScrollableDAOAction(ScrollableCallback handler, QueryInfo query) {

		this(handler, query, null);
	}

	protected Object execute(Session session) {
		
		// create the query
		Query queryImpl = null;		
		StatelessSession sSession = null;
		ScrollableResults results = null;
		try {
			// These two queries run on a separate stateless session, so their rows are not kept in
			// the caller's session cache.
			if ("TPA.PositiveFile.query".equals(query.getQuery()) ||  "TPA.NegativeFile.query".equals(query.getQuery())) {
				sSession = session.getSessionFactory().openStatelessSession();
				queryImpl = query.isNamedQuery() ? sSession.getNamedQuery(query.getQuery()) : sSession.createQuery(query.getQuery());
				queryImpl.setFetchSize(query.getFetchSize());
			} else {	
				queryImpl = query.isNamedQuery() ? session.getNamedQuery(query.getQuery()) : session.createQuery(query.getQuery());
				queryImpl.setFetchSize(query.getFetchSize());
			}

			// check for named params
			String[] paramNames = query.getParamNames();
			Object[] paramValues = query.getParamValues();
			if (paramNames != null && paramValues != null) {

				// Parameters are bound only when both arrays are present; arrays of different
				// lengths make Validate throw IllegalArgumentException.
				Validate
						.isTrue(paramNames.length == paramValues.length,
								"ParamNames and paramValues array must be of same size.");

				for (int i = 0; i < paramNames.length; i++) {
					queryImpl.setParameter(paramNames[i], paramValues[i]);
				}
			}

			// start scrolling
			results = queryImpl
					.setReadOnly(true).setCacheable(false)
					.scroll(ScrollMode.FORWARD_ONLY);

			// process the data
			List data = new ArrayList();
			int total = 0;
			// A fetch size of 100 gives batches of 500 rows. A fetch size of 0 gives 0, which the
			// list size never equals after an add, so every row goes to the single final callback.
			int scrollCheckSize = (5 * query.getFetchSize());
			while (results.next()) {

				total++;
				data.add(results.get());

				// check if the scrolling should be continued
				if (data.size() == scrollCheckSize) {
					// If the handler says stop, the current full batch gets no callback and the
					// loop ends.
					boolean continueScrolling = handler
							.continueScrolling(tracker);
					if (continueScrolling) {
						callback(data, total);
						data.clear();
					} else {
						break;
					}
				}
			}

			// Passes the last partial batch, or every row when the batch size is 0.
			if (!data.isEmpty())
				callback(data, total);

			// total counts each row read, including those in a batch dropped by a stop.
			return new Integer(total);
		} finally {
			// The cursor and the stateless session are closed here, also when binding, scrolling or
			// the handler throws.
			if (results != null) {
				results.close();
			}
			// only the two file queries open a stateless session
			if (sSession != null){
				sSession.close();
			}
		}
	}

	/**
	 * The same tracker is reused for each batch. It gets the list that execute clears after this
	 * returns, plus the running row count, before the handler is called.
	 */
	private void callback(List data, int count) {
		tracker.setIncrementalData(data);
		tracker.setCurrentRecord(count);
		handler.handleScrolledData(tracker);
	}

	/**
	 * @return Returns the handler.
	 */
	public ScrollableCallback getHandler() {
		return handler;
	}

	/**
	 * @param handler
	 *            The handler to set.
	 */
	public void setHandler(ScrollableCallback handler) {
		this.handler = handler;
	}

	/**
	 * @return Returns the query.
	 */
	public QueryInfo getQuery() {
		return query;
	}

	/**
	 * @param query
	 *            The query to set.
	 */
	public void setQuery(QueryInfo query) {
		this.query = query;
	}

}
