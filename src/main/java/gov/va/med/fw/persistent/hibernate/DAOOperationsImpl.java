/*
 * Implements the DAOOperations calls by handing each one to the HibernateTemplate from
 * getHibernateTemplate, catching Spring's DataAccessException and rethrowing it as a DAOException
 * whose message names the query, entity or operation. Work the template has no single method for
 * (paged finds, SQL queries, a named query's text, scrolling) is wrapped in an AbstractDAOAction
 * and run through execute, so it gets the same session handling and exception translation. The
 * settings getters and setters read and change the template directly and throw no DAOException.
 * Exceptions of other types pass through unwrapped.
 */
package gov.va.med.fw.persistent.hibernate;

import gov.va.med.fw.persistent.DAOException;
import gov.va.med.fw.persistent.DAOOperations;
import gov.va.med.fw.persistent.QueryIncrementTracker;
import gov.va.med.fw.persistent.QueryInfo;
import gov.va.med.fw.persistent.ScrollableCallback;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.springframework.dao.DataAccessException;

/**
 * DAOOperations on the HibernateTemplate of AbstractDAOImpl. Each operation delegates to the
 * template; a DataAccessException becomes a DAOException.
 */
public class DAOOperationsImpl extends AbstractDAOImpl implements DAOOperations
{
    private static final long serialVersionUID = 4419563315102687453L;

    /**
     * @see gov.va.med.fw.persistent.DAOOperations#execute(gov.va.med.fw.persistent.hibernate.AbstractDAOAction)
     */
    public Object execute(AbstractDAOAction action) throws DAOException
    {
        // The template opens or reuses the session, runs the action and translates a
        // HibernateException it raises into a DataAccessException, which is why only that type is
        // caught here.
        try
        {
            return getHibernateTemplate().execute(action);
        }
        catch (DataAccessException e)
        {
            throw new DAOException("Failed to execute the action " + action, e);
        }
    }

    /**
     * @see gov.va.med.fw.persistent.DAOOperations#execute(gov.va.med.fw.persistent.hibernate.AbstractDAOAction, boolean)
     */
    public Object execute(AbstractDAOAction action, boolean enforceNativeSession)
            throws DAOException
    {
        try
        {
            // true runs the action against the real Hibernate Session; false lets the template
            // hand over its session proxy unless isExposeNativeSession is set, so use true when
            // the action must cast the session or pass it to code expecting the native type.
            return enforceNativeSession ? getHibernateTemplate().executeWithNativeSession(action)
                    : getHibernateTemplate().execute(action);
        }
        catch (DataAccessException e)
        {
            throw new DAOException("Failed to execute the action " + action, e);
        }
    }

    /**
     * @see gov.va.med.fw.persistent.DAOOperations#executeFind(gov.va.med.fw.persistent.hibernate.AbstractDAOAction)
     */
    public List executeFind(AbstractDAOAction action) throws DAOException
    {
        // The result is cast, so an action returning anything other than a List or null fails with
        // a ClassCastException, which is not wrapped into a DAOException.
        return (List) execute(action);
    }

    /**
     * @see gov.va.med.fw.persistent.DAOOperations#clear()
     */
    public void clear() throws DAOException
    {
        try
        {
            // Clearing detaches every entity of the session and drops changes not yet flushed;
            // call flush first to keep them.
            getHibernateTemplate().clear();
        }
        catch (DataAccessException e)
        {
            throw new DAOException("Failed to clear the session", e);
        }
    }

    /**
     * @see gov.va.med.fw.persistent.DAOOperations#closeIterator(java.util.Iterator)
     */
    public void closeIterator(Iterator it) throws DAOException
    {
        try
        {
            // Iterators from iterate hold an open database cursor; this closes it when the
            // iterator is not read to the end.
            getHibernateTemplate().closeIterator(it);
        }
        catch (DataAccessException e)
        {
            throw new DAOException("Failed to close an iterator", e);
        }
    }

