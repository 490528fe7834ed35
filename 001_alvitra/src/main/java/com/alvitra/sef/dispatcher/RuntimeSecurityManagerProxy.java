/*
 * Exposes user, group, organization, permission and password administration on behalf of the user
 * held in currentUser, forwarding every call to the shared SecurityManagerImpl. Reads (exists,
 * lookup, get, list, permission and vCard queries) go straight to the manager. Public writes
 * instead call the exchange's updateSecurity with this proxy, the name of a package-private worker
 * method, a second method name of this class and the arguments. Each worker then calls the
 * matching manager method with currentUser as the acting user. The update and password-change
 * paths take currentUser at call time and pass it as an argument, so their core workers receive
 * the acting user explicitly.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sdo.vcard.vCard;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.security.AccessControlList;
import com.alvitra.sef.security.AccessControlOperation;
import com.alvitra.sef.security.AuthenticationType;
import com.alvitra.sef.security.DigestCalculator;
import com.alvitra.sef.security.Group;
import com.alvitra.sef.security.Organization;
import com.alvitra.sef.security.SecurityManagerException;
import com.alvitra.sef.security.User;
import com.alvitra.sef.security.UserState;

import java.util.List;
import java.util.Map;

/**
 * A proxy fixed to one user when it is built; the constructors differ only in how that user is
 * obtained, and each ends in the two-argument constructor.
 */
class RuntimeSecurityManagerProxy extends AbstractSecurityManagerProxy {

	/**
	 * Holds the security data and supplies the exchange that routes write operations; set once by
	 * the two-argument constructor.
	 */
	SecurityManagerImpl managerImpl;
	
	/**
	 * Builds the proxy with a null user, so both values passed to the superclass are null, and
	 * then authenticates the key, user name and password with the manager; the result of that call
	 * is not stored here.
	 */
	RuntimeSecurityManagerProxy(SecurityManagerImpl managerImpl, String key, String userName, String password) throws SecurityManagerException {
		this(managerImpl, null);
		managerImpl.authenticate(key, userName, password);
	}
	
	/**
	 * Authentication runs inside the chained this() call, and the proxy is bound to the User the
	 * manager returns; if authentication throws, no proxy is built.
	 */
	RuntimeSecurityManagerProxy(SecurityManagerImpl managerImpl, AuthenticationType authenticationType, 
			String callerIdentity, String callerCredential, Map<String, String> callerContext, DigestCalculator calculator, AbstractFabricComponent fabricComponent) throws SecurityManagerException {
		this(managerImpl, managerImpl.authenticate(authenticationType, callerIdentity, callerCredential, callerContext, calculator, fabricComponent));
	}
	
	/**
	 * Binds the proxy to an already known user, then asks the manager to bind a security context
	 * for that user and the fabric component; this happens only after the fields are set.
	 */
	RuntimeSecurityManagerProxy(SecurityManagerImpl managerImpl, User user, AbstractFabricComponent fabricComponent) throws SecurityManagerException {
		this(managerImpl, user);
		this.managerImpl.bindSecurityContext(user, fabricComponent);
	}
	
	/**
	 * Anonymous proxy, bound to the manager's anonymous user.
	 */
	RuntimeSecurityManagerProxy(SecurityManagerImpl managerImpl){
		this(managerImpl, managerImpl.getAnonymousUser());
	}
	
	/**
	 * The superclass gets the user and, only when that user is non-null, the manager's anonymous
	 * user as its second value; for a null user both values are null.
	 */
	RuntimeSecurityManagerProxy(SecurityManagerImpl managerImpl, User user){
		super(user, user != null ? managerImpl.getAnonymousUser() : null);
		
		this.managerImpl = managerImpl;
	}
	
	/**
	 * An anonymous caller may register only while the exchange allows anonymous registration, and
	 * the account is then created with the exchange's anonymous UserState; otherwise error 6083 is
	 * thrown. For a non-anonymous or null current user the state stays null.
	 */
	public User createUser(String userName, String password, String comments, vCard vcard) throws SecurityManagerException{
		UserState state = null;
		if(currentUser != null && currentUser.isAnonymous()){
			if(managerImpl.getExchange().anonymousRegistration())
				state = managerImpl.getExchange().getAnonymousUser();
			else throw new SecurityManagerException(6083, "Anonymous Registration is Currently Unavailable.");
		}
		// The parameter types are listed explicitly because state, and possibly vcard, can be
		// null, and a null argument carries no runtime type from which doCreateUser's signature
		// could be matched.
		return (User) managerImpl.getExchange().updateSecurity(this, "doCreateUser", "doCreateUser", new Class[]{String.class, String.class, String.class, vCard.class, UserState.class}, new Object[]{userName, password, comments, vcard, state});
	}
	
