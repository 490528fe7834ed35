package com.alvitra.sef.security;

import com.alvitra.sdo.vcard.vCard;
import com.alvitra.sef.moderator.ComponentReference;

import java.util.List;

/**
 * The {@link SecurityManager} interface is a primary interface to clients for security
 * management functionality.
 * <br>
 * The {@link SecurityManager} supports different types of objects. See {@link User},
 * {@link Group}, and {@link Organization} for details.
 */
public interface SecurityManager {

  /**
   * Gets the security context associated with the calling client.
   *
   * @return The security context
   */
  SecurityContext getSecurityContext();

  // Built-in user name constants
  String ANONYMOUS_USER = "anonymous";

  // Built-in group name constants
  String ADMINS_GROUP = "Admins";
  String USERS_GROUP = "Users";
  String HTTP_GROUP = "HTTP";
  String OPERATORS_GROUP = "Operators";

  // Domain organization name
  String DOMAIN_ORGANIZATION = "Domain";

  // ---------------------- Low level security manager operations ------------------------------

  /**
   * Adds a new user to a Fabric enterprise network.
   *
   * @param userName    The user name
   * @param password    The user's password
   * @param description The user's description
   * @return The created user
   * @throws SecurityManagerException Thrown if an exception occurs during the operation execution
   */
  public abstract User createUser(String userName, String password, String description) throws SecurityManagerException;

  /**
   * Adds a new user with extended information to a Fabric enterprise network.
   *
   * @param userName    The user name
   * @param password    The user's password
   * @param description The user's description
   * @param vCard       The user's extended information
   * @return The created user
   * @throws SecurityManagerException Thrown if an exception occurs during the operation execution
   */
  public abstract User createUser(String userName, String password, String description, vCard vCard) throws SecurityManagerException;

  /**
   * Drops an existing user from the Fabric enterprise network by removing all data
   * associated with the user.
   *
   * @param userName The user name
   * @throws SecurityManagerException Thrown if an exception occurs during the operation execution
   */
  public abstract void dropUser(String userName) throws SecurityManagerException;

  /**
   * Updates the user in the network.
   *
   * @param user The user entity
   * @throws SecurityManagerException Thrown if an exception occurs during the operation execution
   */
  public abstract void updateUser(User user) throws SecurityManagerException;

  /**
   * Checks if the user object with the specified name exists in the network.
   *
   * @param userName The user's name
   * @return True if the user's object exists in the network.
   * @throws SecurityManagerException Thrown if an exception occurs during the operation execution
   */
  public abstract boolean existsUser(String userName) throws SecurityManagerException;

  /**
   * Retrieves user's attributes from the network.
   *
   * @param userName The user's name
   * @return Copied user's attributes as {@link User} instance
   * @throws SecurityManagerException Thrown if an exception occurs during the operation execution
   */
  public abstract User lookupUser(String userName) throws SecurityManagerException;

  /**
   * Retrieves complete information about all users in the network.
   *
   * @return A list of user's instances
   * @throws SecurityManagerException Thrown if an exception occurs during the operation execution
   */
  public abstract List<User> getUsers() throws SecurityManagerException;

  /**
   * Retrieves a list of all known user names in the network.
   *
   * @return The list of user names
   * @throws SecurityManagerException Thrown if an exception occurs during the operation execution
   */
  public abstract List<String> listUsers() throws SecurityManagerException;

  /**
   * Adds a new permission operation to the user's permissions list.
   *
   * @param userName        The user name
   * @param accessOperation The access control operation
   * @throws SecurityManagerException Thrown if an exception occurs during the operation execution
   */
  public abstract void addUserPermission(String userName, AccessControlOperation accessOperation) throws SecurityManagerException;

  /**
   * Removes an existing permission operation from the user's permissions list.
   *
   * @param userName        The user name
   * @param accessOperation The access control operation
   * @throws SecurityManagerException Thrown if an exception occurs during the operation execution
   */
  public abstract void removeUserPermission(String userName, AccessControlOperation accessOperation) throws SecurityManagerException;

  /**
   * Removes ALL existing permission operations from the user's permissions list.
   *
   * @param userName The user name
   * @throws SecurityManagerException Thrown if an exception occurs during the operation execution
   */
  public abstract void resetUserPermissions(String userName) throws SecurityManagerException;

