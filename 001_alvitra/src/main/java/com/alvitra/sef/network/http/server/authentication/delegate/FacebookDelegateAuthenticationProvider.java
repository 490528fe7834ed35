/*
 * Delegate provider for Facebook logins. Its authorization, token and profile addresses each go
 * through resolveUrl together with URL_PROPERTY. parseTokenReply reads the token endpoint's reply
 * as a URL query string and turns it into a DelegateTokenInfo tagged with the FBK prefix.
 * getUserInfo then fetches the profile from the Graph "me" endpoint with that access token and
 * copies it onto the shared UserInfo. Scopes are taken from the configuration in their
 * comma-delimited form.
 */
package com.alvitra.sef.network.http.server.authentication.delegate;

import com.alvitra.Trace;
import com.alvitra.lib.http.HTTPClient;
import com.alvitra.lib.http.HTTPClientResponse;
import com.alvitra.lib.http.ModuleException;
import com.alvitra.lib.http.ProtocolNotSuppException;
import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

public class FacebookDelegateAuthenticationProvider extends AbstractDelegateAuthenticationProvider {
	/**
	 * Public fields named after the keys of the profile reply, filled by the JSON serializer under
	 * the type name FacebookUserInfo.
	 */
	public static class FacebookUserInfo {
		public String id;
		public String name;
		public String link;
		public String first_name;
		public String last_name;
		public String gender;
		public String locale;
		public Boolean verified;
		public String username;
		public String email;
	}
	
	
	public final static String GET_USER_INFO_URL = "https://graph.facebook.com/me"; 
	public final static String AUTHENTICATION_URL = "https://www.facebook.com/dialog/oauth";
	public final static String TOKEN_URL = "https://graph.facebook.com/oauth/access_token";
	/** System property with the base url that stands in for the Facebook hosts above */
	public final static String URL_PROPERTY = "alvitra.delegate.facebook.url";

	
	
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
		return null;
	}

	@Override
	public void validateToken(DelegateTokenInfo token)
			throws DelegateAuthenticationException {
	}

	
	
	/**
	 * Sends a GET to the resolved profile URL's path with the access token as a query parameter,
	 * and accepts only status 200 with a body. It deserializes that body and copies the fields one
	 * by one. URL and protocol errors and ModuleException become internal_error; I/O errors and
	 * serializer failures become invalid_auth_server_response.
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

			
			Trace.logDebug(this, "Facebook user info response: " + new String(response.getData()));
			
			Object object = Utils.getJSONSerializer().deserialize("FacebookUserInfo", response.getData());
			
			if (object == null || (object instanceof FacebookUserInfo) == false)
				throw new DelegateAuthenticationException("invalid_auth_server_response", "Wrong response from google server: " + new String(response.getData()));	
			
			FacebookUserInfo facebookUserInfo = (FacebookUserInfo) object;
			
			UserInfo userInfo = new UserInfo();
			
			userInfo.setId(facebookUserInfo.id);
			userInfo.setUsername(facebookUserInfo.username);
			userInfo.setEmail(facebookUserInfo.email);
			userInfo.setFullname(facebookUserInfo.name);
			userInfo.setFirstName(facebookUserInfo.first_name);
			userInfo.setLastName(facebookUserInfo.last_name);
			userInfo.setProfileLink(facebookUserInfo.link);
			userInfo.setGender(facebookUserInfo.gender);
			userInfo.setLocale(facebookUserInfo.locale);
			
			// The picture link is built from the username and also goes through resolveUrl, so
			// URL_PROPERTY affects it as well.
			userInfo.setPictureLink(resolveUrl(URL_PROPERTY, "https://graph.facebook.com/" + facebookUserInfo.username + "/picture"));
			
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
	 * Example: a body of access_token=abc&expires=5183 gives a token info with access token abc,
	 * prefix FBK and an access-token expiry of 5183. A body with error and no access_token takes
	 * the error branch. A non-numeric expires value throws NumberFormatException, which the catch
	 * below reports as invalid_auth_server_response with the raw query in the description.
	 */
	@Override
	public DelegateTokenInfo parseTokenReply(byte[] body) throws DelegateAuthenticationException {
		String query = new String(body);
		Trace.logDebug(this, "Token response received, length: " + body.length);
		try {
			// Each parameter maps to an array of values, and only the first value of each is read.
			Hashtable<String, String[]> params = HTTPUtils.parseQueryString(query, null);
			if (params.containsKey("access_token") == false) {
				if (params.containsKey("error")) {
					String error = params.get("error")[0];
					String error_description = null;
					if (params.containsKey("error_description")) 
						error_description = params.get("error_description")[0];
					throw new DelegateAuthenticationException(error, error_description);
				}
				
				throw new DelegateAuthenticationException("invalid_auth_server_response", "Failed to parse token request response: " + query);
			}
			
			DelegateTokenInfo tokenResponse = new DelegateTokenInfo(params.get("access_token")[0], getAccessTokenPrefix());
			
			
			// Expiry is optional, and without it nothing is set on the token info here.
			if (params.containsKey("expires")) 
				tokenResponse.setAccessTokenExpiresIn(Long.parseLong(params.get("expires")[0]));
			
			return tokenResponse;
			
		} catch (Exception exception) {
			throw new DelegateAuthenticationException("invalid_auth_server_response", "Failed to parse token response: " + query);
		}
	}

	@Override
	protected String onGetScopes() {
		return configuration.getScopesComaDelimited();
	}

	/**
	 * Prefix given to DelegateTokenInfo in parseTokenReply; the Google provider uses GGL instead.
	 */
	@Override
	protected String getAccessTokenPrefix() {
		return "FBK";
	}
	
	
	
	

}
