/*
 * Stand-in for IBM ILOG JRules, which no package registry serves. Written from the calls this
 * project makes; it parses and runs no rule language. Not packaged in the project jar.
 */
package ilog.rules.engine;

/**
 * Makes the tool that a rule context connects.
 */
public interface IlrToolFactory {

	/**
	 * @return the tool
	 * @throws IlrToolConnectionException if the tool cannot be connected
	 */
	IlrTool createTool() throws IlrToolConnectionException;
}
