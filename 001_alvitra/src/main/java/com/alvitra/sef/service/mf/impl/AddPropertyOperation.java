/*
 * Adds service properties described by the shared service-properties syntax. convertDslToSl keeps
 * the raw DSL statement without interpreting it. invoke loads the service's configuration object,
 * lets ServicePropertiesSyntax apply the statement to it, and then saves it.
 */
package com.alvitra.sef.service.mf.impl;

import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationFactory;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.runtime.mf.operation.service.ServicePropertiesSyntax;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

public class AddPropertyOperation extends AbstractServiceOperation {
    public static final String NAME = "add property";

    public AddPropertyOperation() {
        createDSLSyntax(NAME);

        syntax.setAction("ADD PROPERTY");

        syntax.addModifier(ServicePropertiesSyntax.createServicePropertiesAlterSyntax(false));

        syntax.setDescription("Adds the specified service property.\nService should be restarted to apply properties changes.");
        syntax.setExamples("add property (boolean my.property = false label 'Test Boolean Property' description 'Boolean property.' )");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        // The statement is stored as is, because parsing needs the configuration object, which is
        // only loaded in invoke.
        return new Definition(statement);
    }

    @Override
    public SLResponse invoke(SLStatement definition, MFSession session, long timeout) throws Exception {
        final DSLStatement statement = ((Definition) definition).statement;

        final ServiceConfigurationObject sco = ServiceConfigurationFactory.loadConfigurationObject(callable, callable.getServiceConfiguration().getServiceName(), callable.getServiceConfiguration().getServiceType(), true);

        // Applies the property described by the statement to the configuration object; for the
        // example above, this is a boolean my.property with the value false and its label and
        // description.
        ServicePropertiesSyntax.parseServiceProperties(sco, statement);

        // Persisting after the update is what makes the change take effect on restart, as the
        // description states.
        ServiceConfigurationFactory.saveConfigurationObject(sco);

        return new SLResponse();
    }

    public static class Definition extends AbstractSLStatement {
        DSLStatement statement;

        Definition(DSLStatement statement) {
            super(NAME);
            this.statement = statement;
        }
    }
}
