/*
 * Stand-in for IBM ILOG JRules, which no package registry serves. Written from the calls this
 * project makes; it parses and runs no rule language. Not packaged in the project jar.
 */
package ilog.rules.engine;

/**
 * A tool that cannot be connected to a rule context.
 */
public class IlrToolConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the detail message
	 */
	public IlrToolConnectionException(String message) {
		super(message);
	}
}