    /**
     * @see gov.va.med.fw.persistent.DAOOperations#contains(java.lang.Object)
     */
    public boolean contains(Object entity) throws DAOException
    {
        try
        {
            // Looks only at the current session; an entity with the same identifier loaded in
            // another session gives false.
            return getHibernateTemplate().contains(entity);
        }
        catch (DataAccessException e)
        {
            throw new DAOException("Failed to check the session for " + entity, e);
        }
    }

    /**
     * @see gov.va.med.fw.persistent.DAOOperations#deleteAll(java.util.Collection)
     */
    public void deleteAll(Collection entities) throws DAOException
    {
        try
        {
            getHibernateTemplate().deleteAll(entities);
        }
        catch (DataAccessException e)
        {
            throw new DAOException("Failed to delete entities", e);
        }
    }

    /**
     * @see gov.va.med.fw.persistent.DAOOperations#evict(java.lang.Object)
     */
    public void evict(Object entity) throws DAOException
    {
        try
        {
            // Once evicted, later changes to the entity are not tracked, and a change not yet
            // flushed is not written.
            getHibernateTemplate().evict(entity);
        }
        catch (DataAccessException e)
        {
            throw new DAOException("Failed to evict " + entity, e);
        }
    }

    /**
     * @see gov.va.med.fw.persistent.DAOOperations#find(java.lang.String, java.lang.Object)
     */
    public List find(String queryString, Object value) throws DAOException
    {
        try
        {
            return getHibernateTemplate().find(queryString, value);
        }
        catch (DataAccessException e)
        {
            throw new DAOException("Failed to run the query " + queryString, e);
        }
    }

    /**
     * @see gov.va.med.fw.persistent.DAOOperations#find(java.lang.String, java.lang.Object[])
     */
    public List find(String queryString, Object[] values) throws DAOException
    {
        try
        {
            // values[0] binds the first positional parameter, values[1] the second and so on.
            return getHibernateTemplate().find(queryString, values);
        }
        catch (DataAccessException e)
        {
            throw new DAOException("Failed to run the query " + queryString, e);
        }
    }

    /**
     * @see gov.va.med.fw.persistent.DAOOperations#findByNamedParam(java.lang.String, java.lang.String, java.lang.Object)
     */
    public List findByNamedParam(String queryString, String paramName, Object value)
            throws DAOException
    {
        try
        {
            return getHibernateTemplate().findByNamedParam(queryString, paramName, value);
        }
        catch (DataAccessException e)
        {
            throw new DAOException("Failed to run the query " + queryString, e);
        }
    }

    /**
     * @see gov.va.med.fw.persistent.DAOOperations#findByNamedParam(java.lang.String, java.lang.String[], java.lang.Object[])
     */
    public List findByNamedParam(String queryString, String[] paramNames, Object[] values)
            throws DAOException
    {
        try
        {
            // Names and values are paired by index; Spring rejects arrays of different lengths
            // with an IllegalArgumentException, which is not wrapped.
            return getHibernateTemplate().findByNamedParam(queryString, paramNames, values);
        }
        catch (DataAccessException e)
        {
            throw new DAOException("Failed to run the query " + queryString, e);
        }
    }

    /**
     * @see gov.va.med.fw.persistent.DAOOperations#findByNamedQuery(java.lang.String, java.lang.Object)
     */
    public List findByNamedQuery(String queryName, Object value) throws DAOException
    {
        try
        {
            // queryName names a query mapped in the Hibernate configuration, not query text; an
            // unknown name fails inside the template and comes back as a DAOException.
            return getHibernateTemplate().findByNamedQuery(queryName, value);
        }
        catch (DataAccessException e)
        {
            throw new DAOException("Failed to run the named query " + queryName, e);
        }
    }

    /**
     * @see gov.va.med.fw.persistent.DAOOperations#findByNamedQuery(java.lang.String, java.lang.Object[])
     */
    public List findByNamedQuery(final String queryName, final Object[] values)
            throws DAOException
    {
        try
        {
            return getHibernateTemplate().findByNamedQuery(queryName, values);
        }
        catch (DataAccessException e)
        {
            throw new DAOException("Failed to run the named query " + queryName, e);
        }
    }

