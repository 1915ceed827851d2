package gov.va.med.fw.rule;

import ilog.rules.engine.IlrExceptionHandler;
import ilog.rules.engine.IlrUserRuntimeException;

import java.lang.reflect.Member;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A class to implement custom the data error handler for ILog rule flows.
 */
public class RuleExceptionHandler implements IlrExceptionHandler {

	private static final long serialVersionUID = 5121662021596048477L;
	
	
	/** the logger */
	protected Logger logger = LogManager.getLogger(getClass());
	
	private String ruleFlowName = null;
	

	/**
	 * Invoked by ILog when a user exception is thrown in a rule flow.
	 * Dispatches the exception depending on whether it was thrown in
	 * the actions, the conditions or elsewhere.
	 * 
	 * @param pException the exception thrown in a rule flow
	 * @return true if the exception was handled
	 */
	public boolean handleException(IlrUserRuntimeException pException){
		
		// handled stays false unless an overriding processConditionException returns true. In this
		// class every branch ends in a rethrow through logException.
		boolean handled = false;
		//When this user-exception is business/validation exception, it is important
		//to recognize in which part of the rule flow it was thrown.
		if (pException.isInActions()) {			
			processActionException(pException);
		} else if (pException.isInConditions()) {
			handled = processConditionException(pException);
		} else {
			processInternalException(pException);
		}
		
		return handled;
	}


	/**
	 * @return the ruleFlowName
	 */
	public String getRuleFlowName() {
		return ruleFlowName;
	}


	/**
	 * @param ruleFlowName the ruleFlowName to set
	 */
	public void setRuleFlowName(String ruleFlowName) {
		this.ruleFlowName = ruleFlowName;
	}

	/**
	 * @param e
	 */
	protected boolean processConditionException(IlrUserRuntimeException e) {
		logException(e);
		return false;
	}

	/**
	 * @param e
	 */
	protected void processActionException(IlrUserRuntimeException e) {
		logException(e);
		throw e;
	}

	/**
	 * @param e
	 */
	protected void processInternalException(IlrUserRuntimeException e) {
		logException(e);
		throw e;		
	}

	/**
	 * @param e
	 */
	protected void logException(IlrUserRuntimeException e) {
		
		// Details are gathered only at debug level. The target member and the target exception may
		// each be null and are then logged as null.
		if(logger.isDebugEnabled()){
			Member member = e.getTargetMember();
			String name = member != null ? member.getName() : null;
			Throwable target = e.getTargetException();
			String targetName = target != null ? 
			target.getClass().getName() : null;
			logger.debug("An exception occured in a rule flow: " + getRuleFlowName());				
		    logger.debug("An exception occured in a rule: " + name);
		    logger.debug("A root cause exception: " + targetName);
		    logger.debug("Exception details: " + e.getMessage(), e);
		}		
		
		// Rethrows whatever the log level, so the process methods above never return normally
		// unless this method is overridden.
		throw e;//rethrows the exception
	}//end logException(e)


}
