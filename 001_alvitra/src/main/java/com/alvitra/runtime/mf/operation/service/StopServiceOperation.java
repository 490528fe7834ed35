/*
 * Implements the STOP SERVICE command. The service name parameter is built with the RUNNING state.
 * The parsed name goes into a Definition, and invoke passes it to the service manager's
 * stopService. The response is empty, and any failure surfaces as an exception from invoke.
 */
package com.alvitra.runtime.mf.operation.service;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractServiceOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

public class StopServiceOperation extends AbstractServiceOperation {

    public static final String NAME = "stop service";

    public StopServiceOperation() {
        super(true, true);
        createDSLSyntax(NAME);
        syntax
            .setAction("STOP SERVICE")
            .addActionParameter( new AbstractServiceOperation.ServiceTypeNameParameter(AbstractServiceOperation.ServiceState.RUNNING));
        syntax.setDescription("Stops the specified service.");
        syntax.setExamples("stop service ExampleType.ExampleName");
    }
    
    @Override
    public SLStatement convertDslToSl(DSLStatement stmt) throws ParsingException {
        // getServiceTypeName reads the name from the parsed statement. It is stored unchanged.
        return new Definition(getServiceTypeName(stmt));
    }

	@Override
	public SLResponse invoke(SLStatement definition, MFSession session, long timeout) throws Exception {
		// Nothing from stopService is returned to the caller. Only an exception signals failure.
		callable.getServiceManager().stopService(((Definition)definition).getServiceName());
		return new SLResponse();
	}

	public static class Definition extends AbstractServiceOperation.Definition {

        public Definition(String serviceName) {
        	super(NAME, serviceName);
        }

    }

}
