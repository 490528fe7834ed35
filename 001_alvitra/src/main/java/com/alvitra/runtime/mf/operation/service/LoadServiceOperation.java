/*
 * Supplies the "load service" variant of AbstractLoadUnloadServiceOperation. Candidate services
 * come from the service manager's list of registered services. Each selected service is acted on
 * by loading its service context. The class also gives the base class its "Load" label and
 * NOT_LOADED as its completion-state value.
 */
package com.alvitra.runtime.mf.operation.service;

import com.alvitra.sef.dispatcher.AbstractServiceOperation;
import com.alvitra.sef.service.ServiceManager;
import com.alvitra.sef.service.ServiceManagerException;

import java.util.List;

public class LoadServiceOperation extends AbstractLoadUnloadServiceOperation
{
	public static final String NAME = "load service";

	public LoadServiceOperation() {
		super(NAME);
		syntax.setDescription("Loads the specified service: loads service configuration (SCO), \n" +
				"creates service context and binds it to the Exchange.");
		syntax.setSyntaxDescription(
				"If only a service type is specified, all service instances of that type will be loaded.");
		syntax.setExamples(
			NAME + " TestService.Service1\n" +
			NAME + " TestService");
	}

    protected AbstractServiceOperation.ServiceState getCompletionState(){
        return AbstractServiceOperation.ServiceState.NOT_LOADED;
    }

    protected List<String> getServices(ServiceManager serviceManager) {
        return serviceManager.listRegisteredServices();
    }

    protected String getOperationName() {
       return "Load";
    }

    protected void doOperation(ServiceManager serviceManager, String svcName) throws ServiceManagerException {
        // A ServiceManagerException from loading one context propagates to the base class's
        // caller.
        serviceManager.loadServiceContext(svcName);
    }
}
