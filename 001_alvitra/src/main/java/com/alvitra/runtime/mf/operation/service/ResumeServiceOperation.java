/*
 * Defines RESUME SERVICE, whose service parameter is offered for services in the SUSPENDED state.
 * convertDslToSl wraps the joined service name in a Definition, and invoke hands that name to the
 * service manager's resumeService and returns an empty response.
 */
package com.alvitra.runtime.mf.operation.service;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractServiceOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

public class ResumeServiceOperation extends AbstractServiceOperation
{
	public static final String NAME = "resume service";

	public ResumeServiceOperation()
	{
		super(true);
		createDSLSyntax(NAME);

		syntax.setAction("RESUME SERVICE")
			  .addActionParameter(new AbstractServiceOperation.ServiceTypeNameParameter(ServiceState.SUSPENDED));
		syntax.setDescription("Resumes the specified service.");
		syntax.setExamples("resume service ExampleType.ExampleName");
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
		return new Definition(getServiceTypeName(dslStatement));
	}

	@Override
	public SLResponse invoke(SLStatement statement, MFSession context, long pid) throws Exception
	{
		Definition stm = (Definition) statement;

		// An exception from resumeService is not caught here; it propagates to the caller of
		// invoke.
		callable.getServiceManager().resumeService(stm.getServiceName());

		return new SLResponse();
	}

	public static class Definition extends AbstractServiceOperation.Definition
	{
		public Definition(String serviceName)
		{
			super(NAME, serviceName);
		}
	}
}
