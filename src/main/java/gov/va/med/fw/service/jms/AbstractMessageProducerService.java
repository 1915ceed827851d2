package gov.va.med.fw.service.jms;

import gov.va.med.fw.service.AbstractComponent;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.Session;

import org.springframework.jms.support.JmsUtils;

/**
 * Base of the JMS producer services: builds the message for an object and ends the session.
 */
public abstract class AbstractMessageProducerService extends AbstractComponent {

	private static final long serialVersionUID = -3318457104736427390L;

	private boolean supportsDistributedTransactions = false;

	/**
	 * @return true if distributed (XA) transactions are in use, so the JMS session is not transacted
	 */
	public boolean isSupportsDistributedTransactions() {
		return supportsDistributedTransactions;
	}

	/**
	 * @param supportsDistributedTransactions true if distributed (XA) transactions are in use
	 */
	public void setSupportsDistributedTransactions(boolean supportsDistributedTransactions) {
		this.supportsDistributedTransactions = supportsDistributedTransactions;
	}

	/**
	 * Creates the message for an object: a TextMessage for a String, a BytesMessage for a byte
	 * array, an ObjectMessage for another Serializable; each property is set on it.
	 *
	 * @param session the session to create the message with
	 * @param object the message body
	 * @param properties the message properties
	 * @return the message
	 * @throws JMSException if the message cannot be created, a MessageFormatException if the object
	 *            is not serializable or a property value is not a primitive wrapper or String
	 */
	protected Message createJMSMessageByType(Session session, Object object, Properties properties)
			throws JMSException {
		Message message = null;
		if (object instanceof String) {
			message = session.createTextMessage((String) object);
		} else if (object instanceof byte[]) {
			BytesMessage bytesMessage = session.createBytesMessage();
			bytesMessage.writeBytes((byte[]) object);
			message = bytesMessage;
		} else if (object instanceof Serializable) {
			message = session.createObjectMessage((Serializable) object);
		} else {
			throw new MessageFormatException("Not a serializable object: " + object.getClass().getName());
		}
		for (Iterator i = properties.entrySet().iterator(); i.hasNext();) {
			Map.Entry property = (Map.Entry) i.next();
			message.setObjectProperty((String) property.getKey(), property.getValue());
		}
		return message;
	}

	/**
	 * Commits a transacted session, without which nothing sent in it is delivered, then closes it.
	 *
	 * @param session the session, may be null
	 * @throws JMSServiceException if the commit fails
	 */
	protected void close(Session session) throws JMSServiceException {
		if (session == null) {
			return;
		}
		try {
			if (session.getTransacted()) {
				session.commit();
			}
		} catch (JMSException e) {
			throw new JMSServiceException("Failed to commit a JMS session.", e);
		} finally {
			JmsUtils.closeSession(session);
		}
	}
}
