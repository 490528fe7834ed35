package com.alvitra.sef.security;

import com.alvitra.Trace;
import com.alvitra.lib.utils.CIString;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.vcard.vCard;
import com.alvitra.sef.moderator.ComponentReference;

import java.io.File;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The {@link AbstractSecurityManagerImpl} class keeps the users, groups and organizations of a
 * node in three system tables of the Runtime Cache and their vCards in the system dataspace. It
 * authenticates users through the active authentication module, checks the rights of the calling
 * user, keeps the security contexts of the owners of bound components and reports every change
 * as a {@link SecurityAdvisory}.
 * <br>
 * Users and groups refer to each other by name: a user keeps the names of its groups and a group
 * keeps the names of its users. An organization keeps the names of its groups and users.
 * <br>
 * Methods taking a current user check its rights; a null current user stands for the node itself
 * and is not checked.
 */
public abstract class AbstractSecurityManagerImpl {

  // The built-in administrator
  private static final String SYSADMIN_USER = "sysadmin";

  // The built-in groups, which cannot be dropped
  private static final String[] BUILT_IN_GROUPS = {
      SecurityManager.ADMINS_GROUP, SecurityManager.USERS_GROUP,
      SecurityManager.HTTP_GROUP, SecurityManager.OPERATORS_GROUP };

  // Length of the passwords made by resetPassword
  private static final int GENERATED_PASSWORD_LENGTH = 8;

  private static final String PASSWORD_CHARACTERS =
      "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";

  private static final SecureRandom RANDOM = new SecureRandom();

  // --------------------- Attributes ---------------------------------------------------------

  // The runtime context of the node
  protected final RuntimeContext context;

  // The active authentication module, set by the authentication module factory
  protected AuthenticationModule authenticationModule;

  // The entity stores
  protected Users users;
  protected Groups groups;
  protected Organizations organizations;

  // The security contexts of users and groups that own bound components, by owner name
  protected final Map<CIString, SecurityContext> securityContexts = new ConcurrentHashMap<>();

  // The vCard store; null while presence is disabled
  private VCardStore vCardStore;

  // The user of anonymous clients, which is not stored
  private final User anonymousUser = createAnonymousUser();

  // --------------------- Initialization -----------------------------------------------------

  protected AbstractSecurityManagerImpl(RuntimeContext context) {
    this.context = context;
  }

  /**
   * Loads the users, groups and organizations and creates the built-in entities that are
   * missing: the Domain organization, the built-in groups and the runtime user.
   */
  protected void init() throws Exception {
    Users users = new Users();
    Groups groups = new Groups();
    Organizations organizations = new Organizations();
    // A table that cannot be read is recreated, with an advisory, and filled with the built-ins
    // again.
    users.load(true);
    groups.load(true);
    organizations.load(true);

    synchronized (this) {
      this.users = users;
      this.groups = groups;
      this.organizations = organizations;
      createBuiltInEntities();
    }
  }

  private void createBuiltInEntities() {
    if (!organizations.existsEntity(SecurityManager.DOMAIN_ORGANIZATION)) {
      Organization domain = organizations.createEntity(SecurityManager.DOMAIN_ORGANIZATION, "Domain organization.");
      if (context.getDomain() != null)
        domain.setDomain(context.getDomain());
      else
        domain.setInvalid();
      logInfo("Organization '" + SecurityManager.DOMAIN_ORGANIZATION + "' created.");
    }

    for (String groupName : BUILT_IN_GROUPS) {
      if (!groups.existsEntity(groupName)) {
        Group group = groups.createEntity(groupName, "Built-in group '" + groupName + "'.");
        setOrganization(group, organizations.getEntity(SecurityManager.DOMAIN_ORGANIZATION));
        // Administrators may do everything, users may use all client functions.
        if (groupName.equals(SecurityManager.ADMINS_GROUP))
          group.addAccessControlOperation(AccessControlOperation.ALLOW_ALL);
        else if (groupName.equals(SecurityManager.USERS_GROUP))
          group.addAccessControlOperation(AccessControlOperation.CLIENT_ALLOW_ALL);
        logInfo("Group '" + groupName + "' created.");
      }
    }

    String runtimeUserName = context.getUserName();
    if (runtimeUserName != null && !users.existsEntity(runtimeUserName)) {
      User user = doCreateUser(runtimeUserName, getRuntimeUserPassword(), "Runtime user.", null);
      addToGroup(user, groups.getEntity(SecurityManager.ADMINS_GROUP));
      logInfo("Runtime user '" + runtimeUserName + "' created.");
    }

    organizations.save();
    groups.save();
    users.save();
  }

