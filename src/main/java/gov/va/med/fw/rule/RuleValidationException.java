package gov.va.med.fw.rule;

/**
 * A business validation failure raised by a rule; the rule flow reports it as a RuleException
 * with this exception's message.
 */
public class RuleValidationException extends RuleException {

	private static final long serialVersionUID = -4807327395917367213L;

	/**
	 * @param message the detail message
	 */
	public RuleValidationException(String message) {
		super(message);
	}
}
