/*
 * Applies the options of an ALTER SERVICE statement to a service already registered in the service
 * manager. Parsing goes through the inherited manifest parsing into a Definition. invoke applies
 * only the options that were given, some by editing the service descriptor and the rest through
 * separate service manager calls.
 */
package com.alvitra.runtime.mf.operation.service;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractServiceOperation;
import com.alvitra.sef.service.ServiceDescriptor;
import com.alvitra.sef.service.ServiceManager;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

/**
 * Alters the service - attributes of existing service
 */
public class AlterServiceOperation extends AbstractServiceOperation {

    public static final String NAME = "alter service";

    public AlterServiceOperation() {
        createDSLSyntax(NAME);

        syntax.setAction("ALTER SERVICE")
                .addActionParameter(new ServiceTypeNameParameter(ServiceState.REGISTERED));

        syntax.addModifier(new ServiceAutostartParameter());
        syntax.addModifier(new ServiceSequenceParameter());

        syntax.addModifier(new ServicePrincipalParameter());
        syntax.addModifier(new ServicePasswordParameter());

        syntax.addModifier(new ServiceLogLevelParameter());
        syntax.addModifier(new ServiceLogBroadcastParameter());

        syntax.addModifier(new ServiceDependsOnParameter(ServiceState.REGISTERED));

        syntax.setDescription("Alters the specified service in the Service Manager.");
        syntax.setExamples("alter service ExampleType.ExampleName sequence 1\n"
                + "alter service ExampleType.ExampleName autostart true\n"
                + "alter service ExampleType.ExampleName autostart true "
                + "log_level info "
                + "depends on (Type1.Name1, Type2.Name2)");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        return parseManifestSyntax(statement, null);
    }

    @Override
    public SLResponse invoke(SLStatement slStatement, MFSession session, long timeout) throws Exception {
        Definition def = (Definition) slStatement;
        ServiceManager serviceManager = callable.getServiceManager();
        ServiceDescriptor service;

        // Autostart and dependency changes are made on the descriptor and saved together by a
        // single updateService call, which is issued only if at least one of them was given.
        boolean updated = false;
        service = serviceManager.getService(def.getServiceName());
        if (def.autostart != null) {
            service.setAutostart(def.isAutostart());
            updated = true;
        }
        // The given dependencies replace the existing list instead of being added to it, so an
        // empty list leaves the service with none.
        if (def.getDependencies() != null) {
            service.clearDependencies();
            for (String dependency : def.getDependencies()) {
                service.addDependency(dependency);
            }
            updated = true;
        }
        if (updated) {
            serviceManager.updateService(service);
        }

        // Log level, log broadcast, principal and sequence are each applied through their own
        // manager call, so if one call throws, the ones before it stay applied.
        if (def.getLogLevel() != null) {
            serviceManager.setServiceLogLevel(def.getServiceName(), def.getLogLevel());
        }

        if (def.logBroadcast != null) {
            serviceManager.setServiceLogBroadcast(def.getServiceName(), def.isLogBroadcast());
        }

        if (def.getPrincipal() != null) {
            serviceManager.runServiceAs(def.getServiceName(), def.getPrincipal(), def.getPassword());
        }

        // -1 marks a sequence that was not given, so this command can never set the sequence to -1
        // itself.
        if (def.getSequence() != -1) {
            serviceManager.setServiceSequence(def.getServiceName(), def.getSequence());
        }

        return new SLResponse();
    }

    @Override
    protected ManifestDefinition createManifestDefinition(String serviceTypeName) {
        return new Definition(serviceTypeName);
    }

    /**
     * Specifies the alter service operation definition
     */
    public static class Definition extends ManifestDefinition {

        public Definition(String serviceName) {
            super(NAME, serviceName);
        }
    }

}
