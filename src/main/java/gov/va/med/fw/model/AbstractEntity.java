package gov.va.med.fw.model;

import java.io.Serializable;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base class of the framework's entities.
 */
public abstract class AbstractEntity implements Serializable {

	private static final long serialVersionUID = 6003457203581749218L;

	/**
	 * @return the logger of the concrete class
	 */
	protected Logger getLogger() {
		return LogManager.getLogger(getClass());
	}

	/**
	 * Adds the entity's fields to its string form.
	 *
	 * @param builder the builder of toString
	 */
	protected void buildToString(ToStringBuilder builder) {
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		ToStringBuilder builder = new ToStringBuilder(this);
		buildToString(builder);
		return builder.toString();
	}
}
