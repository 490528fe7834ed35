/*
 * Client-side security manager that sends each user, group, organization, password and
 * bound-component call over a remote fabric connection instead of doing the work locally. Almost
 * every method packs its operation name, parameter types and arguments into an OperationData and
 * hands it to raiseOperation. raiseOperation refuses anonymous callers and then raises internal
 * request 32. The one exception is createUser called by an anonymous user, which sends a
 * self-registration request 33 instead. Replies come back as plain Objects and are cast to each
 * method's return type; a SecurityManagerException that arrives as a reply is rethrown.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sdo.vcard.vCard;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.security.AccessControlList;
import com.alvitra.sef.security.AccessControlOperation;
import com.alvitra.sef.security.Group;
import com.alvitra.sef.security.Organization;
import com.alvitra.sef.security.SecurityManagerException;
import com.alvitra.sef.security.User;

import java.util.List;

class ClientSecurityManagerProxy
  extends AbstractSecurityManagerProxy
{
  /**
   * Connection through which every request is raised; it is set once by either constructor.
   */
  RemoteFabricConnection fabricConnection;

  /**
   * Proxy with no explicit user: the superclass receives only the anonymous user created by
   * SecurityManagerImpl.
   */
  public ClientSecurityManagerProxy(RemoteFabricConnection connection)
  {
    super(createAnonymousUser());
    fabricConnection = connection;
  }

  /**
   * Proxy acting for the given user, with the anonymous user passed alongside it to the
   * superclass.
   */
  public ClientSecurityManagerProxy(User user, RemoteFabricConnection connection)
  {
    super(user, createAnonymousUser());
    fabricConnection = connection;
  }

  static User createAnonymousUser() { return SecurityManagerImpl.createAnonymousUser(); }

  /*Start User Management Implementation*/

  public User createUser(String userName, String password,
                         String description, vCard vCard) throws SecurityManagerException
  {
    // An anonymous caller never reaches raiseOperation here, so it is not rejected by
    // checkCurrentUser; it can only send a registration request for the new account.
    if(currentUser.isAnonymous())
    {
      // anonymous users may only register themselves
      AbstractExchange.AnonymousRegistrationRequestData rrd =
        new AbstractExchange.AnonymousRegistrationRequestData(userName, password, description, vCard);
      // Before the connection is opened, the instant variant is used; once it is opened, the
      // normal request path is used. Both map failures and SecurityManagerException replies in the
      // same way.
      if(!fabricConnection.isOpened())
        return (User)raiseInstantInternalRequest(33, rrd);
      else
        return (User)raiseInternalRequest(33, rrd);
    }

    // Parameter types are passed explicitly, so the four-parameter signature is kept whatever
    // runtime classes the arguments have, including null description or vCard.
    AbstractExchange.OperationData operationData =
      createOperationData("createUser", new Class[] {String.class, String.class, String.class, vCard.class},
                          new Object[] {userName, password, description, vCard});
    // A non-anonymous caller goes through the same operation request 32 as every other management
    // call.
    return (User) raiseOperation(operationData);
  }

  public void dropUser(String userName) throws SecurityManagerException
  {
    AbstractExchange.OperationData operationData =
      createOperationData("dropUser", userName);
    raiseOperation(operationData);
  }

  public void updateUser(User user) throws SecurityManagerException
  {
    AbstractExchange.OperationData operationData =
      createOperationData("updateUser", user);
    raiseOperation(operationData);
  }

  public boolean existsUser(String userName) throws SecurityManagerException
  {
    AbstractExchange.OperationData operationData =
      createOperationData("existsUser", userName);
    // The reply is unboxed from Boolean, so a null reply would raise NullPointerException here
    // instead of returning false.
    return (Boolean) raiseOperation(operationData);
  }

  public User lookupUser(String userName) throws SecurityManagerException
  {
    AbstractExchange.OperationData operationData =
      createOperationData("lookupUser", userName);
    return (User) raiseOperation(operationData);
  }

  public List<User> getUsers() throws SecurityManagerException
  {
    AbstractExchange.OperationData operationData =
      createOperationData("getUsers");
    // Unchecked cast: the element types of the returned list are not verified at this point, only
    // when elements are read.
    return (List<User>) raiseOperation(operationData);
  }

  public List<String> listUsers() throws SecurityManagerException
  {
    AbstractExchange.OperationData operationData =
      createOperationData("listUsers");
    return (List<String>) raiseOperation(operationData);
  }

  public void addUserPermission(String userName, AccessControlOperation operation) throws SecurityManagerException
  {
    AbstractExchange.OperationData operationData =
      createOperationData("addUserPermission", userName, operation);
    raiseOperation(operationData);
  }

  public void removeUserPermission(String userName, AccessControlOperation operation) throws SecurityManagerException
  {
    AbstractExchange.OperationData operationData =
      createOperationData("removeUserPermission", userName, operation);
    raiseOperation(operationData);
  }

  public void resetUserPermissions(String userName) throws SecurityManagerException
  {
    AbstractExchange.OperationData operationData =
      createOperationData("resetUserPermissions", userName);
    raiseOperation(operationData);
  }

  public AccessControlList getUserPermissions(String userName) throws SecurityManagerException
  {
    AbstractExchange.OperationData operationData =
      createOperationData("getUserPermissions", userName);
    return (AccessControlList) raiseOperation(operationData);
  }

  public void enableUser(String userName) throws SecurityManagerException
  {
    AbstractExchange.OperationData operationData =
      createOperationData("enableUser", userName);
    raiseOperation(operationData);
  }

  public void disableUser(String userName) throws SecurityManagerException
  {
    AbstractExchange.OperationData operationData =
      createOperationData("disableUser", userName);
    raiseOperation(operationData);
  }

  public vCard getVCard(String userName) throws SecurityManagerException
  {
    AbstractExchange.OperationData operationData =
      createOperationData("getVCard", userName);
    return (vCard) raiseOperation(operationData);
  }

  public void setVCard(String userName, vCard vCard) throws SecurityManagerException
  {
    // Explicit types keep the (String, vCard) signature even when vCard is null.
    AbstractExchange.OperationData operationData =
      createOperationData("setVCard", new Class[] {String.class, vCard.class},
                          new Object[] {userName, vCard});
    raiseOperation(operationData);
  }

  /*End User Management Implementation*/

  /*Start Group Management Implementation*/

  public Group createGroup(String groupName, String description) throws SecurityManagerException
  {
    AbstractExchange.OperationData operationData =
      createOperationData("createGroup", groupName, description);
    // The created Group is whatever object the remote side returns; no local copy is kept.
    return (Group) raiseOperation(operationData);
  }

  public void dropGroup(String groupName) throws SecurityManagerException
  {
    AbstractExchange.OperationData operationData =
      createOperationData("dropGroup", groupName);
    raiseOperation(operationData);
  }

  public void updateGroup(Group group) throws SecurityManagerException
  {
    AbstractExchange.OperationData operationData =
      createOperationData("updateGroup", group);
    raiseOperation(operationData);
  }

  public boolean existsGroup(String groupName) throws SecurityManagerException
  {
    AbstractExchange.OperationData operationData =
      createOperationData("existsGroup", groupName);
    return (Boolean) raiseOperation(operationData);
  }

  public Group lookupGroup(String groupName) throws SecurityManagerException
  {
    AbstractExchange.OperationData operationData =
      createOperationData("lookupGroup", groupName);
    return (Group) raiseOperation(operationData);
  }

  public List<Group> getGroups() throws SecurityManagerException
  {
    AbstractExchange.OperationData operationData =
      createOperationData("getGroups");
    return (List<Group>) raiseOperation(operationData);
  }

  public List<String> listGroups() throws SecurityManagerException
  {
    AbstractExchange.OperationData operationData =
      createOperationData("listGroups");
    return (List<String>) raiseOperation(operationData);
  }

  public void addGroupPermission(String groupName, AccessControlOperation operation) throws SecurityManagerException
  {
    AbstractExchange.OperationData operationData =
      createOperationData("addGroupPermission", groupName, operation);
    raiseOperation(operationData);
  }

  public void removeGroupPermission(String groupName, AccessControlOperation operation)
    throws SecurityManagerException
  {
    AbstractExchange.OperationData operationData =
      createOperationData("removeGroupPermission", groupName, operation);
    raiseOperation(operationData);
  }

  public AccessControlList getGroupPermissions(String groupName) throws SecurityManagerException
  {
    AbstractExchange.OperationData operationData =
      createOperationData("getGroupPermissions", groupName);
    return (AccessControlList) raiseOperation(operationData);
  }

  public void addUserToGroup(String userName, String groupName)
    throws SecurityManagerException
  {
    AbstractExchange.OperationData operationData =
      createOperationData("addUserToGroup", userName, groupName);
    raiseOperation(operationData);
  }

  public void removeUserFromGroup(String userName, String groupName)
    throws SecurityManagerException
  {
    AbstractExchange.OperationData operationData =
      createOperationData("removeUserFromGroup", userName, groupName);
    raiseOperation(operationData);
  }

  /*End Group Management Implementation*/

  /*Start Organization Management Implementation*/

  public Organization createOrganization(String organizationName, String description) throws SecurityManagerException
  {
    AbstractExchange.OperationData operationData =
      createOperationData("createOrganization", organizationName, description);
    // Same pattern as users and groups: the remote reply is cast to Organization.
    return (Organization) raiseOperation(operationData);
  }

  public void dropOrganization(String organizationName) throws SecurityManagerException
  {
    AbstractExchange.OperationData operationData =
      createOperationData("dropOrganization", organizationName);
    raiseOperation(operationData);
  }

  public void updateOrganization(Organization organization) throws SecurityManagerException
  {
    AbstractExchange.OperationData operationData =
      createOperationData("updateOrganization", organization);
    raiseOperation(operationData);
  }

  public boolean existsOrganization(String organizationName) throws SecurityManagerException
  {
    AbstractExchange.OperationData operationData =
      createOperationData("existsOrganization", organizationName);
    return (Boolean) raiseOperation(operationData);
  }

  public Organization lookupOrganization(String organizationName) throws SecurityManagerException
  {
    AbstractExchange.OperationData operationData =
      createOperationData("lookupOrganization", organizationName);
    return (Organization) raiseOperation(operationData);
  }

  public List<Organization> getOrganizations() throws SecurityManagerException
  {
    AbstractExchange.OperationData operationData =
      createOperationData("getOrganizations");
    return (List<Organization>) raiseOperation(operationData);
  }

  public List<String> listOrganizations() throws SecurityManagerException
  {
    AbstractExchange.OperationData operationData =
      createOperationData("listOrganizations");
    return (List<String>) raiseOperation(operationData);
  }

  public void setOrganizationDomain(String organizationName, String domainName)
    throws SecurityManagerException
  {
    AbstractExchange.OperationData operationData =
      createOperationData("setOrganizationDomain", organizationName, domainName);
    raiseOperation(operationData);
  }

  public void setUserOrganization(String userName, String organizationName)
    throws SecurityManagerException
  {
    AbstractExchange.OperationData operationData =
      createOperationData("setUserOrganization", userName, organizationName);
    raiseOperation(operationData);
  }

  public void setGroupOrganization(String groupName, String organizationName)
    throws SecurityManagerException
  {
    AbstractExchange.OperationData operationData =
      createOperationData("setGroupOrganization", groupName, organizationName);
    raiseOperation(operationData);
  }

  /*End Organization Management Implementation*/

  public String resetPassword(String userName) throws SecurityManagerException
  {
    AbstractExchange.OperationData operationData =
      createOperationData("resetPassword", userName);
    // Returns the String carried in the remote reply to the caller unchanged.
    return (String) raiseOperation(operationData);
  }

  public void changePassword(String userName, String oldPassword, String newPassword) throws SecurityManagerException
  {
    AbstractExchange.OperationData operationData =
      createOperationData("changePassword", userName, oldPassword, newPassword);
    raiseOperation(operationData);
  }

  public List<ComponentReference> listBoundComponents(String ownerName, boolean inSysplex) throws SecurityManagerException
  {
    // inSysplex is boxed into the Object array, so boolean.class is given explicitly to keep the
    // primitive parameter type in the signature.
    AbstractExchange.OperationData operationData =
      createOperationData("listBoundComponents", new Class[] {String.class, boolean.class},
                          new Object[] {ownerName, inSysplex});
    return (List<ComponentReference>) raiseOperation(operationData);
  }

  /**
   * Common path for every operation call: reject anonymous callers first, so no request leaves the
   * client for them, then raise request 32.
   */
  Object raiseOperation(AbstractExchange.OperationData operationData) throws SecurityManagerException
  {
    checkCurrentUser();

    return raiseInternalRequest(32, operationData);
  }

  /**
   * Anonymity is read from currentUser at call time, so the check follows whatever user the
   * superclass currently holds.
   */
  void checkCurrentUser() throws SecurityManagerException
  {
    if(currentUser.isAnonymous())
      throw new SecurityManagerException(6092,
                                         "User 'anonymous' has insufficient rights for this operation.");
  }

  /**
   * Any exception thrown by the connection is wrapped as code 6011, with the event's name from
   * INTERNAL_EVENT_NAMES in the message.
   */
  Object raiseInternalRequest(int eventId, Object data) throws SecurityManagerException
  {
    Object res;
    try
    {
      res = fabricConnection.raiseInternalRequest(eventId, data);
    }
    catch (Exception e)
    {
      throw new SecurityManagerException(6011,
                   "Raising of internal request [" + AbstractExchange.INTERNAL_EVENT_NAMES.get(eventId) + "] failed.", e);
    }
    // The remote side can report a security error as a returned object; rethrowing it here means
    // callers see an exception instead of a ClassCastException from their cast.
    if (res instanceof SecurityManagerException)
      throw (SecurityManagerException)res;
    return res;
  }

  /**
   * Same wrapping and rethrow rules as raiseInternalRequest, but uses the connection's instant
   * request; in this class only createUser calls it, and only when the connection is not opened.
   */
  Object raiseInstantInternalRequest(int eventId, Object data) throws SecurityManagerException
  {
    Object res;
    try
    {
      res = fabricConnection.raiseInstantInternalRequest(eventId, data);
    }
    catch (Exception e)
    {
      throw new SecurityManagerException(6011,
                   "Raising of internal request [" + AbstractExchange.INTERNAL_EVENT_NAMES.get(eventId) + "] failed.", e);
    }
    if (res instanceof SecurityManagerException)
      throw (SecurityManagerException)res;
    return res;
  }
}
