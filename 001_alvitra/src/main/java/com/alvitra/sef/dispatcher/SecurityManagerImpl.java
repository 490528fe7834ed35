/*
 * Adapts the shared security manager base to the dispatcher's runtime. Most methods pass straight
 * through to the base class, while a few tie it to the runtime context, its exchange and its HTTP
 * authentication manager. Authentication enters through the authenticate overloads: a named user
 * goes to the base authentication with the given type, and a null name falls through to web-app
 * security-token login. The resulting user is then bound to a component through a per-owner
 * security context, which every component bound to that owner shares. Security advisories, owner
 * activity and remote component lists are answered by the exchange, and removing a user from the
 * XMPP group closes that user's XMPP sessions on started acceptors.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.lib.utils.CIString;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.vcard.vCard;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.moderator.FabricNodeRole;
import com.alvitra.sef.network.http.server.authentication.runtime.HTTPAuthenticationManager;
import com.alvitra.sef.network.http.server.authentication.runtime.model.ApiKeyToken;
import com.alvitra.sef.network.mf.admin.Acceptor;
import com.alvitra.sef.network.mf.admin.AcceptorFactory;
import com.alvitra.sef.security.AbstractSecurityManagerImpl;
import com.alvitra.sef.security.AccessControlList;
import com.alvitra.sef.security.AccessControlOperation;
import com.alvitra.sef.security.ApiKeyTokenDigestCalculator;
import com.alvitra.sef.security.AuthenticationModule;
import com.alvitra.sef.security.AuthenticationType;
import com.alvitra.sef.security.ComponentOwner;
import com.alvitra.sef.security.DigestCalculator;
import com.alvitra.sef.security.Group;
import com.alvitra.sef.security.Groups;
import com.alvitra.sef.security.Organization;
import com.alvitra.sef.security.Organizations;
import com.alvitra.sef.security.SecurityAdvisory;
import com.alvitra.sef.security.SecurityContext;
import com.alvitra.sef.security.SecurityManagerException;
import com.alvitra.sef.security.User;
import com.alvitra.sef.security.UserState;
import com.alvitra.sef.security.Users;
import com.alvitra.tools.mnode.ManagementNode;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Package-private subclass built from a RuntimeContext; the users, groups, organizations and
 * securityContexts it reads are not declared here, and the store accessors below return those
 * references directly.
 */
class SecurityManagerImpl  extends AbstractSecurityManagerImpl {
    SecurityManagerImpl (RuntimeContext context) {
        super (context);
    }

    protected void init () throws Exception {
        super.init ();
    }

    protected boolean isSysadmin (User user) {
        return super.isSysadmin (user);
    }

    protected static boolean isSysadmin (String userName) {
        return AbstractSecurityManagerImpl.isSysadmin (userName);
    }

    static String getSysadminPassword () {
        return "SYSADMIN_PASSWORD_PLACEHOLDER";
    }

    AuthenticationModule getAuthenticationModule () {
        return authenticationModule;
    }

    void setAuthenticationModule (AuthenticationModule authenticationModule) {
        this.authenticationModule = authenticationModule;
    }

    /**
     * Returns the runtime context's exchange, which also receives security advisories and answers
     * owner-activity and remote-component queries further down.
     */
    RuntimeExchange getExchange () {
        return context.exchange;
    }

    Users getUsersStore () {
        return users;
    }

    Groups getGroupsStore () {
        return groups;
    }

    Organizations getOrganizationsStore () {
        return organizations;
    }

    protected void copyStore (String toPath) throws Exception {
        super.copyStore (toPath);
    }

    protected RowSet getVCardTable () {
        return super.getVCardTable ();
    }

    protected RowSet getVCardPhotoTable () {
        return super.getVCardPhotoTable ();
    }

    protected void completeInitialization () throws Exception {
        super.completeInitialization ();
    }

    /**
     * Only the vCard overload of synchronize is declared synchronized here, so it locks this
     * manager before delegating while the store overload does not.
     */
    protected void synchronize (Users users, Groups groups, Organizations organizations) {
        super.synchronize (users, groups, organizations);
    }

