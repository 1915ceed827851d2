package gov.va.med.fw.persistent.hibernate;

import gov.va.med.fw.model.AbstractEntity;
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
 * Executes a paginated query. Supports a search method by passing in HQL Queries via the
 * constructor. The paginated Executor will execute a series of queries to determine the most
 * optimized way to perform the search.
 */

public class PaginatedQueryExecutor extends AbstractEntity
{
    /** Explicit Serial version UID. */
    private static final long serialVersionUID = 5245502870107943655L;

    /**
     * The HQL Count Query
     */
    private Query countQuery;

    /**
     * The HQL Data Query
     */
    private Query dataQuery;

    /**
     * The HQL Criteria for the Count Query
     */
    private Criteria countCriteria;

    /**
     * The HQL Criteria for the Data Query
     */
    private Criteria dataCriteria;

    /**
     * The Unique Search References for this Query Executor
     */
    private SearchQueryInfo searchQueryInfo;
    
    /**
     * If there is an explicit sort in the query; this will be set to true.
     */
    private boolean sortPerformed = false;

    /**
     * Constructs an Executor for a paginated search
     * 
     * @param countQuery The HQL query that contains the count
     * @param dataQuery The HQL Query that contains the data
     * @param searchQueryInfo The SearchRef unique to this search
     */
    public PaginatedQueryExecutor(final Query countQuery, final Query dataQuery,
            final SearchQueryInfo searchQueryInfo)
    {
        // This constructor sets the Query pair and leaves the Criteria pair null. Each method
        // checks dataQuery or countQuery for null to decide which pair to run.
        super();
        this.countQuery = countQuery;
        this.dataQuery = dataQuery;
        this.searchQueryInfo = searchQueryInfo;
    }

    
    /**
     * Constructs an Executor for a paginated search
     * 
     * @param countCriteria The countCriteria that contains the count
     * @param dataCriteria The dataCriteria that contains the data
     * @param searchQueryInfo The SearchRef unique to this search
     * @param sortPerformed To indicate at time of query creation what sort order to use
     */
    public PaginatedQueryExecutor(final Criteria countCriteria, final Criteria dataCriteria,
            final SearchQueryInfo searchQueryInfo, final boolean sortPerformed)
    {
        // In Criteria mode the sort flag must be given here, because there is no query string to
        // inspect for an ORDER BY.
        super();
        this.countCriteria = countCriteria;
        this.dataCriteria = dataCriteria;
        this.searchQueryInfo = searchQueryInfo;
        this.sortPerformed = sortPerformed;
    }


