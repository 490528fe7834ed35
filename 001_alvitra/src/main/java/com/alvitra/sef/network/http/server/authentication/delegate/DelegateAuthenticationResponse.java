/*
 * Builds the status and body that the delegate endpoints send back, filling fields inherited from
 * OAuthResponse. Each build overload takes one kind of input: an error gives status 400, while a
 * token, the provider list or a user profile gives status 200. The error and token forms also
 * carry a redirect URI, and when it is non-empty they switch the format to FRAGMENT; otherwise the
 * inherited default format stays.
 */
package com.alvitra.sef.network.http.server.authentication.delegate;

import com.alvitra.sef.network.http.server.authentication.oauth2.response.OAuthResponse;

import java.util.ArrayList;
import java.util.List;

public class DelegateAuthenticationResponse extends OAuthResponse {
	public static class ErrorResponseObject {
		public String error = null;
		public String error_description = null;
		public String error_uri = null;
	}

	
	public static class TokenResponseObject {
		public String delegate_token = null;
		public Long    expires_in = null;
		public String  token_type = null;
	}

	
	public static class DelegatesListResponseObject {
		/**
		 * The constructor is package-private, so only code in this package creates entries, one
		 * for each provider in build(List).
		 */
		public static class DelegateInfo {
			public String name;
			DelegateInfo(String name) {
				this.name = name;
			}
		}
		public List<DelegateInfo> delegates = new ArrayList<DelegateInfo>();
	}
	
	
	
		
	
	/**
	 * Error code, description and URI are copied from the exception as they are, nulls included.
	 */
	public static DelegateAuthenticationResponse build(DelegateAuthenticationException exception) {
		DelegateAuthenticationResponse result = new DelegateAuthenticationResponse();
		
		result.responseStatus = 400;
		
		ErrorResponseObject responseData = new ErrorResponseObject();
		
		responseData.error = exception.getError();
		responseData.error_description = exception.getDescription();
		responseData.error_uri = exception.getErrorUri();
		
		result.responseObject = responseData;
		result.redirectURI = exception.getRedirectUri();
		
		// An empty string counts as no redirect, so the inherited format is left unchanged.
		if (result.redirectURI != null && result.redirectURI.length() > 0)
			result.responseFormat = ResponseFormat.FRAGMENT;
		
		return result;
	}
	
	
	

	public static DelegateAuthenticationResponse build(DelegateTokenInfo tokenInfo, String redirectUri) {
		DelegateAuthenticationResponse result = new DelegateAuthenticationResponse();
		
		result.responseStatus = 200;
		
		TokenResponseObject responseData = new TokenResponseObject();
		
		responseData.delegate_token = tokenInfo.getDelegateToken();
		responseData.token_type = tokenInfo.getTokenType();
		responseData.expires_in = tokenInfo.getExpiresIn();
		
		result.responseObject = responseData;
		result.redirectURI = redirectUri;
		
		if (result.redirectURI != null && result.redirectURI.length() > 0)
			result.responseFormat = ResponseFormat.FRAGMENT;
		
		return result;
	}

	
	
	
	/**
	 * Entries follow the order of the list passed in; an empty list gives an empty delegates list
	 * and still status 200.
	 */
	public static DelegateAuthenticationResponse build(List<DelegateAuthenticationProvider> providers) {
		DelegateAuthenticationResponse result = new DelegateAuthenticationResponse();
		
		result.responseStatus = 200;
		
		DelegatesListResponseObject responseData = new DelegatesListResponseObject();
		
		for (DelegateAuthenticationProvider provider: providers)
			responseData.delegates.add(new DelegatesListResponseObject.DelegateInfo(provider.getConfiguration().getName()));
			
		
		result.responseObject = responseData;
		return result;
	}

	
	
	/**
	 * The UserInfo object itself becomes the body, with no wrapper type.
	 */
	public static DelegateAuthenticationResponse build(UserInfo userInfo) {
		DelegateAuthenticationResponse result = new DelegateAuthenticationResponse();
		
		result.responseStatus = 200;
		result.responseObject = userInfo;
		return result;
	}

	
	
}
