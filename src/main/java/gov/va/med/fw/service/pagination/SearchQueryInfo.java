package gov.va.med.fw.service.pagination;

import java.io.Serializable;
import java.util.List;

/**
 * The state of a paginated search: what the caller asks for and what the search did.
 */
public class SearchQueryInfo implements Serializable
{
    private static final long serialVersionUID = 3391786025436142817L;

    private int pagingPage;

    private int numberPerPage;

    private int maxAllowedRecords;

    private int maxInMemoryEstimatedResultsSizeInBytes;

    private int totalNumberOfEntries;

    private String searchAction;

    private String searchOptimizationType;

    private String searchTypePerformed;

    private List sortElements;

    private boolean sortPerformed;

    private boolean sortColumnNotSupported;

    /**
     * @return the page asked for, counted from 1
     */
    public int getPagingPage()
    {
        return pagingPage;
    }

    /**
     * @param pagingPage the page asked for, counted from 1
     */
    public void setPagingPage(int pagingPage)
    {
        this.pagingPage = pagingPage;
    }

    /**
     * @return the number of rows on a page
     */
    public int getNumberPerPage()
    {
        return numberPerPage;
    }

    /**
     * @param numberPerPage the number of rows on a page
     */
    public void setNumberPerPage(int numberPerPage)
    {
        this.numberPerPage = numberPerPage;
    }

    /**
     * @return the largest number of records a search may match
     */
    public int getMaxAllowedRecords()
    {
        return maxAllowedRecords;
    }

    /**
     * @param maxAllowedRecords the largest number of records a search may match
     */
    public void setMaxAllowedRecords(int maxAllowedRecords)
    {
        this.maxAllowedRecords = maxAllowedRecords;
    }

    /**
     * @return the largest estimated size in bytes of a search read whole
     */
    public int getMaxInMemoryEstimatedResultsSizeInBytes()
    {
        return maxInMemoryEstimatedResultsSizeInBytes;
    }

    /**
     * @param maxInMemoryEstimatedResultsSizeInBytes the largest estimated size in bytes of a search read whole
     */
    public void setMaxInMemoryEstimatedResultsSizeInBytes(int maxInMemoryEstimatedResultsSizeInBytes)
    {
        this.maxInMemoryEstimatedResultsSizeInBytes = maxInMemoryEstimatedResultsSizeInBytes;
    }

    /**
     * @return the number of records the search matches
     */
    public int getTotalNumberOfEntries()
    {
        return totalNumberOfEntries;
    }

    /**
     * @param totalNumberOfEntries the number of records the search matches
     */
    public void setTotalNumberOfEntries(int totalNumberOfEntries)
    {
        this.totalNumberOfEntries = totalNumberOfEntries;
    }

    /**
     * @return the action that started the search, such as actionPage or actionSort
     */
    public String getSearchAction()
    {
        return searchAction;
    }

    /**
     * @param searchAction the action that started the search, such as actionPage or actionSort
     */
    public void setSearchAction(String searchAction)
    {
        this.searchAction = searchAction;
    }

    /**
     * @return the optimization asked for: singlePage, readAll or another value to let the size estimate decide
     */
    public String getSearchOptimizationType()
    {
        return searchOptimizationType;
    }

    /**
     * @param searchOptimizationType the optimization asked for: singlePage, readAll or another value to let the size estimate decide
     */
    public void setSearchOptimizationType(String searchOptimizationType)
    {
        this.searchOptimizationType = searchOptimizationType;
    }

    /**
     * @return the kind of search done: singlePage or readAll
     */
    public String getSearchTypePerformed()
    {
        return searchTypePerformed;
    }

    /**
     * @param searchTypePerformed the kind of search done: singlePage or readAll
     */
    public void setSearchTypePerformed(String searchTypePerformed)
    {
        this.searchTypePerformed = searchTypePerformed;
    }

    /**
     * @return the columns the GUI asks to sort by
     */
    public List getSortElements()
    {
        return sortElements;
    }

    /**
     * @param sortElements the columns the GUI asks to sort by
     */
    public void setSortElements(List sortElements)
    {
        this.sortElements = sortElements;
    }

    /**
     * @return whether the query itself sorts
     */
    public boolean isSortPerformed()
    {
        return sortPerformed;
    }

    /**
     * @param sortPerformed whether the query itself sorts
     */
    public void setSortPerformed(boolean sortPerformed)
    {
        this.sortPerformed = sortPerformed;
    }

    /**
     * @return whether a GUI sort column could not be done by the query
     */
    public boolean isSortColumnNotSupported()
    {
        return sortColumnNotSupported;
    }

    /**
     * @param sortColumnNotSupported whether a GUI sort column could not be done by the query
     */
    public void setSortColumnNotSupported(boolean sortColumnNotSupported)
    {
        this.sortColumnNotSupported = sortColumnNotSupported;
    }
}