  /**
   * Opens the vCard store once the system dataspace is available, if presence is enabled.
   */
  protected void completeInitialization() throws Exception {
    if (context.isPresenceEnabled())
      vCardStore = new VCardStore();
  }

  /**
   * Stores a copy of the user, group and organization tables in the given directory of the
   * Runtime Cache.
   */
  protected synchronized void copyStore(String toPath) throws Exception {
    users.copy(toPath + File.separator + new File(Users.TABLE_PATH_IN_CACHE).getName());
    groups.copy(toPath + File.separator + new File(Groups.TABLE_PATH_IN_CACHE).getName());
    organizations.copy(toPath + File.separator + new File(Organizations.TABLE_PATH_IN_CACHE).getName());
  }

  // --------------------- Hooks of the node --------------------------------------------------

  /**
   * Publishes a change of a security entity.
   */
  protected abstract void onUpdate(SecurityAdvisory advisory);

  /**
   * Gets the password of the user the node runs as.
   */
  protected abstract String getRuntimeUserPassword();

  /**
   * Checks whether components anywhere in the sysplex are bound to the user.
   */
  protected abstract boolean isUserActive(String userName);

  /**
   * Checks whether components anywhere in the sysplex are bound to the group.
   */
  protected abstract boolean isGroupActive(String groupName);

  /**
   * Lists the components bound to the owner on the other nodes of the sysplex.
   */
  protected abstract List<ComponentReference> listRemoteBoundComponents(String ownerName);

  /**
   * Sets the default management node attribute of a new user.
   */
  protected abstract void doSetDefaultMnode(User user);

  /**
   * Called after a user has been removed from a group.
   */
  protected abstract void onRemoveUserFromGroup(User user, Group group);

  protected void logInfo(String message) {
    Trace.logInfo(this, message);
  }

  // --------------------- Static helpers -----------------------------------------------------

  protected static boolean isSysadmin(String userName) {
    return SYSADMIN_USER.equalsIgnoreCase(userName);
  }

  protected boolean isSysadmin(User user) {
    return user != null && isSysadmin(user.getName().toString());
  }

  /**
   * Brings a password to its stored form: an empty password is no password.
   */
  protected static String normalizePassword(String password) {
    return password != null && !password.isEmpty() ? password : null;
  }

  protected static User createAnonymousUser() {
    return new User(SecurityManager.ANONYMOUS_USER, null, "Anonymous user.");
  }

  /**
   * Makes a user that is not stored, for processes that run without a security manager.
   */
  protected static User makeUser(String name, String password, boolean isAdmin) {
    User user = new User(name, password, null);
    if (isAdmin)
      user.addGroup(new CIString(SecurityManager.ADMINS_GROUP));
    return user;
  }

  // --------------------- Users of the node --------------------------------------------------

  protected User getAnonymousUser() {
    return anonymousUser;
  }

  protected synchronized User getRuntimeUser() {
    return context.getUserName() != null ? users.getEntity(context.getUserName()) : null;
  }

  /**
   * Gets the stored user itself, with its password.
   */
  protected synchronized User getUser(CIString name) throws SecurityManagerException {
    User user = users.getEntity(name);
    if (user == null)
      users.throwDoesNotExist(name);
    return user;
  }

  /**
   * Calculates the digest another node checks when this node joins it.
   */
  protected String createRuntimeUserDigest(String key) throws SecurityManagerException {
    return SHA1DigestCalculator.calculateDigest(context.getUserName(), key, getRuntimeUserPassword());
  }

  protected void doSetAttribute(User user, String key, String value) {
    user.doSetAttribute(key, value);
  }

  /**
   * Writes a timestamp attribute of a user; an unknown user is skipped.
   */
  protected synchronized void doSetTimestamp(String userName, String attribute, long timestamp) {
    User user = userName != null ? users.getEntity(userName) : null;
    if (user != null) {
      user.doSetAttribute(attribute, String.valueOf(timestamp));
      users.save();
    }
  }

  // --------------------- Authentication -----------------------------------------------------

  protected User authenticate(String userName, String credentials) throws SecurityManagerException {
    return authenticate(AuthenticationType.PASSWORD_PLAIN_TEXT, userName, credentials, null, null);
  }

