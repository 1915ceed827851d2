package gov.va.med.fw.service.jms;

import gov.va.med.fw.service.ServiceException;
import gov.va.med.fw.util.StringUtils;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Where a queue is found: the JNDI provider URLs in order of preference, the initial context
 * factory, and the JNDI names of the connection factory and of the queue.
 */
public class QueueDescriptor implements Serializable {

	private static final long serialVersionUID = -5385316297417035853L;

	private List providerURLs = null;

	private String initialContextFactory = null;

	private String factoryName = null;

	private String queueName = null;

	/**
	 * @return the JNDI provider URLs, the preferred first
	 */
	public List getProviderURLs() {
		return providerURLs;
	}

	/**
	 * @param providerURLs the JNDI provider URLs, the preferred first
	 */
	public void setProviderURLs(List providerURLs) {
		this.providerURLs = providerURLs;
	}

	/**
	 * @param initialContextFactory the class name of the JNDI initial context factory
	 */
	public void setInitialContextFactory(String initialContextFactory) {
		this.initialContextFactory = initialContextFactory;
	}

	/**
	 * @return the JNDI name of the queue connection factory
	 */
	public String getFactoryName() {
		return factoryName;
	}

	/**
	 * @param factoryName the JNDI name of the queue connection factory
	 */
	public void setFactoryName(String factoryName) {
		this.factoryName = factoryName;
	}

	/**
	 * @return the JNDI name of the queue
	 */
	public String getQueueName() {
		return queueName;
	}

	/**
	 * @param queueName the JNDI name of the queue
	 */
	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	/**
	 * @return the JNDI environment of the preferred provider URL
	 */
	public Hashtable<String, String> getContextHashTable() {
		return getContextHashTable(initialContextFactory, (String) providerURLs.get(0));
	}

	/**
	 * Connects to the JMS server of a provider URL.
	 *
	 * @param providerURL the JNDI provider URL
	 * @return a new connection
	 * @throws ServiceException if the connection factory is not found or cannot connect
	 */
	public QueueConnection createQueueConnection(String providerURL) throws ServiceException {
		QueueConnectionFactory factory = (QueueConnectionFactory) lookup(initialContextFactory, providerURL, factoryName);
		try {
			return factory.createQueueConnection();
		} catch (JMSException e) {
			throw new JMSServiceException("Failed to connect to " + StringUtils.encode(providerURL), e);
		}
	}

	/**
	 * @param connection the connection
	 * @param transacted whether the session is transacted
	 * @param acknowledgeMode the acknowledgement mode
	 * @return a new session of the connection
	 * @throws ServiceException if the session cannot be created
	 */
	public QueueSession createQueueSession(QueueConnection connection, boolean transacted, int acknowledgeMode)
			throws ServiceException {
		try {
			return connection.createQueueSession(transacted, acknowledgeMode);
		} catch (JMSException e) {
			throw new JMSServiceException("Failed to create a queue session", e);
		}
	}

	/**
	 * @param providerURL the JNDI provider URL
	 * @return the queue looked up there
	 * @throws ServiceException if the queue is not found
	 */
	public Queue getQueue(String providerURL) throws ServiceException {
		return (Queue) lookup(initialContextFactory, providerURL, queueName);
	}

	/**
	 * @return the JNDI environment of an initial context factory and a provider URL
	 */
	static Hashtable<String, String> getContextHashTable(String initialContextFactory, String providerURL) {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, initialContextFactory);
		env.put(Context.PROVIDER_URL, providerURL);
		return env;
	}

	/**
	 * Looks a name up in the JNDI context of a provider URL; the topic descriptor shares it.
	 */
	static Object lookup(String initialContextFactory, String providerURL, String name) throws ServiceException {
		Context context = null;
		try {
			context = new InitialContext(getContextHashTable(initialContextFactory, providerURL));
			return context.lookup(name);
		} catch (NamingException e) {
			throw new JMSServiceException("Failed to look up " + name + " at " + StringUtils.encode(providerURL), e);
		} finally {
			close(context);
		}
	}

	/**
	 * Closes a JNDI context, if one was opened; the queue producer's own lookups share it.
	 */
	static void close(Context context) {
		if (context != null) {
			try {
				context.close();
			} catch (NamingException e) {
				// nothing was held open
			}
		}
	}
}