	User doCreateUser(String userName, String password, String comments, vCard vcard, UserState state) throws SecurityManagerException{
		return managerImpl.createUser(currentUser, userName, password, comments, vcard, state);
	}
	
	public void dropUser(String userName) throws SecurityManagerException{
		// Both named workers call the manager's dropUser with the same arguments; doDropUser
		// passes true as the check flag and doDropUserNoCheck passes false.
		managerImpl.getExchange().updateSecurity(this, "doDropUser", "doDropUserNoCheck", userName);
	}
	
	void doDropUser(String userName) throws SecurityManagerException{
		managerImpl.dropUser(currentUser, userName, true);
	}
	
	void doDropUserNoCheck(String userName) throws SecurityManagerException{
		managerImpl.dropUser(currentUser, userName, false);
	}
	
	public void updateUser(User user) throws SecurityManagerException{
		// currentUser is read now and handed on as an argument, so doUpdateUserCore gets the
		// acting user explicitly instead of reading the field.
		doUpdateUser(currentUser, user);
	}
	
	void doUpdateUser(User currentUser, User user) throws SecurityManagerException{
		// The first name comes with its own argument array of acting user and user, while the
		// second name, doUpdateUser, takes only the user and reaches the manager's doUpdateUser
		// without an acting user.
		managerImpl.getExchange().updateSecurity(this, "doUpdateUserCore", new Object[]{ currentUser, user }, "doUpdateUser", user);
	}
	
	void doUpdateUserCore(User currentUser, User user) throws SecurityManagerException{
		managerImpl.updateUser(currentUser, user);
	}
	
	/**
	 * One-argument overload named as the second target above; it passes no acting user to the
	 * manager.
	 */
	void doUpdateUser(User user) throws SecurityManagerException{
		managerImpl.doUpdateUser(user);
	}
	
	/**
	 * This query and the lookup and listing queries below make no exchange call and pass no
	 * current user to the manager.
	 */
	public boolean existsUser(String userName){
		return managerImpl.existsUser(userName);
	}
	
	public User lookupUser(String userName){
		return managerImpl.lookupUser(userName);
	}
	
	public List<User> getUsers(){
		return managerImpl.getUsers();
	}
	
	public List<String> listUsers(){
		return managerImpl.listUsers();
	}
	
	public void addUserPermission(String userName, AccessControlOperation operation) throws SecurityManagerException{
		// Here the second name is this public method itself, which takes the same userName and
		// operation arguments.
		managerImpl.getExchange().updateSecurity(this, "doAddUserPermission", "addUserPermission", userName, operation);
	}
	
	void doAddUserPermission(String userName, AccessControlOperation operation) throws SecurityManagerException{
		managerImpl.addUserPermission(currentUser, userName, operation);
	}
	
	public void removeUserPermission(String userName, AccessControlOperation operation) throws SecurityManagerException{
		managerImpl.getExchange().updateSecurity(this, "doRemoveUserPermission", "removeUserPermission", userName, operation);
	}
	
	void doRemoveUserPermission(String userName, AccessControlOperation operation) throws SecurityManagerException{
		managerImpl.removeUserPermission(currentUser, userName, operation);
	}
	
	public void resetUserPermissions(String userName) throws SecurityManagerException{
		managerImpl.getExchange().updateSecurity(this, "doResetUserPermissions", "resetUserPermissions", userName);
	}
	
	void doResetUserPermissions(String userName) throws SecurityManagerException{
		managerImpl.resetUserPermissions(currentUser, userName);
	}
	
	/**
	 * Permission reads skip the exchange but, unlike the existence and listing queries, pass the
	 * current user to the manager.
	 */
	public AccessControlList getUserPermissions(String userName) throws SecurityManagerException{
		return managerImpl.getUserPermissions(currentUser, userName);
	}
	
	public void enableUser(String userName) throws SecurityManagerException{
		managerImpl.getExchange().updateSecurity(this, "doEnableUser", "enableUser", userName);
	}
	
	void doEnableUser(String userName) throws SecurityManagerException{
		managerImpl.enableUser(currentUser, userName);
	}
	
	public void disableUser(String userName) throws SecurityManagerException{
		managerImpl.getExchange().updateSecurity(this, "doDisableUser", "disableUser", userName);
	}
	
	void doDisableUser(String userName) throws SecurityManagerException{
		managerImpl.disableUser(currentUser, userName);
	}
	
	public vCard getVCard(String userName) throws SecurityManagerException{
		return managerImpl.getVCard(currentUser, userName);
	}
	
	public void setVCard(String userName, vCard vcard) throws SecurityManagerException{
		// Explicit parameter types again, since vcard may be null.
		managerImpl.getExchange().updateSecurity(this, "doSetVCard", "doSetVCard", new Class[]{ String.class, vCard.class }, new Object[]{ userName, vcard });
	}
	