  /**
   * Authenticates an enabled user through the active authentication module.
   *
   * @return The stored user
   */
  protected User authenticate(AuthenticationType type, String userName, String credentials,
      Map<String, String> parameters, DigestCalculator calculator) throws SecurityManagerException {
    User user;
    synchronized (this) {
      user = userName != null ? users.getEntity(userName) : null;
    }
    if (user == null)
      throw new SecurityManagerException(6084, "Authentication failed for user '" + userName + "'.", userName);
    if (user.getState() != UserState.ENABLED)
      throw new SecurityManagerException(6096, "User '" + userName + "' is disabled.", userName);
    if (authenticationModule == null)
      throw new SecurityManagerException(6084, "Authentication failed for user '" + userName + "': no authentication module is active.", userName);

    // Passwords are compared in their stored form.
    String checkedCredentials = type == AuthenticationType.PASSWORD_PLAIN_TEXT ? normalizePassword(credentials) : credentials;
    if (!authenticationModule.authenticate(type, userName, user, checkedCredentials, parameters, calculator))
      throw new SecurityManagerException(6084, "Authentication failed for user '" + userName + "'.", userName);
    return user;
  }

  // --------------------- Security contexts --------------------------------------------------

  protected SecurityContext getSecurityContext(AbstractEntity owner) {
    return securityContexts.get(owner.getName());
  }

  protected void putSecurityContext(AbstractEntity owner, SecurityContext securityContext) {
    securityContexts.put(owner.getName(), securityContext);
  }

  protected void removeSecurityContext(AbstractEntity owner) {
    securityContexts.remove(owner.getName());
  }

  /**
   * Lists the components bound to a user or group, on this node or in the whole sysplex.
   */
  protected List<ComponentReference> listBoundComponents(String ownerName, boolean inSysplex) throws SecurityManagerException {
    synchronized (this) {
      if (!users.existsEntity(ownerName) && !groups.existsEntity(ownerName))
        throw new SecurityManagerException(6132, "Owner '" + ownerName + "' does not exist.", ownerName);
    }

    Set<ComponentReference> result = new LinkedHashSet<>();
    SecurityContext securityContext = securityContexts.get(new CIString(ownerName));
    if (securityContext != null)
      result.addAll(securityContext.listBoundComponents());
    if (inSysplex)
      result.addAll(listRemoteBoundComponents(ownerName));
    return new ArrayList<>(result);
  }

  /**
   * Finds the stored user, or else the stored group, of the given name.
   *
   * @param withoutSysadmin True if the sysadmin user is not accepted as an owner
   * @return The owner, or null for a null name
   */
  protected synchronized ComponentOwner getComponentOwner(String name, boolean withoutSysadmin) throws SecurityManagerException {
    if (name == null)
      return null;
    User user = withoutSysadmin && isSysadmin(name) ? null : users.getEntity(name);
    if (user != null)
      return user;
    Group group = groups.getEntity(name);
    if (group != null)
      return group;
    throw new SecurityManagerException(6132, "Owner '" + name + "' does not exist.", name);
  }

  // --------------------- Users --------------------------------------------------------------

  /**
   * Creates a user in the Users group and the Domain organization.
   *
   * @param state The initial state; enabled if null
   */
  protected User createUser(User currentUser, String name, String password, String description, vCard vcard, UserState state)
      throws SecurityManagerException {
    return update(SecurityAdvisoryType.USER_CREATED, name, null, () -> {
      checkAdministrator(currentUser);
      if (users.existsEntity(name))
        users.throwAlreadyExists(name);

      User user = doCreateUser(name, password, description, state);
      addToGroup(user, groups.getEntity(SecurityManager.USERS_GROUP));
      if (vCardStore != null)
        vCardStore.createVCard(name, vcard != null ? vcard : new vCard());
      organizations.save();
      groups.save();
      users.save();
      return user.clone();
    });
  }

  // Creates a user with its creation time, default management node and organization
  private User doCreateUser(String name, String password, String description, UserState state) {
    User user = users.createEntity(name, password, description);
    if (state != null)
      user.setState(state);
    user.doSetAttribute(User.CREATION_TIMESTAMP_ATTRIBUTE, String.valueOf(System.currentTimeMillis()));
    doSetDefaultMnode(user);
    setOrganization(user, organizations.getEntity(SecurityManager.DOMAIN_ORGANIZATION));
    return user;
  }

