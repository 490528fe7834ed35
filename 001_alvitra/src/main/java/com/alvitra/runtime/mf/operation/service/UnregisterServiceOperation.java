/*
 * Implements the UNREGISTER SERVICE command. The service name parameter is built with the
 * REGISTERED state, and completion candidates come from the "list services" command. The parsed
 * name goes into a Definition, and invoke passes it to the service manager's unregisterService.
 * The response is empty, and any failure surfaces as an exception from invoke.
 */
package com.alvitra.runtime.mf.operation.service;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractServiceOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

public class UnregisterServiceOperation extends AbstractServiceOperation {

    public static final String NAME = "unregister service";

    public UnregisterServiceOperation() {
        // No superclass constructor arguments are passed here, unlike the start, stop and suspend
        // operations.
        createDSLSyntax(NAME);
        syntax
            .setAction("UNREGISTER SERVICE")
            .addActionParameter( new AbstractServiceOperation.ServiceTypeNameParameter(AbstractServiceOperation.ServiceState.REGISTERED));
        syntax.setDescription("Unregisters the specified service from the Service Manager.");
        syntax.setExamples("unregister service ExampleType.ExampleName");

        syntax.addCompletionCommand("list services");
        
    }
    
    @Override
    public SLStatement convertDslToSl(DSLStatement stmt) throws ParsingException {
        // The value from getServiceTypeName is what the Definition stores as the service name.
        return new Definition(getServiceTypeName(stmt));
    }

	@Override
	public SLResponse invoke(SLStatement definition, MFSession session, long timeout) throws Exception {
		callable.getServiceManager().unregisterService(((Definition)definition).getServiceName());
		return new SLResponse();
	}

	public static class Definition extends AbstractServiceOperation.Definition {

        /**
         * The serviceType argument is passed to the superclass as the service name, and invoke
         * reads it back with getServiceName.
         */
        public Definition(String serviceType) {
        	super(NAME, serviceType);
        }

    }

}
