package com.alvitra.sef.network.http.server.authentication;

import com.alvitra.sef.network.http.acceptor.HTTPAcceptor;
import com.alvitra.sef.network.http.server.apicustomizer.UriMatcher;
import com.alvitra.sef.network.http.server.config.RealmInfo;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class RealmManager {
	
	private HTTPAcceptor acceptor;
	
	public RealmManager(HTTPAcceptor acceptor) {
		this.acceptor = acceptor;
	}

	public RealmInfo getRealmInfo(String uri) {
		//retrieve only the realm configuration
		return getRealmInfo(acceptor.getConfiguration().getRealms(),uri);
	}

	protected RealmInfo getRealmInfoForRequest( HttpServletRequest request )
	{
		RealmInfo realmInfo = getRealmInfo( request.getRequestURI() );
		// Realm-less security requests get a "Security" realm.
		if ( realmInfo == null && AuthenticationHelper.isSecurityRequest( request ) )
		{
			realmInfo = new RealmInfo( "Security", this.acceptor.getRuntimeContext() );
		}
		return realmInfo;
	}

	protected boolean existRealmInfoForRequest( HttpServletRequest request )
	{
		RealmInfo realmInfo = getRealmInfo( request.getRequestURI() );
		return realmInfo != null;
	}

	/**
	 * Finds the realm with the most significant match to the specified uri
	 */
	public static RealmInfo getRealmInfo( HashMap<String,RealmInfo> realms, String uri )
	{
		// map /sorquilt paths to /sor
		if(uri != null && uri.toLowerCase().startsWith("/sorquilt")) {
			// The prefix is matched without regard to case but replaced by length. For example,
			// "/SorQuilt/x" becomes "/sor/x".
			uri = "/sor".concat(uri.substring("/sorquilt".length()));
		}
		
		// Need to find the realm that most accurately matches the uri.  Do this by finding
		// the longest directory match. Return the first realm url that most closely matches the
		// requested uri.
		int maxLength = 0;
		RealmInfo matchingRealm = null; 
		uri = UriMatcher.normalizeUriWithLastSlashRemove(uri);
		for ( Map.Entry<String,RealmInfo> realm : realms.entrySet() )
		{
			// Realm keys are used as regexes, with "*" widened to ".*". Other regex metacharacters
			// in a key keep their regex meaning.
			String regex = realm.getKey().replaceAll("\\*", ".*");
			// A trailing ".*" makes each key a prefix match. For example, key "/sor" matches
			// "/sor/a" and also "/sorx".
			if ( uri != null && uri.matches( regex + ".*" ) )
			{
				// The longest regex wins, measured after the "*" expansion. On equal lengths the
				// first one in HashMap iteration order is kept, so that order is unspecified.
				if ( regex.length() > maxLength )
				{
					maxLength = regex.length();
					matchingRealm = realm.getValue();
				}
			}
		}
		return matchingRealm;
	}
}
