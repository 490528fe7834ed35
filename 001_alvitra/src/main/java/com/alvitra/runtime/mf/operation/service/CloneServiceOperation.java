/*
 * Implements CLONE SERVICE, which copies a service's stored configuration under a new name within
 * the same type and, when the source is registered in the service manager, registers the copy as
 * well. convertDslToSl gathers the type, the name and the new name into a Definition. invoke
 * checks both names against the configuration store before it loads the configuration object,
 * renames it and saves it.
 */
package com.alvitra.runtime.mf.operation.service;

import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationFactory;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractServiceOperation;
import com.alvitra.sef.dispatcher.SLOperationLogger;
import com.alvitra.sef.service.ServiceDescriptor;
import com.alvitra.sef.service.ServiceManager;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

/**
 * Operation for cloning existing service.
 * Creates service with provided name and all handlers and event IDs of old service.
 */
public class CloneServiceOperation extends AbstractServiceOperation {

    public static String NAME = "clone service";

    public CloneServiceOperation() {
        createDSLSyntax(NAME);

        syntax.setAction("CLONE SERVICE")
                .addActionParameter(new ServiceTypeNameParameter(ServiceState.ALL));

        syntax.addModifier(new Modifier("WITH NAME")
                .addParameter(new IdentifierParameter("new name"))
                .setSyntaxHint(SyntaxHint.SPACE));

        syntax.setDescription("Clones existing service.\n\nNOTE: New service will have the same handlers and event IDs.");
    }


    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        // ServiceType and ServiceName come from the action parameter, and new name comes from the
        // WITH NAME modifier.
        return new Definition(statement.getParameter("ServiceType").getValue(), statement.getParameter("ServiceName").getValue(), statement.getParameter("new name").getValue());
    }

    @Override
    public SLResponse invoke(SLStatement slStatement, MFSession session, long timeout) throws Exception {
        Definition definition = (Definition)slStatement;
        // The copy keeps the source's type, so cloning Web.Main with the name Backup creates
        // Web.Backup.
        String     serviceFullName    = definition.serviceType + "." + definition.serviceName;
        String     serviceFullNameNew = definition.serviceType + "." + definition.newServiceName;

        // Both existence checks pass the name first and the type second, the same order the
        // loadConfigurationObject call uses.
        if (!ServiceConfigurationFactory.existsConfigurationObject(definition.serviceName, definition.serviceType)) {
            throw new Exception("Service " + serviceFullName + " does not exist.");
        }

        if (ServiceConfigurationFactory.existsConfigurationObject(definition.newServiceName, definition.serviceType)) {
            throw new Exception("Service " + serviceFullNameNew + " already exists.");
        }

        ServiceConfigurationObject sco = ServiceConfigurationFactory.loadConfigurationObject(callable, definition.serviceName, definition.serviceType, true);

        SLOperationLogger.log(this, "\nSaving SCO for service " + serviceFullNameNew + "...\n");
        // The loaded object is renamed in place before saving, so the save targets the new name.
        sco.setServiceName(definition.newServiceName);
        ServiceConfigurationFactory.saveConfigurationObject(sco);

        // If the source is not registered, the clone exists only in the configuration store after
        // this command.
        ServiceManager serviceManager = callable.getServiceManager();

        // if old service is registered in service manager we register it with new name
        if (serviceManager.isServiceRegistered(serviceFullName)) {
            SLOperationLogger.log(this, "Registering service " + serviceFullNameNew + "...\n");
            ServiceDescriptor serviceDescriptor = serviceManager.getService(serviceFullName);

            // Only these five settings are copied onto the fresh descriptor.
            ServiceDescriptor serviceDescriptorNew = new ServiceDescriptor(serviceFullNameNew);
            serviceDescriptorNew.setAutostart(serviceDescriptor.isAutostart());
            serviceDescriptorNew.setCredentials(serviceDescriptor.getCredentials());
            serviceDescriptorNew.setLogBroadcast(serviceDescriptor.getLogBroadcast());
            serviceDescriptorNew.setLogLevel(serviceDescriptor.getLogLevel());
            serviceDescriptorNew.setDependencies(serviceDescriptor.getDependencies());
            serviceManager.registerService(serviceDescriptorNew);
        }

        SLOperationLogger.log(this, "Cloned service " + serviceFullNameNew + " created.\n");
        return new SLResponse();
    }

    /**
     * Holds the three names between parsing and invoke.
     */
    static class Definition extends AbstractSLStatement {

        String     serviceType;
        String     serviceName;
        String     newServiceName;

        Definition(String serviceType, String serviceName, String newServiceName) {
            super(NAME);

            this.serviceType     = serviceType;
            this.serviceName     = serviceName;
            this.newServiceName  = newServiceName;
        }
    }

}
