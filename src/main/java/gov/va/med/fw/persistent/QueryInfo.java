package gov.va.med.fw.persistent;

/**
 * Describes a query to scroll through: the query (its text or the name of a mapped query), the
 * fetch size and the named parameters with their values.
 */
public class QueryInfo
{
    private String query;

    private boolean namedQuery;

    private int fetchSize;

    private String[] paramNames;

    private Object[] paramValues;

    /**
     * @return the query text, or the name of a mapped query when isNamedQuery is true
     */
    public String getQuery()
    {
        return query;
    }

    /**
     * @param query the query text, or the name of a mapped query
     */
    public void setQuery(String query)
    {
        this.query = query;
    }

    /**
     * @return true when the query is the name of a mapped query
     */
    public boolean isNamedQuery()
    {
        return namedQuery;
    }

    /**
     * @param namedQuery true when the query is the name of a mapped query
     */
    public void setNamedQuery(boolean namedQuery)
    {
        this.namedQuery = namedQuery;
    }

    /**
     * @return the number of rows fetched from the database at a time
     */
    public int getFetchSize()
    {
        return fetchSize;
    }

    /**
     * @param fetchSize the number of rows fetched from the database at a time
     */
    public void setFetchSize(int fetchSize)
    {
        this.fetchSize = fetchSize;
    }

    /**
     * @return the names of the query parameters
     */
    public String[] getParamNames()
    {
        return paramNames;
    }

    /**
     * @param paramNames the names of the query parameters
     */
    public void setParamNames(String[] paramNames)
    {
        this.paramNames = paramNames;
    }

    /**
     * @return the values of the query parameters, in the order of the names
     */
    public Object[] getParamValues()
    {
        return paramValues;
    }

    /**
     * @param paramValues the values of the query parameters, in the order of the names
     */
    public void setParamValues(Object[] paramValues)
    {
        this.paramValues = paramValues;
    }
}
