/*
 * Implements the START SERVICE command with an optional FORCE keyword. The parsed statement
 * becomes a Definition holding the service name and the force flag. invoke passes both to the
 * service manager's startService and returns an empty response. The name parameter is built with
 * the NOT_RUNNING state.
 */
package com.alvitra.runtime.mf.operation.service;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractServiceOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.modifier.Modifier;

public class StartServiceOperation extends AbstractServiceOperation {

    public static final String NAME = "start service";

    public StartServiceOperation() {
        super(true, true);
        createDSLSyntax(NAME);
        syntax
            .setAction("START SERVICE")
            .addActionParameter( new AbstractServiceOperation.ServiceTypeNameParameter(AbstractServiceOperation.ServiceState.NOT_RUNNING));
        // FORCE is optional. Per the description, it starts the service without checking its
        // dependencies.
        syntax.addModifier(
        	new Modifier("FORCE").setRequired(false).setSyntaxHint(SyntaxHint.SPACE));
        syntax.setDescription(
			"start service       - Starts the specified service." + "\n" +
			"start service force - Starts the specified service without a checking of dependencies.");
        syntax.setExamples("start service ExampleType.ExampleName");
    }
    
    @Override
    public SLStatement convertDslToSl(DSLStatement stmt) throws ParsingException {
        // force is true only when the FORCE keyword appears in the statement.
        return new Definition(getServiceTypeName(stmt), stmt.getModifier("FORCE").isPresent());
    }

	@Override
	public SLResponse invoke(SLStatement definition, MFSession session, long timeout) throws Exception {
		Definition def = (Definition)definition;
		// The service manager call does the work. A failure there propagates out of invoke, and
		// success yields an empty SLResponse.
		callable.getServiceManager().startService(
			def.getServiceName(),
			def.isForce());
		return new SLResponse();
	}

	public static class Definition extends AbstractServiceOperation.Definition {

        /**
         * Set once in the constructor and read by invoke through isForce.
         */
        private boolean force;
        
		public Definition(String serviceName, boolean force) {
        	super(NAME, serviceName);
        	this.force = force;
        }

		public boolean isForce() {
			return force;
		}

    }

}