  protected void dropUser(User currentUser, String name, boolean checkActive) throws SecurityManagerException {
    update(SecurityAdvisoryType.USER_DROPPED, name, null, () -> {
      checkAdministrator(currentUser);
      User user = getUser(new CIString(name));
      if (isSysadmin(name) || isRuntimeUser(name))
        throw new SecurityManagerException(6091, "User '" + name + "' cannot be dropped.", name);
      if (checkActive && isUserActive(name))
        throw new SecurityManagerException(6091, "User '" + name + "' has bound components and cannot be dropped.", name);

      for (CIString groupName : user.getGroups()) {
        Group group = groups.getEntity(groupName);
        if (group != null)
          group.removeMember(user.getName());
      }
      setOrganization(user, null);
      users.dropEntity(name);
      if (vCardStore != null)
        vCardStore.dropVCard(name);
      organizations.save();
      groups.save();
      users.save();
      return null;
    });
  }

  /**
   * Updates the attributes of a user: administrators update any user, other users themselves.
   */
  protected void updateUser(User currentUser, User user) throws SecurityManagerException {
    checkAdministratorOrSelf(currentUser, user.getName().toString());
    // Only an administrator grants the SUDO capability.
    if (currentUser != null && !currentUser.isAdministrator()) {
      User stored = getUser(user.getName());
      if (user.isSudoCapable() != stored.isSudoCapable() || user.isDistinguishedEntity() != stored.isDistinguishedEntity())
        throw insufficientRights(currentUser);
    }
    doUpdateUser(user);
  }

  protected void doUpdateUser(User user) throws SecurityManagerException {
    update(SecurityAdvisoryType.USER_UPDATED, user.getName().toString(), null, () -> {
      getUser(user.getName()).update(user);
      users.save();
      return null;
    });
  }

  protected synchronized User lookupUser(String name) {
    return users.lookupEntity(name);
  }

  protected synchronized boolean existsUser(String name) {
    return users.existsEntity(name);
  }

  protected synchronized List<User> getUsers() {
    return users.getEntities();
  }

  protected synchronized List<String> listUsers() {
    return users.listEntities();
  }

  protected void enableUser(User currentUser, String name) throws SecurityManagerException {
    update(SecurityAdvisoryType.USER_ENABLED, name, null, () -> {
      checkAdministrator(currentUser);
      getUser(new CIString(name)).setState(UserState.ENABLED);
      users.save();
      return null;
    });
  }

  protected void disableUser(User currentUser, String name) throws SecurityManagerException {
    update(SecurityAdvisoryType.USER_DISABLED, name, null, () -> {
      checkAdministrator(currentUser);
      User user = getUser(new CIString(name));
      if (isSysadmin(name) || isRuntimeUser(name))
        throw new SecurityManagerException(6091, "User '" + name + "' cannot be disabled.", name);
      user.setState(UserState.DISABLED);
      users.save();
      return null;
    });
  }

  // --------------------- User permissions ---------------------------------------------------

  /**
   * Adds a permission to the user's own list; a user without its own list starts from the
   * permissions of its groups.
   */
  protected void addUserPermission(User currentUser, String userName, AccessControlOperation operation)
      throws SecurityManagerException {
    update(SecurityAdvisoryType.USER_PERMISSIONS_CHANGED, userName, operation.toSlangName(), () -> {
      checkAdministrator(currentUser);
      User user = getUser(new CIString(userName));
      initOwnPermissions(user);
      user.addAccessControlOperation(operation);
      users.save();
      return null;
    });
  }

  protected void removeUserPermission(User currentUser, String userName, AccessControlOperation operation)
      throws SecurityManagerException {
    update(SecurityAdvisoryType.USER_PERMISSIONS_CHANGED, userName, operation.toSlangName(), () -> {
      checkAdministrator(currentUser);
      User user = getUser(new CIString(userName));
      initOwnPermissions(user);
      user.removeAccessControlOperation(operation);
      users.save();
      return null;
    });
  }

  /**
   * Drops the user's own permissions, so that the user has the permissions of its groups again.
   */
  protected void resetUserPermissions(User currentUser, String userName) throws SecurityManagerException {
    update(SecurityAdvisoryType.USER_PERMISSIONS_CHANGED, userName, null, () -> {
      checkAdministrator(currentUser);
      getUser(new CIString(userName)).resetAccessControlList();
      users.save();
      return null;
    });
  }

  /**
   * Gets the user's own permissions, or else the permissions of its groups.
   */
  protected synchronized AccessControlList getUserPermissions(User currentUser, String userName) throws SecurityManagerException {
    checkAdministratorOrSelf(currentUser, userName);
    User user = getUser(new CIString(userName));
    return user.hasOwnPermissions() ? user.getAccessControlList().clone() : getGroupsPermissions(user);
  }

