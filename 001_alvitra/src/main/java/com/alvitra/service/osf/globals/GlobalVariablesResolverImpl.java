/*
 * Replaces ${name} references in configuration values with values from a GlobalVariableCollection
 * and runs macro processing on the result. getVarPatternPosition finds each reference; the
 * inspection methods and resolveValue both build on it. The ConfigurationObject overload works on
 * a serialized copy and walks its properties recursively, applying only static macros to them. The
 * three factory overloads change the given factory in place through resolveValue, send passwords
 * through resolvePassword, and wrap any exception in ResolutionException.
 */
package com.alvitra.service.osf.globals;

import com.alvitra.lib.utils.Base64;
import com.alvitra.lib.utils.MacroProcessor;
import com.alvitra.omf.serializer.TextSerializer;
import com.alvitra.omf.xml.XSerializerFactory;
import com.alvitra.repository.globals.GlobalVariableCollection;
import com.alvitra.repository.globals.UnresolvedVariableException;
import com.alvitra.service.osf.clients.ClientFactory;
import com.alvitra.service.osf.config.ClientFactoryPropertyValue;
import com.alvitra.service.osf.config.ConfigurationObject;
import com.alvitra.service.osf.config.JDBCFactoryPropertyValue;
import com.alvitra.service.osf.config.ServiceConfigurationException;
import com.alvitra.service.osf.config.ServiceConfigurationProperty;
import com.alvitra.service.osf.config.TransportFactoryPropertyValue;
import com.alvitra.service.osf.jdbc.JDBCFactory;
import com.alvitra.service.osf.transports.TransportFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Implementation which resolves global variables to actual values, provided by a GlobalVariableCollection.
 */
public class GlobalVariablesResolverImpl implements GlobalVariablesResolver {
    /**
     * Source of the values; resolveValue looks up each variable name here, one at a time.
     */
    private GlobalVariableCollection variables;
    /**
     * Kept per instance and used both for full macro processing in resolveValue and for static
     * macros in resolveProperty.
     */
    private MacroProcessor macroProcessor = new MacroProcessor();

    public GlobalVariablesResolverImpl(final GlobalVariableCollection variables) {
        this.variables = variables;
    }

