package gov.va.med.fw.service;

import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Base class of the framework's Spring components: a logger and access to the application
 * context that declares the component.
 */
public abstract class AbstractComponent implements InitializingBean, ApplicationContextAware, Serializable {

	private static final long serialVersionUID = -2461227151946405328L;

	/** the logger of the concrete class */
	protected transient Logger logger = LogManager.getLogger(getClass());

	private transient ApplicationContext applicationContext = null;

	/**
	 * @see org.springframework.context.ApplicationContextAware#setApplicationContext(org.springframework.context.ApplicationContext)
	 */
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	/**
	 * @return the application context that declares this component
	 */
	public ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	/**
	 * Checks the configuration once every property is set.
	 *
	 * @throws Exception if the component is not configured properly
	 */
	public void afterPropertiesSet() throws Exception {
	}

	/**
	 * Returns a bean of the application context.
	 *
	 * @param name the bean name
	 * @param type the type the bean must have
	 * @return the bean
	 * @throws ServiceException if there is no context or no such bean
	 */
	public Object getComponent(String name, Class type) throws ServiceException {
		if (applicationContext == null) {
			throw new ServiceException("No application context to obtain a service " + name);
		}
		try {
			return applicationContext.getBean(name, type);
		} catch (BeansException e) {
			throw new ServiceException("Failed to obtain a service " + name + " type " + type, e);
		}
	}
}
