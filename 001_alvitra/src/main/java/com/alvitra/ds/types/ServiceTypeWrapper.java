package com.alvitra.ds.types;

import com.alvitra.cli.service.ServiceAccessor;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.sef.accessor.FabricComponentAccessorException;

/**
 * The value of a SERVICE variable: a reference to a service, reached through its accessor.
 */
public class ServiceTypeWrapper implements CloseableWrapper {

    public ServiceAccessor accessor;

    public ServiceTypeWrapper(ServiceAccessor accessor) {
        this.accessor = accessor;
    }

    /**
     * Calls the named method of the service with the parameter and returns its result.
     */
    public Object invoke(String methodName, Object parameter)
            throws FabricComponentAccessorException, ServiceFrameworkException {
        return accessor.invokeServiceRequest(methodName, parameter);
    }

    /**
     * Closes the accessor; a second call does nothing.
     */
    @Override
    public void close() {
        if (accessor != null) {
            accessor.close();
            accessor = null;
        }
    }
}
