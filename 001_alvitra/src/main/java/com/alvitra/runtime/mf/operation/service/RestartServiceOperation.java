/*
 * Defines RESTART SERVICE for services offered in the RUNNING state, with an optional FORCE word.
 * convertDslToSl records the joined service name and whether FORCE appeared. invoke stops the
 * service and then starts it again, passing the force flag only to the start call, which the
 * description says skips the dependency check.
 */
package com.alvitra.runtime.mf.operation.service;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractServiceOperation;
import com.alvitra.sef.service.ServiceManager;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.Modifier;

public class RestartServiceOperation extends AbstractServiceOperation
{
	public static final String NAME = "restart service";

	public RestartServiceOperation()
	{
		super(true, true);
		createDSLSyntax(NAME);

		syntax.setAction("RESTART SERVICE")
			  .addActionParameter(new AbstractServiceOperation.ServiceTypeNameParameter(ServiceState.RUNNING));

		syntax.addModifier((AbstractModifier) new Modifier("FORCE").setRequired(false)
				              .setSyntaxHint(SyntaxHint.SPACE));

		syntax.setDescription("restart service       - Restarts the specified service.\n" +
							  "restart service force - Restarts the specified service without a checking of dependencies.");

		syntax.setExamples("restart service ExampleType.ExampleName");
	}


	/**
     *
     * Converts DSL clauses to SL statement.
     *
	 * @throws ParsingException
     */
    @Override
	public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException
	{
		// isPresent is true only when FORCE was typed, so the plain form gives force=false.
		return new Definition(getServiceTypeName(dslStatement),
							  dslStatement.getModifier("FORCE").isPresent());
	}

	@Override
	public SLResponse invoke(SLStatement statement, MFSession context, long pid) throws Exception
	{
		Definition stm = (Definition) statement;

		ServiceManager serviceManager = callable.getServiceManager();
		// Stop and start are not wrapped, so if stopService throws, startService is never reached
		// and the exception propagates.
		serviceManager.stopService(stm.getServiceName());
		serviceManager.startService(stm.getServiceName(), stm.isForce());

		return new SLResponse();
	}

	/**
	 * Extends the base definition, which holds the command name and service name, with the force
	 * flag.
	 */
	public static class Definition extends AbstractServiceOperation.Definition
	{
		private boolean force;

		public Definition(String serviceName, boolean force)
		{
			super(NAME, serviceName);
			this.force = force;
		}
		public boolean isForce()
		{
			return force;
		}
	}
}