    /**
     * Check if the the configurationObject has one or more global variables to resolve.
     *
     * @param sco The to-be-checked configurationObject.
     * @return True if one or more global variables exist.
     */
    public boolean hasGlobalVariableDefinitions(final ConfigurationObject sco) {
        // Returns at the first property whose value holds a complete ${...} reference; a
        // configuration with no properties yields false.
        for (ServiceConfigurationProperty property : sco.getServiceConfigurationProperties().getProperties()) {
            // String.valueOf turns a non-String value into its toString text and a null value into
            // "null", so these values are scanned as text too.
            String value = String.valueOf(property.getValue());
            if (getVarPatternPosition(value, 0) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same test as hasGlobalVariableDefinitions but keeps every matching property, in the
     * order the configuration returns them.
     */
    public List<ServiceConfigurationProperty> getPropertiesWithVariables(final ConfigurationObject sco) {
        List<ServiceConfigurationProperty> propertiesWithVariables = new ArrayList<>();
        for (ServiceConfigurationProperty property : sco.getServiceConfigurationProperties().getProperties()) {
            String value = String.valueOf(property.getValue());
            if (getVarPatternPosition(value, 0) >= 0) {
                propertiesWithVariables.add(property);
            }
        }
        return propertiesWithVariables;
    }

    /** (non-Javadoc)
   * @see GlobalVariablesResolver#getVariableDefinitions
     */
    public List<String> getVariableDefinitions(final ConfigurationObject sco) {
        // A set, so a name used several times or in several properties appears once; the returned
        // list therefore has no defined order.
        Set<String> varsUsed = new HashSet<>();
        for (ServiceConfigurationProperty property : sco.getServiceConfigurationProperties().getProperties()) {
            String value = String.valueOf(property.getValue());
            // Each search after the first starts at the closing brace of the previous reference,
            // so references are found left to right without overlap.
            for (int varPosition = getVarPatternPosition(value, 0), varPositionEnd = -1;
                 varPosition >= 0;
                 varPosition = getVarPatternPosition(value, varPositionEnd)
                    ) {
                // getVarPatternPosition only reports a position when a '}' follows, so this index
                // is always found here.
                varPositionEnd = value.indexOf('}', varPosition + 2); // locate the end of the variable definition.
                // For "jdbc:${host}:${port}" the first pass finds '$' at 5 and '}' at 11, giving
                // "host"; the next search from 11 finds '$' at 13 and '}' at 19, giving "port".
                String varName = value.substring(varPosition + 2, varPositionEnd);
                // An empty reference "${}" adds no name.
                if (varName.length() > 0) {
                    varsUsed.add(varName);
                }
                if (varPositionEnd < 0) {
                    break;
                }
            }
        }
        return new ArrayList<>(varsUsed);
    }

    /**
     * Substitutes the global variable definitions in the given input string with the corrresponding values
     * from the given GlobalVariableCollectionIF.<br/>
     * <br/>
     *
     * @param value The string to resolve
     * @return The resolved string.
     * @throws UnresolvedVariableException
     */
    private String resolveValue(String value) throws UnresolvedVariableException {
        // Stays unset when the input has no reference; in that case only the macro step below can
        // change the value.
        StringBuffer resolvedValue;
        int varPosition = getVarPatternPosition(value, 0);
        if (varPosition >= 0) {
            resolvedValue = new StringBuffer(value.length());
            // Starts at -1 so the first copy of literal text begins at index 0.
            int varPositionEnd = -1;
            for (;
                 varPosition >= 0;
                 varPosition = getVarPatternPosition(value, varPositionEnd)
                    ) {
                // text between replacements
                resolvedValue.append(value.substring(varPositionEnd + 1, varPosition));
                // replace variable with value
                varPositionEnd = value.indexOf('}', varPosition + 2); // locate the end of the variable definition.
                // With host=db and port=5432, "jdbc:${host}:${port}" is built as "jdbc:" + "db" +
                // ":" + "5432", giving "jdbc:db:5432".
                String varName = value.substring(varPosition + 2, varPositionEnd);
                if (varName.length() > 0) {
                    // A name the collection cannot supply ends the whole call with
                    // UnresolvedVariableException; an empty "${}" is dropped from the output.
                    resolvedValue.append(variables.getVariable(varName));
                }
                if (varPositionEnd < 0) {
                    break;
                }
            }
            // text after last replacement
            if (varPositionEnd >= 0) {
                // Copies the text after the last closing brace; escaped "$$" pairs have been
                // copied through unchanged with the literal text.
                resolvedValue.append(value.substring(varPositionEnd + 1));
            }
            value = resolvedValue.toString();
        }
        // Macro processing runs after substitution, so a variable's value can itself be a macro.
        if (MacroProcessor.isMacro(value)) {
            value = macroProcessor.process(value);
        }
        return value;
    }

    /**
     * Resolve the value of a ServiceConfigurationProperty when required
     *
     * @param property
     * @throws UnresolvedVariableException
     * @throws ServiceConfigurationException
     */
    @SuppressWarnings("unchecked")
    private void resolveProperty(ServiceConfigurationProperty property)
            throws UnresolvedVariableException, ServiceConfigurationException {
        // Static macros are substituted; lists and tables are resolved recursively
        if (property.getValue() instanceof String) {
            // The raw value is read here, and only static macros are applied; ${...} references in
            // these strings are not substituted by this method.
            String value = (String) property.getRawValue();
            if (MacroProcessor.isMacro(value)) {
                value = macroProcessor.processStaticMacro(value);
                property.setValue(value);
            }
        } else if (property.getValue() instanceof List) {
            // Nested list and table entries are resolved by recursion, to any depth.
            List<ServiceConfigurationProperty> listValue = (List<ServiceConfigurationProperty>) property.getValue();
            for (ServiceConfigurationProperty innerProp : listValue) {
                resolveProperty(innerProp);
            }
        } else if (property.getValue() instanceof Hashtable) {
            Hashtable<String, ServiceConfigurationProperty> tableValue = (Hashtable<String, ServiceConfigurationProperty>) property.getValue();
            for (ServiceConfigurationProperty innerProp : tableValue.values()) {
                resolveProperty(innerProp);
            }
        } else if (property.getValue() instanceof ClientFactoryPropertyValue) {
            ClientFactoryPropertyValue factory = (ClientFactoryPropertyValue) property.getValue();
            // The name and the type are both passed through processStaticMacro and put into a new
            // value object whenever either of them is a macro; a value with neither is left as it
            // is.
            if ((MacroProcessor.isMacro(factory.getFactoryType())) || (MacroProcessor.isMacro(factory.getFactoryName()))) {
                ClientFactoryPropertyValue newFactoryValue = new ClientFactoryPropertyValue(macroProcessor.processStaticMacro(factory.getFactoryName()),
                        macroProcessor.processStaticMacro(factory.getFactoryType()));
                property.setValue(newFactoryValue);
            }
        } else if (property.getValue() instanceof TransportFactoryPropertyValue) {
            TransportFactoryPropertyValue factory = (TransportFactoryPropertyValue) property.getValue();
            if ((MacroProcessor.isMacro(factory.getFactoryType())) || (MacroProcessor.isMacro(factory.getFactoryName()))) {
                TransportFactoryPropertyValue newFactoryValue = new TransportFactoryPropertyValue(macroProcessor.processStaticMacro(factory.getFactoryName()),
                        macroProcessor.processStaticMacro(factory.getFactoryType()));
                property.setValue(newFactoryValue);
            }
        } else if (property.getValue() instanceof JDBCFactoryPropertyValue) {
            JDBCFactoryPropertyValue factory = (JDBCFactoryPropertyValue) property.getValue();
            if ((MacroProcessor.isMacro(factory.getFactoryType())) || (MacroProcessor.isMacro(factory.getFactoryName()))) {
                JDBCFactoryPropertyValue newFactoryValue = new JDBCFactoryPropertyValue(macroProcessor.processStaticMacro(factory.getFactoryName()),
                        macroProcessor.processStaticMacro(factory.getFactoryType()));
                property.setValue(newFactoryValue);
            }
        }
    }

    /** (non-Javadoc)
   * @see GlobalVariablesResolver#resolveVariables(ConfigurationObject)
     */
    public ConfigurationObject resolveVariables(final ConfigurationObject sco) throws ResolutionException, ServiceConfigurationException, UnresolvedVariableException {
        // clone it
        ConfigurationObject resolvedCO;
        try {
            TextSerializer serializer = XSerializerFactory.getInstance().getDefaultSerializer();
            // The serialize-then-deserialize round trip produces a separate copy, so the caller's
            // sco is left unchanged; any failure here is wrapped in ResolutionException.
            resolvedCO = (ConfigurationObject) serializer.deserialize("ServiceConfiguration", serializer.serialize(sco));
        } catch (Exception exception) {
            throw new ResolutionException(exception);
        }

        // resolve each property
        for (ServiceConfigurationProperty property : resolvedCO.getServiceConfigurationProperties().getProperties()) {
            // Exceptions from resolveProperty are passed on unwrapped, as the declared exception
            // types.
            resolveProperty(property);
        }
        return resolvedCO;
    }

    /**
     * Returns the index of the first "${" at or after start that has a '}' somewhere after it, or
     * -1.
     */
    private int getVarPatternPosition(final String s, int start) {
        // The loop stops one character before the end, so a trailing '$' can never start a
        // reference.
        while (start + 1 < s.length()) {
            if (s.charAt(start) == '$') {
                if (s.charAt(start + 1) == '$') {
                    // "$$" is an escape: both characters are skipped, so in "a$${x}" the "{x}" is
                    // never treated as a reference.
                    start += 2;
                } else if (s.charAt(start + 1) == '{') {
                    // Look for the closing '}'
                    return (s.indexOf('}', start + 2) > 0) ? start : -1;
                } else {
                    start++;
                }
            } else {
                start++;
            }
        }
        // Also reached for strings shorter than two characters.
        return -1;
    }

    private void resolveProperties
            (final Properties
                     props)
            throws UnresolvedVariableException {
        Set<Map.Entry<Object, Object>> propEntries = props.entrySet();
        for (Map.Entry<Object, Object> entry : propEntries) {
            // Only String values are replaced; other values are left untouched, and updating an
            // entry's value leaves the set of keys unchanged during iteration.
            if (entry.getValue() instanceof String) {
                entry.setValue(resolveValue((String) entry.getValue()));
            }
        }
    }

    /** (non-Javadoc)
   * @see GlobalVariablesResolver#resolveVariables(com.alvitra.service.osf.jdbc.JDBCFactory)
     */
    public JDBCFactory resolveVariables(final JDBCFactory factory) throws ResolutionException {
        // The factory's fields are overwritten one after another; if one of them fails, those
        // already resolved keep their new values and the exception is wrapped.
        try {
            factory.setCatalog(resolveValue(factory.getCatalog()));
            factory.setDefaultUser(resolveValue(factory.getDefaultUser()));
            // Passwords go through resolvePassword, so a password that comes from a variable is
            // Base64-decoded.
            factory.setDefaultPassword(resolvePassword(factory.getDefaultPassword()));
            factory.setUrl(resolveValue(factory.getUrl()));
            resolveProperties(factory.getProperties());
            return factory;
        } catch (Exception exception) {
            throw new ResolutionException(exception);
        }
    }

    /** (non-Javadoc)
   * @see GlobalVariablesResolver#resolveVariables(com.alvitra.service.osf.transports.TransportFactory)
     */
    public TransportFactory resolveVariables(final TransportFactory factory) throws ResolutionException {
        try {
            factory.setDefaultUrl(resolveValue(factory.getDefaultUrl()));
            factory.setDefaultUser(resolveValue(factory.getDefaultUser()));
            factory.setDefaultPassword(resolvePassword(factory.getDefaultPassword()));
            // Each listed factory property is resolved through resolveValue and written back under
            // the same name.
            for (String propName : factory.listFactoryProperties()) {
                factory.setProperty(propName, resolveValue(factory.getProperty(propName)));
            }
            return factory;
        } catch (Exception exception) {
            throw new ResolutionException(exception);
        }
    }

    /** (non-Javadoc)
   * @see com.alvitra.service.osf.globals.GlobalVariablesResolver#resolveVariables(com.alvitra.service.osf.clients.ClientFactory)
     */
    public ClientFactory resolveVariables(final ClientFactory factory) throws ResolutionException {
        // Works like the JDBC and transport overloads: the factory is changed in place and the
        // same instance is returned.
        try {
            factory.setDefaultUser(resolveValue(factory.getDefaultUser()));
            factory.setDefaultPassword(resolvePassword(factory.getDefaultPassword()));
            factory.setUrl(resolveValue(factory.getUrl()));
            for (String propName : factory.listProperties()) {
                factory.setProperty(propName, resolveValue(factory.getProperty(propName)));
            }
            return factory;
        } catch (Exception exception) {
            throw new ResolutionException(exception);
        }
    }

    /**
     * A literal password with no reference or macro comes back exactly as given.
     */
    private String resolvePassword(String password) throws UnresolvedVariableException {
        String resolvedPassword = resolveValue(password);
        // Decoding happens only when resolution changed the text, so a variable or macro that
        // supplies a password must produce Base64 text; the decoded bytes are turned into a String
        // with the platform default charset.
        if (!password.equals(resolvedPassword)) {
            // decode if we changed the value
            resolvedPassword = new String(Base64.decode(resolvedPassword));
        }
        return resolvedPassword;
    }
}
