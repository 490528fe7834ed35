package com.alvitra.sef.security;

import com.alvitra.lib.utils.CIString;

import java.util.List;

/**
 * The {@link Group} class represents various attributes that are associated with a group. A
 * {@link Group} instance is used as a direct descendant of {@link AbstractComplexEntity} to
 * present some information about a group to external caller.
 */
public class Group extends AbstractComplexEntity implements ComponentOwner, EntityWithOrganization {

  // --------------------- Group Attributes ---------------------------------------------------

  // The group's organization
  CIString organization;

  // Group's access control list
  AccessControlList accessControlList = new AccessControlList();

  // --------------------- Instance Methods ---------------------------------------------------

  /**
   * The constructor is used within this package to create a new {@link Group} instance
   * for calling code. Therefore, no public constructor is available.
   *
   * @param name        The group's name.
   * @param description The entity's description
   */
  Group(String name, String description) {
    super(name, description);
  }

  /**
   * Gets a name of the group.
   *
   * @return The group name
   */
  @Override
  public CIString getName() {
    return super.getName();
  }

  /**
   * Gets the group's description.
   *
   * @return The group's description
   */
  @Override
  public String getDescription() {
    return super.getDescription();
  }

  /**
   * Updates the group's description.
   *
   * @param description The group's description
   */
  @Override
  public void setDescription(String description) {
    super.setDescription(description);
  }

  /**
   * Sets an organization for the group. This routine is {@code package-private}.
   *
   * @param organization The organization name
   */
  void setOrganization(CIString organization) {
    this.organization = organization;
    setValid();
  }

  /**
   * Sets an organization for the group. This routine is {@code package-private}.
   *
   * @param organization The organization name
   */
  void setOrganization(String organization) {
    setOrganization(new CIString(organization));
  }

  /**
   * Gets an organization for the group.
   *
   * @return The organization name
   */
  @Override
  public CIString getOrganization() {
    return organization;
  }

  /**
   * Checks if a {@code userName} is a part of this group.
   *
   * @param userName The user name
   * @return True, if the user belongs to the group.
   */
  public boolean hasUser(String userName) {
    return hasMember(userName);
  }

  /**
   * Checks if the group has had at least one member.
   *
   * @return True, if at least one user belongs to the group.
   */
  public boolean hasUsers() {
    return hasMembers();
  }

  /**
   * Returns a list of all users who are members of the group.
   *
   * @return The list of user names
   */
  public List<String> listUsers() {
    return listMembers();
  }

  /**
   * Adds {@link AccessControlOperation} permission operation to the group's {@link AccessControlList}.
   * This routine is restricted to {@code package-private} because it is to be called only by privileged
   * code.
   *
   * @param operation The access control operation
   */
  void addAccessControlOperation(AccessControlOperation operation) {
    accessControlList.addOperation(operation);
  }

  /**
   * Deletes {@link AccessControlOperation} permission operation from the group's
   * {@link AccessControlList}. This routine is restricted to {@code package-private} because
   * it is to be called only by privileged code.
   *
   * @param operation The access control operation
   */
  void removeAccessControlOperation(AccessControlOperation operation) {
    accessControlList.removeOperation(operation);
  }

  /**
   * Checks if a {@link AccessControlOperation} permission operation exists in the
   * group's {@link AccessControlList}.
   *
   * @param operation The access control operation
   */
  boolean containsOperation(AccessControlOperation operation) {
    return accessControlList.contains(operation);
  }

  /**
   * Retrieves the group's {@link AccessControlList} object. This routine is restricted
   * to {@code package-private}. In most situations, you should call
   * {@link SecurityContext#authorize(AccessControlOperation)} to check granted
   * {@link AccessControlOperation} permissions.
   *
   * @return The {@link AccessControlList} object
   */
  AccessControlList getAccessControlList() {
    return accessControlList;
  }

  /**
   * Checks if the object is prepared for initial use. For this object, it means that
   * it has all required information.
   *
   * @return True, if the object has all required information
   */
  @Override
  public boolean isValid() {
    return super.isValid();
  }

  /**
   * Retrieves the current {@link SecurityContext} associated with the group.
   *
   * @return The security context
   */
  @Override
  public SecurityContext getSecurityContext() {
    return super.getSecurityContext();
  }

  /**
   * Checks if the group can have privileges for the SUDO command.
   * <p>
   * Note: Current implementation always returns {@code false}.
   *
   * @return Always {@code false}
   */
  @Override
  public boolean isSudoCapable() {
    return false;
  }

  /**
   * Checks if the group is the built-in <b>Admins</b> group.
   *
   * @return True, if the group is the built-in <b>Admins</b> group.
   */
  @Override
  public boolean isAdministrator() {
    return this.getName().equals(SecurityManager.ADMINS_GROUP);
  }

  // --------------------- Package-private Methods --------------------------------------------

  // Updates the group's internal attributes. This routine is restricted to
  // "package-private" because it should be called only by the Group Entity
  // Store.
  synchronized void update(Group group) {
    description = group.description;
  }

  @Override
  void synchronize(AbstractEntity entity) {
    super.synchronize(entity);
    this.organization = ((Group)entity).organization;
    this.accessControlList = ((Group)entity).accessControlList;
  }

  /**
   * Clones the Group's attributes and returns an updated copy.
   *
   * @return Cloned attributes
   */
  @Override
  public synchronized Group clone() {
    Group result = (Group) super.clone();
    result.accessControlList = (accessControlList != null ? accessControlList.clone() : null);
    return result;
  }
}