  private void initOwnPermissions(User user) {
    if (!user.hasOwnPermissions())
      user.setAccessControlList(getGroupsPermissions(user));
  }

  private AccessControlList getGroupsPermissions(User user) {
    AccessControlList result = new AccessControlList();
    for (CIString groupName : user.getGroups()) {
      Group group = groups.getEntity(groupName);
      if (group != null && group.getAccessControlList() != null)
        result.copy(group.getAccessControlList());
    }
    return result;
  }

  // --------------------- vCards -------------------------------------------------------------

  protected synchronized vCard getVCard(User currentUser, String userName) throws SecurityManagerException {
    checkPresence();
    checkAdministratorOrSelf(currentUser, userName);
    getUser(new CIString(userName));
    return vCardStore.getVCard(userName);
  }

  /**
   * Sets the vCard of a user; a null vCard clears it.
   */
  protected void setVCard(User currentUser, String userName, vCard vCard) throws SecurityManagerException {
    update(SecurityAdvisoryType.USER_UPDATED, userName, null, () -> {
      checkPresence();
      checkAdministratorOrSelf(currentUser, userName);
      getUser(new CIString(userName));
      try {
        // Users created while presence was disabled have no vCard yet.
        if (vCardStore.existsVCard(userName))
          vCardStore.setVCard(userName, vCard, false);
        else
          vCardStore.createVCard(userName, vCard != null ? vCard : new vCard());
      }
      catch (SQLException exception) {
        throw new SecurityManagerException(6100, "Setting of vCard for user '" + userName + "' failed.", exception, userName);
      }
      return null;
    });
  }

  protected boolean existsVCard(String userName) {
    return vCardStore != null && vCardStore.existsVCard(userName);
  }

  protected RowSet getVCardTable() {
    return vCardStore != null ? vCardStore.getVCardTable() : null;
  }

  protected RowSet getVCardPhotoTable() {
    return vCardStore != null ? vCardStore.getVCardPhotoTable() : null;
  }

  private void checkPresence() throws SecurityManagerException {
    if (vCardStore == null)
      throw new SecurityManagerException(6101, "Presence is disabled.");
  }

  // --------------------- Groups -------------------------------------------------------------

  /**
   * Creates a group in the Domain organization.
   */
  protected Group createGroup(User currentUser, String name, String description) throws SecurityManagerException {
    return update(SecurityAdvisoryType.GROUP_CREATED, name, null, () -> {
      checkAdministrator(currentUser);
      if (groups.existsEntity(name))
        groups.throwAlreadyExists(name);

      Group group = groups.createEntity(name, description);
      setOrganization(group, organizations.getEntity(SecurityManager.DOMAIN_ORGANIZATION));
      organizations.save();
      groups.save();
      return group.clone();
    });
  }

  /**
   * Drops a group; its users stay, without the group.
   */
  protected void dropGroup(User currentUser, String name, boolean checkActive) throws SecurityManagerException {
    update(SecurityAdvisoryType.GROUP_DROPPED, name, null, () -> {
      checkAdministrator(currentUser);
      Group group = getGroup(name);
      if (isBuiltInGroup(name))
        throw new SecurityManagerException(6091, "Group '" + name + "' is a built-in group and cannot be dropped.", name);
      if (checkActive && isGroupActive(name))
        throw new SecurityManagerException(6091, "Group '" + name + "' has bound components and cannot be dropped.", name);

      for (CIString userName : group.getMembers()) {
        User user = users.getEntity(userName);
        if (user != null)
          user.removeGroup(group.getName());
      }
      setOrganization(group, null);
      groups.dropEntity(name);
      organizations.save();
      groups.save();
      users.save();
      return null;
    });
  }

  protected void updateGroup(User currentUser, Group group) throws SecurityManagerException {
    checkAdministrator(currentUser);
    doUpdateGroup(group);
  }

  protected void doUpdateGroup(Group group) throws SecurityManagerException {
    update(SecurityAdvisoryType.GROUP_UPDATED, group.getName().toString(), null, () -> {
      getGroup(group.getName().toString()).update(group);
      groups.save();
      return null;
    });
  }

  protected synchronized Group lookupGroup(String name) {
    return groups.lookupEntity(name);
  }

  protected synchronized boolean existsGroup(String name) {
    return groups.existsEntity(name);
  }

  protected synchronized List<Group> getGroups() {
    return groups.getEntities();
  }

  protected synchronized List<String> listGroups() {
    return groups.listEntities();
  }

