/*
 * Checked exception for client configuration failures that carries a message, a cause or both,
 * with a fixed label from getPrefix.
 */
package com.alvitra.runtime.mf.admin.cfo;

public class ClientConfigurationException extends Exception {

    public ClientConfigurationException(String msg) {
        super(msg);
    }

    public ClientConfigurationException(String msg, Throwable exception) {
        super(msg, exception);
    }

    public ClientConfigurationException(Throwable exception) {
        super(exception);
    }

    protected String getPrefix() {
        return "Client Configuration Exception";
    }
}
