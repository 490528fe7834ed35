/*
 * Supplies the unload-specific hooks for the shared load/unload command flow in
 * AbstractLoadUnloadServiceOperation. These are the completion state, where candidate names come
 * from, the display name, and the per-service action. Per the syntax description, naming only a
 * service type unloads every instance of that type.
 */
package com.alvitra.runtime.mf.operation.service;

import com.alvitra.sef.dispatcher.AbstractServiceOperation;
import com.alvitra.sef.service.ServiceManager;
import com.alvitra.sef.service.ServiceManagerException;

import java.util.List;

public class UnloadServiceOperation extends AbstractLoadUnloadServiceOperation {

    public static final String NAME = "unload service";

    public UnloadServiceOperation() {
    	super(NAME);
        syntax.setDescription (
        	"Unloads the specified service: unloads service package, unbinds service context" + "\n" +
        	"from the Exchange and destroys it.");
        syntax.setSyntaxDescription("If only a service type is specified, all service instances of that type will be unloaded.");
        syntax.setExamples(
        		"unload service TestService.Service1" + "\n" +
        		"unload service TestService");

    }

	/**
	 * Completion is set to the LOADED state, since only loaded services can be unloaded.
	 */
	@Override
	protected AbstractServiceOperation.ServiceState getCompletionState() {
		return AbstractServiceOperation.ServiceState.LOADED;
	}

	@Override
	protected List<String> getServices(ServiceManager serviceManager) {
		// Candidate services come from the manager's list of loaded services.
		return serviceManager.listLoadedServices();
	}

	@Override
	protected String getOperationName() {
		return "Unload";
	}

	@Override
	protected void doOperation(ServiceManager serviceManager, String serviceName) throws ServiceManagerException {
		// Runs once for each service name the base flow supplies. A ServiceManagerException
		// propagates to that flow.
		serviceManager.unloadServiceContext( serviceName );
	}

}