  protected void addGroupPermission(User currentUser, String groupName, AccessControlOperation operation)
      throws SecurityManagerException {
    update(SecurityAdvisoryType.GROUP_PERMISSIONS_CHANGED, groupName, operation.toSlangName(), () -> {
      checkAdministrator(currentUser);
      getGroup(groupName).addAccessControlOperation(operation);
      groups.save();
      return null;
    });
  }

  protected void removeGroupPermission(User currentUser, String groupName, AccessControlOperation operation)
      throws SecurityManagerException {
    update(SecurityAdvisoryType.GROUP_PERMISSIONS_CHANGED, groupName, operation.toSlangName(), () -> {
      checkAdministrator(currentUser);
      getGroup(groupName).removeAccessControlOperation(operation);
      groups.save();
      return null;
    });
  }

  /**
   * Gets the permissions of a group; besides administrators, its members may read them.
   */
  protected synchronized AccessControlList getGroupPermissions(User currentUser, String groupName) throws SecurityManagerException {
    Group group = getGroup(groupName);
    if (currentUser != null && !currentUser.isAdministrator() && !group.hasMember(currentUser.getName()))
      throw insufficientRights(currentUser);
    return group.getAccessControlList() != null ? group.getAccessControlList().clone() : new AccessControlList();
  }

  protected void addUserToGroup(User currentUser, String userName, String groupName) throws SecurityManagerException {
    update(SecurityAdvisoryType.USER_ADDED_TO_GROUP, userName, groupName, () -> {
      checkAdministrator(currentUser);
      User user = getUser(new CIString(userName));
      addToGroup(user, getGroup(groupName));
      groups.save();
      users.save();
      return null;
    });
  }

  protected void removeUserFromGroup(User currentUser, String userName, String groupName) throws SecurityManagerException {
    Membership removed = update(SecurityAdvisoryType.USER_REMOVED_FROM_GROUP, userName, groupName, () -> {
      checkAdministrator(currentUser);
      User user = getUser(new CIString(userName));
      Group group = getGroup(groupName);
      if (!group.hasMember(user.getName()))
        throw new SecurityManagerException(6099, "User '" + userName + "' is not in group '" + groupName + "'.", userName);

      group.removeMember(user.getName());
      user.removeGroup(group.getName());
      groups.save();
      users.save();
      return new Membership(user, group);
    });
    onRemoveUserFromGroup(removed.user, removed.group);
  }

  // The user and group of a removed membership
  private static class Membership {
    final User user;
    final Group group;

    Membership(User user, Group group) {
      this.user = user;
      this.group = group;
    }
  }

  private void addToGroup(User user, Group group) {
    if (group != null) {
      group.addMember(user.getName());
      user.addGroup(group.getName());
    }
  }

  private Group getGroup(String name) throws SecurityManagerException {
    Group group = groups.getEntity(name);
    if (group == null)
      groups.throwDoesNotExist(new CIString(name));
    return group;
  }

  private static boolean isBuiltInGroup(String name) {
    for (String groupName : BUILT_IN_GROUPS)
      if (groupName.equalsIgnoreCase(name))
        return true;
    return false;
  }

  // --------------------- Organizations ------------------------------------------------------

  /**
   * Creates an organization; it is valid once its domain is set.
   */
  protected Organization createOrganization(User currentUser, String name, String description) throws SecurityManagerException {
    return update(SecurityAdvisoryType.ORGANIZATION_CREATED, name, null, () -> {
      checkAdministrator(currentUser);
      if (organizations.existsEntity(name))
        organizations.throwAlreadyExists(name);

      Organization organization = organizations.createEntity(name, description);
      organization.setInvalid();
      organizations.save();
      return organization.clone();
    });
  }

  /**
   * Drops an organization. Its groups become invalid and its users are disabled until they get
   * another organization; the users of its groups are disabled as well.
   */
  protected void dropOrganization(User currentUser, String name) throws SecurityManagerException {
    update(SecurityAdvisoryType.ORGANIZATION_DROPPED, name, null, () -> {
      checkAdministrator(currentUser);
      Organization organization = getOrganization(name);
      if (organization.getName().equals(SecurityManager.DOMAIN_ORGANIZATION))
        throw new SecurityManagerException(6091, "Organization '" + name + "' cannot be dropped.", name);

      for (CIString memberName : organization.getMembers()) {
        User user = users.getEntity(memberName);
        if (user != null && organization.getName().equals(user.getOrganization())) {
          user.setOrganization(null);
          user.setState(UserState.DISABLED_INVALID_ORGANIZATION);
        }
        Group group = groups.getEntity(memberName);
        if (group != null && organization.getName().equals(group.getOrganization())) {
          group.organization = null;
          group.setInvalid();
          for (CIString userName : group.getMembers()) {
            User groupUser = users.getEntity(userName);
            if (groupUser != null && groupUser.getState() == UserState.ENABLED)
              groupUser.setState(UserState.DISABLED_INVALID_GROUP);
          }
        }
      }
      organizations.dropEntity(name);
      organizations.save();
      groups.save();
      users.save();
      return null;
    });
  }

