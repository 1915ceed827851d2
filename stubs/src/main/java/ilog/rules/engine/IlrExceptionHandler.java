/*
 * Stand-in for IBM ILOG JRules, which no package registry serves. Written from the calls this
 * project makes; it parses and runs no rule language. Not packaged in the project jar.
 */
package ilog.rules.engine;

import java.io.Serializable;

/**
 * Handles a user exception thrown in a ruleset.
 */
public interface IlrExceptionHandler extends Serializable {

	/**
	 * @param exception the exception thrown in a rule
	 * @return true if the exception was handled
	 */
	boolean handleException(IlrUserRuntimeException exception);
}