    /**
     * @see gov.va.med.fw.persistent.DAOOperations#findByNamedQueryAndNamedParam(java.lang.String, java.lang.String, java.lang.Object)
     */
    public List findByNamedQueryAndNamedParam(String queryName, String paramName, Object value)
            throws DAOException
    {
        try
        {
            return getHibernateTemplate().findByNamedQueryAndNamedParam(queryName, paramName,
                    value);
        }
        catch (DataAccessException e)
        {
            throw new DAOException("Failed to run the named query " + queryName, e);
        }
    }

    /**
     * @see gov.va.med.fw.persistent.DAOOperations#findByNamedQueryAndNamedParam(java.lang.String, java.lang.String[], java.lang.Object[])
     */
    public List findByNamedQueryAndNamedParam(String queryName, String[] paramNames,
            Object[] values) throws DAOException
    {
        try
        {
            // Names and values are paired by index, with the same length rule as findByNamedParam.
            return getHibernateTemplate().findByNamedQueryAndNamedParam(queryName, paramNames,
                    values);
        }
        catch (DataAccessException e)
        {
            throw new DAOException("Failed to run the named query " + queryName, e);
        }
    }

    /**
     * @see gov.va.med.fw.persistent.DAOOperations#findByNamedQueryAndValueBean(java.lang.String, java.lang.Object)
     */
    public List findByNamedQueryAndValueBean(String queryName, Object valueBean)
            throws DAOException
    {
        try
        {
            // Each named parameter of the query takes the bean property of the same name.
            return getHibernateTemplate().findByNamedQueryAndValueBean(queryName, valueBean);
        }
        catch (DataAccessException e)
        {
            throw new DAOException("Failed to run the named query " + queryName, e);
        }
    }

    /**
     * @see gov.va.med.fw.persistent.DAOOperations#findByValueBean(java.lang.String, java.lang.Object)
     */
    public List findByValueBean(final String queryString, final Object valueBean)
            throws DAOException
    {
        try
        {
            return getHibernateTemplate().findByValueBean(queryString, valueBean);
        }
        catch (DataAccessException e)
        {
            throw new DAOException("Failed to run the query " + queryString, e);
        }
    }

    /**
     * @return the text of the mapped query of that name
     * @see gov.va.med.fw.persistent.DAOOperations#getQueryString(java.lang.String)
     */
    public String getQueryString(final String queryName) throws DAOException
    {
        return (String) execute(new AbstractDAOAction()
        {
            protected Object execute(Session session)
            {
                // Reads the text of the mapped query without running it; an unknown name makes
                // Hibernate throw, which the template translates and execute wraps into a
                // DAOException.
                return session.getNamedQuery(queryName).getQueryString();
            }
        });
    }

    /**
     * Scrolls through the query with a ScrollableDAOAction.
     *
     * @see gov.va.med.fw.persistent.DAOOperations#scroll(gov.va.med.fw.persistent.ScrollableCallback, gov.va.med.fw.persistent.QueryInfo, gov.va.med.fw.persistent.QueryIncrementTracker)
     */
    public Integer scroll(final ScrollableCallback scrollableCallback, final QueryInfo queryInfo,
            final QueryIncrementTracker queryIncrementTracker) throws DAOException
    {
        // The Integer is the result of the ScrollableDAOAction, returned as it is; the callback,
        // query description and tracker pass to it unchanged.
        return (Integer) execute(new ScrollableDAOAction(scrollableCallback, queryInfo,
                queryIncrementTracker));
    }

    /**
     * @see gov.va.med.fw.persistent.DAOOperations#flush()
     */
    public void flush() throws DAOException
    {
        try
        {
            // Writes the session's pending changes to the database without committing, so
            // constraint violations surface here rather than at commit.
            getHibernateTemplate().flush();
        }
        catch (DataAccessException e)
        {
            throw new DAOException("Failed to flush the session", e);
        }
    }

