/*
 * Stand-in for IBM ILOG JRules, which no package registry serves. Written from the calls this
 * project makes; it parses and runs no rule language. Not packaged in the project jar.
 */
package ilog.rules.engine;

import java.util.HashMap;
import java.util.Map;

/**
 * Parameters of a rule context by name.
 */
public class IlrParameterMap {

	private final Map map = new HashMap();

	/**
	 * @param name the name the rules know the value by
	 * @param value the value
	 */
	public void setParameter(String name, Object value) {
		map.put(name, value);
	}

	/**
	 * @return the parameters by name
	 */
	public Map getMap() {
		return map;
	}
}
