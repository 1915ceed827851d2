/*
 * Stand-in for IBM ILOG JRules, which no package registry serves. Written from the calls this
 * project makes; it parses and runs no rule language. Not packaged in the project jar.
 */
package ilog.rules.engine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A run of a ruleset: it keeps the parameters and the handler it is given, and a run returns
 * its parameters.
 */
public class IlrContext {

	private IlrRuleset ruleset;

	private IlrParameterMap parameters = new IlrParameterMap();

	private IlrExceptionHandler exceptionHandler = null;

	private final List tools = new ArrayList();

	/**
	 * @param ruleset the ruleset to run
	 */
	public IlrContext(IlrRuleset ruleset) {
		this.ruleset = ruleset;
	}

	/**
	 * @param parameters the parameters of the run
	 */
	public void setParameters(IlrParameterMap parameters) {
		this.parameters = parameters;
	}

	/**
	 * @param handler the handler of user exceptions
	 */
	public void setExceptionHandler(IlrExceptionHandler handler) {
		this.exceptionHandler = handler;
	}

	/**
	 * @param factory makes the tool to connect
	 * @throws IlrToolConnectionException if the tool cannot be connected
	 */
	public void connectTool(IlrToolFactory factory) throws IlrToolConnectionException {
		tools.add(factory.createTool());
	}

	/**
	 * Runs the ruleset and tells each connected tool.
	 *
	 * @return a copy of the parameters of the run
	 */
	public IlrParameterMap execute() {
		if (ruleset == null) {
			throw new IllegalStateException("The context has ended");
		}
		IlrParameterMap result = new IlrParameterMap();
		result.getMap().putAll(parameters.getMap());
		for (Iterator i = tools.iterator(); i.hasNext();) {
			((IlrTool) i.next()).executed(result);
		}
		return result;
	}

	/**
	 * Drops the parameters.
	 */
	public void reset() {
		parameters = new IlrParameterMap();
	}

	/**
	 * Drops the parameters, the handler and the tools.
	 */
	public void resetForPool() {
		reset();
		exceptionHandler = null;
		tools.clear();
	}

	/**
	 * Ends the context: it can run no more.
	 */
	public void end() {
		resetForPool();
		ruleset = null;
	}
}
