/*
 * Captures the log output of RuleExceptionHandler by attaching a writer appender and lowering the
 * logger to DEBUG. It then feeds the handler three rule runtime exceptions, one raised in actions,
 * one in conditions and one elsewhere. Each must be rethrown as the same instance. The log must
 * name the rule flow, the method of the condition case, the root cause class of the action case
 * and the message of all three. The finally block removes the appender and restores the level so
 * other tests see the logger unchanged.
 */
package gov.va.med.fw.rule;

import static org.junit.Assert.*;

import ilog.rules.engine.IlrUserRuntimeException;

import java.io.StringWriter;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.junit.Test;

public class RuleExceptionHandlerTest {

	@Test
	public void logsAndRethrowsInActionsConditionsAndElsewhere() throws Exception {
		Logger log = (Logger) LogManager.getLogger(RuleExceptionHandler.class);
		StringWriter out = new StringWriter();
		WriterAppender app = WriterAppender.createAppender(null, null, out, "ruleHandlerTest", false, true);
		app.start();
		Level old = log.getLevel();
		log.addAppender(app);
		log.setLevel(Level.DEBUG);
		try {
			RuleExceptionHandler h = new RuleExceptionHandler();
			h.setRuleFlowName("flowX");
			// The test expects the log to name trim as the rule from the second case and
			// RuleValidationException as root cause from the first; the third carries neither.
			IlrUserRuntimeException[] es = {
					new IlrUserRuntimeException("inActions", true, false, null, new RuleValidationException("v")),
					new IlrUserRuntimeException("inConditions", false, true, String.class.getMethod("trim"), null),
					new IlrUserRuntimeException("elsewhere", false, false, null, null) };
			for (int i = 0; i < es.length; i++) {
				try {
					h.handleException(es[i]);
					fail();
				} catch (IlrUserRuntimeException e) {
					// assertSame proves the handler rethrows the very exception it received rather
					// than a wrapper.
					assertSame(es[i], e);
				}
			}
			String s = out.toString();
			assertTrue(s, s.contains("rule flow: flowX") && s.contains("rule: trim")
					&& s.contains("root cause exception: " + RuleValidationException.class.getName())
					&& s.contains("details: inActions") && s.contains("details: inConditions")
					&& s.contains("details: elsewhere"));
		} finally {
			log.removeAppender(app);
			log.setLevel(old);
			app.stop();
		}
	}
}
