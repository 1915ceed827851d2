package gov.va.med.fw.service.config;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Gives code outside Spring the application context that declares this bean.
 */
public class SingletonApplicationContext implements ApplicationContextAware {

	private static SingletonApplicationContext instance = null;

	private ApplicationContext applicationContext = null;

	/**
	 * @return the instance declared in an application context
	 * @throws IllegalStateException if no application context declares one
	 */
	public static SingletonApplicationContext getInstance() {
		if (instance == null) {
			throw new IllegalStateException("No application context declares a SingletonApplicationContext");
		}
		return instance;
	}

	/**
	 * @see org.springframework.context.ApplicationContextAware#setApplicationContext(org.springframework.context.ApplicationContext)
	 */
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
		instance = this;
	}

	/**
	 * @return the application context that declares this bean
	 */
	public ApplicationContext getSingletonBeanFactory() {
		return applicationContext;
	}
}
