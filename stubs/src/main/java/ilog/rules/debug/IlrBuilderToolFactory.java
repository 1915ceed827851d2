/*
 * Stand-in for IBM ILOG JRules, which no package registry serves. Written from the calls this
 * project makes; it parses and runs no rule language. Not packaged in the project jar.
 */
package ilog.rules.debug;

import ilog.rules.engine.IlrTool;
import ilog.rules.engine.IlrToolConnectionException;
import ilog.rules.engine.IlrToolFactory;

/**
 * The debugger tool. The stand-in has no rule builder to reach, so connecting always fails.
 */
public class IlrBuilderToolFactory implements IlrToolFactory {

	private final int timeout;

	/**
	 * @param timeout how long to try to reach the rule builder
	 */
	public IlrBuilderToolFactory(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * @see ilog.rules.engine.IlrToolFactory#createTool()
	 */
	public IlrTool createTool() throws IlrToolConnectionException {
		throw new IlrToolConnectionException("No rule builder to connect to (timeout " + timeout + ")");
	}
}
