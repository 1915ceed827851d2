/*
 * Stand-in for IBM ILOG JRules, which no package registry serves. Written from the calls this
 * project makes; it parses and runs no rule language. Not packaged in the project jar.
 */
package ilog.rules.engine;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import org.apache.commons.io.IOUtils;

/**
 * A ruleset read from a rule file.
 */
public class IlrRuleset {

	private PrintWriter messageWriter = null;

	/**
	 * @param writer the writer that receives the parser's messages
	 */
	public void setMessageWriter(PrintWriter writer) {
		this.messageWriter = writer;
	}

	/**
	 * Reads a rule file.
	 *
	 * @param stream the rule file
	 * @return false, after writing a message to the message writer, if the file holds no rule text
	 * @throws IOException if the file cannot be read
	 */
	public boolean parseStream(InputStream stream) throws IOException {
		if (IOUtils.toString(stream, "UTF-8").trim().length() > 0) {
			return true;
		}
		if (messageWriter != null) {
			messageWriter.print("The rule file holds no rule text");
			messageWriter.flush();
		}
		return false;
	}
}
