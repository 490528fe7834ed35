/*
 * Holds one request's authenticated identity: a user name, a credential string, optional extra
 * key/value pairs, the matched realm and the digest calculator the credential belongs to.
 * buildDigest and the wrap helpers decide whether a password still needs digesting. A credential
 * enclosed in the two marker strings is taken as already digested and only stripped. Any other
 * credential is digested from the user name and password. getAuthenticationType is derived from
 * the calculator's class rather than stored separately.
 */
package com.alvitra.sef.network.http.server.authentication;

import com.alvitra.sef.network.http.server.config.HTTPAuthenticationType;
import com.alvitra.sef.network.http.server.config.RealmInfo;
import com.alvitra.sef.security.DigestCalculator;
import com.alvitra.sef.security.HttpSecurityDigestCalculator;
import com.alvitra.sef.security.MD5DigestCalculator;

import java.util.HashMap;
import java.util.Map;

/**
 * The HTTP credential object.
 */
public class HTTPCredentials
{
	/**
	 * Request attribute key under which a credentials object is stored; getTokenIfAuthenticated in
	 * the X-Resource authenticator reads it back under this key.
	 */
	public static final String ATTRIBUTE = HTTPCredentials.class.getName();
	
	private String userName;
	private String credentials;
	private Map<String, String> keys; // Key value pairs in addition to the
										// user and password.
	private RealmInfo realmInfo;
	private DigestCalculator digestCalculator;

	/**
	 * Builds an Http Digest credentials object. Wrapped credentials are unwrapped,
	 * plain text credentials are digested.
	 * The credentials object is marked as an Http digest credentials object 
	 */
	public static HTTPCredentials buildDigest(String userName, String credentials)
	{
		HTTPCredentials result = new HTTPCredentials();
		result.setUserName(userName);
		// credentials must not be null, since isWrappedCredentials calls startsWith on it.
		result.setCredentials( isWrappedCredentials(credentials) ? unwrapCredentials( credentials) :
			HttpSecurityDigestCalculator.calculateDigest(userName, credentials));
		result.setDigestCalculator(new HttpSecurityDigestCalculator());
		return result;
	}
	
	/**
	 * Wraps the credentials with marker tags, so that already encoded
	 * credentials are not encoded again.
	 */
	public static String wrapCredentials( String credentials )
	{
	    return "--1-f-3" + credentials + "=2-3-4";
	}
	
	public static boolean isWrappedCredentials( String credentials )
	{
	    return (credentials.startsWith("--1-f-3") && credentials.endsWith("=2-3-4" ) );
	}
	
	public static String unwrapCredentials( String credentials )
	{
	    if ( isWrappedCredentials( credentials ) )
	    {
	        // Strips the 7-character prefix and 6-character suffix that wrapCredentials adds;
	        // wrapping "abc" gives a 16-character string, and substring(7, 10) returns "abc"
	        // again. Unmarked input is returned unchanged.
	        credentials = credentials.substring(7, credentials.length()-6 );
	    }
	    return credentials;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public String getCredentials()
	{
		return credentials;
	}

	public void setCredentials(String credentials)
	{
		this.credentials = credentials;
	}
	
	public Map<String, String> getKeys()
	{
		return keys;
	}
	
	public void setKeys(Map<String, String> keys)
	{
		this.keys = keys;
	}
	
	public void addKey( String key, String value )
	{
		// The map is created lazily, so getKeys returns null until the first addKey or setKeys.
		if ( keys == null )
		{
			keys = new HashMap<String,String>();
		}
		keys.put(key,  value);
	}

	public boolean isAnonymousUser()
	{
		return (userName != null && userName.equals( "anonymous" ));
	}

	public void setRealmInfo(RealmInfo realmInfo)
	{
		this.realmInfo = realmInfo;
	}
	
	public RealmInfo getRealmInfo()
	{
		return realmInfo;
	}

	public HTTPAuthenticationType getAuthenticationType()
	{
		// Reports DIGEST only for an MD5DigestCalculator instance or subclass; any other
		// calculator, including null, reports BASIC.
		return digestCalculator instanceof MD5DigestCalculator ? HTTPAuthenticationType.DIGEST
				: HTTPAuthenticationType.BASIC;
	}

	public void setDigestCalculator(DigestCalculator digestCalculator)
	{
		this.digestCalculator = digestCalculator;
	}

	public DigestCalculator getDigestCalculator()
	{
		return digestCalculator;
	}

}