  protected void updateOrganization(User currentUser, Organization organization) throws SecurityManagerException {
    checkAdministrator(currentUser);
    doUpdateOrganization(organization);
  }

  protected void doUpdateOrganization(Organization organization) throws SecurityManagerException {
    update(SecurityAdvisoryType.ORGANIZATION_UPDATED, organization.getName().toString(), null, () -> {
      getOrganization(organization.getName().toString()).update(organization);
      organizations.save();
      return null;
    });
  }

  protected synchronized boolean existsOrganization(String name) {
    return organizations.existsEntity(name);
  }

  protected synchronized Organization lookupOrganization(String name) {
    return organizations.lookupEntity(name);
  }

  protected synchronized List<String> listOrganizations() {
    return organizations.listEntities();
  }

  protected synchronized List<Organization> getOrganizations() {
    return organizations.getEntities();
  }

  protected void setOrganizationDomain(User currentUser, String organizationName, String domain) throws SecurityManagerException {
    update(SecurityAdvisoryType.ORGANIZATION_SET_DOMAIN, organizationName, domain, () -> {
      checkAdministrator(currentUser);
      getOrganization(organizationName).setDomain(domain);
      organizations.save();
      return null;
    });
  }

  /**
   * Moves a user to another organization; a user disabled for lack of an organization is
   * enabled again.
   */
  protected void setUserOrganization(User currentUser, String userName, String organizationName) throws SecurityManagerException {
    update(SecurityAdvisoryType.USER_SET_ORGANIZATION, userName, organizationName, () -> {
      checkAdministrator(currentUser);
      User user = getUser(new CIString(userName));
      setOrganization(user, getOrganization(organizationName));
      if (user.getState() == UserState.DISABLED_INVALID_ORGANIZATION)
        user.setState(UserState.ENABLED);
      organizations.save();
      users.save();
      return null;
    });
  }

  /**
   * Moves a group to another organization; the group becomes valid and its users disabled for
   * an invalid group are enabled again.
   */
  protected void setGroupOrganization(User currentUser, String groupName, String organizationName) throws SecurityManagerException {
    update(SecurityAdvisoryType.GROUP_SET_ORGANIZATION, groupName, organizationName, () -> {
      checkAdministrator(currentUser);
      Group group = getGroup(groupName);
      setOrganization(group, getOrganization(organizationName));
      for (CIString userName : group.getMembers()) {
        User user = users.getEntity(userName);
        if (user != null && user.getState() == UserState.DISABLED_INVALID_GROUP)
          user.setState(UserState.ENABLED);
      }
      organizations.save();
      groups.save();
      users.save();
      return null;
    });
  }

  // Moves a user from its organization to another one (none if null)
  private void setOrganization(User user, Organization organization) {
    Organization previous = user.getOrganization() != null ? organizations.getEntity(user.getOrganization()) : null;
    if (previous != null)
      previous.removeMember(user.getName());
    user.setOrganization(organization != null ? organization.getName() : null);
    if (organization != null)
      organization.addMember(user.getName());
  }

  // Moves a group from its organization to another one (none if null)
  private void setOrganization(Group group, Organization organization) {
    Organization previous = group.getOrganization() != null ? organizations.getEntity(group.getOrganization()) : null;
    if (previous != null)
      previous.removeMember(group.getName());
    if (organization != null) {
      group.setOrganization(organization.getName());
      organization.addMember(group.getName());
    }
    else
      group.organization = null;
  }

  private Organization getOrganization(String name) throws SecurityManagerException {
    Organization organization = organizations.getEntity(name);
    if (organization == null)
      organizations.throwDoesNotExist(new CIString(name));
    return organization;
  }

  // --------------------- Passwords ----------------------------------------------------------

