package gov.va.med.fw.hl7.builder;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

/**
 * A received JMS message, the input of the builders of message payloads.
 */
public class JMSMetaData {

	private Message message = null;

	/**
	 * @param message the received message
	 */
	public JMSMetaData(Message message) {
		this.message = message;
	}

	/**
	 * @return the body of the message: the text of a TextMessage, the object of an ObjectMessage,
	 *         the bytes of a BytesMessage, otherwise null
	 * @throws JMSException if the body cannot be read
	 */
	public Object getPayload() throws JMSException {
		if (message instanceof TextMessage) {
			return ((TextMessage) message).getText();
		}
		if (message instanceof ObjectMessage) {
			return ((ObjectMessage) message).getObject();
		}
		if (message instanceof BytesMessage) {
			BytesMessage bytesMessage = (BytesMessage) message;
			byte[] bytes = new byte[(int) bytesMessage.getBodyLength()];
			bytesMessage.readBytes(bytes);
			return bytes;
		}
		return null;
	}
}
