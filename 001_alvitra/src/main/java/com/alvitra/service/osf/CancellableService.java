package com.alvitra.service.osf;

import com.alvitra.sdo.excp.ServiceFrameworkException;

/**
 * Contract for services that can be told to stop work at once through cancel, on top of the
 * Service life cycle.
 */
public interface CancellableService extends Service {

    /**
     * Instructs the Service to immediately cancel processing.
     */
    public void cancel() throws ServiceFrameworkException;
}
