package gov.va.med.fw.service.transaction;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.core.Constants;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.interceptor.TransactionProxyFactoryBean;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * This subclass of TransactionProxyFactoryBean supports the application of a default transaction 
 * timeout value to transactional methods.<br/><br/> 
 * 
 * Bean methods which match the PROPAGATION_REQUIRED or PROPAGATION_REQUIRES_NEW metadata definition 
 * and do not already define a timeout will have applied the timeout attribute<br/><br/>
 * 
 * The config parameter transactionTimeout holds the timeout to apply. The default value of -1 
 * applies no timeout. Any other value is appended as <code>timeout_&lt;value&gt;</code> to the 
 * metadata of the matching methods.
 */
public class ConfigurableTransactionProxyFactoryBean extends TransactionProxyFactoryBean {

	private static final Logger logger = LogManager.getLogger(ConfigurableTransactionProxyFactoryBean.class);	
	private static final long serialVersionUID = -1945956638456105718L;
	private static final Constants TX_CONSTANTS = new Constants(TransactionDefinition.class);
	/**
	 * Resolves the propagation value to its TransactionDefinition constant name, which is the text
	 * form used in transaction attribute strings and searched for below.
	 */
	private static final String TX_REQUIRED_CONSTANT = TX_CONSTANTS.toCode(new Integer(TransactionDefinition.PROPAGATION_REQUIRED), null);
	private static final String TX_REQUIRES_NEW_CONSTANT = TX_CONSTANTS.toCode(new Integer(TransactionDefinition.PROPAGATION_REQUIRES_NEW), null);
	/**
	 * -1 means no timeout is appended. Any other value is added as-is to every matching method's
	 * attributes.
	 */
	private int transactionTimeout = TransactionDefinition.TIMEOUT_DEFAULT;
	/**
	 * Filled while attributes are checked, even when transactionTimeout is -1 and no attributes
	 * change.
	 */
	private Set methodNamesThatInitiateTransactions = new HashSet();
	
	/**
	 * Overrides super implementation to apply default transaction timeout value 
	 * to methods which contain the PROPAGATION_REQUIRED or PROPAGATION_REQUIRES_NEW 
	 * metadata definitions.
	 * Subclasses can override the <code>preProcessTransactionMetadata(Properties props)</code> 
	 * method to apply more sophisticated processing to the method metadata before it ever gets 
	 * handed to super's <code>setTransactionAttributes(Properties transactionAttributes)</code> 
	 * method.<br/><br/>
	 * Note, that the <code>getMethodNamesThatInitiateTransactions</code> method is available 
	 * to determine which bean methods begin a new transaction.
	 */
	@Override
	public void setTransactionAttributes(Properties transactionAttributes) {
		// Must run before super, which parses the attributes; the Properties are changed in place,
		// so super sees the added timeouts.
		preProcessTransactionMetadata(transactionAttributes);
		super.setTransactionAttributes(transactionAttributes);
	}
	
	/**
	 * Applies the 'timeout_<time>' metadata to method's which initiate a new transaction.
	 */
	protected Properties preProcessTransactionMetadata(Properties props) {
		Set methods = props.keySet();
		String methodName = null;
		String metadata = null;
		for(Iterator itr = methods.iterator(); itr.hasNext();) {
			methodName = (String) itr.next();
			metadata = (String) props.get(methodName);
			if (shouldUpdateMetadataForTimeout(methodName, metadata)) {
				//apply the transaction timeout parameter
				if (logger.isDebugEnabled()) {
					logger.debug("### Bean method [" + methodName + "] - applying tx timeout default of " + transactionTimeout);
				}
				// Example: "PROPAGATION_REQUIRED,readOnly" with a timeout of 30 becomes
				// "PROPAGATION_REQUIRED,readOnly,timeout_30".
				metadata += "," + DefaultTransactionDefinition.PREFIX_TIMEOUT + transactionTimeout;
				// Only replaces the value of an existing key, so the key iterator above stays
				// valid.
				props.put(methodName, metadata);
			}
		}
		return props;
	}
	
	/**
	 * Determines whether metadata needs to be updated for a timeout value.
	 * @return true if a transactionTimeout is set and the metadata initiates a transaction but does 
	 * NOT include the timeout value <code>timeout_<seconds></code>, false otherwise.
	 */
	protected boolean shouldUpdateMetadataForTimeout(String methodName, String metadata) {
		//if transactionTimeout has not been set, then do not update
		boolean shouldUpdate = false;
		// Plain substring match on the constant names. Null attribute values are skipped and never
		// recorded.
		if (	metadata != null &&
				(	metadata.indexOf(TX_REQUIRED_CONSTANT) >= 0 ||
					metadata.indexOf(TX_REQUIRES_NEW_CONSTANT) >= 0
				)
			) {
			// Recorded whether or not a timeout already exists or will be applied.
			methodNamesThatInitiateTransactions.add(methodName);
			if (metadata.indexOf(DefaultTransactionDefinition.PREFIX_TIMEOUT) == -1) {
				shouldUpdate = true;
			}
		}
		// Checked last so the method name above is still recorded when no timeout is configured.
		return (transactionTimeout != TransactionDefinition.TIMEOUT_DEFAULT) ? shouldUpdate : false;
	}

	public int getTransactionTimeout() {
		return transactionTimeout;
	}

	public void setTransactionTimeout(int transactionTimeout) {
		this.transactionTimeout = transactionTimeout;
	}

	protected Set getMethodNamesThatInitiateTransactions() {
		return methodNamesThatInitiateTransactions;
	}
}
