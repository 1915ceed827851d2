package gov.va.med.fw.model;

import gov.va.med.fw.security.RolePrincipal;

import java.io.Serializable;

/**
 * A role, known by its name.
 */
public class RolePrincipalImpl implements RolePrincipal, Serializable {

	private static final long serialVersionUID = 4761930386411285230L;

	private String name;

	/**
	 * @param name the role name
	 */
	public RolePrincipalImpl(String name) {
		this.name = name;
	}

	/**
	 * @return the role name
	 */
	public String getName() {
		return name;
	}
}