	void doSetVCard(String userName, vCard vcard) throws SecurityManagerException{
		managerImpl.setVCard(currentUser, userName, vcard);
	}
	
	public Group createGroup(String groupName, String comments) throws SecurityManagerException{
		// The exchange's return value is cast to Group; any other non-null type raises
		// ClassCastException here.
		return (Group) managerImpl.getExchange().updateSecurity(this, "doCreateGroup", "createGroup", groupName, comments);
	}
	
	Group doCreateGroup(String groupName, String comments) throws SecurityManagerException{
		return managerImpl.createGroup(currentUser, groupName, comments);
	}
	
	public void dropGroup(String groupName) throws SecurityManagerException{
		// Same pairing as for users: doDropGroup passes true as the check flag and
		// doDropGroupNoCheck passes false.
		managerImpl.getExchange().updateSecurity(this, "doDropGroup", "doDropGroupNoCheck", groupName);
	}
	
	void doDropGroup(String groupName) throws SecurityManagerException{
		managerImpl.dropGroup(currentUser, groupName, true);
	}
	
	void doDropGroupNoCheck(String groupName) throws SecurityManagerException{
		managerImpl.dropGroup(currentUser, groupName, false);
	}
	
	public void updateGroup(Group group) throws SecurityManagerException{
		// Takes currentUser now, as in updateUser, so doUpdateGroupCore receives the acting user
		// as an argument.
		doUpdateGroup(currentUser, group);
	}
	
	void doUpdateGroup(User currentUser, Group group) throws SecurityManagerException{
		managerImpl.getExchange().updateSecurity(this, "doUpdateGroupCore", new Object[]{ currentUser, group }, "doUpdateGroup", group);
	}
	
	void doUpdateGroupCore(User currentUser, Group group) throws SecurityManagerException{
		managerImpl.updateGroup(currentUser, group);
	}
	
	void doUpdateGroup(Group group) throws SecurityManagerException{
		managerImpl.doUpdateGroup(group);
	}
	
	public boolean existsGroup(String groupName){
		return managerImpl.existsGroup(groupName);
	}
	
	public Group lookupGroup(String groupName){
		return managerImpl.lookupGroup(groupName);
	}
	
	public List<Group> getGroups(){
		return managerImpl.getGroups();
	}
	
	public List<String> listGroups(){
		return managerImpl.listGroups();
	}
	
	public void addGroupPermission(String groupName, AccessControlOperation operation) throws SecurityManagerException{
		managerImpl.getExchange().updateSecurity(this, "doAddGroupPermission", "addGroupPermission", groupName, operation);
	}

	void doAddGroupPermission(String groupName, AccessControlOperation operation) throws SecurityManagerException{
		managerImpl.addGroupPermission(currentUser, groupName, operation);
	}
	
	public void removeGroupPermission(String groupName, AccessControlOperation operation) throws SecurityManagerException{
		managerImpl.getExchange().updateSecurity(this, "doRemoveGroupPermission", "removeGroupPermission", groupName, operation);
	}
	
	/**
	 * Read path: asks the manager directly, with the current user.
	 */
	public AccessControlList getGroupPermissions(String groupName) throws SecurityManagerException{
		return managerImpl.getGroupPermissions(currentUser, groupName);
	}
	
	void doRemoveGroupPermission(String groupName, AccessControlOperation operation) throws SecurityManagerException{
		managerImpl.removeGroupPermission(currentUser, groupName, operation);
	}
	
	public void addUserToGroup(String userName, String groupName) throws SecurityManagerException{
		managerImpl.getExchange().updateSecurity(this, "doAddUserToGroup", "addUserToGroup", userName, groupName);
	}
	
	void doAddUserToGroup(String userName, String groupName) throws SecurityManagerException{
		managerImpl.addUserToGroup(currentUser, userName, groupName);
	}
	
	public void removeUserFromGroup(String userName, String groupName) throws SecurityManagerException{
		managerImpl.getExchange().updateSecurity(this, "doRemoveUserFromGroup", "removeUserFromGroup", userName, groupName);
	}
	
	void doRemoveUserFromGroup(String userName, String groupName) throws SecurityManagerException{
		managerImpl.removeUserFromGroup(currentUser, userName, groupName);
	}
	
	public Organization createOrganization(String organizationName, String comments) throws SecurityManagerException{
		return (Organization) managerImpl.getExchange().updateSecurity(this, "doCreateOrganization", "createOrganization", organizationName, comments);
	}
	
	Organization doCreateOrganization(String organizationName, String comments) throws SecurityManagerException{
		return managerImpl.createOrganization(currentUser, organizationName, comments);
	}
	