    /**
     * @see gov.va.med.fw.persistent.DAOOperations#getFilterNames()
     */
    public String[] getFilterNames()
    {
        // Settings are read from the template without session work, so these getters throw no
        // DAOException.
        return getHibernateTemplate().getFilterNames();
    }

    /**
     * @see gov.va.med.fw.persistent.DAOOperations#getQueryCacheRegion()
     */
    public String getQueryCacheRegion()
    {
        return getHibernateTemplate().getQueryCacheRegion();
    }

    /**
     * @see gov.va.med.fw.persistent.DAOOperations#initialize(java.lang.Object)
     */
    public void initialize(Object proxy) throws DAOException
    {
        try
        {
            // Loads a lazy proxy or collection from the database; the session it came from must
            // still be open.
            getHibernateTemplate().initialize(proxy);
        }
        catch (DataAccessException e)
        {
            throw new DAOException("Failed to initialize a proxy", e);
        }
    }

    /**
     * @see gov.va.med.fw.persistent.DAOOperations#isCacheQueries()
     */
    public boolean isCacheQueries()
    {
        return getHibernateTemplate().isCacheQueries();
    }

    /**
     * @see gov.va.med.fw.persistent.DAOOperations#isCheckWriteOperations()
     */
    public boolean isCheckWriteOperations()
    {
        return getHibernateTemplate().isCheckWriteOperations();
    }

    /**
     * @see gov.va.med.fw.persistent.DAOOperations#isExposeNativeSession()
     */
    public boolean isExposeNativeSession()
    {
        return getHibernateTemplate().isExposeNativeSession();
    }

    /**
     * @see gov.va.med.fw.persistent.DAOOperations#iterate(java.lang.String)
     */
    public Iterator iterate(String queryString) throws DAOException
    {
        // An empty array binds no parameters, for a query that has none.
        return iterate(queryString, new Object[0]);
    }

    /**
     * @see gov.va.med.fw.persistent.DAOOperations#iterate(java.lang.String, java.lang.Object)
     */
    public Iterator iterate(String queryString, Object value) throws DAOException
    {
        // A null value is still wrapped, so it binds null to the first parameter rather than
        // binding nothing.
        return iterate(queryString, new Object[] {value});
    }

    /**
     * @see gov.va.med.fw.persistent.DAOOperations#iterate(java.lang.String, java.lang.Object[])
     */
    public Iterator iterate(String queryString, Object[] values) throws DAOException
    {
        try
        {
            // Hibernate fetches the identifiers first and each entity as the iterator reaches it;
            // pass the iterator to closeIterator when it is not read to the end.
            return getHibernateTemplate().iterate(queryString, values);
        }
        catch (DataAccessException e)
        {
            throw new DAOException("Failed to run the query " + queryString, e);
        }
    }

    /**
     * @see gov.va.med.fw.persistent.DAOOperations#load(java.lang.Class, java.io.Serializable)
     */
    public Object load(Class entityClass, Serializable id) throws DAOException
    {
        try
        {
            // Hibernate may return an uninitialized proxy, so a missing row may only fail when the
            // proxy is first used, outside this try.
            return getHibernateTemplate().load(entityClass, id);
        }
        catch (DataAccessException e)
        {
            throw new DAOException("Failed to load " + entityClass.getName() + " " + id, e);
        }
    }

    /**
     * @see gov.va.med.fw.persistent.DAOOperations#load(java.lang.Object, java.io.Serializable)
     */
    public void load(Object entity, Serializable id) throws DAOException
    {
        try
        {
            // Fills the given instance with the state of the row of that identifier instead of
            // returning a new object.
            getHibernateTemplate().load(entity, id);
        }
        catch (DataAccessException e)
        {
            throw new DAOException("Failed to load " + entity.getClass().getName() + " " + id, e);
        }
    }

