package gov.va.med.fw.util;

/**
 * String utilities of the framework, beside those of commons-lang.
 */
public class StringUtils extends org.apache.commons.lang.StringUtils {

	/**
	 * Makes a text safe to write in one log line: carriage returns and line feeds are escaped, so
	 * a value cannot forge a log entry of its own.
	 *
	 * @param text the text, may be null
	 * @return the encoded text, or null for null
	 */
	public static String encode(String text) {
		if (text == null) {
			return null;
		}
		return replace(replace(text, "\r", "\\r"), "\n", "\\n");
	}
}