	public void dropOrganization(String organizationName) throws SecurityManagerException{
		// Unlike users and groups, an organization drop has a single worker with no check flag,
		// and the second name is this public method.
		managerImpl.getExchange().updateSecurity(this, "doDropOrganization", "dropOrganization", organizationName);
	}
	
	void doDropOrganization(String organizationName) throws SecurityManagerException{
		managerImpl.dropOrganization(currentUser, organizationName);
	}
	
	public void updateOrganization(Organization o) throws SecurityManagerException{
		// Same capture of the acting user as in updateUser, handed to doUpdateOrganizationCore.
		doUpdateOrganization(currentUser, o);
	}
	
	void doUpdateOrganization(User currentUser, Organization o) throws SecurityManagerException{
		managerImpl.getExchange().updateSecurity(this, "doUpdateOrganizationCore", new Object[]{ currentUser, o }, "doUpdateOrganization", o);
	}
	
	void doUpdateOrganizationCore(User currentUser, Organization o) throws SecurityManagerException{
		managerImpl.updateOrganization(currentUser, o);
	}
	
	void doUpdateOrganization(Organization o) throws SecurityManagerException{
		managerImpl.doUpdateOrganization(o);
	}
	
	public boolean existsOrganization(String organizationName){
		return managerImpl.existsOrganization(organizationName);
	}
	
    public Organization lookupOrganization(String organizationName){
    	return managerImpl.lookupOrganization(organizationName);
	}
	
	public List<Organization> getOrganizations(){
		return managerImpl.getOrganizations();
	}
	
	public List<String> listOrganizations(){
		return managerImpl.listOrganizations();
	}
	
	public void setOrganizationDomain(String organizationName, String domainName) throws SecurityManagerException{
		managerImpl.getExchange().updateSecurity(this, "doSetOrganizationDomain", "setOrganizationDomain", organizationName, domainName);
	}
	
	void doSetOrganizationDomain(String organizationName, String domainName) throws SecurityManagerException{
		managerImpl.setOrganizationDomain(currentUser, organizationName, domainName);
	}
	
	public void setUserOrganization(String userName, String organizationName) throws SecurityManagerException{
		managerImpl.getExchange().updateSecurity(this, "doSetUserOrganization", "setUserOrganization", userName, organizationName);
	}
	
	void doSetUserOrganization(String userName, String organizationName) throws SecurityManagerException{
		managerImpl.setUserOrganization(currentUser, userName, organizationName);
	}

	public void setGroupOrganization(String groupName, String organizationName) throws SecurityManagerException{
		managerImpl.getExchange().updateSecurity(this, "doSetGroupOrganization", "setGroupOrganization", groupName, organizationName);
	}
	
	void doSetGroupOrganization(String groupName, String organizationName) throws SecurityManagerException{
		managerImpl.setGroupOrganization(currentUser, groupName, organizationName);
	}
	
	public String resetPassword(String userName) throws SecurityManagerException{
		// The worker receives only userName, while the second name, setPassword, is given the user
		// name and a null password; the returned value is cast to String.
		return (String) managerImpl.getExchange().updateSecurity(this, "doResetPassword", new Object[]{ userName }, "setPassword", userName, null);
	}
	
	String doResetPassword(String userName) throws SecurityManagerException{
		return managerImpl.resetPassword(currentUser, userName);
	}
	
	public void changePassword(String userName, String oldPassword, String newPassword) throws SecurityManagerException{
		// The acting user is taken now; the old and new passwords go to doChangePasswordCore,
		// while setPassword is given only the user name and the new password.
		doChangePassword(currentUser, userName, oldPassword, newPassword);
	}
	
	void doChangePassword(User currentUser, String userName, String oldPassword, String newPassword) throws SecurityManagerException{
		managerImpl.getExchange().updateSecurity(this, "doChangePasswordCore", new Object[]{ currentUser, userName, oldPassword, newPassword }, "setPassword", userName, newPassword);
	}
	
	void doChangePasswordCore(User currentUser, String userName, String oldPassword, String newPassword) throws SecurityManagerException{
		managerImpl.changePassword(currentUser, userName, oldPassword, newPassword);
	}
	
	/**
	 * Named as the second target of the reset and change calls; sets the password through the
	 * manager with no acting user.
	 */
	void setPassword(String userName, String password) throws SecurityManagerException{
		managerImpl.setPassword(userName, password);
	}
	
	/**
	 * Goes straight to the manager, passing inSysplex through unchanged.
	 */
	public List<ComponentReference> listBoundComponents(String ownerName, boolean inSysplex) throws SecurityManagerException{
		return managerImpl.listBoundComponents(ownerName, inSysplex);
	}
	
}
