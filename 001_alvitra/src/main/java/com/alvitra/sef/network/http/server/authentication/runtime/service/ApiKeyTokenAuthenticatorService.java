package com.alvitra.sef.network.http.server.authentication.runtime.service;

import com.alvitra.sef.network.http.server.authentication.Authenticator;
import com.alvitra.sef.network.http.server.authentication.HTTPCredentials;

import javax.servlet.http.HttpServletRequest;

/**
 * Checks a token sent with a request and returns the credentials the request is authenticated
 * with.
 */
public interface ApiKeyTokenAuthenticatorService {
    HTTPCredentials authenticate(String tokenId, String method, String uri, HttpServletRequest request) throws Authenticator.AuthenticationException;
}
