/*
 * Stand-in for IBM ILOG JRules, which no package registry serves. Written from the calls this
 * project makes; it parses and runs no rule language. Not packaged in the project jar.
 */
package ilog.rules.debug;

import ilog.rules.engine.IlrParameterMap;
import ilog.rules.engine.IlrTool;
import ilog.rules.engine.IlrToolFactory;

import java.io.PrintWriter;

/**
 * The tracer tool: it writes a line per run to its writer.
 */
public class IlrLocalTracerToolFactory implements IlrToolFactory {

	private final PrintWriter writer;

	/**
	 * @param writer the writer of the trace
	 */
	public IlrLocalTracerToolFactory(PrintWriter writer) {
		this.writer = writer;
	}

	/**
	 * @see ilog.rules.engine.IlrToolFactory#createTool()
	 */
	public IlrTool createTool() {
		return new IlrTool() {
			public void executed(IlrParameterMap result) {
				writer.println("Ruleset executed with parameters " + result.getMap().keySet());
				writer.flush();
			}
		};
	}
}
