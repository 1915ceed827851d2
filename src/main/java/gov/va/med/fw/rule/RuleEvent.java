package gov.va.med.fw.rule;

import gov.va.med.fw.service.event.ServiceEvent;

/**
 * An event that asks for a rule flow to be fired with one parameter or with a set of parameters.
 */
public class RuleEvent extends ServiceEvent {

	private static final long serialVersionUID = 5932416704522061148L;

	private String ruleflow = null;

	private RuleParameter ruleParameter = null;

	private RuleParameters ruleParameters = null;

	/**
	 * @param source the object that publishes the event
	 * @param ruleflow the name of the rule flow to fire
	 * @param ruleParameter the parameter of the run
	 */
	public RuleEvent(Object source, String ruleflow, RuleParameter ruleParameter) {
		super(source);
		this.ruleflow = ruleflow;
		this.ruleParameter = ruleParameter;
	}

	/**
	 * @param source the object that publishes the event
	 * @param ruleflow the name of the rule flow to fire
	 * @param ruleParameters the parameters of the run
	 */
	public RuleEvent(Object source, String ruleflow, RuleParameters ruleParameters) {
		super(source);
		this.ruleflow = ruleflow;
		this.ruleParameters = ruleParameters;
	}

	/**
	 * @return the name of the rule flow to fire
	 */
	public String getRuleflow() {
		return ruleflow;
	}

	/**
	 * @return the parameter of the run, or null
	 */
	public RuleParameter getRuleParameter() {
		return ruleParameter;
	}

	/**
	 * @return the parameters of the run, or null
	 */
	public RuleParameters getRuleParameters() {
		return ruleParameters;
	}
}
