package gov.va.med.fw.service.trigger;

import gov.va.med.fw.hl7.builder.JMSMetaData;
import gov.va.med.fw.security.UserCredentials;
import gov.va.med.fw.service.jms.SecureMessageWrapper;
import gov.va.med.fw.util.builder.BuilderException;

public class SecureTriggerCCNEventBuilder extends TriggerCCNEventBuilder {

	private static final long serialVersionUID = -6700804421706010051L;
	
	//hook for extracting payload from TriggerEvent
	private boolean shouldExtractTriggerEventPayload = false;
	
	/**
	 * Default logical id. A code parsed from a message replaces it for that message's build only.
	 */
	private String logicalId = "CCNService";

	@Override
	public Object build(JMSMetaData meta) throws BuilderException {

		Object event = super.build(meta);
		String ccnCode = logicalId;
		
		if (event instanceof String ) {
			String jmsStr = (String) event;
			if(jmsStr.contains("dasfilestreaminformation")) {
				// we need to determine the ccn code
				
				String jmsParts[] = jmsStr.split("ccncontractor");
				// without a contractor marker the default logical id stays
				if (jmsParts.length > 1) {
				
					// jmsParts[1] is the text after the first marker. The code is that text up to the
					// next "\",\"" with three leading characters dropped. For example, ":"ABC","x
					// gives ABC.
					String ccnParts[] = jmsParts[1].split("\",\"");
				
					String ccnCodeTest = ccnParts[0].substring(3);
				
					// An empty code leaves the default logicalId unchanged.
					if(ccnCodeTest != null && ccnCodeTest.length() > 0) {
						ccnCode = ccnCodeTest;
					}
				}
			}
			
		
			
		}
		// Every payload is wrapped, string or not.
		SecureMessageWrapper wrapper = new SecureMessageWrapper();
		wrapper.setPayload(event);
		wrapper.setUserCredentials(getUserCredentials(ccnCode));
		
		return wrapper;
	}

	public void setShouldExtractTriggerEventPayload(
			boolean shouldExtractTriggerEventPayload) {
		this.shouldExtractTriggerEventPayload = shouldExtractTriggerEventPayload;
	}
	
	private UserCredentials getUserCredentials(String logicalId) {
		UserCredentials initiater = new UserCredentials();
		initiater.setAnonymous(true);
		//TODO: set business logical id to specific EC Service
		initiater.setLogicalID(logicalId);
		return initiater;
	}
}
