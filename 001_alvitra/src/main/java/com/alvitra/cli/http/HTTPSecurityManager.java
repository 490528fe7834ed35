/*
 * Client-side implementation of the security manager interface that forwards every user, group,
 * organization, permission, vCard, password and bound-component operation to a server through an
 * HTTPFabricConnection. Each public method packs its arguments positionally into an Object array
 * and passes it, with the remote method name, to invoke. invoke chains a getSecurityManager call
 * ahead of the named call and sends both through the shared connection. Methods that return
 * something pass the raw answer, with the expected class, to
 * HTTPFabricConnection.processServerAnswer and then cast it. Methods that return lists do this
 * once for the whole array and again for each element. The client keeps no state besides the
 * connection.
 */
package com.alvitra.cli.http;

import com.alvitra.sdo.vcard.vCard;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.network.http.server.fabric.HTTPFabricConnectionRemoteCall;
import com.alvitra.sef.network.http.server.fabric.RemoteMethodCall;
import com.alvitra.sef.security.AccessControlList;
import com.alvitra.sef.security.AccessControlOperation;
import com.alvitra.sef.security.Group;
import com.alvitra.sef.security.Organization;
import com.alvitra.sef.security.SecurityContext;
import com.alvitra.sef.security.SecurityManagerException;
import com.alvitra.sef.security.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Both the class and its constructor are package-private, so only code in com.alvitra.cli.http can
 * create an instance.
 */
