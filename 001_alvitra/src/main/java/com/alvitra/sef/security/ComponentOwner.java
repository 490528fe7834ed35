/*
 * Shared view of an owning entity, such as Group, exposing name, security context and privilege
 * flags.
 */
package com.alvitra.sef.security;

import com.alvitra.lib.utils.CIString;
import com.alvitra.sdo.CloneableObject;

public interface ComponentOwner extends CloneableObject {

  CIString getName();

  SecurityContext getSecurityContext();

  boolean isSudoCapable();

  boolean isAdministrator();
}
