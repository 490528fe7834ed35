package com.alvitra.sef.network.http.server.jetty.sysint;

/**
 * The class SysInitScriptsExecutorException is responsible for reporting failures of script resource processing.
 * <p/>
 */
@SuppressWarnings("serial")
public class SysInitScriptsExecutorException extends Exception {

    /**
     * This is a resource path or file name, depending on which provider reported it.
     */
    private String resourceName;

    /**
     * Constructor.
     *
     * @param resourceName - name of the failed resource
     * @param cause        - encapsulated throwable
     */
    public SysInitScriptsExecutorException(final String resourceName, final Throwable cause)
    {
        super(cause);
        this.resourceName = resourceName;
    }

    public String getResourceName() {
        return resourceName;
    }

    public String getMessage() {
        // The message needs a non-null cause; every constructor call shown passes one.
        return "Processing of resource '" + resourceName + "' failed. Cause: " + getCause().getMessage();
    }
}
