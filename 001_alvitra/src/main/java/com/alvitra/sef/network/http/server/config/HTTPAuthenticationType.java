package com.alvitra.sef.network.http.server.config;

/**
 *
 * Enum representing the various authentication types supported by
 * the Jetty web server:
 *
 * BASIC: Basic HTTP authentication
 * DIGEST: Digest HTTP authentication
 * OAUTH2: OAuth 2.0 authentication
 */
public enum HTTPAuthenticationType {

    BASIC,
    DIGEST,
    OAUTH2

}
