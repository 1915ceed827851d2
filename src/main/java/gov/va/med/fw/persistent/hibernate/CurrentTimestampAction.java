package gov.va.med.fw.persistent.hibernate;

import java.util.List;

import org.apache.commons.lang.Validate;
import org.hibernate.FlushMode;
import org.hibernate.Session;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.beans.factory.InitializingBean;

/**
 * Performs an action that fetches from the database the current timestamp. This
 * is done via a select query and the Hibernate native SQL mechanism.
 */

public class CurrentTimestampAction extends AbstractDAOAction
    implements InitializingBean
{


    /**
     * A constant for the attribute name of the current timestamp in the executed SQL query.
     */
    private final String TIMESTAMP_ALIAS = "ts";

    /**
     * The name of the database-specific SQL function to fetch the current timestamp. This is
     * required in order to parameterize the query.
     */
    private String dialectSpecificCurrentTimestampFunction;

    /**
     * The name of the database-specific table we use to fetch the current timestamp. This is
     * required in order to parameterize the query.
     */
    private String dialectSpecificTable;

    /**
     * The actual SQL query resolved from constituent parameterized parts.
     */
    private String sqlQuery;


    public String getDialectSpecificCurrentTimestampFunction()
    {
        return this.dialectSpecificCurrentTimestampFunction;
    }

    public void setDialectSpecificCurrentTimestampFunction(
            final String dialectSpecificCurrentTimestampFunction)
    {
        this.dialectSpecificCurrentTimestampFunction = dialectSpecificCurrentTimestampFunction;
    }

    public String getDialectSpecificTable()
    {
        return this.dialectSpecificTable;
    }

    public void setDialectSpecificTable(final String dialectSpecificTable)
    {
        this.dialectSpecificTable = dialectSpecificTable;
    }


    /**
     * {@inheritDoc}
     */
    protected Object execute(final Session session)
    {
       // The current flush mode is saved and the session is switched to MANUAL. This stops the
       // native query from flushing pending entity changes just to read the clock. The saved mode
       // is restored afterwards.
       FlushMode fm = session.getFlushMode();
       session.setFlushMode(FlushMode.MANUAL);

        // sqlQuery is built in afterPropertiesSet. Calling execute before that method runs would
        // pass a null query to the session.
        final List resultList = 
                session.createSQLQuery(this.sqlQuery).addScalar(TIMESTAMP_ALIAS, StandardBasicTypes.TIMESTAMP).list();

      session.setFlushMode(fm);

      // Returns the whole list, normally a single row whose value is the timestamp from the "ts"
      // column.
      return resultList;
    }



    /**
     * Setup the sqlQuery based on the dialect specific function and table.
     * 
     * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
     */
    public void afterPropertiesSet()
    {
        // Both parts are required because they are concatenated into the query. For example, a
        // function NOW() and table T give "select NOW() as ts from T".
        Validate.notNull(this.dialectSpecificCurrentTimestampFunction);
        Validate.notNull(this.dialectSpecificTable);

        // example of SQL HSQLDB - select CURRENT_DATE as ts from INFORMATION_SCHEMA.SYSTEM_USERS
        this.sqlQuery = new StringBuilder().append("select ").append(
                this.dialectSpecificCurrentTimestampFunction).append(" as ").append(TIMESTAMP_ALIAS).append(
                " from ").append(this.dialectSpecificTable).toString();
    }
}
