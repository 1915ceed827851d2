package gov.va.med.fw.rule;

/**
 * A rule flow that cannot be loaded or run because of its configuration or its parameters.
 */
public class RuleConfigurationException extends RuleException {

	private static final long serialVersionUID = 3360919213406286315L;

	/**
	 * @param message the detail message
	 */
	public RuleConfigurationException(String message) {
		super(message);
	}

	/**
	 * @param message the detail message
	 * @param cause the cause
	 */
	public RuleConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param message the detail message
	 * @param cause the cause
	 * @param ruleflow the name of the rule flow
	 * @param parameter the parameter of the run
	 */
	public RuleConfigurationException(String message, Throwable cause, String ruleflow, RuleParameter parameter) {
		super(message, cause, ruleflow, parameter);
	}

	/**
	 * @param message the detail message
	 * @param cause the cause
	 * @param ruleflow the name of the rule flow
	 * @param parameters the parameters of the run
	 */
	public RuleConfigurationException(String message, Throwable cause, String ruleflow, RuleParameter[] parameters) {
		super(message, cause, ruleflow, parameters);
	}
}