    protected synchronized void synchronize (RowSet vCardTable, RowSet vCardPhotoTable) {
        super.synchronize (vCardTable, vCardPhotoTable);
    }

    protected User getAnonymousUser () {
        return super.getAnonymousUser ();
    }

    protected User getRuntimeUser () {
        return super.getRuntimeUser ();
    }

    /**
     * The runtime user's password is read from the runtime context on each call rather than taken
     * from the user store.
     */
    protected String getRuntimeUserPassword () {
        return context.getPassword ();
    }

    protected static String normalizePassword (String password) {
        return AbstractSecurityManagerImpl.normalizePassword (password);
    }

    /**
     * Wraps the plain name in a CIString because the base lookup called here takes that type.
     */
    protected User doGetUser (String name) throws SecurityManagerException {
        return super.getUser (new CIString (name));
    }

    protected String createRuntimeUserDigest (String key) throws SecurityManagerException {
        return super.createRuntimeUserDigest (key);
    }

    protected static User createAnonymousUser () {
        return AbstractSecurityManagerImpl.createAnonymousUser ();
    }

    /**
     * Stores a management node name as the user's defaultMnode attribute. On a management node
     * that is this node's own name; elsewhere it is read from the ManagementNode object in the
     * sys/mf repository.
     */
    protected void doSetDefaultMnode (User user) {
        String mnode = null;

        if (context.getNodeRole() == FabricNodeRole.MANAGEMENT_NODE)
            mnode = context.getName();
        else {
            // Catching Throwable covers both the lookup and the cast, so a failed lookup cannot
            // fail the caller.
            try {
                ManagementNode mfObject = (ManagementNode) context
                    .getRepositoryAccessor().lookupObject("sys/mf", "ManagementNode");

                // A missing object, or one whose name is null, leaves mnode null.
                if (mfObject != null && mfObject.getName() != null)
                    mnode = mfObject.getName();
            }
            catch (Throwable ignored) {
                // A failed lookup leaves the default management node unset.
            }
        }

        // The attribute is written only when a name was found; otherwise nothing is written.
        if (mnode != null)
            doSetAttribute(user, "defaultMnode", mnode);
    }

    /**
     * Both timestamp setters go through doSetTimestamp and differ only in the attribute name they
     * write.
     */
    protected void setLastAccessTimestamp(String userName, long timestamp) {
        doSetTimestamp(userName, "lastAccessTimestamp", timestamp);
    }

    protected void setLastFailedAttemptTimestamp(String userName, long timestamp) {
        doSetTimestamp(userName, "lastFailedAttemptTimestamp", timestamp);
    }

    /**
     * Digest login for a named user that passes the key as the single "key" parameter and no
     * calculator; unlike the six-argument overload it binds no security context.
     */
    User authenticate (
        String userName, String credentials, String key)
        throws SecurityManagerException {
        return authenticate (
            AuthenticationType.DIGEST, userName, credentials,
            Collections.<String, String>singletonMap ("key", key), null
        );
    }

    /**
     * Synchronized on this manager, so two calls of this overload never interleave their
     * authentication and binding.
     */
    synchronized User authenticate (
        AuthenticationType type, String userName, String credentials,
        Map<String, String> parameters, DigestCalculator calculator, AbstractFabricComponent component
        ) throws SecurityManagerException {
        // A null userName selects security-token login, where credentials is treated as the token
        // and type, parameters and calculator are ignored; otherwise the base authentication with
        // the given type is used.
        User user = (userName != null ? authenticate (type, userName, credentials, parameters, calculator) : authenticate (credentials));
        // Binding runs only after authentication returned, so a SecurityManagerException leaves
        // the component untouched.
        bindSecurityContext (user, component);

        return user;
    }

    protected User authenticate (String userName, String credentials) throws SecurityManagerException {
        return super.authenticate (userName, credentials);
    }
    