    /**
     * Executes the search using the Search Methodology and returns the list of objects.
     * 
     * @return a list of objects
     * @throws HibernateException An Exception occurred during Hibernate Execution
     * @throws MaxRecordsExceededException Exception occurred when too many entities requested.
     */
    public List executeQuery() throws HibernateException, MaxRecordsExceededException
    {
        // Create the End Result List
        List results = new ArrayList();
        // Counting runs first so that an over-limit search fails before any row data is loaded.
        // The count is also stored on searchQueryInfo before any early return.
        final Logger logger = this.getLogger();

        // Since we are going to execute a paginated result, check for the max records exceeded
        // Execute the Count Query and if the number of hits is too great, stop processing, we
        // don't have to process all this info just to throw an exception.
        int numResults = this.executeCountQuery();

        // Set the total number of entries in the Search Query Info
        this.searchQueryInfo.setTotalNumberOfEntries(numResults);

        // This is a special case
        if (numResults == 0)
        {
            // Let the user know that we searched through all available data
            this.searchQueryInfo.setSearchTypePerformed("readAll");
            // If there are no entries, then this would effectively be a "readAll"
            return results;
        }

        // Let's check to see if the max records exceeded.
        this.checkMaxRecordsExceeded(numResults);

        // The following code assumes that the number of records does NOT exceed max records
        // due to the call to the above checkMaxRecordsExceeded, if the code does exceed then an
        // exception will be thrown.

        // Get the search action
        final String action = this.searchQueryInfo.getSearchAction();

        // The search action and optimization type must be non-null, because both are compared with
        // equals further down.
        if (logger.isDebugEnabled())
        {
            logger.debug("Action is \"" + action + "\".");
        }

        // Determine whether the data query performs a sort.
        boolean sortPerformed = this.getSortPerformed();

        if (logger.isDebugEnabled())
        {
            logger.debug("Data query is performing sort flag: \"" + sortPerformed + "\".");
        }

        // Record whether a sort is performed by the query.
        this.searchQueryInfo.setSortPerformed(sortPerformed);

        // Check if the sort column map is not properly set for the Hibernate Query
        if (this.searchQueryInfo.getSortElements() != null &&
                this.searchQueryInfo.getSortElements().size() > 0 && !sortPerformed)
        {
            // A requested GUI sort that the query does not perform forces a full read, so that all
            // matching rows are returned rather than one unsorted page.
            if (logger.isDebugEnabled())
            {
                logger.debug("A requested GUI sort column is not supported within the database." +
                        "  SortColumnMap: " + this.searchQueryInfo.getSortElements());
            }
            this.searchQueryInfo.setSortColumnNotSupported(true);
            // force the "readAll" optimization here since we cannot support the sort column
            // somehow.
            return this.performFullSearch();
        }

        // Page and sort actions only perform a single page search.
        if (action.equals("actionPage") || action.equals("actionSort"))
        {
            return this.performSinglePageSearch();
        }

        String searchOptimizationType =
                this.searchQueryInfo.getSearchOptimizationType();

        if (logger.isDebugEnabled())
        {
            logger.debug("Search Optimization Type is \"" + searchOptimizationType + "\".");
        }

        // Perform the single page search or full search if specified
        if (searchOptimizationType.equals("singlePage"))
        {
            return this.performSinglePageSearch();
        }
        else if (searchOptimizationType.equals("readAll"))
        {
            return this.performFullSearch();
        }

        if (logger.isDebugEnabled())
        {
            // For any optimization type other than singlePage or readAll, page 1 is fetched first
            // and used to decide between one page and all rows.
            logger.debug("Retrieving the first pages worth of data.");
        }

        // At this point we have a search optimization that is ambiguous so get page one to execute
        // since we likely will need that for the GUI.
        results = this.executeSinglePageQuery(1);

        // If the number less than page size and we are on page 1 then we can tell they have already
        // searched for all possible records.
        if (results.size() < this.searchQueryInfo.getNumberPerPage() &&
                this.searchQueryInfo.getPagingPage() == 1)
        {
            // A short first page while the user is on page 1 means every match is already in hand,
            // so no further query is needed.
            if (logger.isDebugEnabled())
            {
                logger.debug("All " + this.searchQueryInfo.getTotalNumberOfEntries() +
                        " records have been retrieved.");
            }

            this.searchQueryInfo.setSearchTypePerformed("readAll");

            return results;
        }

        // Estimate the total size of the results from the size of the first page
        int firstPageSize = ObjectUtils.getObjectSize(results);

        // Bytes per row are estimated from page 1 with integer division and scaled to the full
        // count. For example, 8000 bytes over 20 rows is 400 bytes per row, and 400 times 500
        // matches gives 200000 bytes.
        int pageSize = this.searchQueryInfo.getNumberPerPage();

        int estimatedSize = (firstPageSize / pageSize) * numResults;

        // Perform a single page search based on the estimated results size in bytes
        if (logger.isDebugEnabled())
        {
            logger.debug("The size of the first page is " + firstPageSize +
                    " bytes and the total number of records is " + numResults +
                    " so the total estimated size is " + estimatedSize + " bytes.");
        }

        if (estimatedSize > this.searchQueryInfo.getMaxInMemoryEstimatedResultsSizeInBytes())
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Since the estimated size of " + estimatedSize +
                        " bytes is > the maximum allowed of " +
                        this.searchQueryInfo.getMaxInMemoryEstimatedResultsSizeInBytes() +
                        ", we will fetch only 1 pages worth of data.");
            }
            // The page has already been retrieved for page 1, only retrieve the page if it is
            // not page 1
            if (this.searchQueryInfo.getPagingPage() != 1)
            {
                // Page 1 was already fetched above and is reused. Any other page needs its own
                // query.
                results = this.executeSinglePageQuery(this.searchQueryInfo.getPagingPage());
            }
            this.searchQueryInfo.setSearchTypePerformed("singlePage");

            return results;
        }

        // In this case, the estimated size is within the maximum allowed in memory
        if (logger.isDebugEnabled())
        {
            logger.debug("Since the estimated size of " + estimatedSize + " bytes is <= the maximum allowed of " +
                    this.searchQueryInfo.getMaxInMemoryEstimatedResultsSizeInBytes() +
                    ", we will perform a full search.");
        }

        // Perform a full search since the estimated retrieve is under the read all size
        return this.performFullSearch();
    }



    /**
     * @return whether a sort is performed by the Hibernate queries
     */
    private boolean getSortPerformed()
    {
        // Check for null in the case that criteria is being used
        if (this.dataQuery != null)
        {
            // Only an upper-case "ORDER BY" in the HQL string is detected. In Criteria mode the
            // constructor flag is returned instead.
            return this.dataQuery.getQueryString().indexOf("ORDER BY") != -1;
        }
        return sortPerformed;
    }
    
    /**
     * Performs a single page search.
     * 
     * @return the single page list of entities
     * @throws HibernateException
     */
    protected List performSinglePageSearch() throws HibernateException
    {
        if (this.getLogger().isDebugEnabled())
        {
            this.getLogger().debug(
                    "Performing a single page search of page " + this.searchQueryInfo.getPagingPage() + ".");
        }

        // Get the page and perform a single page search
        List results = this.executeSinglePageQuery(this.searchQueryInfo.getPagingPage());

        this.searchQueryInfo.setSearchTypePerformed("singlePage");

        return results;
    }


    /**
     * Performs a full search.
     * 
     * @return a full search list of entities
     * @throws HibernateException
     */
    protected List performFullSearch() throws HibernateException
    {
        if (this.getLogger().isDebugEnabled())
        {
            this.getLogger().debug("Performing a full search.");
        }

        // Perform a read all search
        List results = this.executeFullQuery();

        this.searchQueryInfo.setSearchTypePerformed("readAll");

        return results;
    }



    /**
     * Executes query that will obtain the total number of records in the data set.
     * 
     * @return the total Number of Records
     * @throws HibernateException Exception thrown when Hibernate Query does not execute properly
     */
    protected int executeCountQuery() throws HibernateException
    {
        // An empty result counts as zero. Only the first element of the result is read.
        if (this.getLogger().isDebugEnabled())
        {
            this.getLogger().debug("Retrieving the total number of records in the search.");
        }
        // Execute a count(*) query to retrieve the total number of records

        // Perform a null check in the case that a Criteria is being used instead
        List results = (this.countQuery != null ? this.countQuery.list() :
                this.countCriteria.list());

        int count = 0;

        if (results.size() > 0)
        {
            Object o = results.get(0);

            // Depending on how the count query is built, the value arrives as BigDecimal or Long.
            // Any other type fails the cast. intValue truncates counts beyond the int range.
            if (BigDecimal.class.isAssignableFrom(o.getClass()))
            {
                count = ((BigDecimal) o).intValue();
            }
            else
            {
                count = ((Long) o).intValue();
            }

        }

        if (this.getLogger().isDebugEnabled())
        {
            this.getLogger().debug("Total number of entries in search: " + count + ".");
        }

        return count;
    }

    /**
     * This method executes the Data Query, setting the first row and the max rows on the data query
     * based on what page we are currently on.
     * 
     * @param pageNumber The page number to set the data query to
     * @return a list of entities - read the page number.
     * @throws HibernateException Exception thrown when Hibernate Query does not execute properly
     */
    protected List executeSinglePageQuery(final int pageNumber) throws HibernateException
    {
        // Calculate the first row number
        final int numberPerPage = this.searchQueryInfo.getNumberPerPage();
        // Pages are 1-based. For example, page 3 with 25 per page starts at row 50 and returns
        // rows 50 to 74.
        final int firstRowNum = ((pageNumber - 1) * numberPerPage);

        // Need to set the first result and max results on the query before we execute it
        if (this.dataQuery != null)
        {
            this.dataQuery.setFirstResult(firstRowNum);
            this.dataQuery.setMaxResults(numberPerPage);
            return this.dataQuery.list();
        }
        // Now set the first result and max result in the criteria before executing it
        dataCriteria.setFirstResult(firstRowNum);
        dataCriteria.setMaxResults(numberPerPage);
        return dataCriteria.list();
    }

    /**
     * This method executes the Data Query.
     * 
     * @return a list of entities.
     * @throws HibernateException Exception thrown when Hibernate Query does not execute properly
     */
    protected List executeFullQuery() throws HibernateException
    {
        // Need to set the first result and max results on the query to the max possible values
        if (this.dataQuery != null)
        {
            // The same query object may already have been paged earlier in this execution, such as
            // the page 1 fetch. The row window must therefore be reset to the start and widened
            // before reading everything.
            this.dataQuery.setFirstResult(0);
            this.dataQuery.setMaxResults(Integer.MAX_VALUE);
            return this.dataQuery.list();
        }
        // Now set the first result and max result in the criteria before executing it
        dataCriteria.setFirstResult(0);
        dataCriteria.setMaxResults(Integer.MAX_VALUE);
        return dataCriteria.list();
    }



    /**
     * Check if the total number of result would exceed max allowed records.
     * 
     * @param totalResults - total number of results
     * @throws MaxRecordsExceededException
     */
    protected void checkMaxRecordsExceeded(final int totalResults) throws MaxRecordsExceededException
    {
        // Now if the number of results are greater than the max number allowed, throw an exception.
        if (totalResults > this.searchQueryInfo.getMaxAllowedRecords())
        {
            // A total equal to the maximum is still allowed. Only a strictly greater count throws.
            throw new MaxRecordsExceededException(totalResults,
                    this.searchQueryInfo.getMaxAllowedRecords(),
                    totalResults + " records match the search criteria which exceeds the " +
                            "configured maximum of " + this.searchQueryInfo.getMaxAllowedRecords() +
                            ".");
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see gov.va.med.fw.model.AbstractEntity#buildToString(org.apache.commons.lang.builder.ToStringBuilder)
     */
    protected void buildToString(final ToStringBuilder builder)
    {
        builder.append("countQuery", this.countQuery);
        builder.append("dataQuery", this.dataQuery);
        builder.append("searchQueryInfo", this.searchQueryInfo);
        builder.append("countCriteria", this.countCriteria);
        builder.append("dataCriteria", this.dataCriteria);
    }

}
