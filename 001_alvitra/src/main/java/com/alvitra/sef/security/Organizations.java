package com.alvitra.sef.security;

import com.alvitra.lib.utils.CIString;
import com.alvitra.sdo.enums.ArtifactState;

import java.io.File;

/**
 * The {@link Organizations} class implements the organization entity store.
 */
public class Organizations extends AbstractEntityStore<Organization> {

  public static final String TABLE_PATH_IN_CACHE = "objects/sys/security/Organizations.sdo".replace('/', File.separatorChar);

  Organizations() {
    super("Organizations", TABLE_PATH_IN_CACHE, ArtifactState.RECOVER_ORGANIZATIONS_TABLE);
  }

  /**
   * Creates an entity instance. This routine is item store specific.
   *
   * @param entityName The entity name
   * @param parameters The parameters can be used for the creation
   */
  @Override
  Organization createEntityInstance(String entityName, String... parameters) {
    return new Organization(entityName, parameters[0]);
  }

  /**
   * Throws an exception that the entity with the same name already exists.
   *
   * @param entityName The entity name that exists
   * @throws SecurityManagerException because entity with the name exists.
   */
  @Override
  void throwAlreadyExists(String entityName) throws SecurityManagerException {
    throw new SecurityManagerException(6093, "Organization '" + entityName + "' already exists.", entityName);
  }

  /**
   * Throws an exception that the entity does not exists.
   *
   * @param entityName The entity name that does not exist
   * @throws SecurityManagerException because entity does not exist.
   */
  @Override
  void throwDoesNotExist(CIString entityName) throws SecurityManagerException {
    throw new SecurityManagerException(6094, "Organization '" + entityName + "' does not exist.", entityName.toString());
  }
}
