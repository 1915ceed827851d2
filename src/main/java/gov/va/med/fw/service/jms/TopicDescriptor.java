package gov.va.med.fw.service.jms;

import gov.va.med.fw.service.ServiceException;
import gov.va.med.fw.util.StringUtils;

import java.io.Serializable;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;

/**
 * Where a topic is found: the JNDI provider URLs in order of preference, the initial context
 * factory, and the JNDI names of the connection factory and of the topic.
 */
public class TopicDescriptor implements Serializable {

	private static final long serialVersionUID = 2409811046530224907L;

	private List providerURLs = null;

	private String initialContextFactory = null;

	private String factoryName = null;

	private String topicName = null;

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
	 * @param factoryName the JNDI name of the topic connection factory
	 */
	public void setFactoryName(String factoryName) {
		this.factoryName = factoryName;
	}

	/**
	 * @param topicName the JNDI name of the topic
	 */
	public void setTopicName(String topicName) {
		this.topicName = topicName;
	}

	/**
	 * Connects to the JMS server of a provider URL.
	 *
	 * @param providerURL the JNDI provider URL
	 * @return a new connection
	 * @throws ServiceException if the connection factory is not found or cannot connect
	 */
	public TopicConnection createTopicConnection(String providerURL) throws ServiceException {
		TopicConnectionFactory factory = (TopicConnectionFactory) QueueDescriptor.lookup(initialContextFactory, providerURL, factoryName);
		try {
			return factory.createTopicConnection();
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
	public TopicSession createTopicSession(TopicConnection connection, boolean transacted, int acknowledgeMode)
			throws ServiceException {
		try {
			return connection.createTopicSession(transacted, acknowledgeMode);
		} catch (JMSException e) {
			throw new JMSServiceException("Failed to create a topic session", e);
		}
	}

	/**
	 * @param providerURL the JNDI provider URL
	 * @return the topic looked up there
	 * @throws ServiceException if the topic is not found
	 */
	public Topic getTopic(String providerURL) throws ServiceException {
		return (Topic) QueueDescriptor.lookup(initialContextFactory, providerURL, topicName);
	}
}
