/*
 * Implements the SUSPEND SERVICE command. The service name parameter is built with the RUNNING
 * state. The parsed name goes into a Definition, and invoke passes it to the service manager's
 * suspendService. The response is empty, and any failure surfaces as an exception from invoke.
 */
package com.alvitra.runtime.mf.operation.service;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractServiceOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

public class SuspendServiceOperation extends AbstractServiceOperation {

    public static final String NAME = "suspend service";

    public SuspendServiceOperation() {
        // Unlike start and stop, this passes a single argument to the superclass constructor.
        super(true);
        createDSLSyntax(NAME);
        syntax
            .setAction("SUSPEND SERVICE")
            .addActionParameter( new AbstractServiceOperation.ServiceTypeNameParameter(AbstractServiceOperation.ServiceState.RUNNING));
        syntax.setDescription("Suspends the specified service.");
        syntax.setExamples("suspend service ExampleType.ExampleName");
    }
    
    @Override
    public SLStatement convertDslToSl(DSLStatement stmt) throws ParsingException {
        return new Definition(getServiceTypeName(stmt));
    }

	@Override
	public SLResponse invoke(SLStatement definition, MFSession session, long timeout) throws Exception {
		// The result of suspendService is not returned. Success yields an empty response.
		callable.getServiceManager().suspendService(((Definition)definition).getServiceName());
		return new SLResponse();
	}

	public static class Definition extends AbstractServiceOperation.Definition {

        public Definition(String serviceName) {
        	super(NAME, serviceName);
        }

    }

}
