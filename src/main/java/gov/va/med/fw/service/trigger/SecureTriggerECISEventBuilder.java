/*
 * Wraps whatever the inherited ECIS builder produces in a SecureMessageWrapper carrying anonymous
 * UserCredentials with the fixed logical id "ECISService", so every message built here goes out
 * under the same identity.
 */
package gov.va.med.fw.service.trigger;

import gov.va.med.fw.hl7.builder.JMSMetaData;
import gov.va.med.fw.security.UserCredentials;
import gov.va.med.fw.service.jms.SecureMessageWrapper;
import gov.va.med.fw.util.builder.BuilderException;

public class SecureTriggerECISEventBuilder extends TriggerECISEventBuilder {

	private static final long serialVersionUID = -6700804421706010051L;
	
	//hook for extracting payload from TriggerEvent
	private boolean shouldExtractTriggerEventPayload = false;

	@Override
	public Object build(JMSMetaData meta) throws BuilderException {
		// The payload is passed on unchanged, whatever type the parent build returns.
		Object event = super.build(meta);
		SecureMessageWrapper wrapper = new SecureMessageWrapper();
		wrapper.setPayload(event);
		wrapper.setUserCredentials(getUserCredentials());
		
		return wrapper;
	}

	public void setShouldExtractTriggerEventPayload(
			boolean shouldExtractTriggerEventPayload) {
		this.shouldExtractTriggerEventPayload = shouldExtractTriggerEventPayload;
	}
	
	/**
	 * Builds a new UserCredentials on each call, so no two wrappers share one credentials object.
	 */
	private UserCredentials getUserCredentials() {
		UserCredentials initiater = new UserCredentials();
		initiater.setAnonymous(true);
		//TODO: set business logical id to specific EC Service
		initiater.setLogicalID("ECISService");
		return initiater;
	}
}
