package com.alvitra.service.osf;

import com.alvitra.sdo.excp.ServiceFrameworkException;

/**
 * Services, Interface.
 */

public interface Service {

    /**
     * Initializes the service during startup.
     */
    void init() throws ServiceFrameworkException;

    /**
     * Destroys resources associated with the service prior to it being unloaded from memory.
     */
    void destroy() throws ServiceFrameworkException;

    /**
     * Causes the service to enable its interfaces and operate in an normal processing mode.
     */
    void start() throws ServiceFrameworkException;

    /**
     * Causes the service to disable its interfaces and cease processing. A stop is considered to be a forced
     * suspension until the start method is called.
     */
    void stop() throws ServiceFrameworkException;

    /**
     * Causes the service to suspend its processing behavior while it clears existing data flows and waits
     * for the resume method to be invoked.
     */
    void suspend() throws ServiceFrameworkException;

    /**
     * Causes the service to fully resume normal operations.
     */
    void resume() throws ServiceFrameworkException;

    /**
     * Gets the major version number assigned to the service.
     */
    int getMajorVersion();

    /**
     * Gets the minor version number assigned to the service.
     */
    int getMinorVersion();

    /**
     * Gets the major build version number assigned to the service.
     */
    default int getMajorBuild() {
        // Default build number for implementations that do not override it. getMinorBuild has no
        // default and must be supplied.
        return 1;
    }
    /**
     * Gets the minor build version number assigned to the service.
     */
    int getMinorBuild();

    /**
     * A complete string of version built identifier.
     */
    String getVersion();
}
