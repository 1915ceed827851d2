package gov.va.med.fw.persistent.hibernate;

import gov.va.med.fw.persistent.DAOException;

import java.util.Map;

import org.hibernate.CallbackException;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.springframework.orm.hibernate5.HibernateCallback;

/**
 * Superclass of custom DAO actions that use Hibernate to address application services needs.
 */
public abstract class AbstractDAOAction implements HibernateCallback
{


    /**
     * Context data for the Action
     */
    private Map contextData;


    /**
     * Default constructor.
     */
    protected AbstractDAOAction()
    {
        // With this constructor the context data stays null until setContextData is called, so
        // actions must allow for a null map.
        super();
    }


    /**
     * Constructor with context data map.
     * 
     * @param contextData The context data for the action
     */
    protected AbstractDAOAction(final Map contextData)
    {
        super();
        this.contextData = contextData;
    }




    /**
     * Calls into AbstractDAOAction.
     *
     * @see org.springframework.orm.hibernate5.HibernateCallback#doInHibernate(org.hibernate.Session)
     */
    public Object doInHibernate(Session session) throws HibernateException
    {
        // HibernateCallback only lets doInHibernate throw HibernateException. The checked
        // DAOException from execute therefore has to be wrapped here rather than declared.
        try
        {
            // Go ahead and execute
            return this.execute(session);
        }
        // Wrap a DAOException in a HibernateException
        catch (final DAOException daoException)
        {
            // CallbackException is a HibernateException, so the original DAOException stays
            // reachable as its cause.
            throw new CallbackException(daoException);
        }
    }


    /**
     * Subclass should implement method to perform whatever action it wants to perform using the
     * session that is provided by Spring to communicate with the Hibernate framework.
     * 
     * @param session The hibernate Session provided by Spring to communicate with Hibernate
     * @return The result of the action being performed.
     */
    protected abstract Object execute(Session session) throws DAOException;



    /**
     * @return the Context Data for the action
     */
    public Map getContextData()
    {
        // This is the same map instance that was passed in, not a copy. Changes made by the caller
        // are visible to the action.
        return contextData;
    }


    /**
     * @param contextData The Context Data for the action
     */
    public void setContextData(final Map contextData)
    {
        this.contextData = contextData;
    }



}
