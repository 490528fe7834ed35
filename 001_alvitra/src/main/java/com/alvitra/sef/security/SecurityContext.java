package com.alvitra.sef.security;

import com.alvitra.sef.moderator.ComponentReference;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The {@link SecurityContext} class is associated with the user or group instance and
 * supports the following functionality:
 * <ul>
 * <li><b>Maintain a list of bound components depending on the user or group.</b></li>
 * <li><b>Identify whether the user or group account activities are allowed.</b></li>
 * </ul>
 * The {@link SecurityContext} instances are created by the security manager modules.
 */
public class SecurityContext {

  // Subject of the security context (user or group)
  protected AbstractEntity owner;

  // The list of component references to components that belong to the user or group
  protected Set<ComponentReference> boundComponents = new HashSet<>();

  // The parent security manager instance
  private transient Object securityManager;

  /**
   * The constructor creates a new {@link SecurityContext} instance for a given
   * owner object instance (either user or group).
   *
   * @param owner           The user or group instance
   * @param securityManager The parent security manager instance
   */
  protected SecurityContext(AbstractEntity owner, Object securityManager) {

    // Assign the controlling object
    this.owner = owner;
    this.owner.setSecurityContext(this);

    // Set an abstract security manager instance
    this.securityManager = securityManager;
  }

  /**
   * Destroys the security context and detaches it from its owner.
   */
  protected void destroy() {

    // Remove the security context from the security manager
    if ((securityManager != null) && (securityManager instanceof AbstractSecurityManagerImpl)) ((AbstractSecurityManagerImpl) securityManager).removeSecurityContext(owner);

    // Reset the owner's security context
    this.owner.setSecurityContext(null);
    this.owner = null;
  }

  /**
   * Gets the security context owner's name.
   *
   * @return The owner's name
   */
  public String getOwnerName() {
    return owner.getName().toString();
  }

  /**
   * Gets the user instance tied to the security context.
   *
   * @return The user instance or null if the security context belongs to a group
   */
  public User getUser() {
    return owner instanceof User ? ((User) owner).clone() : null;
  }

  /**
   * Gets the group instance tied to the security context.
   *
   * @return The group instance or null if the security context belongs to a user
   */
  public Group getGroup() {
    return owner instanceof Group ? ((Group) owner).clone() : null;
  }

  /**
   * Gets a list of the component references of components bound to the user or group.
   *
   * @return The list of bound components
   */
  public synchronized List<ComponentReference> listBoundComponents() {
    return new ArrayList<>(boundComponents);
  }

  /**
   * Checks if a given operation is allowed against the access control list for the
   * client associated with the security context.
   *
   * @param operation The access control operation
   * @return True, if the operation is allowed.
   */
  public synchronized boolean authorize(AccessControlOperation operation) {

    // If the user can have SUDO commands, skip ACL processing
    if (owner instanceof User && ((User) owner).isSudoCapable())
      return true;

    // If the list of ACL does not contain the operation, it is not Ok.
    AccessControlList list = getAccessControlList();
    return list != null && list.isAllowed(operation);
  }

  // --------------------- Private Methods ----------------------------------------------------

  // Gets the user or group access control list from the security manager
private AccessControlList getAccessControlList() {

  AccessControlList result = null;
  try {
    if (securityManager instanceof AbstractSecurityManagerImpl)
      result = owner instanceof User ? ((AbstractSecurityManagerImpl) securityManager).getUserPermissions((User) owner, getOwnerName()) : ((AbstractSecurityManagerImpl) securityManager).getGroupPermissions(null, getOwnerName());
    else
      if (securityManager instanceof SecurityManager)
        result = owner instanceof User ? ((SecurityManager) securityManager).getUserPermissions(getOwnerName()) : ((SecurityManager) securityManager).getGroupPermissions(getOwnerName());
  } catch (SecurityManagerException ignored) {
    // A failed lookup leaves no access control list
  }
  return result;
}
}
