package gov.va.med.fw.rule;

import java.io.Serializable;

/**
 * The state of a rule flow run: given to the rules under its name, it tells whether a rule was
 * executed and whether the run is in session.
 */
public class RuleState implements Serializable {

	private static final long serialVersionUID = -3146210683380371530L;

	private String name = null;

	private boolean ruleExecuted = false;

	private boolean inSession = false;

	/**
	 * @return the name the rules know this state by
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name the rules know this state by
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return true if a rule was executed
	 */
	public boolean isRuleExecuted() {
		return ruleExecuted;
	}

	/**
	 * @param ruleExecuted whether a rule was executed
	 */
	public void setRuleExecuted(boolean ruleExecuted) {
		this.ruleExecuted = ruleExecuted;
	}

	/**
	 * @return true while a rule flow runs on this state
	 */
	public boolean isInSession() {
		return inSession;
	}

	/**
	 * @param inSession whether a rule flow runs on this state
	 */
	public void setInSession(boolean inSession) {
		this.inSession = inSession;
	}
}