  /**
   * Retrieves the permissions list for a given <tt>user</tt>.
   *
   * @param userName The user name
   * @return The user's {@link AccessControlList} objects
   * @throws SecurityManagerException Thrown if an exception occurs during the operation execution
   */
  public abstract AccessControlList getUserPermissions(String userName) throws SecurityManagerException;

  /**
   * Enables a user in the Fabric enterprise network.
   *
   * @param userName The user name
   * @throws SecurityManagerException Thrown if an exception occurs during the operation execution
   */
  public abstract void enableUser(String userName) throws SecurityManagerException;

  /**
   * Disables a user in the Fabric enterprise network.
   *
   * @param userName The user name
   * @throws SecurityManagerException Thrown if an exception occurs during the operation execution
   */
  public abstract void disableUser(String userName) throws SecurityManagerException;

  /**
   * Obtains the user's VCARD.
   *
   * @param userName The user name
   * @return The VCARD object
   * @throws SecurityManagerException Thrown if an exception occurs during the operation execution
   */
  public abstract vCard getVCard(String userName) throws SecurityManagerException;

  /**
   * Sets the user's VCARD.
   *
   * @param userName The user name
   * @param vCard    The VCARD object
   * @throws SecurityManagerException Thrown if an exception occurs during the operation execution
   */
  public abstract void setVCard(String userName, vCard vCard) throws SecurityManagerException;

  /**
   * Creates a new group with the specified name in the network.
   *
   * @param groupName   The group's name
   * @param description The group's description
   * @return The created group
   * @throws SecurityManagerException Thrown if an exception occurs during the operation execution
   */
  public abstract Group createGroup(String groupName, String description) throws SecurityManagerException;

  /**
   * Drops an existing group from the network by removing all data associated with the group.
   *
   * @param groupName The group name
   * @throws SecurityManagerException Thrown if an exception occurs during the operation execution
   */
  public abstract void dropGroup(String groupName) throws SecurityManagerException;

  /**
   * Updates the group in the network.
   *
   * @param group The group entity
   * @throws SecurityManagerException Thrown if an exception occurs during the operation execution
   */
  public abstract void updateGroup(Group group) throws SecurityManagerException;

  /**
   * Checks if the group object with the specified name exists in the network.
   *
   * @param groupName The group's name
   * @return True if the group's object exists in the network.
   * @throws SecurityManagerException Thrown if an exception occurs during the operation execution
   */
  public abstract boolean existsGroup(String groupName) throws SecurityManagerException;

  /**
   * Retrieves attributes of the group named <tt>groupName</tt>.
   *
   * @param groupName The group's name
   * @return The group's object
   * @throws SecurityManagerException Thrown if an exception occurs during the operation execution
   */
  public abstract Group lookupGroup(String groupName) throws SecurityManagerException;

  /**
   * Retrieves complete information about all groups in the network.
   *
   * @return A list of group's instances
   * @throws SecurityManagerException Thrown if an exception occurs during the operation execution
   */
  public abstract List<Group> getGroups() throws SecurityManagerException;

  /**
   * Retrieves a list of all known group names in the network.
   *
   * @return The list of group names
   * @throws SecurityManagerException Thrown if an exception occurs during the operation execution
   */
  public abstract List<String> listGroups() throws SecurityManagerException;

  /**
   * Adds a new {@link AccessControlOperation} operation to the permissions list
   * for a given {@code groupName}.
   *
   * @param groupName       The group name
   * @param accessOperation The access control operation
   * @throws SecurityManagerException Thrown if an exception occurs during the operation execution
   */
  public abstract void addGroupPermission(String groupName, AccessControlOperation accessOperation) throws SecurityManagerException;

  /**
   * Removes an existing {@link AccessControlOperation} operation from the permissions list
   * for a given {@code groupName}.
   *
   * @param groupName       The group name
   * @param accessOperation The access control operation
   * @throws SecurityManagerException Thrown if an exception occurs during the operation execution
   */
  public abstract void removeGroupPermission(String groupName, AccessControlOperation accessOperation) throws SecurityManagerException;

  /**
   * Returns a list of permissions that are associated with a given {@code groupName}.
   *
   * @param groupName The group name
   * @return The group's {@link AccessControlList} instances
   * @throws SecurityManagerException Thrown if an exception occurs during the operation execution
   */
  public abstract AccessControlList getGroupPermissions(String groupName) throws SecurityManagerException;

  /**
   * Adds an existing user to the existing group.
   *
   * @param userName  The user name
   * @param groupName The group name
   * @throws SecurityManagerException Thrown if an exception occurs during the operation execution
   */
  public abstract void addUserToGroup(String userName, String groupName) throws SecurityManagerException;

