package com.alvitra.sef.security;

import com.alvitra.lib.utils.CIString;

/**
 * The {@link EntityWithOrganization} is the common interface to {@link User} and {@link Group}
 * classes that allows them to relate to an {@link Organization}.
 */
interface EntityWithOrganization {

  /**
   * Gets an organization for the entity.
   *
   * @return The organization name
   */
  CIString getOrganization();
}
