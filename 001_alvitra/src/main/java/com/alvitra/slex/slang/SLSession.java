package com.alvitra.slex.slang;

import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;

/**
 * A session used to run slang requests. Each session carries the source node name, source component type,
 * source component name, and user name. A session can run a slang request given as a statement or as a string
 * and can set a listener to receive messages.
 *
 * @see SLMessageListener
 */
public interface SLSession {
    /**
     * Default number of rows to fetch per batch; the shown code declares it but never reads it
     * here.
     */
    int DEFAULT_FETCH_SIZE = 300;
    /**
     * Gets the name of the SLSession.
     * @return the name of the SLSession.
     */
    String getName();
    /**
     * Gets the source node name for this session.
     * @return the source node name for this session.
     */
    String getNodeName();
    /**
     * Gets the source component type for this session.
     * @return the source component type for this session.
     */
    String getComponentType();
    /**
     * Gets the source component name for this session.
     * @return the source component name for this session.
     */
    String getComponentName();
    /**
     * Gets the user name for the session.
     */
    String getUserName();
    /**
     * Performs a slang request and returns the result. The request is limited by the timeout value
     * (in milliseconds).
     * @param request the slang request to run.
     * @param timeout the timeout value in milliseconds.
     * @return the request result.
     * @throws SLSessionException if there is an error occurring during the execution.
     * @see SLResponse
     * @see #completeRequest(String)
     */
    SLResponse slangRequest(SLStatement request, long timeout) throws SLSessionException;

    /**
     * Same as the statement form, but the request is given as its string text.
     */
    SLResponse slangRequest(String request, long timeout) throws SLSessionException;

    /**
     * Uses the current session timeout, so a later setSessionTimeout call changes the limit for
     * every request made through this overload.
     */
    default SLResponse slangRequest(SLStatement request) throws SLSessionException {
        return slangRequest(request, getSessionTimeout());
    }

    /**
     * String form of the overload above, also bound by the current session timeout at call time.
     */
    default SLResponse slangRequest(String request) throws SLSessionException {
        return slangRequest(request, getSessionTimeout());
    }

    /**
     * Performs a slang request.
     * @param request the string form of slang request to run.
     * @return the request result.
     * @throws SLSessionException if there is an error occurring during the execution.
     * @see SLResponse
     */
    SLResponse completeRequest(String request) throws SLSessionException;
    /**
     * Performs a slang request.
     * @param request the string form of slang request to run.
     * @param timeout the timeout value in milliseconds.
     * @return the request result.
     * @throws SLSessionException if there is an error occurring during the execution.
     * @see SLResponse
     */
    SLResponse completeRequest(String request, long timeout) throws SLSessionException;

    /**
     * Sets the listener for this session. The listener is called when the session receives a message.
     *
     * @param listener the SLMessageListener to set.
     * @throws SLSessionException if there is an error occurring during the execution.
     * @see SLMessageListener
     */
    void setSLMessageListener(SLMessageListener listener) throws SLSessionException;

    /**
     * Sets the current session's timeout value. To get the timeout value, use {@link #getSessionTimeout()}.
     * @param timeout the timeout value to set.
     */
    void setSessionTimeout(long timeout);

    /**
     * Gets the timeout value of this session.
     * @return this session's timeout value.
     */
    long getSessionTimeout();

    /**
     * Returns true if this session is opened.
     *
     * @return true if this session is opened.
     */
    boolean isOpened();
    /**
     * Returns true if this session is available, that is, whether the session can be used at the time.
     * <p>To know whether the session is opened, use {@link SLSession#isOpened()}.
     * </p>
     * @return true if this session is available at this time.
     */
    boolean isAvailable();
    /**
     * Closes this session.
     */
    void close();
}
