/*
 * Base Hibernate DAO: most methods take the inherited HibernateTemplate, turn off its
 * write-operation check, make one template call, and rethrow Spring's DataAccessException as
 * DAOException with the entity or query named in the message. Spring supplies the bean name and
 * ApplicationContext through the Aware callbacks. initDao refuses to finish without the context,
 * and getComponent uses the context to look up other beans.
 */
package gov.va.med.fw.persistent.hibernate;

import gov.va.med.fw.model.AbstractKeyedEntity;
import gov.va.med.fw.model.BaseEntityKey;
import gov.va.med.fw.model.EntityKey;
import gov.va.med.fw.persistent.DAO;
import gov.va.med.fw.persistent.DAOException;
import gov.va.med.fw.service.ServiceException;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate5.support.HibernateDaoSupport;

/**
 * AbstractDAOImpl for all DAOs.
 */

public class AbstractDAOImpl extends HibernateDaoSupport
    implements DAO, BeanNameAware, ApplicationContextAware
{

    private static final long serialVersionUID = -126845924476530922L;

    /**
     * Spring bean name, set by setBeanName.
     */
    private String name = null;

    /**
     * Set through setApplicationContext; it stays null until then, and initDao rejects a null
     * value.
     */
    private ApplicationContext context = null;

    /**
     * Saves obj as new and returns its key. A keyed entity supplies its own key, read after the
     * save. Any other object gets a BaseEntityKey built from the id that save returned and the
     * object's class.
     */
    public EntityKey insertObject(Object obj)
        throws DAOException
    {
        EntityKey key = null;

        try
        {
            // This setting stays on the template object, so it also applies to later calls through
            // the same template.
            getHibernateTemplate().setCheckWriteOperations(false);
            Serializable id = getHibernateTemplate().save(obj);

            if (obj instanceof AbstractKeyedEntity)
            {
                key = ( (AbstractKeyedEntity) obj).getEntityKey();
            }
            else
            {
                key = new BaseEntityKey(id, obj.getClass());
            }
        }
        catch (DataAccessException ex)
        {
                throw new DAOException("exception loading '"
                                    + obj.getClass().getName(), ex);

        }
        return key;
    }

    /**
     * Looks up a row by the runtime class of obj and the string id; obj only supplies the class
     * and is not filled in. Returns null when no row matches, as HibernateTemplate.get does.
     */
    public Object getObject(Object obj, String id)
        throws DAOException
    {
        Object value = null;

        try
        {
            getHibernateTemplate().setCheckWriteOperations(false);
            value = getHibernateTemplate().get(obj.getClass(), id);
        }
        catch (DataAccessException ex)
        {
            throw new DAOException("exception loading '" + id.getClass().getName() + "'" +
                                " with id '" + id + "'", ex);
        }
        return value;
    }


    /**
     * Throws IllegalArgumentException before any database access if the key has no entity class;
     * returns null when nothing matches.
     */
    public Object getByKey(EntityKey key)
        throws DAOException
    {
        if (key.getEntityClass() == null)
        {
            throw new IllegalArgumentException("Must specify a non-null entity class in the EntityKey");
        }

        Object value = null;

        try
        {
            getHibernateTemplate().setCheckWriteOperations(false);
            value = getHibernateTemplate().get(key.getEntityClass(), key.getKeyValue());
        }
        catch (DataAccessException ex)
        {
            throw new DAOException("exception loading '" + key.getEntityClass().getName() + "'" +
                                   " with key '" + key + "'", ex);
        }
        return value;
    }



    /**
     * Chooses the Hibernate call by entity kind. Only the keyed-with-key branch leaves the
     * template's write-operation check as it was last set.
     */
    public void saveObject(final Object obj)
        throws DAOException
    {
        try
        {
            if (obj instanceof AbstractKeyedEntity)
            {
                AbstractKeyedEntity keyedObject = (AbstractKeyedEntity)obj;
                // A keyed entity that already has an entity key is saved or updated;
                // one without a key is saved.
                if (keyedObject.getEntityKey() != null)
                {
                    getHibernateTemplate().saveOrUpdate(obj);
                }
                else
                {
                    // Save the object.
                    getHibernateTemplate().setCheckWriteOperations(false);
                    getHibernateTemplate().save(keyedObject);
                }
            }
            else
            {
                // Save or update the object for objects that do not have a key.
                getHibernateTemplate().setCheckWriteOperations(false);
                getHibernateTemplate().saveOrUpdate(obj);
            }

        }

        catch (DataAccessException ex)
        {
            // write this to the log before losing the content.
            if (logger.isErrorEnabled())
            {
                logger.error("Error during save: " + ex.getMessage());
                logger.error("Failed to persist an entity " + obj);
            }
            // Walks the cause chain and prints each cause below the first to standard error,
            // ending at the root. For example, with ex caused by A, A by B and B by C, it prints B
            // and then C, but not A.
            Throwable cause = ex.getCause();
            while (cause != null && cause.getCause() != null)
            {
                cause = cause.getCause();
                cause.printStackTrace();
            }

            // The original DataAccessException is kept as the cause.
            throw new DAOException("Failed to persist an entity ", ex);
        }
    }

    /**
     * Deletes only when getByKey finds the entity, so a missing entity is skipped without error.
     * Lookup failures surface as getByKey's DAOException.
     */
    public void removeObject(EntityKey id)
        throws DAOException
    {
        // load the entity first, then delete it if it exists
        Object value = getByKey(id);

        if (value != null)
        {
            try
            {
                getHibernateTemplate().setCheckWriteOperations(false);
                getHibernateTemplate().delete(value);
            }
            catch (DataAccessException ex)
            {
                throw new DAOException("Failed to remove an entity with id: " + id, ex);
            }
        }
    }


    /**
     * Treats query as the name of a named query, not as HQL text, and runs it with no parameters.
     * A null name skips the database and returns null instead of a list.
     */
    public List find(final String query)
        throws DAOException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("AbstractDAOImpl running query:" + query);
        }

        List list = null;

        if (query != null)
        {
            try
            {
                getHibernateTemplate().setCheckWriteOperations(false);
                list = getHibernateTemplate().findByNamedQuery(query, new Object[0]);
            }
            catch (DataAccessException e)
            {
                throw new DAOException("Failed to get an entity by HSQL:" + query, e);
            }
        }
        return list;
    }


    public void setBeanName(String name)
    {
        this.name = name;

    }

    public String getBeanName()
    {
        return name;
    }

    public void setApplicationContext(ApplicationContext applicationContext)
    {
        this.context = applicationContext;
    }

    /**
     * Returns null when no context has been set. A Spring BeansException, such as an unknown bean
     * name, becomes ServiceException.
     */
    protected Object getComponent(String name)
        throws ServiceException
    {
        try
        {
            return (context != null) ? context.getBean(name) : null;
        }
        catch (BeansException e)
        {
            throw new ServiceException("Failed to obtain a service " + name, e);
        }
    }

    /**
     * Same lookup, but the bean must also match type.
     */
    protected Object getComponent(String name, Class type)
        throws ServiceException
    {
        try
        {
            return (context != null) ? context.getBean(name, type) : null;
        }
        catch (BeansException e)
        {
            throw new ServiceException("Failed to obtain a service " + name +
                                       " type " + type, e);
        }
    }

    /**
     * Validates that an application context has been set.
     *
     * @see org.springframework.dao.support.DaoSupport#initDao()
     */
    protected void initDao() throws Exception {
        super.initDao();

        // Spring sets ApplicationContextAware beans' context before the initialization callbacks
        // that reach initDao. A null value here means this bean was not created by an
        // ApplicationContext.
        Validate.notNull(context, "An application context must not be null");
    }

}