class HTTPSecurityManager
implements com.alvitra.sef.security.SecurityManager
{
	/**
	 * The connection used by every call to invoke. It is assigned only in the constructor here,
	 * but being protected it is also reachable from subclasses and from the package.
	 */
	protected HTTPFabricConnection connection;
	
	/**
	 * Stores the connection without any check. A null connection is accepted here and only fails,
	 * with a NullPointerException, when invoke first dereferences it.
	 */
	HTTPSecurityManager(HTTPFabricConnection connection)
	{
		this.connection = connection;
	}

    @Override
    public void addUserToGroup(java.lang.String userName, java.lang.String groupName)
        throws com.alvitra.sef.security.SecurityManagerException
    {
        // Arguments are placed in the same order as the method's parameters, since the array is
        // sent positionally.
        Object[] params = new Object[] { userName, groupName };
        // The value returned by invoke is not inspected, so in this method a failure can reach the
        // caller only as an exception thrown from invoke.
        invoke("addUserToGroup", params);
    }



    @Override
    public Group createGroup(java.lang.String name, java.lang.String description)
        throws com.alvitra.sef.security.SecurityManagerException
    {
        Object[] params = new Object[] { name, description };
        Object result = invoke("createGroup", params);
        // processServerAnswer receives the class the caller expects. If it returns normally, the
        // cast below assumes the answer is a Group, and any other type would raise
        // ClassCastException.
        HTTPFabricConnection.processServerAnswer(result, Group.class);
        return (Group)result;
    }



    @Override
    public Organization createOrganization(java.lang.String name, java.lang.String description)
        throws com.alvitra.sef.security.SecurityManagerException
    {
        Object[] params = new Object[] { name, description };
        Object result = invoke("createOrganization", params);
        // Same check-then-cast pattern as createGroup, with Organization as the expected class.
        HTTPFabricConnection.processServerAnswer(result, Organization.class);
        return (Organization)result;
    }



    @Override
    public User createUser(java.lang.String name, java.lang.String password, java.lang.String description)
        throws com.alvitra.sef.security.SecurityManagerException
    {
        Object[] params = new Object[] { name, password, description };
        // Uses the same remote name as the four-argument overload below. The two differ only in
        // sending three or four parameters.
        Object result = invoke("createUser", params);
        HTTPFabricConnection.processServerAnswer(result, User.class);
        return (User)result;
    }





	@Override
	public User createUser(java.lang.String name, java.lang.String password, java.lang.String description, vCard vcard)
	   throws SecurityManagerException
	{
		// The vCard travels as a fourth positional argument after the description, under the
		// remote name createUser.
		Object[] params = new Object[] { name, password, description, vcard };
		Object _return = invoke("createUser", params);
		HTTPFabricConnection.processServerAnswer(_return, User.class);
		return (User)_return;
	}
	
    @Override
    public void disableUser(java.lang.String name)
        throws com.alvitra.sef.security.SecurityManagerException
    {
        Object[] params = new Object[] { name };
        // Enable and disable are separate remote methods taking just the user name. No current
        // state is read first, so calling either one twice sends two identical requests.
        invoke("disableUser", params);
    }



    @Override
    public void dropGroup(java.lang.String name)
        throws com.alvitra.sef.security.SecurityManagerException
    {
        Object[] params = new Object[] { name };
        // Drops are requested by name only. The returned value is ignored, as in the other void
        // operations.
        invoke("dropGroup", params);
    }



    @Override
    public void dropOrganization(java.lang.String name)
        throws com.alvitra.sef.security.SecurityManagerException
    {
        Object[] params = new Object[] { name };
        invoke("dropOrganization", params);
    }



    @Override
    public void dropUser(java.lang.String name)
        throws com.alvitra.sef.security.SecurityManagerException
    {
        Object[] params = new Object[] { name };
        invoke("dropUser", params);
    }



    @Override
    public void enableUser(java.lang.String name)
        throws com.alvitra.sef.security.SecurityManagerException
    {
        Object[] params = new Object[] { name };
        invoke("enableUser", params);
    }



    @Override
    public boolean existsGroup(java.lang.String name)
        throws com.alvitra.sef.security.SecurityManagerException
    {
        Object[] params = new Object[] { name };
        Object result = invoke("existsGroup", params);
        // The answer is expected as a Boolean object, not a primitive.
        HTTPFabricConnection.processServerAnswer(result, Boolean.class);
        // The double cast unboxes the Boolean. A null answer reaching this line would throw a
        // NullPointerException instead of yielding false.
        return (boolean) (Boolean)result;
    }



    @Override
    public boolean existsOrganization(java.lang.String name)
        throws com.alvitra.sef.security.SecurityManagerException
    {
        Object[] params = new Object[] { name };
        Object result = invoke("existsOrganization", params);
        HTTPFabricConnection.processServerAnswer(result, Boolean.class);
        return (boolean) (Boolean)result;
    }



    @Override
    public boolean existsUser(java.lang.String name)
        throws com.alvitra.sef.security.SecurityManagerException
    {
        Object[] params = new Object[] { name };
        Object result = invoke("existsUser", params);
        HTTPFabricConnection.processServerAnswer(result, Boolean.class);
        return (boolean) (Boolean)result;
    }



    @Override
    public SecurityContext getSecurityContext()
    {
        // An empty parameter array, so the remote step carries only the method name.
        Object[] params = new Object[] { };
        // Unlike the other methods here, getSecurityContext declares no checked exceptions, yet it
        // still goes through the same invoke path.
        Object result = invoke("getSecurityContext", params);
        HTTPFabricConnection.processServerAnswer(result, SecurityContext.class);
        return (SecurityContext)result;
    }



    @Override
    public List<Group> getGroups()
        throws com.alvitra.sef.security.SecurityManagerException
    {
        Object[] params = new Object[] { };
        Object result = invoke("getGroups", params);
        // The whole answer is checked as Object[] first so the loop below can iterate it. Each
        // element is then checked against Group separately.
        HTTPFabricConnection.processServerAnswer(result, Object[].class);
        // A new ArrayList is built on every call, in the order the array holds. An empty array
        // gives an empty list, not null.
        List<Group> groups = new ArrayList<Group>();
        for (Object item : (Object[])result)
        {
            HTTPFabricConnection.processServerAnswer(item, Group.class);
            groups.add((Group)item);
        }
        return groups;
    }



    @Override
    public List<Organization> getOrganizations()
        throws com.alvitra.sef.security.SecurityManagerException
    {
        Object[] params = new Object[] { };
        Object result = invoke("getOrganizations", params);
        // Organizations are collected with the same two-level check as getGroups.
        HTTPFabricConnection.processServerAnswer(result, Object[].class);
        List<Organization> organizations = new ArrayList<Organization>();
        for (Object item : (Object[])result)
        {
            HTTPFabricConnection.processServerAnswer(item, Organization.class);
            organizations.add((Organization)item);
        }
        return organizations;
    }



    @Override
    public List<User> getUsers()
        throws com.alvitra.sef.security.SecurityManagerException
    {
        Object[] params = new Object[] { };
        Object result = invoke("getUsers", params);
        // Users are collected with the same two-level check as getGroups.
        HTTPFabricConnection.processServerAnswer(result, Object[].class);
        List<User> users = new ArrayList<User>();
        for (Object item : (Object[])result)
        {
            HTTPFabricConnection.processServerAnswer(item, User.class);
            users.add((User)item);
        }
        return users;
    }



    @Override
    public vCard getVCard(java.lang.String userName)
        throws com.alvitra.sef.security.SecurityManagerException
    {
        Object[] params = new Object[] { userName };
        Object result = invoke("getVCard", params);
        // A single vCard answer is handled like the other single-object results.
        HTTPFabricConnection.processServerAnswer(result, vCard.class);
        return (vCard)result;
    }



    @Override
    public List<String> listGroups()
        throws com.alvitra.sef.security.SecurityManagerException
    {
        Object[] params = new Object[] { };
        Object result = invoke("listGroups", params);
        // listGroups returns names rather than Group objects, so each element is checked against
        // String.
        HTTPFabricConnection.processServerAnswer(result, Object[].class);
        // For example, an answer {"admins", "staff"} passes both checks and produces a two-element
        // list ["admins", "staff"] in that order.
        List<String> names = new ArrayList<String>();
        for (Object item : (Object[])result)
        {
            HTTPFabricConnection.processServerAnswer(item, String.class);
            names.add((String)item);
        }
        return names;
    }



    @Override
    public List<String> listOrganizations()
        throws com.alvitra.sef.security.SecurityManagerException
    {
        Object[] params = new Object[] { };
        Object result = invoke("listOrganizations", params);
        // Same name-list pattern as listGroups, applied to organizations.
        HTTPFabricConnection.processServerAnswer(result, Object[].class);
        List<String> names = new ArrayList<String>();
        for (Object item : (Object[])result)
        {
            HTTPFabricConnection.processServerAnswer(item, String.class);
            names.add((String)item);
        }
        return names;
    }



    @Override
    public List<String> listUsers()
        throws com.alvitra.sef.security.SecurityManagerException
    {
        Object[] params = new Object[] { };
        Object result = invoke("listUsers", params);
        // Same name-list pattern as listGroups, applied to users.
        HTTPFabricConnection.processServerAnswer(result, Object[].class);
        List<String> names = new ArrayList<String>();
        for (Object item : (Object[])result)
        {
            HTTPFabricConnection.processServerAnswer(item, String.class);
            names.add((String)item);
        }
        return names;
    }



    @Override
    public void addUserPermission(java.lang.String userName, com.alvitra.sef.security.AccessControlOperation operation)
        throws com.alvitra.sef.security.SecurityManagerException
    {
        // The AccessControlOperation object is sent as it is, after the user name.
        Object[] params = new Object[] { userName, operation };
        invoke("addUserPermission", params);
    }



    @Override
    public void removeUserPermission(java.lang.String userName, com.alvitra.sef.security.AccessControlOperation operation)
        throws com.alvitra.sef.security.SecurityManagerException
    {
        Object[] params = new Object[] { userName, operation };
        invoke("removeUserPermission", params);
    }



    @Override
    public void resetUserPermissions(java.lang.String userName)
        throws com.alvitra.sef.security.SecurityManagerException
    {
        Object[] params = new Object[] { userName };
        // A reset takes only the user name. No operation list is sent.
        invoke("resetUserPermissions", params);
    }



    @Override
    public AccessControlList getUserPermissions(java.lang.String userName)
        throws com.alvitra.sef.security.SecurityManagerException
    {
        Object[] params = new Object[] { userName };
        Object result = invoke("getUserPermissions", params);
        // The user's permissions come back as a single AccessControlList object, checked and cast
        // like the other single results.
        HTTPFabricConnection.processServerAnswer(result, AccessControlList.class);
        return (AccessControlList)result;
    }



    @Override
    public void addGroupPermission(java.lang.String groupName, com.alvitra.sef.security.AccessControlOperation operation)
        throws com.alvitra.sef.security.SecurityManagerException
    {
        // The group permission methods mirror the user ones, with the group name in first
        // position.
        Object[] params = new Object[] { groupName, operation };
        invoke("addGroupPermission", params);
    }



    @Override
    public void removeGroupPermission(java.lang.String groupName, com.alvitra.sef.security.AccessControlOperation operation)
        throws com.alvitra.sef.security.SecurityManagerException
    {
        Object[] params = new Object[] { groupName, operation };
        invoke("removeGroupPermission", params);
    }



    @Override
    public AccessControlList getGroupPermissions(java.lang.String groupName)
        throws com.alvitra.sef.security.SecurityManagerException
    {
        Object[] params = new Object[] { groupName };
        Object result = invoke("getGroupPermissions", params);
        // Same single-object pattern as getUserPermissions, keyed by group name.
        HTTPFabricConnection.processServerAnswer(result, AccessControlList.class);
        return (AccessControlList)result;
    }



    @Override
    public Group lookupGroup(java.lang.String name)
        throws com.alvitra.sef.security.SecurityManagerException
    {
        Object[] params = new Object[] { name };
        Object result = invoke("lookupGroup", params);
        // A lookup returns the full Group object, while existsGroup returns only a Boolean for the
        // same name.
        HTTPFabricConnection.processServerAnswer(result, Group.class);
        return (Group)result;
    }



    @Override
    public Organization lookupOrganization(java.lang.String name)
        throws com.alvitra.sef.security.SecurityManagerException
    {
        Object[] params = new Object[] { name };
        Object result = invoke("lookupOrganization", params);
        HTTPFabricConnection.processServerAnswer(result, Organization.class);
        return (Organization)result;
    }



    @Override
    public User lookupUser(java.lang.String name)
        throws com.alvitra.sef.security.SecurityManagerException
    {
        Object[] params = new Object[] { name };
        Object result = invoke("lookupUser", params);
        HTTPFabricConnection.processServerAnswer(result, User.class);
        return (User)result;
    }



    @Override
    public void removeUserFromGroup(java.lang.String userName, java.lang.String groupName)
        throws com.alvitra.sef.security.SecurityManagerException
    {
        // The argument order is user then group, matching addUserToGroup.
        Object[] params = new Object[] { userName, groupName };
        invoke("removeUserFromGroup", params);
    }



    @Override
    public void setGroupOrganization(java.lang.String groupName, java.lang.String organizationName)
        throws com.alvitra.sef.security.SecurityManagerException
    {
        // The group name comes first, then the organization name it is assigned to.
        Object[] params = new Object[] { groupName, organizationName };
        invoke("setGroupOrganization", params);
    }



    @Override
    public void setOrganizationDomain(java.lang.String organizationName, java.lang.String domain)
        throws com.alvitra.sef.security.SecurityManagerException
    {
        Object[] params = new Object[] { organizationName, domain };
        invoke("setOrganizationDomain", params);
    }



    @Override
    public void setUserOrganization(java.lang.String userName, java.lang.String organizationName)
        throws com.alvitra.sef.security.SecurityManagerException
    {
        Object[] params = new Object[] { userName, organizationName };
        invoke("setUserOrganization", params);
    }



    @Override
    public void setVCard(java.lang.String userName, vCard vcard)
        throws com.alvitra.sef.security.SecurityManagerException
    {
        // The vCard object is sent in second position, after the user name.
        Object[] params = new Object[] { userName, vcard };
        invoke("setVCard", params);
    }



    @Override
    public void updateGroup(Group group)
        throws com.alvitra.sef.security.SecurityManagerException
    {
        // The whole Group object is sent as the single argument. The update sends no separate
        // name.
        Object[] params = new Object[] { group };
        invoke("updateGroup", params);
    }



    @Override
    public void updateOrganization(Organization organization)
        throws com.alvitra.sef.security.SecurityManagerException
    {
        Object[] params = new Object[] { organization };
        invoke("updateOrganization", params);
    }



    @Override
    public void updateUser(User user)
        throws com.alvitra.sef.security.SecurityManagerException
    {
        // The whole User object is sent as the single argument. The update sends no separate name.
        Object[] params = new Object[] { user };
        invoke("updateUser", params);
    }



    @Override
    public java.lang.String resetPassword(java.lang.String userName)
        throws com.alvitra.sef.security.SecurityManagerException
    {
        Object[] params = new Object[] { userName };
        Object result = invoke("resetPassword", params);
        // The returned string is produced on the server side. Nothing is generated locally.
        HTTPFabricConnection.processServerAnswer(result, String.class);
        return (String)result;
    }



    @Override
    public void changePassword(java.lang.String userName, java.lang.String oldPassword, java.lang.String newPassword)
        throws com.alvitra.sef.security.SecurityManagerException
    {
        // The old and new passwords are sent in that order after the user name.
        Object[] params = new Object[] { userName, oldPassword, newPassword };
        invoke("changePassword", params);
    }



    @Override
    public List<ComponentReference> listBoundComponents(java.lang.String ownerName, boolean inSysplex)
        throws com.alvitra.sef.security.SecurityManagerException
    {
        // The primitive inSysplex is autoboxed to Boolean so it fits into the Object array.
        Object[] params = new Object[] { ownerName, inSysplex };
        Object result = invoke("listBoundComponents", params);
        // Same two-level check as the list methods, with ComponentReference as the element type.
        HTTPFabricConnection.processServerAnswer(result, Object[].class);
        List<ComponentReference> components = new ArrayList<ComponentReference>();
        for (Object item : (Object[])result)
        {
            HTTPFabricConnection.processServerAnswer(item, ComponentReference.class);
            components.add((ComponentReference)item);
        }
        return components;
    }

    // Every call is routed through the remote getSecurityManager() first, then the named method.
    protected Object invoke(String methodName, Object[] params)
    throws HTTPFabricException
    {
    	// A fresh call object for each invocation, so no call state is carried between methods.
    	HTTPFabricConnectionRemoteCall call = new HTTPFabricConnectionRemoteCall();
    	call.pushMethodCall(new RemoteMethodCall("getSecurityManager", new Object[] {}));
    	// Both steps are pushed onto one call object, so a single invokeRemoteCall carries the
    	// pair.
    	call.pushMethodCall(new RemoteMethodCall(methodName, params));
        // The raw answer is returned unchecked. Each caller that needs a value runs
        // processServerAnswer on it.
        return this.connection.invokeRemoteCall(call, null);
    }

}
