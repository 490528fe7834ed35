/*
 * Builds a table comparing each service property as stored with the running configuration. An
 * optional RESOLVE modifier chooses resolved values (getValue) over raw ones (getRawValue). The
 * running object comes from the callable, and the saved one is reloaded by the running service's
 * name and type. Each saved property first gets a string comparison. A password pass then
 * recomputes the modified flag from the password strings. A factory and object pass replaces the
 * shown values with names and appends a subtype to the type column. Definition carries the RESOLVE
 * flag from parsing to invoke.
 */
package com.alvitra.sef.service.mf.impl;

import com.alvitra.lib.utils.MacroProcessor;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationFactory;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.service.osf.config.AbstractFactoryPropertyValue;
import com.alvitra.service.osf.config.ObjectPropertyValue;
import com.alvitra.service.osf.config.PasswordPropertyValue;
import com.alvitra.service.osf.config.ServiceConfigurationProperty;
import com.alvitra.service.osf.config.ServicePropertyType;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.modifier.Modifier;

/**
 * <p/>
 * Shows saved vs applied service properties
 */
public class ListPropertiesOperation extends AbstractServiceOperation {

    public static final String NAME = "list properties";

    public ListPropertiesOperation(){
        createDSLSyntax(NAME);
        syntax.setAction("LIST PROPERTIES");
        // RESOLVE is optional. Whether it is present is read back in convertDslToSl and stored on
        // Definition.
        syntax.addModifier(new Modifier("RESOLVE").setRequired(false).setSyntaxHint(SyntaxHint.SPACE));
        syntax.setDescription("Shows service properties.\n" +
                "For Factory and Object properties type is displayed in Type column and name displayed in value column.");
    }

    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        return new Definition(statement.getModifier("RESOLVE").isPresent());
    }

    @SuppressWarnings({"ConstantConditions"})
    public SLResponse invoke(SLStatement definition, MFSession session, long timeout) throws Exception {
        ServiceConfigurationObject runningSco = callable.getServiceConfiguration();
        ServiceConfigurationObject savedSco = ServiceConfigurationFactory
            .loadConfigurationObject(callable, runningSco.getServiceName(), runningSco.getServiceType(), true /*reload*/);

        RowSet result = new RowSet(createResultDescriptor());
        // Only saved properties produce rows, so properties that exist only in the running
        // configuration are not listed.
        for (ServiceConfigurationProperty savedProperty : savedSco.getProperties()) {
            ServiceConfigurationProperty runningProperty =
                runningSco.getPropertyNames().contains(savedProperty.getName()) ? runningSco.getProperty(savedProperty.getName()) : null;
            Object savedValueRaw = ((Definition) definition).isResolve() ? savedProperty.getValue() : savedProperty.getRawValue();
            // Both sides use the same mode, so raw values are compared with raw values and
            // resolved values with resolved values.
            Object runningValueRaw = runningProperty != null ? (((Definition) definition).isResolve() ? runningProperty.getValue() : runningProperty.getRawValue()) : null;
            String savedValue = savedValueRaw != null ? savedValueRaw.toString() : "null";
            String runningValue = runningValueRaw != null ? runningValueRaw.toString() : "null";
            // This string-based flag is the final result for every type except PASSWORD, whose
            // branch below replaces it.
            boolean modified = !runningValue.equals(savedValue);

            if (savedProperty.getType() == ServicePropertyType.PASSWORD) {
                // A saved password with no running counterpart is compared as an empty password.
                // An empty saved password is therefore not flagged, while a non-empty one is, and
                // the running column shows an empty string instead of "null".
                if (runningValueRaw == null) {
                    runningValueRaw = new PasswordPropertyValue("");
                }
                // An empty password is shown as an empty string rather than the value's own string
                // form.
                if (savedValueRaw != null && ((PasswordPropertyValue) savedValueRaw).getPassword().length() == 0) {
                    savedValue = "";
                }
                if (runningValueRaw != null && ((PasswordPropertyValue) runningValueRaw).getPassword().length() == 0) {
                    runningValue = "";
                }
                String value1 = savedValueRaw != null ? ((PasswordPropertyValue) savedValueRaw).getPassword() : "null";
                String value2 = runningValueRaw != null ? ((PasswordPropertyValue) runningValueRaw).getPassword() : "null";
                // For passwords, the flag compares the password strings themselves, not the string
                // forms compared above.
                modified = !value1.equals(value2);
                // When MacroProcessor.isGlobalVariable accepts the password string, that string is
                // shown as the value. Other passwords keep the display set earlier.
                if (MacroProcessor.isGlobalVariable(value1)) {
                    savedValue = value1;
                }
                if (MacroProcessor.isGlobalVariable(value2)) {
                    runningValue = value2;
                }
            }

            String type = savedProperty.getType().toString();
            // Only these four types get a subtype suffix; all other types show the type text
            // alone.
            if (savedProperty.getType() == ServicePropertyType.JDBC_FACTORY ||
                savedProperty.getType() == ServicePropertyType.TRANSPORT_FACTORY ||
                savedProperty.getType() == ServicePropertyType.CLIENT_FACTORY ||
                savedProperty.getType() == ServicePropertyType.OBJECT) {
                String subType = null;
                switch (savedProperty.getType()) {
                    case JDBC_FACTORY:
                    case TRANSPORT_FACTORY:
                    case CLIENT_FACTORY: {
                        AbstractFactoryPropertyValue value =
                            (AbstractFactoryPropertyValue) savedProperty.getDefault();
                        if (value == null || value.getFactoryType().length() == 0) {
                            value = (AbstractFactoryPropertyValue) savedValueRaw;
                        }
                        if (value != null) {
                            subType = value.getFactoryType();
                        }
                        // The shown values become factory names, but the modified flag keeps the
                        // earlier comparison of the full string forms.
                        savedValue = savedValueRaw != null ? ((AbstractFactoryPropertyValue) savedValueRaw).getFactoryName() : "null";
                        runningValue = runningValueRaw != null ? ((AbstractFactoryPropertyValue) runningValueRaw).getFactoryName() : "null";
                        break;
                    }
                    case OBJECT: {
                        ObjectPropertyValue value =
                            (ObjectPropertyValue) savedProperty.getDefault();
                        // The same fallback as for factories applies, keyed on an empty object
                        // type.
                        if (value == null || value.getObjectType().length() == 0) {
                            value = (ObjectPropertyValue) savedValueRaw;
                        }
                        if (value != null) {
                            // The subtype joins the reference context's namespace and the object
                            // type with a comma: namespace ns and type T give "ns,T", which is
                            // appended to the type text in parentheses.
                            subType = value.getReferenceContext().getContextNameSpace() + "," + value.getObjectType();
                        }
                        savedValue = savedValueRaw != null ? ((ObjectPropertyValue) savedValueRaw).getObjectName() : "null";
                        runningValue = runningValueRaw != null ? ((ObjectPropertyValue) runningValueRaw).getObjectName() : "null";
                        break;
                    }
                }
                // If neither the default nor the saved value supplies a subtype, "UNKNOWN TYPE" is
                // used, so these four types always show a parenthesised suffix.
                if (subType == null || subType.length() == 0) {
                    subType = "UNKNOWN TYPE";
                }
                type += "(" + subType + ")";
            }

            result.addToRowSet(new Object[] {
                savedProperty.getName(),
                    type,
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

        /**
         * Starts as false, but the constructor always sets it from the parsed modifier.
         */
        boolean resolve = false;

        Definition(boolean resolve) {
            super(ListPropertiesOperation.NAME);
            this.resolve = resolve;
        }

        boolean isResolve() {
            return resolve;
        }
    }
}
