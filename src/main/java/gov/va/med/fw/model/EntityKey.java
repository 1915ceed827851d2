package gov.va.med.fw.model;

import java.io.Serializable;

/**
 * Identifies one persistent entity: its class and its key value.
 */
public interface EntityKey extends Serializable {

	/**
	 * @return the class of the entity
	 */
	Class getEntityClass();

	/**
	 * @return the identifier of the entity
	 */
	Serializable getKeyValue();
}
