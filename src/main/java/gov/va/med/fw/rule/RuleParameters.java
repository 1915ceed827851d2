package gov.va.med.fw.rule;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The parameters given together to one rule flow run, with the state and the exception handler
 * of the run.
 */
public class RuleParameters implements Serializable {

	private static final long serialVersionUID = -1727393853604190623L;

	private Map ruleParameters = new HashMap();

	private RuleState state = null;

	private RuleExceptionHandler exceptionHandler = null;

	private boolean debugEnabled = false;

	/**
	 * @return the rule parameters by name
	 */
	public Map getRuleParameters() {
		return ruleParameters;
	}

	/**
	 * @param ruleParameters the rule parameters by name
	 */
	public void setRuleParameters(Map ruleParameters) {
		this.ruleParameters = ruleParameters;
	}

	/**
	 * @return the state of the run
	 */
	public RuleState getState() {
		return state;
	}

	/**
	 * @param state the state of the run
	 */
	public void setState(RuleState state) {
		this.state = state;
	}

	/**
	 * @return the handler of exceptions thrown in the rules
	 */
	public RuleExceptionHandler getExceptionHandler() {
		return exceptionHandler;
	}

	/**
	 * @param exceptionHandler the handler of exceptions thrown in the rules
	 */
	public void setExceptionHandler(RuleExceptionHandler exceptionHandler) {
		this.exceptionHandler = exceptionHandler;
	}

	/**
	 * @return true if a debugger is to be connected to the run
	 */
	public boolean isDebugEnabled() {
		return debugEnabled;
	}

	/**
	 * @param debugEnabled whether a debugger is to be connected to the run
	 */
	public void setDebugEnabled(boolean debugEnabled) {
		this.debugEnabled = debugEnabled;
	}
}
