/*
 * Entity store for Group records, kept under objects/sys/security/Groups.sdo with platform path
 * separators and tied to the RECOVER_GROUPS_TABLE artifact state. It creates Group instances and
 * raises the group-specific already-exists and does-not-exist errors.
 */
package com.alvitra.sef.security;

import com.alvitra.lib.utils.CIString;
import com.alvitra.sdo.enums.ArtifactState;

import java.io.File;

public class Groups extends AbstractEntityStore<Group> {

  public static final String TABLE_PATH_IN_CACHE = "objects/sys/security/Groups.sdo".replace('/', File.separatorChar);

  protected Groups() {
    super("Groups", TABLE_PATH_IN_CACHE, ArtifactState.RECOVER_GROUPS_TABLE);
  }

  @Override
  Group createEntityInstance(String entityName, String... parameters) {
    // parameters[0] becomes the description, so callers must pass at least one parameter.
    return new Group(entityName, parameters[0]);
  }

  @Override
  void throwAlreadyExists(String name) throws SecurityManagerException {
    throw new SecurityManagerException(6089, "Group '" + name + "' already exists.", name);
  }

  @Override
  void throwDoesNotExist(CIString name) throws SecurityManagerException {
    throw new SecurityManagerException(6090, "Group '" + name + "' does not exist.", name.toString());
  }
}
