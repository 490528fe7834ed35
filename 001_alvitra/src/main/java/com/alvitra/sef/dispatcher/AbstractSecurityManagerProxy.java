/*
 * Keeps a current user for a security manager proxy, with an anonymous user as the fallback that
 * close restores. The current user drives getSecurityContext and getCurrentUserName, and both
 * yield null when it is null. Subclasses use the createOperationData helpers to package method
 * calls for the exchange.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sef.security.SecurityContext;
import com.alvitra.sef.security.SecurityManagerException;
import com.alvitra.sef.security.User;

/**
 * Base class of security manager proxies that keep track of the current user.
 *
 */
abstract class AbstractSecurityManagerProxy implements com.alvitra.sef.security.SecurityManager
{
	//==========================================================================
	// DECLARATIONS
	//==========================================================================

	User  currentUser;

	/**
	 * Fallback user that close reinstates as current.
	 */
	User  anonymousUser;


	//==========================================================================
	// INTERNAL METHODS
	//==========================================================================

	AbstractSecurityManagerProxy(User anonymous)
	{
		// Starts with the anonymous user also as the current user.
		this(anonymous, anonymous);
	}
	
	AbstractSecurityManagerProxy(User currentUser, User anonymousUser)
	{
		this.currentUser   = currentUser;
		this.anonymousUser = anonymousUser;
	}
	

	//==========================================================================
	// IMPLEMENTED METHODS
	//==========================================================================

	@Override
	public User  createUser(String name, String password, String fullName) throws SecurityManagerException
	{
		// Delegates to the four-argument createUser with null as the last argument.
		return (createUser(name, password, fullName, null));
	}

	@Override
	public SecurityContext  getSecurityContext()
	{
		return (currentUser != null ? currentUser.getSecurityContext() : null);
	}
	
	String  getCurrentUserName()
	{
		// Converts the name with toString, since getName may return a non-String type.
		return (currentUser != null ? currentUser.getName().toString() : null);
	}

	void  setCurrentUser(User user)
	{
		this.currentUser = user;
	}

	void  close()
	{
		// Resets to anonymousUser rather than null, so after close the security context is the
		// anonymous user's, or null if none was given.
		this.currentUser = anonymousUser;
	}
	
	AbstractExchange.OperationData createOperationData(String method, Object... args)
	{
		// Builds the untyped variant, leaving parameter types unspecified.
		return (new AbstractExchange.OperationData(method, args));
	}
	
	AbstractExchange.OperationData createOperationData(String method, Class[] types, Object[] args)
	{
		return (new AbstractExchange.OperationData(method, types, args));
	}
}