    /**
     * @see gov.va.med.fw.persistent.DAOOperations#load(java.lang.String, java.io.Serializable)
     */
    public Object load(String entityName, Serializable id) throws DAOException
    {
        try
        {
            // entityName is the Hibernate entity name, which picks the mapping when one class is
            // mapped under several names.
            return getHibernateTemplate().load(entityName, id);
        }
        catch (DataAccessException e)
        {
            throw new DAOException("Failed to load " + entityName + " " + id, e);
        }
    }

    /**
     * @see gov.va.med.fw.persistent.DAOOperations#loadAll(java.lang.Class)
     */
    public List loadAll(Class entityClass) throws DAOException
    {
        try
        {
            // Loads every row of the class's mapping into memory at once.
            return getHibernateTemplate().loadAll(entityClass);
        }
        catch (DataAccessException e)
        {
            throw new DAOException("Failed to load all " + entityClass.getName(), e);
        }
    }

    /**
     * @see gov.va.med.fw.persistent.DAOOperations#merge(java.lang.Object)
     */
    public Object merge(Object entity) throws DAOException
    {
        try
        {
            // Copies the entity's state onto the persistent instance of the same identifier,
            // loading or creating it, and returns that instance; the argument itself stays
            // detached, so go on with the returned object.
            return getHibernateTemplate().merge(entity);
        }
        catch (DataAccessException e)
        {
            throw new DAOException("Failed to merge " + entity, e);
        }
    }

    /**
     * @see gov.va.med.fw.persistent.DAOOperations#merge(java.lang.String, java.lang.Object)
     */
    public Object merge(String entityName, Object entity) throws DAOException
    {
        try
        {
            return getHibernateTemplate().merge(entityName, entity);
        }
        catch (DataAccessException e)
        {
            throw new DAOException("Failed to merge " + entity, e);
        }
    }

    /**
     * @see gov.va.med.fw.persistent.DAOOperations#refresh(java.lang.Object)
     */
    public void refresh(Object entity) throws DAOException
    {
        try
        {
            // Rereads the entity's state from the database, overwriting changes made to it in
            // memory.
            getHibernateTemplate().refresh(entity);
        }
        catch (DataAccessException e)
        {
            throw new DAOException("Failed to refresh " + entity, e);
        }
    }

    /**
     * @see gov.va.med.fw.persistent.DAOOperations#setCacheQueries(boolean)
     */
    public void setCacheQueries(boolean cacheQueries)
    {
        // Setters change the template's settings, which then apply to later operations run through
        // that template.
        getHibernateTemplate().setCacheQueries(cacheQueries);
    }

    /**
     * @see gov.va.med.fw.persistent.DAOOperations#setCheckWriteOperations(boolean)
     */
    public void setCheckWriteOperations(boolean checkWriteOperations)
    {
        getHibernateTemplate().setCheckWriteOperations(checkWriteOperations);
    }

    /**
     * @see gov.va.med.fw.persistent.DAOOperations#setFilterNames(java.lang.String[])
     */
    public void setFilterNames(String[] filterNames)
    {
        getHibernateTemplate().setFilterNames(filterNames);
    }

    /**
     * @see gov.va.med.fw.persistent.DAOOperations#setQueryCacheRegion(java.lang.String)
     */
    public void setQueryCacheRegion(String queryCacheRegion)
    {
        getHibernateTemplate().setQueryCacheRegion(queryCacheRegion);
    }

    /**
     * @see gov.va.med.fw.persistent.DAOOperations#update(java.lang.Object)
     */
    public void update(Object entity) throws DAOException
    {
        try
        {
            // With checkWriteOperations on, the template refuses this write when the session's
            // flush mode is MANUAL; that refusal is a DataAccessException and so becomes a
            // DAOException.
            getHibernateTemplate().update(entity);
        }
        catch (DataAccessException e)
        {
            throw new DAOException("Failed to update " + entity, e);
        }
    }

