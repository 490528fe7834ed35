/*
 * Builds a table comparing each advanced property as saved in the stored configuration with its
 * value in the configuration the service is running with. The running object comes from the
 * callable. Its service name and type are then used to reload the saved object, so stored changes
 * not yet applied show up. Each saved property becomes one row, with columns in the order set by
 * createResultDescriptor.
 */
package com.alvitra.sef.service.mf.impl;

import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationFactory;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.ConfigurationProperty;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

/**
 * <p/>
 * Shows saved vs applied service advanced properties
 */
public class ListAdvancedPropertiesOperation extends AbstractServiceOperation {

    public static final String NAME = "list advanced properties";

    public ListAdvancedPropertiesOperation(){
        createDSLSyntax(NAME);
        syntax.setAction("LIST ADVANCED PROPERTIES");
        syntax.setDescription("Shows service advanced properties.");
    }

    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        return new Definition();
    }

    public SLResponse invoke(SLStatement definition, MFSession session, long timeout) throws Exception {
        ServiceConfigurationObject runningSco = callable.getServiceConfiguration();
        // The saved copy is fetched by the running service's own name and type, with the reload
        // flag set.
        ServiceConfigurationObject savedSco = ServiceConfigurationFactory
            .loadConfigurationObject(callable, runningSco.getServiceName(), runningSco.getServiceType(), true /*reload*/);

        RowSet result = new RowSet(createResultDescriptor());
        // Rows come from the saved set only, so a property that exists only in the running
        // configuration gets no row.
        for (ConfigurationProperty savedProperty : savedSco.getAdvancedProperties()) {
            ConfigurationProperty runningProperty = runningSco.getAdvancedProperty(savedProperty.getName());
            Object savedValueRaw = savedProperty.getValue();
            // A saved property that is absent from the running configuration shows the text "not
            // applied yet". It is therefore flagged as modified unless its saved value prints that
            // same text.
            Object runningValueRaw = runningProperty != null ? runningProperty.getValue() : "not applied yet";
            String savedValue = savedValueRaw != null ? savedValueRaw.toString() : "null";
            String runningValue = runningValueRaw != null ? runningValueRaw.toString() : "null";
            // The comparison uses string forms, so values of different classes that print alike
            // count as unmodified: an Integer 5 and a String "5" both give "5".
            boolean modified = !runningValue.equals(savedValue);

            result.addToRowSet(new Object[] {
                savedProperty.getName(),
                    savedProperty.getValueClass() != null ? savedProperty.getValueClass().getSimpleName() : "N/A",
                    runningValue,
                    savedValue,
                    modified
            });
        }

        return new SLResponse(result);
    }

    static RowMetaData createResultDescriptor() {
        RowMetaData result = new RowMetaData();
        addColumn(result, "Name");
        addColumn(result, "Type");
        addColumn(result, "Running Value");
        addColumn(result, "Saved Value");
        addColumn(result, "Modified");
        return result;
    }

    static class Definition extends AbstractSLStatement {
        Definition() {
            super(ListAdvancedPropertiesOperation.NAME);
        }
    }
}