    protected User authenticate (
        AuthenticationType type, String userName, String credentials,
        Map<String, String> parameters, DigestCalculator calculator
        ) throws SecurityManagerException {
        return super.authenticate (type, userName, credentials, parameters, calculator);
    }

    /**
     * Logs in the owner of a global API key token. Each rejection raises SecurityManagerException
     * with code 6084, and the non-global and expired cases also carry the token owner.
     */
    User authenticate (String securityToken) throws SecurityManagerException {
        // The exchange flag is checked first, so when token login is off no token lookup happens.
        if (!context.exchange.webAppTokenAuthentication) {
            throw new SecurityManagerException (
                6084, "Authentication with Web App Token is not allowed."
            );
        }

        HTTPAuthenticationManager manager = context.getHTTPAuthenticationManager ();
        // The HTTP authentication manager is authorized with the runtime user before its API key
        // token service is queried.
        manager.authorize (getRuntimeUser ());

        ApiKeyToken token = manager.getApiKeyServiceFactory ().getApiKeyTokenService ().get (securityToken);

        if (token == null) {
            throw new SecurityManagerException (
                6084, "Authentication failed: invalid security token."
            );
        }

        if (!token.isGlobal ()) {
            throw new SecurityManagerException (
                6084, "Authentication failed: security token is not global.",
                token.getOwner ()
            );
        }

        // Expiry counts from the last access, with expiresIn in seconds scaled to milliseconds.
        // With expiresIn 3600 the token fails once more than 3,600,000 ms have passed since
        // getLastAccessedAt. Zero or a negative value skips the check.
        if (token.getExpiresIn () > 0 &&
            System.currentTimeMillis () - token.getLastAccessedAt () > token.getExpiresIn () * 1000) {
            throw new SecurityManagerException (
                6084, "Authentication failed: security token expired.",
                token.getOwner ()
            );
        }

        // The owner is then authenticated by digest with the token id as credentials, no
        // parameters and an ApiKeyTokenDigestCalculator.
        return authenticate (AuthenticationType.DIGEST, token.getOwner (), token.getSecurityTokenId (), null, new ApiKeyTokenDigestCalculator ());
    }

    /**
     * Reuses the context already registered for the user and creates and registers one only on
     * first use, so components bound to the same user share one instance. The component's previous
     * context is overwritten, and the cast requires stored contexts to be SecurityContextImpl.
     */
    void bindSecurityContext (User user, AbstractFabricComponent component) {
        SecurityContextImpl securityContext = (SecurityContextImpl) getSecurityContext (user);

        if (securityContext == null) {
            securityContext = new SecurityContextImpl (user, this);
            putSecurityContext (user, securityContext);
        }

        component.securityContext = securityContext;
    }

    /**
     * Same reuse-or-create rule as the user overload, keyed by the group instead.
     */
    void bindSecurityContext (Group group, AbstractFabricComponent component) {
        SecurityContextImpl securityContext = (SecurityContextImpl) getSecurityContext (group);

        if (securityContext == null) {
            securityContext = new SecurityContextImpl (group, this);
            putSecurityContext (group, securityContext);
        }

        component.securityContext = securityContext;
    }

    /**
     * Looks up by the owner name wrapped in a CIString, which serves users and groups alike;
     * returns null when none is registered.
     */
    SecurityContext getSecurityContext (String ownerName) {
        return securityContexts.get (new CIString (ownerName));
    }

    boolean hasSecurityContext (String ownerName) {
        return securityContexts.containsKey (new CIString (ownerName));
    }

    /**
     * Advisories raised by the base class are forwarded to the exchange unchanged.
     */
    protected void onUpdate (SecurityAdvisory advisory) {
        context.exchange.onSecurityUpdate (advisory);
    }

    protected User createUser (User currentUser, String name, String password, String description, vCard vcard, UserState state)
        throws SecurityManagerException {
        // When a state is given the base class receives a null current user instead of the caller;
        // without a state the caller is passed through.
        return super.createUser ((state != null ? null : currentUser), name, password, description, vcard, state);
    }

