/*
 * Declares the data-access contract that application services call: it extends DAO with session
 * control, lookups by id, HQL, named and native SQL queries, paged finds, bulk updates and
 * query-configuration accessors. Every data operation reports failure as DAOException, while the
 * configuration getters and setters declare no checked exception. Custom work is passed in as an
 * AbstractDAOAction, which is a Spring HibernateCallback whose doInHibernate runs the subclass's
 * execute(Session) and rethrows any DAOException wrapped in a Hibernate CallbackException.
 */
package gov.va.med.fw.persistent;

import gov.va.med.fw.persistent.hibernate.AbstractDAOAction;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * DAO used by application services for working with persistent objects. This DAO is exact
 * interface replacement for HibernateTemplate - i.e. supplies the same methods. It is custom
 * extraction of the operations used by application services to provide application services with
 * control over transaction/session initiation.
 */

public interface DAOOperations extends DAO
{

    /**
     * Runs a caller-supplied action against a Hibernate session and returns whatever the action's
     * execute(Session) returns.
     */
    public Object execute(AbstractDAOAction action) throws DAOException;

    public void clear() throws DAOException;

    public void closeIterator(Iterator it) throws DAOException;

    public boolean contains(Object entity) throws DAOException;

    public void deleteAll(Collection entities) throws DAOException;

    public void evict(Object entity) throws DAOException;

    /**
     * Same as execute(action), plus a flag that asks for the native Hibernate Session to be
     * exposed to the action.
     */
    public Object execute(AbstractDAOAction action, boolean enforceNativeSession)
            throws DAOException;

    /**
     * Variant of execute for actions whose result is a List.
     */
    public List executeFind(AbstractDAOAction action) throws DAOException;

    public List find(String queryString, Object value) throws DAOException;

    public List find(String queryString, Object[] values) throws DAOException;

    public List findByNamedParam(String queryString, String paramName, Object value)
            throws DAOException;

    public List findByNamedParam(String queryString, String[] paramNames,
            Object[] values) throws DAOException;

    public List findByNamedQuery(String queryName, Object value)
        throws DAOException;

    public List findByNamedQuery(final String queryName, final Object[] values)
        throws DAOException;

    public List findByNamedQueryAndNamedParam(String queryName,
            String paramName, Object value) throws DAOException;

    public List findByNamedQueryAndNamedParam(String queryName,
            String[] paramNames, Object[] values) throws DAOException;

    public List findByNamedQueryAndValueBean(String queryName, Object valueBean)
            throws DAOException;

    public List findByValueBean(final String queryString, final Object valueBean)
            throws DAOException;

    /**
     * Resolves a named query's name to its query string.
     */
    public String getQueryString(String queryName) throws DAOException;

    public Integer scroll(final ScrollableCallback scrollableCallback,
        final QueryInfo queryInfo, final QueryIncrementTracker queryIncrementTracker)
        throws DAOException;

    public void flush() throws DAOException;

    /**
     * These configuration accessors declare no DAOException, unlike the data operations above and
     * below.
     */
    public String[] getFilterNames();

    public String getQueryCacheRegion();

    public void initialize(Object proxy) throws DAOException;

    public boolean isCacheQueries();

    public boolean isCheckWriteOperations();

    public boolean isExposeNativeSession();

    public Iterator iterate(String queryString) throws DAOException;

    public Iterator iterate(String queryString, Object value)
            throws DAOException;

    public Iterator iterate(String queryString, Object[] values)
            throws DAOException;

    public Object load(Class entityClass, Serializable id) throws DAOException;

    public void load(Object entity, Serializable id) throws DAOException;

    public Object load(String entityName, Serializable id) throws DAOException;

    public List loadAll(Class entityClass) throws DAOException;

    public Object merge(Object entity) throws DAOException;

    public Object merge(String entityName, Object entity) throws DAOException;

    public void refresh(Object entity) throws DAOException;

    public void setCacheQueries(boolean cacheQueries);

    public void setCheckWriteOperations(boolean checkWriteOperations);

    public void setFilterNames(String[] filterNames);

    public void setQueryCacheRegion(String queryCacheRegion);

    public void update(Object entity) throws DAOException;

    /**
     * Paged find: startRow and rowCount bound which rows come back, and fetchSize is the JDBC
     * fetch size hint for each round trip to the database.
     */
    public List find(String queryString, int startRow, int rowCount, int fetchSize)
            throws DAOException;

    public List find(String queryString, Object[] values, int startRow,
        int rowCount, int fetchSize) throws DAOException;

    public List find(String queryString, String[] paramNames, Object[] values,
        int startRow, int rowCount, int fetchSize)
            throws DAOException;

    public List executeSQLQuery(String sql)
         throws DAOException;

    public List executeSQLQuery(String sql,
            String entityAlias)
            throws DAOException;

    /**
     * Returns the number of rows the update or delete statement affected.
     */
    public int bulkUpdate(String queryString)
        throws DAOException;

    public int bulkUpdate(String queryString, Object[] values)
         throws DAOException;

}
