/*
 * Parses CREATE SERVICE INSTANCE into a Definition that holds the service type, the new instance
 * name and whether the package-register modifier was given. At invoke time it makes an instance by
 * loading the type's "prototype" configuration, renaming it and saving it. Every check runs before
 * anything is saved: the name is not reserved, the prototype exists, the instance does not, and,
 * with the modifier, the type's service package is in the repository. With the modifier it then
 * adds that package to the instance's package manifest, starting a new manifest if none loads.
 * Progress is reported through the feedback invoker.
 */
package com.alvitra.runtime.mf.operation.service;

import com.alvitra.repository.enums.PackageType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationFactory;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.runtime.mf.operation.pkg.AbstractServicePackageOperation;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.dispatcher.AbstractServiceOperation;
import com.alvitra.sef.pkg.ComponentPackageManifest;
import com.alvitra.sef.pkg.PackageDescriptor;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.FeedbackOperationInvoker;
import com.alvitra.slex.lang.modifier.Modifier;

public class CreateServiceInstanceOperation extends AbstractServiceTypeOperation
{
    public static final String NAME = "create service instance";

    public CreateServiceInstanceOperation()
    {
        createDSLSyntax(NAME);

        // The one action parameter must supply both the "ServiceType" and "ServiceName" values
        // read in convertDslToSl. The modifier's name, not its keyword text, is the key that
        // existsModifier checks.
        syntax.setAction("CREATE SERVICE INSTANCE")
              .addActionParameter(new AbstractServiceOperation.ServiceTypeNameParameter(AbstractServiceOperation.ServiceState.PROTOTYPES))
              .addModifier(new Modifier("WITH SERVICE PACKAGE REGISTER").setName("withServicePackageRegister")
                                                                        .setRequired(false));

        syntax.setDescription("Creates a service instance based on service prototype.");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
    {
        // The modifier is optional, so leaving it out gives false and skips both the package check
        // and the manifest step in onInvoke.
        return new Definition(statement.getParameter("ServiceType").getValue(),
                              statement.getParameter("ServiceName").getValue(),
                              statement.existsModifier("withServicePackageRegister"));
    }

    @Override
    public SLResponse invoke(SLStatement slStatement, MFSession session, long invokeTimeout) throws Exception
    {
        // The checks and writes run in onInvoke, which the wrapper's invoke(slStatement, session)
        // drives. invokeTimeout is not passed on.
        return new FeedbackOperationInvoker()
        {
            @Override
            protected SLResponse onInvoke(SLStatement slStatement, MFSession session) throws Exception
            {
                Definition definition = (Definition) slStatement;

                // "prototype" is the configuration name each type's template is stored under, so
                // an instance with that name would collide with the object loaded below. The test
                // ignores case, so "Prototype" is rejected too.
                if (definition.serviceName.equalsIgnoreCase("prototype"))
                {
                    throw new Exception("Service name cannot be 'prototype'.");
                }

                // The instance is built from this prototype, so the operation cannot go on without
                // it.
                if (!ServiceConfigurationFactory.existsConfigurationObject("prototype", definition.serviceType))
                {
                    throw new Exception("Service prototype does not exist.");
                }

                // Refuses to overwrite an existing instance of the same type and name.
                if (ServiceConfigurationFactory.existsConfigurationObject(definition.serviceName, definition.serviceType))
                {
                    throw new Exception("Service instance already exists.");
                }

                // This is checked before the configuration is saved. A missing package therefore
                // fails the whole command and does not leave a saved instance with no manifest
                // entry.
                if (definition.withServicePackageRegister &&
                    !((RuntimeContext)CreateServiceInstanceOperation.this.callable).getRepositoryAccessor().existsPackage(PackageType.service, definition.serviceType))
                {
                    throw new Exception("Service package '" + PackageType.service + "." + definition.serviceType + "' does not exist.");
                }

                ServiceConfigurationObject sco = ServiceConfigurationFactory.loadConfigurationObject(
                                                                                                    (FabricComponent)CreateServiceInstanceOperation.this.callable,
                                                                                                    "prototype",
                                                                                                    definition.serviceType,
                                                                                                    true
                                                                                                    );

                // Renaming before the save gives the new instance the prototype's settings under
                // its own name.
                sco.setServiceName(definition.serviceName);
                ServiceConfigurationFactory.saveConfigurationObject(sco);

                addFeedback("Service instance created.");

                if (definition.withServicePackageRegister)
                {
                    // The manifest is keyed by service type and instance name. A null result means
                    // there is none yet, so an empty one is started and then filled.
                    ComponentPackageManifest manifest = AbstractServicePackageOperation.loadManifest((FabricComponent)CreateServiceInstanceOperation.this.callable, definition.serviceType, definition.serviceName);
                    if (manifest == null)
                    {
                        manifest = new ComponentPackageManifest();
                    }

                    // The package was confirmed to exist above, so getPackage here reads the same
                    // package that the check found.
                    manifest.add(PackageDescriptor.create(
                                                         ((RuntimeContext)CreateServiceInstanceOperation.this.callable).getRepositoryAccessor()
                                                                                   .getPackage(PackageType.service, definition.serviceType),
                                                         true
                                                         ));

                    AbstractServicePackageOperation.saveManifest((FabricComponent)CreateServiceInstanceOperation.this.callable, manifest, definition.serviceType, definition.serviceName);

                    addFeedback("Service package '" + "service." + definition.serviceType + "' registered.");
                }

                return new SLResponse();
            }
        }.invoke(slStatement, session);
    }

    /**
     * Carries the parsed values from convertDslToSl to onInvoke. Passing NAME to the superclass
     * tags the statement with this operation's command name.
     */
    static class Definition extends AbstractSLStatement
    {
        String serviceType;
        String serviceName;
        boolean withServicePackageRegister;

        Definition(String serviceType, String serviceName, boolean withServicePackageRegister)
        {
            super(NAME);
            this.serviceType = serviceType;
            this.serviceName = serviceName;
            this.withServicePackageRegister = withServicePackageRegister;
        }
    }
}