    /**
     * @see gov.va.med.fw.persistent.DAOOperations#find(java.lang.String, int, int, int)
     */
    public List find(String queryString, int startRow, int rowCount, int fetchSize)
            throws DAOException
    {
        // Both nulls bind no parameters, so the query must have none.
        return find(queryString, null, null, startRow, rowCount, fetchSize);
    }

    /**
     * @see gov.va.med.fw.persistent.DAOOperations#find(java.lang.String, java.lang.Object[], int, int, int)
     */
    public List find(String queryString, Object[] values, int startRow, int rowCount,
            int fetchSize) throws DAOException
    {
        // No names are given, so the values bind by position.
        return find(queryString, null, values, startRow, rowCount, fetchSize);
    }

    /**
     * Binds the values to the named parameters, or by position when no names are given.
     *
     * @see gov.va.med.fw.persistent.DAOOperations#find(java.lang.String, java.lang.String[], java.lang.Object[], int, int, int)
     */
    public List find(final String queryString, final String[] paramNames, final Object[] values,
            final int startRow, final int rowCount, final int fetchSize) throws DAOException
    {
        return executeFind(new AbstractDAOAction()
        {
            protected Object execute(Session session)
            {
                Query query = session.createQuery(queryString);
                // The null check in the loop condition makes a null values array bind nothing.
                // With names, paramNames[i] takes values[i], so paramNames must be at least as
                // long as values; without names, values[i] binds the positional parameter i,
                // counted from 0.
                for (int i = 0; values != null && i < values.length; i++)
                {
                    if (paramNames != null)
                    {
                        query.setParameter(paramNames[i], values[i]);
                    }
                    else
                    {
                        query.setParameter(i, values[i]);
                    }
                }
                // startRow is the zero-based index of the first row returned, rowCount the most
                // rows returned and fetchSize the rows fetched per round trip; startRow 20 and
                // rowCount 10 return the 21st to 30th rows, fewer if the result ends sooner.
                return query.setFirstResult(startRow).setMaxResults(rowCount)
                        .setFetchSize(fetchSize).list();
            }
        });
    }

    /**
     * @see gov.va.med.fw.persistent.DAOOperations#executeSQLQuery(java.lang.String)
     */
    public List executeSQLQuery(final String sql) throws DAOException
    {
        return executeSQLQuery(sql, null);
    }

    /**
     * @param entityAlias the name of the entity the selected columns map to, or null for rows of
     *        plain values
     * @see gov.va.med.fw.persistent.DAOOperations#executeSQLQuery(java.lang.String, java.lang.String)
     */
    public List executeSQLQuery(final String sql, final String entityAlias) throws DAOException
    {
        return executeFind(new AbstractDAOAction()
        {
            protected Object execute(Session session)
            {
                // Without an alias each row comes back as plain column values, an Object array
                // when several columns are selected; with one, Hibernate maps the columns to
                // instances of the named entity, so the SQL must select the columns its mapping
                // needs.
                return (entityAlias == null) ? session.createSQLQuery(sql).list()
                        : session.createSQLQuery(sql).addEntity(entityAlias).list();
            }
        });
    }

    /**
     * @see gov.va.med.fw.persistent.DAOOperations#bulkUpdate(java.lang.String)
     */
    public int bulkUpdate(String queryString) throws DAOException
    {
        // An empty array runs the statement with no parameters bound.
        return bulkUpdate(queryString, new Object[0]);
    }

    /**
     * @see gov.va.med.fw.persistent.DAOOperations#bulkUpdate(java.lang.String, java.lang.Object[])
     */
    public int bulkUpdate(String queryString, Object[] values) throws DAOException
    {
        try
        {
            // Runs an HQL update or delete directly in the database and returns the number of
            // affected rows; entities already in the session do not see the change.
            return getHibernateTemplate().bulkUpdate(queryString, values);
        }
        catch (DataAccessException e)
        {
            throw new DAOException("Failed to run the update " + queryString, e);
        }
    }
}
