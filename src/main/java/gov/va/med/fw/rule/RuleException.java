package gov.va.med.fw.rule;

import gov.va.med.fw.service.ServiceException;

/**
 * A failure of a rule flow, carrying the rule flow's name and the parameters of the run.
 */
public class RuleException extends ServiceException {

	private static final long serialVersionUID = -7254932203458961147L;

	private String ruleflow = null;

	private RuleParameter[] ruleParameters = null;

	/**
	 * @param message the detail message
	 */
	public RuleException(String message) {
		super(message);
	}

	/**
	 * @param message the detail message
	 * @param cause the cause
	 */
	public RuleException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param message the detail message
	 * @param cause the cause
	 * @param ruleflow the name of the rule flow
	 * @param parameter the parameter of the run
	 */
	public RuleException(String message, Throwable cause, String ruleflow, RuleParameter parameter) {
		this(message, cause, ruleflow, new RuleParameter[] { parameter });
	}

	/**
	 * @param message the detail message
	 * @param cause the cause
	 * @param ruleflow the name of the rule flow
	 * @param parameters the parameters of the run
	 */
	public RuleException(String message, Throwable cause, String ruleflow, RuleParameter[] parameters) {
		super(message, cause);
		this.ruleflow = ruleflow;
		this.ruleParameters = parameters;
	}

	/**
	 * @return the name of the rule flow, or null
	 */
	public String getRuleflow() {
		return ruleflow;
	}

	/**
	 * @return the parameters of the run, or null
	 */
	public RuleParameter[] getRuleParameters() {
		return ruleParameters;
	}
}
