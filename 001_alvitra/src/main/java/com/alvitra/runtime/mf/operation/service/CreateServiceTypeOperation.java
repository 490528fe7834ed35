/*
 * Builds the command syntax from an identifier type name, the shared create/alter parameters, and
 * modifiers for properties and event handlers. The whole parsed DSLStatement is kept in a
 * Definition, and invoke parses it later. Invoke rejects an existing prototype for the type and
 * creates a new configuration named "prototype". It fills that configuration from the common
 * parameters, then the properties, then the handlers, and saves it through the repository
 * accessor.
 */
package com.alvitra.runtime.mf.operation.service;

import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationFactory;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

/**
 *
 * Operation for "create service type" command which creates a service prototype configuration
 * and saves it to the repository.
 *
 */
public class CreateServiceTypeOperation extends AbstractServiceTypeOperation
{
    public static final String NAME = "create service type";

    public CreateServiceTypeOperation()
    {
        createDSLSyntax(NAME);

        syntax.setAction("CREATE SERVICE TYPE")
              .addActionParameter(new IdentifierParameter("ServiceType"));

        // The parameters added here are read back by parseCreateAlterServiceCommonParameters in
        // invoke, so the two must stay in step.
        appendCreateAlterServiceCommonParameters(syntax);

        syntax.addModifier(ServicePropertiesSyntax.createServicePropertiesCreateSyntax());
        syntax.addModifier(ServiceHandlersSyntax.createServiceHandlersCreateSyntax());
        
        syntax.setDescription(
                "Creates a prototype for new service type with specified service parameters, properties and event handlers.\n" +
                "Sco <ServiceType>.prototype.sco will be created. Service prototype cannot be registered and started.\n" +
                "To register and start service service instance should be created using command 'create service instance'.");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
    {
        // No values are pulled out here. Bad parameter, property or handler values show up as
        // errors only when invoke parses the stored statement.
        return new Definition(statement);
    }

    @Override
    public SLResponse invoke(SLStatement slStatement, MFSession session, long invokeTimeout) throws Exception
    {
        DSLStatement statement = ((Definition) slStatement).statement;

        String serviceType = statement.getParameter("ServiceType").getValue();

        // Each type has exactly one prototype, stored under the fixed name "prototype". Running
        // the command again for the same type fails instead of replacing it.
        if (ServiceConfigurationFactory.existsConfigurationObject("prototype", serviceType))
        {
            throw new Exception("Service prototype already exists.");
        }

        ServiceConfigurationObject sco = ServiceConfigurationFactory.createServiceConfiguration(callable,
                                                                                                "prototype",
                                                                                                serviceType,
                                                                                                false);

        // The common parameters, properties and handlers all write into the same configuration
        // object, so it must exist before these steps.
        parseCreateAlterServiceCommonParameters(sco, statement);

        ServicePropertiesSyntax.parseServiceProperties(sco, statement);

        ServiceHandlersSyntax.parseServiceHandlers(sco, statement);

        // Saving happens only after all three parse steps finish. An exception from any of them
        // leaves nothing stored.
        callable.getRepositoryAccessor().saveServiceConfiguration(sco);

        return new SLResponse();
    }

    public static class Definition extends AbstractSLStatement
    {
        /**
         * Keeps the raw parsed statement for invoke to parse.
         */
        DSLStatement statement;

        Definition(DSLStatement statement)
        {
            super(NAME);
            this.statement = statement;
        }
    }
}
