package gov.va.med.fw.model;

import java.io.Serializable;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * An entity with an identifier, from which its entity key is made.
 */
public abstract class AbstractKeyedEntity extends AbstractEntity {

	private static final long serialVersionUID = -7915040263186251392L;

	private Serializable identifier;

	/**
	 * @return the identifier, null until the entity is saved
	 */
	public Serializable getIdentifier() {
		return identifier;
	}

	/**
	 * @param identifier the identifier
	 */
	public void setIdentifier(Serializable identifier) {
		this.identifier = identifier;
	}

	/**
	 * @return the key of this entity, or null while it has no identifier
	 */
	public EntityKey getEntityKey() {
		return (identifier == null) ? null : new BaseEntityKey(identifier, getClass());
	}

	/**
	 * @see gov.va.med.fw.model.AbstractEntity#buildToString(org.apache.commons.lang.builder.ToStringBuilder)
	 */
	protected void buildToString(ToStringBuilder builder) {
		builder.append("identifier", identifier);
	}
}