    protected static User makeUser (String name, String password, boolean isAdmin) {
        return AbstractSecurityManagerImpl.makeUser (name, password, isAdmin);
    }

    protected void dropUser (User currentUser, String name, boolean checkActive) throws SecurityManagerException {
        super.dropUser (currentUser, name, checkActive);
    }

    protected void updateUser (User currentUser, User user) throws SecurityManagerException {
        super.updateUser (currentUser, user);
    }

    protected void doUpdateUser (User user) throws SecurityManagerException {
        super.doUpdateUser (user);
    }

    protected User lookupUser (String name) {
        return super.lookupUser (name);
    }

    protected boolean existsUser (String name) {
        return super.existsUser (name);
    }

    protected List<User> getUsers () {
        return super.getUsers ();
    }

    protected List<String> listUsers () {
        return super.listUsers ();
    }

    protected void addUserPermission (User currentUser, String userName, AccessControlOperation operation)
        throws SecurityManagerException {
        super.addUserPermission (currentUser, userName, operation);
    }

    protected void removeUserPermission (User currentUser, String userName, AccessControlOperation operation) throws SecurityManagerException {
        super.removeUserPermission (currentUser, userName, operation);
    }

    protected void resetUserPermissions (User currentUser, String userName) throws SecurityManagerException {
        super.resetUserPermissions (currentUser, userName);
    }

    protected AccessControlList getUserPermissions (User currentUser, String userName) throws SecurityManagerException {
        return super.getUserPermissions (currentUser, userName);
    }

    protected void enableUser (User currentUser, String name) throws SecurityManagerException {
        super.enableUser (currentUser, name);
    }

    protected void disableUser (User currentUser, String name) throws SecurityManagerException {
        super.disableUser (currentUser, name);
    }

    protected vCard getVCard (User currentUser, String userName) throws SecurityManagerException {
        return super.getVCard (currentUser, userName);
    }

    protected void setVCard (User currentUser, String userName, vCard vCard) throws SecurityManagerException {
        super.setVCard (currentUser, userName, vCard);
    }

    protected boolean existsVCard (String userName) {
        return super.existsVCard (userName);
    }

    protected Group createGroup (User currentUser, String name, String description) throws SecurityManagerException {
        return super.createGroup (currentUser, name, description);
    }

    protected void dropGroup (User currentUser, String name, boolean checkActive) throws SecurityManagerException {
        super.dropGroup (currentUser, name, checkActive);
    }

    protected void updateGroup (User currentUser, Group group) throws SecurityManagerException {
        super.updateGroup (currentUser, group);
    }

    protected void doUpdateGroup (Group group) throws SecurityManagerException {
        super.doUpdateGroup (group);
    }

    protected Group lookupGroup (String name) {
        return super.lookupGroup (name);
    }

    protected boolean existsGroup (String name) {
        return super.existsGroup (name);
    }

    protected List<Group> getGroups () {
        return super.getGroups ();
    }

    protected List<String> listGroups () {
        return super.listGroups ();
    }

    protected void addGroupPermission (User currentUser, String groupName, AccessControlOperation operation)
        throws SecurityManagerException {
        super.addGroupPermission (currentUser, groupName, operation);
    }

    protected void removeGroupPermission (User currentUser, String groupName, AccessControlOperation operation)
        throws SecurityManagerException {
        super.removeGroupPermission (currentUser, groupName, operation);
    }

    protected AccessControlList getGroupPermissions (User currentUser, String groupName) throws SecurityManagerException {
        return super.getGroupPermissions (currentUser, groupName);
    }

    protected void addUserToGroup (User currentUser, String userName, String groupName) throws SecurityManagerException {
        super.addUserToGroup (currentUser, userName, groupName);
    }

    protected void removeUserFromGroup (User currentUser, String userName, String groupName) throws SecurityManagerException {
        super.removeUserFromGroup (currentUser, userName, groupName);
    }

