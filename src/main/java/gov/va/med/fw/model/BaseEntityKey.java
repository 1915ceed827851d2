package gov.va.med.fw.model;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * An entity key made of a key value and an entity class.
 */
public class BaseEntityKey implements EntityKey {

	private static final long serialVersionUID = -3384226420405453218L;

	private Serializable keyValue;

	private Class entityClass;

	/**
	 * @param keyValue the identifier of the entity
	 * @param entityClass the class of the entity
	 */
	public BaseEntityKey(Serializable keyValue, Class entityClass) {
		this.keyValue = keyValue;
		this.entityClass = entityClass;
	}

	/**
	 * @see gov.va.med.fw.model.EntityKey#getEntityClass()
	 */
	public Class getEntityClass() {
		return entityClass;
	}

	/**
	 * @see gov.va.med.fw.model.EntityKey#getKeyValue()
	 */
	public Serializable getKeyValue() {
		return keyValue;
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object o) {
		if (!(o instanceof BaseEntityKey)) {
			return false;
		}
		BaseEntityKey other = (BaseEntityKey) o;
		return new EqualsBuilder().append(keyValue, other.keyValue).append(entityClass, other.entityClass).isEquals();
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		return new HashCodeBuilder().append(keyValue).append(entityClass).toHashCode();
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return (entityClass == null ? "null" : entityClass.getName()) + "#" + keyValue;
	}
}
