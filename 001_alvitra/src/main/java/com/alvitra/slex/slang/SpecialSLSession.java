package com.alvitra.slex.slang;

/**
 * A session that also knows the URL of the server it connects to, the user name and the domain.
 *
 * @see SLSession
 */
public interface SpecialSLSession extends SLSession {
    /**
     * Gets the server URL for this session to connect to.
     * @return the server URL.
     */
    String getURL();

    /**
     * Gets the login name for access to the server.
     * @return the login name.
     */
    @Override
    String getUserName();

    /**
     * Gets the domain for the session.
     * @return the domain for this session.
     */
    String getDomain();
}
