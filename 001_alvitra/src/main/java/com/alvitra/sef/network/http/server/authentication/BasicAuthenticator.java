package com.alvitra.sef.network.http.server.authentication;

import com.alvitra.lib.utils.Base64;

import javax.servlet.http.HttpServletRequest;

/**
 * Implementation of Basic Access Authentication
 **/
public class BasicAuthenticator extends AbstractWwwAuthenticator {

	/**
	 * Overrides base method to obtain credentials from auth info.  It decodes the encoded request obtained.
	 *
	 * @param httpAuthType       HTTP authentication type.
	 * @param authInfo           Authentication information from request.
	 * @param isAuthInfoFromQuery Indicates if authinfo obtained from query param.
	 * @return {@link HTTPCredentials} credentials generated from user's credentials.
	 * @throws Authenticator.UnauthorizedException In case authInfo exception occurs..
	 */
	@Override
	protected HTTPCredentials obtainCredentialsFromAuthInfo(HttpServletRequest request, String httpAuthType, String authInfo,
                                                            boolean isAuthInfoFromQuery) throws UnauthorizedException {
		if (!httpAuthType.equalsIgnoreCase("basic"))
			throw new UnauthorizedException("Wrong authentication type: " + httpAuthType
							+ ", should be basic.", AuthenticationExceptionState.WRONG_AUTH_TYPE);
		String decodedAuthInfo;
		try {
			byte[] decodedAuthInfoBytes = Base64.decode(authInfo, request.getCharacterEncoding());
			if (decodedAuthInfoBytes == null)
				throw new UnauthorizedException("Failed to decode authorization info.", AuthenticationExceptionState.INVALID_AUTH_HEADER);
			decodedAuthInfo = new String(decodedAuthInfoBytes);
		} catch (UnauthorizedException t) {
			throw t;
		} catch (Exception t) {
			throw new UnauthorizedException("Failed to decode authorization info. Cause: " + t.getMessage(),
					AuthenticationExceptionState.INVALID_AUTH_HEADER);
		}

		int delimiterPos = decodedAuthInfo.indexOf(':');
		if (delimiterPos == -1)
			throw new UnauthorizedException("Wrong authentication format: " + decodedAuthInfo, AuthenticationExceptionState.INVALID_AUTH_HEADER);

		return HTTPCredentials.buildDigest
				(
						decodedAuthInfo.substring(0, delimiterPos),
						decodedAuthInfo.substring(delimiterPos + 1)
				);
	}

	/**
	 * Overrides base method to prepare Basic Authentication request.
	 *
	 * @param isAuthInfoFromQuery Indicates if authinfo obtained from query param.
	 * @return Basic Authentication request.
	 */
	@Override
	protected String getAuthRequest(HttpServletRequest request, boolean isAuthInfoFromQuery) {
		return "basic" + getAuthInfoDelimiter(isAuthInfoFromQuery) + "realm=\"" + realmAuthenticator.getManager().getRealmInfoForRequest(request).getRealmName() + "\"";
	}

	@Override
	protected String getAuthType() {
		return "basic";
	}
}
