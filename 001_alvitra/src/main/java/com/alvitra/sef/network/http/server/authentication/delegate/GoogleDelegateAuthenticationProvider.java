/*
 * Delegate provider for Google logins, built on the same base class as the Facebook provider. Its
 * authorization, token and profile addresses go through resolveUrl with URL_PROPERTY, while the
 * revoke URL is returned as the constant. It adds approval_prompt=force to the code request and
 * appends the profile scope to whatever scopes are configured. getUserInfo reads the profile from
 * the userinfo endpoint with the access token and copies it onto UserInfo. It does not override
 * parseTokenReply, so token replies go through the inherited parsing.
 */
package com.alvitra.sef.network.http.server.authentication.delegate;

import com.alvitra.Trace;
import com.alvitra.lib.http.HTTPClient;
import com.alvitra.lib.http.HTTPClientResponse;
import com.alvitra.lib.http.ModuleException;
import com.alvitra.lib.http.ProtocolNotSuppException;
import com.alvitra.omf.serializer.SerializerException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class GoogleDelegateAuthenticationProvider extends AbstractDelegateAuthenticationProvider {
	
	/**
	 * Public fields named after the profile reply's keys; verified_email is held as a String and
	 * is not copied into UserInfo.
	 */
	public static class GoogleUserInfo {
		public String id;
		public String verified_email;
		public String name;
		public String given_name;
		public String family_name;
		public String link;
		public String picture;
		public String gender;
		public String locale;
		public String email;
	}
	
	
	/**
	 * Appended to every scope string that onGetScopes returns.
	 */
	public final static String USER_INFO_PROFILE_SCOPE = "https://www.googleapis.com/auth/userinfo.profile";
	public final static String GET_USER_INFO_URL = "https://www.googleapis.com/oauth2/v1/userinfo";
	public final static String AUTHENTICATION_URL = "https://accounts.google.com/o/oauth2/auth";
	public final static String TOKEN_URL = "https://accounts.google.com/o/oauth2/token";
	public final static String REVOKE_URL = "https://accounts.google.com/o/oauth2/revoke";
	/** System property with the base url that stands in for the Google hosts above */
	public final static String URL_PROPERTY = "alvitra.delegate.google.url";


	
	@Override
	public String getAuthenticationUrl() {
		return resolveUrl(URL_PROPERTY, AUTHENTICATION_URL);
	}

	@Override
	public String getTokenUrl() {
		return resolveUrl(URL_PROPERTY, TOKEN_URL);
	}

	@Override
	public String getRevokeUrl() {
		return REVOKE_URL;
	}

	
	/**
	 * Uses & because it extends the query string that the base class has already built.
	 */
	@Override
	protected String onGetRequestCodeQuery(String url) {
		return url + "&approval_prompt=force";
	}

	
	@Override
	protected String onGetScopes() {
		String scopes = configuration.getScopesSpaceDelimited();
		if (scopes == null || scopes.trim().length() == 0)
			return USER_INFO_PROFILE_SCOPE;
		else
			return scopes + " " + USER_INFO_PROFILE_SCOPE;
	}


	@Override
	public void validateToken(DelegateTokenInfo token)throws DelegateAuthenticationException {
	}
	
	
	/**
	 * Same request, status and body checks, and exception mapping as the Facebook provider's
	 * getUserInfo, sent to the Google userinfo URL.
	 */
	@Override
	public UserInfo getUserInfo(DelegateTokenInfo token) throws DelegateAuthenticationException {
		try {
			URL getUserInfoUrl;
			getUserInfoUrl = new URL(resolveUrl(URL_PROPERTY, GET_USER_INFO_URL));
			HTTPClient httpClient = new HTTPClient(getUserInfoUrl);
			HTTPClientResponse response = httpClient.Get(getUserInfoUrl.getPath() + "?access_token=" + token.getAccessToken());
			if (response == null || response.getStatusCode() != 200) 
				throw new DelegateAuthenticationException("invalid_auth_server_response", "Get user info request failed, status code: " + (response != null ? response.getStatusCode() : "null"));
			
			if (response.getData() == null) 
				throw new DelegateAuthenticationException("invalid_auth_server_response", "Get user info request returns no data");

			
			Trace.logDebug(this, "Google user info response: " + new String(response.getData()));
			
			Object object = Utils.getJSONSerializer().deserialize("GoogleUserInfo", response.getData());
			
			if (object == null || (object instanceof GoogleUserInfo) == false)
				throw new DelegateAuthenticationException("invalid_auth_server_response", "Wrong response from google server: " + new String(response.getData()));	
			
			GoogleUserInfo googleUserInfo = (GoogleUserInfo) object;
			
			UserInfo userInfo = new UserInfo();
			
			userInfo.setId(googleUserInfo.id);
			// The username starts as the id and is overwritten below when an email is present.
			userInfo.setUsername(googleUserInfo.id);
			userInfo.setEmail(googleUserInfo.email);
			userInfo.setFullname(googleUserInfo.name);
			userInfo.setFirstName(googleUserInfo.given_name);
			userInfo.setLastName(googleUserInfo.family_name);
			userInfo.setProfileLink(googleUserInfo.link);
			userInfo.setPictureLink(googleUserInfo.picture);
			userInfo.setLocale(googleUserInfo.locale);
			userInfo.setGender(googleUserInfo.gender);
			
			// Example: name@domain gives the username name, the text before the first @.
			if (userInfo.getEmail() != null) 
				userInfo.setUsername(userInfo.getEmail().substring(0, userInfo.getEmail().indexOf("@")));
			
			return userInfo;
			
		} catch (MalformedURLException exception) {
			throw new DelegateAuthenticationException("internal_error", "Failed to parse get user info url: " + exception.toString());
		} catch (ProtocolNotSuppException exception) {
			throw new DelegateAuthenticationException("internal_error","Failed to parse get user info url: " + exception.toString());
		} catch (IOException exception) {
			throw new DelegateAuthenticationException("invalid_auth_server_response","Get user info request failed: " + exception.toString());
		} catch (ModuleException exception) {
			throw new DelegateAuthenticationException("internal_error","Get user info request failed: " + exception.toString());
		} catch (SerializerException exception) {
			throw new DelegateAuthenticationException("invalid_auth_server_response","Failed to desserialize google response on get user info request, cause: " + exception.toString());
		}
	}
	
	


	/**
	 * Tag for this provider's tokens, distinct from the Facebook provider's FBK.
	 */
	@Override
	protected String getAccessTokenPrefix() {
		return "GGL";
	}
	
	
	
	
	
	
	
	
	

}
