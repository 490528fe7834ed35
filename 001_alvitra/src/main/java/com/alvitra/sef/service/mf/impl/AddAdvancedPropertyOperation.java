/*
 * Adds one new advanced property to the running service's stored configuration. The constructor
 * reuses the property block modifier from SetAdvancedPropertyOperation. convertDslToSl reads the
 * name and value from that block into a Definition. invoke loads the configuration object, rejects
 * a name that is already in use, infers the value's kind from its text, and saves the object.
 */
package com.alvitra.sef.service.mf.impl;

import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationFactory;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.ConfigurationProperty;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.value.StatementValueList;

public class AddAdvancedPropertyOperation extends AbstractServiceOperation {
    public static final String NAME = "add advanced property";

    public AddAdvancedPropertyOperation() {
        createDSLSyntax(NAME);

        syntax.setAction("ADD ADVANCED PROPERTY");

        syntax.addModifier(SetAdvancedPropertyOperation.createAdvancedPropertyBlockModifier(false));

        syntax.setDescription("Adds new service advanced property.\nService should be restarted to apply properties changes.");
    }

    @Override
    public SLStatement convertDslToSl(final DSLStatement statement) throws ParsingException {
        // Only the first line of the block is read, so a single command adds exactly one property.
        final StatementValueList line = statement.getBlock("advancedPropertyBlockModifier").getLineByIndex(0);

        return new Definition(line.getParameter("name").getValue(), line.getParameter("value").getValue());
    }

    @Override
    public SLResponse invoke(final SLStatement statement, final MFSession session, final long timeout) throws Exception {
        final Definition definition = (Definition) statement;

        final ServiceConfigurationObject sco = ServiceConfigurationFactory.loadConfigurationObject(callable, callable.getServiceConfiguration().getServiceName(), callable.getServiceConfiguration().getServiceType(), true);

        // A property of the same name causes an exception, so the configuration is not saved and
        // is left as it was.
        ConfigurationProperty property = sco.getAdvancedProperty(definition.propertyName);
        if (property != null) {
            throw new Exception("Property '" + definition.propertyName + "' already exists.");
        }
        property = new ConfigurationProperty(definition.propertyName, definition.propertyName, "");

        sco.addAdvancedProperty(property);

        final String propertyValue = definition.propertyValue.toString();

        // Kind is inferred in order: "true"/"false" in any case becomes boolean, then a whole
        // number becomes numeric, and anything else becomes text; for example "TRUE" is boolean,
        // "42" is numeric 42, and "4.2" or " 42" fail Long.valueOf and are stored as text.
        if (propertyValue.equalsIgnoreCase("true") || propertyValue.equalsIgnoreCase("false")) {
            property.setBooleanValue(Boolean.valueOf(propertyValue));
        } else {
            try {
                final Long longValue = Long.valueOf(propertyValue);
                property.setNumericValue(longValue);
            } catch (final NumberFormatException error) {
                property.setTextValue(propertyValue);
            }
        }

        // Saving is the last step, after the value has been set on the property.
        ServiceConfigurationFactory.saveConfigurationObject(sco);

        return new SLResponse();
    }

    static class Definition extends AbstractSLStatement {
        String propertyName;
        String propertyValue;

        Definition(final String propertyName, final String propertyValue) {
            super(NAME);
            this.propertyName = propertyName;
            this.propertyValue = propertyValue;
        }
    }
}