  /**
   * Gives the user a new generated password.
   *
   * @return The new password
   */
  protected String resetPassword(User currentUser, String userName) throws SecurityManagerException {
    return update(SecurityAdvisoryType.USER_PASSWORD_CHANGED, userName, null, () -> {
      checkAdministrator(currentUser);
      User user = getUser(new CIString(userName));
      StringBuilder password = new StringBuilder();
      for (int i = 0; i < GENERATED_PASSWORD_LENGTH; i++)
        password.append(PASSWORD_CHARACTERS.charAt(RANDOM.nextInt(PASSWORD_CHARACTERS.length())));
      user.setPassword(password.toString());
      users.save();
      return password.toString();
    });
  }

  /**
   * Changes the password of a user who gives the old one: administrators change any password,
   * other users their own.
   */
  protected void changePassword(User currentUser, String userName, String oldPassword, String newPassword) throws SecurityManagerException {
    update(SecurityAdvisoryType.USER_PASSWORD_CHANGED, userName, null, () -> {
      checkAdministratorOrSelf(currentUser, userName);
      User user = getUser(new CIString(userName));
      if (!Objects.equals(normalizePassword(oldPassword), user.getPassword()))
        throw new SecurityManagerException(6084, "Old password of user '" + userName + "' is not valid.", userName);
      user.setPassword(newPassword);
      users.save();
      return null;
    });
  }

  protected void setPassword(String userName, String password) throws SecurityManagerException {
    update(SecurityAdvisoryType.USER_PASSWORD_CHANGED, userName, null, () -> {
      getUser(new CIString(userName)).setPassword(password);
      users.save();
      return null;
    });
  }

  // --------------------- Synchronization ----------------------------------------------------

  /**
   * Takes over the users, groups and organizations of the sysplex. Entities that exist here keep
   * their identity, so bound security contexts stay valid; the others are added or dropped.
   */
  protected synchronized void synchronize(Users users, Groups groups, Organizations organizations) {
    if (users != null) {
      synchronize(this.users, users);
      // The attributes of a user are rebuilt from its record.
      for (User user : this.users.values())
        user.readResolve();
      this.users.save();
    }
    if (groups != null) {
      synchronize(this.groups, groups);
      this.groups.save();
    }
    if (organizations != null) {
      synchronize(this.organizations, organizations);
      this.organizations.save();
    }
  }

  private static <TEntity extends AbstractEntity> void synchronize(AbstractEntityStore<TEntity> store, AbstractEntityStore<TEntity> from) {
    List<CIString> dropped = new ArrayList<>();
    for (CIString name : store.keySet())
      if (!from.existsEntity(name))
        dropped.add(name);
    store.removeEntities(dropped);

    for (TEntity entity : from.values()) {
      TEntity existing = store.getEntity(entity.getName());
      if (existing != null)
        existing.synchronize(entity);
      else
        store.updateEntityWithoutCheck(entity);
    }
  }

  /**
   * Takes over the vCard tables of the sysplex.
   */
  protected synchronized void synchronize(RowSet vCardTable, RowSet vCardPhotoTable) {
    if (vCardStore != null) {
      try {
        vCardStore.setVCardTable(vCardTable);
        vCardStore.setVCardPhotoTable(vCardPhotoTable);
      }
      catch (SQLException exception) {
        Trace.logException(this, exception, true);
        Trace.logError(this, "Synchronization of vCards failed.");
      }
    }
  }

  // --------------------- Checks -------------------------------------------------------------

  private boolean isRuntimeUser(String name) {
    return context.getUserName() != null && context.getUserName().equalsIgnoreCase(name);
  }

  private static void checkAdministrator(User currentUser) throws SecurityManagerException {
    if (currentUser != null && !currentUser.isAdministrator())
      throw insufficientRights(currentUser);
  }

  private static void checkAdministratorOrSelf(User currentUser, String userName) throws SecurityManagerException {
    if (currentUser != null && !currentUser.isAdministrator() && !currentUser.getName().equals(userName))
      throw insufficientRights(currentUser);
  }

  private static SecurityManagerException insufficientRights(User currentUser) {
    return new SecurityManagerException(6092,
        "User '" + currentUser.getName() + "' has insufficient rights for this operation.", currentUser.getName().toString());
  }

  // --------------------- Changes ------------------------------------------------------------

  // A change of the stores made under the lock of the security manager
  private interface Change<T> {
    T apply() throws SecurityManagerException;
  }

  /**
   * Makes a change under the lock and publishes its advisory after the lock is released, so
   * listeners of the advisory may call the security manager.
   */
  private <T> T update(SecurityAdvisoryType type, String entity, String info, Change<T> change) throws SecurityManagerException {
    T result;
    synchronized (this) {
      result = change.apply();
    }
    onUpdate(new SecurityAdvisory(type, entity, info));
    return result;
  }
}
