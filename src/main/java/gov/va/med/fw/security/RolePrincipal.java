package gov.va.med.fw.security;

import java.security.Principal;

/**
 * A role held by a user; its name is the role name.
 */
public interface RolePrincipal extends Principal {
}
