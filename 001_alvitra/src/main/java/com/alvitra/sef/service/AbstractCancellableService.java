package com.alvitra.sef.service;

import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.service.osf.CancellableService;

/**
 * Abstract base class for all cancellable service types. Cancellable service 
 * defines the method that allows to notify service that it "cancels" one or 
 * more long-running activity(es) that this service is responsible for.
 * 
 */
public abstract class AbstractCancellableService extends AbstractService implements CancellableService {

    public AbstractCancellableService() {
        super();
    }

    /**
     * Does nothing by default, so cancelling a service that does not override this method has no
     * effect and never throws.
     */
    @Override
    public void cancel() throws ServiceFrameworkException {
        // default implementation does nothing
    }

}