  /**
   * Removes an existing user from the existing group.
   *
   * @param userName  The user name
   * @param groupName The group name
   * @throws SecurityManagerException Thrown if an exception occurs during the operation execution
   */
  public abstract void removeUserFromGroup(String userName, String groupName) throws SecurityManagerException;

  /**
   * Adds a new organization with a specified {@code organizationName}.
   *
   * @param organizationName The name of the organization
   * @param description      The organization's description
   * @return The organization entry instance
   * @throws SecurityManagerException Thrown if an exception occurs during the operation execution
   */
  public abstract Organization createOrganization(String organizationName, String description) throws SecurityManagerException;

  /**
   * Drops an existing organization from the instance.
   *
   * @param organizationName The name of the existing organization
   * @throws SecurityManagerException Thrown if an exception occurs during the operation execution
   */
  public abstract void dropOrganization(String organizationName) throws SecurityManagerException;

  /**
   * Updates the organization in the network.
   *
   * @param organization The organization
   * @throws SecurityManagerException Thrown if an exception occurs during the operation execution
   */
  public abstract void updateOrganization(Organization organization) throws SecurityManagerException;

  /**
   * Checks if a given {@code organizationName} exists in the instance.
   *
   * @param organizationName The name of the organization to find
   * @return True if the organization name exists or false otherwise.
   * @throws SecurityManagerException Thrown if an exception occurs during the operation execution
   */
  public abstract boolean existsOrganization(String organizationName) throws SecurityManagerException;

  /**
   * Fetches the organization information for the {@code organizationName}.
   *
   * @param organizationName The name of the organization to find
   * @return The organization
   * @throws SecurityManagerException Thrown if an exception occurs during the operation execution
   */
  public abstract Organization lookupOrganization(String organizationName) throws SecurityManagerException;

  /**
   * Retrieves information about all organizations that are defined in the instance.
   *
   * @return The list of {@link Organization} instances.
   * @throws SecurityManagerException Thrown if an exception occurs during the operation execution
   */
  public abstract List<Organization> getOrganizations() throws SecurityManagerException;

  /**
   * Retrieves all known organization names.
   *
   * @return The list of organization names.
   * @throws SecurityManagerException Thrown if an exception occurs during the operation execution
   */
  public abstract List<String> listOrganizations() throws SecurityManagerException;

  /**
   * Sets a new domain network name for the {@code organizationName}.
   *
   * @param organizationName The name of the organization to change
   * @param domain           The network domain name
   * @throws SecurityManagerException Thrown if an exception occurs during the operation execution
   */
  public abstract void setOrganizationDomain(String organizationName, String domain) throws SecurityManagerException;

  /**
   * Sets a new organization for the {@code userName}.
   *
   * @param userName         The name of the user to update
   * @param organizationName The name of the organization
   * @throws SecurityManagerException Thrown if an exception occurs during the operation execution
   */
  public abstract void setUserOrganization(String userName, String organizationName) throws SecurityManagerException;

  /**
   * Sets a new organization for the {@code groupName}.
   *
   * @param groupName        The name of the group to update
   * @param organizationName The name of the organization
   * @throws SecurityManagerException Thrown if an exception occurs during the operation execution
   */
  public abstract void setGroupOrganization(String groupName, String organizationName) throws SecurityManagerException;

  /**
   * Resets the user's password.
   *
   * @param userName The user name
   * @return The password assigned to the user's account
   * @throws SecurityManagerException Thrown if an exception occurs during the operation execution
   */
  public abstract String resetPassword(String userName) throws SecurityManagerException;

  /**
   * Changes the user's password for the new one.
   *
   * @param userName    The user name
   * @param oldPassword The old password
   * @param newPassword The new password to apply
   * @throws SecurityManagerException Thrown if an exception occurs during the operation execution
   */
  public abstract void changePassword(String userName, String oldPassword, String newPassword) throws SecurityManagerException;

  /**
   * Retrieves a list of components bound to a user or a group.
   *
   * @param name       The user or group name
   * @param isUserName True if the user name was provided or false for the group name
   * @return The series of components belonging to the user or group
   * @throws SecurityManagerException Thrown if an exception occurs during the operation execution
   */
  public abstract List<ComponentReference> listBoundComponents(String name, boolean isUserName) throws SecurityManagerException;
}
