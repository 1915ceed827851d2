package gov.va.med.fw.rule;

import java.io.Serializable;

/**
 * A parameter given to a rule flow under its input name, with the state and the exception
 * handler of the run.
 */
public class RuleParameter implements Serializable {

	private static final long serialVersionUID = 2087342461512739045L;

	private String inputName = null;

	private RuleState state = null;

	private RuleExceptionHandler exceptionHandler = null;

	private boolean debugEnabled = false;

	/**
	 * @return the name the rules know this parameter by
	 */
	public String getInputName() {
		return inputName;
	}

	/**
	 * @param inputName the name the rules know this parameter by
	 */
	public void setInputName(String inputName) {
		this.inputName = inputName;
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
