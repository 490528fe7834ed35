/*
 * String error codes for delegate authentication failures, in the snake_case style of OAuth 2
 * error codes. The parsers use INVALID_AUTH_SERVER_RESPONSE when a reply carries neither a result
 * nor an error.
 */
package com.alvitra.sef.network.http.server.authentication.delegate;

public class DelegateAuthenticationError {

    public static final String INTERNAL_ERROR = "internal_error";

    /** Malformed query or response from the authentication server */
    public static final String INVALID_AUTH_SERVER_RESPONSE = "invalid_auth_server_response";

    public static final String OPERATION_NOT_SUPPORTED = "operation_not_supported";

    public static final String INVALID_REQUEST = "invalid_request";

    public static final String ACCESS_DENIED = "access_denied";

}
