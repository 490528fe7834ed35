package com.alvitra.sef.network.http.server.authentication;

import com.alvitra.sef.network.http.server.config.RealmInfo;

import javax.servlet.http.HttpServletRequest;

/**
 * Entry point for the realm authenticator.  Checks that the
 * 	user is allowed in the realm matching the request.
 */
public class RealmAuthenticator
{
	private RealmManager manager;

	/**
	 * Construct the new realm authenticator.
	 */
	public RealmAuthenticator( RealmManager manager )
	{
		this.manager = manager;
	}

	/**
	 * Authenticates the user against realm specific set of users
	 */
	public void authenticate( HTTPCredentials credentials, HttpServletRequest request )
	throws Authenticator.AuthenticationFailedException
	{
	    // Anonymous user on an anonymous request needs no realm check
	    if ( credentials.isAnonymousUser()  && AuthenticationHelper.isAnonymousRequest( request ) )
	    {
	        return;
	    }
	    
		RealmInfo realmInfo = this.manager.getRealmInfoForRequest( request );
		// The realm check is skipped when no realm matches, or when the request is a security
		// request. In those cases the credentials keep their user and only receive the realm info.
		if ( realmInfo != null && !realmInfo.checkUser( credentials.getUserName() ) &&
				   !AuthenticationHelper.isSecurityRequest(request)) {
			// An anonymous realm lets a user who is not listed in it through as "anonymous",
			// replacing both the name and the credentials.
			if(AuthenticationHelper.isAnonymousRealm(realmInfo)) {
				credentials.setUserName("anonymous");
				credentials.setCredentials("anonymous");
			} else {
				throw new Authenticator.AuthenticationFailedException(
						"Authentication failed for user '"
						+ credentials.getUserName()
						+ "', not allowed in realm '"
						+ realmInfo.getRealmName() + "'.", "7002");
			}
		}
		// This stores the realm info, possibly null, on every path except the early anonymous
		// return and the thrown failure.
		credentials.setRealmInfo(realmInfo);
	}

	/**
	 * Return true if there is a realm info matching the
	 * 	requests context.
	 */
	public boolean isAuthenticationRequired( HttpServletRequest request )
	{
		// SorLogin requests do not require authentication.
		return   !AuthenticationHelper.isSorLoginRequest( request ) &&
				!AuthenticationHelper.isApiKeyTokenAuthorizeNativeRequest( request ) &&
				manager.existRealmInfoForRequest( request );
	}

	/**
	 * @return the manager
	 */
	public RealmManager getManager() {
		return manager;
	}
}
