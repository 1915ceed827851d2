package gov.va.med.fw.service.jms;

import gov.va.med.fw.service.ServiceException;

import java.util.Properties;

/**
 * Publishes objects as JMS messages to a topic.
 */
public interface TopicMessageProducer {

	/**
	 * Publishes a persistent message of default priority that never expires.
	 *
	 * @param object the message body: a String, a byte array or another Serializable
	 * @param properties the message properties, at least one
	 * @throws ServiceException if the message cannot be published
	 */
	public void publish(Object object, Properties properties) throws ServiceException;

	/**
	 * Publishes a message.
	 *
	 * @param object the message body: a String, a byte array or another Serializable
	 * @param properties the message properties, at least one
	 * @param deliverymode the JMS delivery mode
	 * @param priority the JMS priority
	 * @param timeToLive the time to live in milliseconds, 0 for ever
	 * @throws ServiceException if the message cannot be published
	 */
	public void publish(Object object, Properties properties, int deliverymode, int priority, long timeToLive)
			throws ServiceException;
}
