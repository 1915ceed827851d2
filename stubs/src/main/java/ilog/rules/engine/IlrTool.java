/*
 * Stand-in for IBM ILOG JRules, which no package registry serves. Written from the calls this
 * project makes; it parses and runs no rule language. Not packaged in the project jar.
 */
package ilog.rules.engine;

/**
 * A tool connected to a rule context, told of each run.
 */
public interface IlrTool {

	/**
	 * @param result the parameters the run returns
	 */
	void executed(IlrParameterMap result);
}
