package gov.va.med.fw.service.trigger;

import gov.va.med.fw.hl7.builder.JMSMetaData;
import gov.va.med.fw.util.builder.Builder;
import gov.va.med.fw.util.builder.BuilderException;

import java.io.Serializable;

import javax.jms.JMSException;

/**
 * Builds the event of a received CCN trigger message: its body.
 */
public class TriggerCCNEventBuilder implements Builder<JMSMetaData>, Serializable {

	private static final long serialVersionUID = 4521876302945913361L;

	/**
	 * @param meta the received message
	 * @return the body of the message: text, object or bytes
	 * @throws BuilderException if the body cannot be read
	 */
	public Object build(JMSMetaData meta) throws BuilderException {
		try {
			return meta.getPayload();
		} catch (JMSException e) {
			throw new BuilderException("Failed to read a CCN trigger message", e);
		}
	}
}