    /**
     * Only removal from the group whose name equals "XMPP" closes sessions; removal from any other
     * group does nothing here.
     */
    @Override
    protected void onRemoveUserFromGroup(User user, Group group) {
        if (group.getName ().equals ("XMPP")) {
            logInfo ("User '" + user.getName () + "' is no longer in 'XMPP' group. Closing all XMPP sessions...");
            closeUserSessions (user.getName ().toString ());
        }
    }

    /**
     * Closes the user's sessions on every started acceptor of the XMPPAcceptorFactory, and does
     * nothing if that factory is not registered. Each acceptor is cast to AcceptorHelper, so an
     * acceptor of this factory that is not one would throw ClassCastException.
     */
    private void closeUserSessions (String userName) {
        AcceptorFactory xmppAcceptorFactory = context.getAcceptorManager ().lookupFactory ("XMPPAcceptorFactory");

        if (xmppAcceptorFactory != null) {
            xmppAcceptorFactory.getAcceptors ().stream ()
                .filter (Acceptor::isStarted)
                .forEach (acceptor -> ((AcceptorHelper) acceptor).closeSession (userName));
        }
    }
    protected Organization createOrganization (User currentUser, String name, String description) throws SecurityManagerException {
        return super.createOrganization (currentUser, name, description);
    }

    protected void dropOrganization (User currentUser, String name) throws SecurityManagerException {
        super.dropOrganization (currentUser, name);
    }

    protected void updateOrganization (User currentUser, Organization organization) throws SecurityManagerException {
        super.updateOrganization (currentUser, organization);
    }

    protected void doUpdateOrganization (Organization organization) throws SecurityManagerException {
        super.doUpdateOrganization (organization);
    }

    protected boolean existsOrganization (String name) {
        return super.existsOrganization (name);
    }

    protected Organization lookupOrganization (String name) {
        return super.lookupOrganization (name);
    }

    protected List<String> listOrganizations () {
        return super.listOrganizations ();
    }

    protected List<Organization> getOrganizations () {
        return super.getOrganizations ();
    }

    protected void setOrganizationDomain (User currentUser, String organizationName, String domain) throws SecurityManagerException {
        super.setOrganizationDomain (currentUser, organizationName, domain);
    }

    protected void setUserOrganization (User currentUser, String userName, String organizationName) throws SecurityManagerException {
        super.setUserOrganization (currentUser, userName, organizationName);
    }

    protected void setGroupOrganization (User currentUser, String groupName, String organizationName) throws SecurityManagerException {
        super.setGroupOrganization (currentUser, groupName, organizationName);
    }

    protected String resetPassword (User currentUser, String userName) throws SecurityManagerException {
        return super.resetPassword (currentUser, userName);
    }

    protected void changePassword (User currentUser, String userName, String oldPassword, String newPassword) throws SecurityManagerException {
        super.changePassword (currentUser, userName, oldPassword, newPassword);
    }

    protected void setPassword (String userName, String password) throws SecurityManagerException {
        super.setPassword (userName, password);
    }

    protected List<ComponentReference> listBoundComponents (String ownerName, boolean inSysplex) throws SecurityManagerException {
        return super.listBoundComponents (ownerName, inSysplex);
    }

    /**
     * Users and groups are both checked through the exchange's isOwnerActive, so a user and a
     * group with the same name give the same answer.
     */
    protected boolean isUserActive(String userName) {
        return context.exchange.isOwnerActive (userName);
    }
    protected boolean isGroupActive(String groupName) {
        return context.exchange.isOwnerActive (groupName);
    }

     /**
      * Remote bound components come from the exchange, whereas listBoundComponents above goes to
      * the base class with its inSysplex flag.
      */
     protected List<ComponentReference> listRemoteBoundComponents (String ownerName) {
        return context.exchange.getOwnerComponents (ownerName);
    }

    protected ComponentOwner getComponentOwner (String name, boolean withoutSysadmin) throws SecurityManagerException {
        return super.getComponentOwner (name, withoutSysadmin);
    }
}
