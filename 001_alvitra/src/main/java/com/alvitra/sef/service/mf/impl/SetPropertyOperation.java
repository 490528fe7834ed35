/*
 * Implements the set property command, which changes one property in the stored configuration of
 * the service held in callable. The constructor builds the syntax: a bracketed block holding name
 * = value, where PropertyNameAdviser completes the name from the live configuration.
 * convertDslToSl copies the name and value from the first block line into a Definition and turns
 * the word null into a Java null. invoke reloads the configuration object, walks the name path
 * through getProperty, turns the text into a typed value according to the property type, sets it
 * and saves the object back.
 */
package com.alvitra.sef.service.mf.impl;

import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationFactory;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.runtime.mf.operation.service.PropertyTypeSyntaxes;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.service.ServiceContext;
import com.alvitra.service.osf.config.AbstractFactoryPropertyValue;
import com.alvitra.service.osf.config.ObjectPropertyValue;
import com.alvitra.service.osf.config.ServiceConfigurationProperty;
import com.alvitra.service.osf.config.ServicePropertyType;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.completion.CompletionAdviser;
import com.alvitra.slex.lang.modifier.BlockModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.ExpressionParameter;
import com.alvitra.slex.lang.parameter.StringParameter;
import com.alvitra.slex.lang.value.StatementValueList;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SetPropertyOperation extends AbstractServiceOperation {
    /**
     * Command name.
     */
    public static final String NAME = "set property";
    
    /**
     * Constructs a new set property operation statement.
     */
    public SetPropertyOperation() {
        createDSLSyntax(NAME);
        syntax.setAction("SET PROPERTY");
        // The block holds one compound line made of a name, a literal = and a string value. The
        // name parameter removes [, ], / and . from its delimiters, so paths such as
        // monitors[0]/action or system.settings/memory.size stay one token and reach getProperty
        // unchanged.
        syntax.addModifier(
            new BlockModifier("", "propertyBlockModifier").addModifier(
                new CompoundModifier("propertyCompoundModifier").addParameter(
                    new ExpressionParameter("name").
                        setExcludedDelimiters("[]/.").
                        setCompletionAdviser(new PropertyNameAdviser())
                ).addModifier(
                    new Modifier("=", "equals")
                ).addParameter(
                    new StringParameter("value")
                )
            ).setSyntaxHint(SyntaxHint.SPACE)
        );
        syntax.setDescription("Sets service property value.\n"
            + "For Factory and Object property types factory/object name is set only.\n"
            + "Service should be restarted to apply properties changes.");
        syntax.setExamples("set property ( directories.inbound = '/my/directory' )\n"
            + "set property ( monitors[0]/action = 'drop' )\n"
            + "set property ( system.settings/memory.size = '1024M' )");
    }

    /**
     * Builds candidate property paths for the name parameter from the service configuration
     * carried by the ServiceContext argument. Plain top-level properties are offered by name, and
     * LIST and TABLE properties are expanded into paths. Neither input string nor the session is
     * read, so the same full list comes back whatever has been typed.
     */
    static class PropertyNameAdviser implements CompletionAdviser<ServiceContext> {
        public List<String> getCompletions(
            String uncompleteInput, 
            String input, 
            ServiceContext outp, 
            MFSession context
        ) {
            List<String> out = new ArrayList<String>();
            for (ServiceConfigurationProperty property : 
                outp.getServiceConfiguration().getProperties()) {
                
                switch (property.getType()) {
                    case LIST:
                    case TABLE:
                        addComplexPropertyCompletions(property, out);
                        break;
                    default: {
                        out.add(property.getName());
                    }
                }
            }
            return out;
        }
        
        /**
         * Adds property completions for LIST and TABLE properties.
         * 
         * @param property to get completions for.
         * @param completions list to add completions to.
         */
        @SuppressWarnings("unchecked")
        private void addComplexPropertyCompletions(
            ServiceConfigurationProperty property, 
            List<String> completions
        ) {
            // Types other than LIST and TABLE match no case and add nothing. For a nested property
            // this marks a leaf: the TABLE branch then offers the bare path instead of appending
            // sub-paths.
            switch (property.getType()) {
                case LIST: {
                    Object value = property.getValue();
                    // Each non-null element is expanded recursively and every result is prefixed
                    // with name[i]/. An element that is a plain property produces no results, so
                    // it contributes nothing to the list.
                    if (value instanceof List) {
                        List<ServiceConfigurationProperty> props = 
                            (List<ServiceConfigurationProperty>) value;
                        
                        for (int i = 0; i < props.size(); i++) {
                            ServiceConfigurationProperty innerProp = props.get(i);
                            if (innerProp != null) {
                                List<String> temp = new ArrayList<String>();
                                addComplexPropertyCompletions(innerProp, temp);
                                for (int j = 0; j < temp.size(); j++) {
                                    completions.add(property.getName() + '[' + i + "]/" + temp.get(j));
                                }
                            }
                        }
                    } else {
                        // The value is not a List, for example because it is still unset, so only
                        // the indexed form name[0] is offered.
                        completions.add(property.getName() + "[0]");
                    }
                    break;
                }
                case TABLE: {
                    Object value = property.getValue();
                    if (value instanceof Hashtable) {
                        Hashtable<String, ServiceConfigurationProperty> props = 
                            (Hashtable<String, ServiceConfigurationProperty>) value;
                        
                        // Keys come in Hashtable iteration order, which is unspecified, so entries
                        // from one table appear in no fixed order.
                        for (String key : props.keySet()) {
                            ServiceConfigurationProperty innerProp = props.get(key);
                            if (innerProp != null) {
                                List<String> temp = new ArrayList<String>();
                                addComplexPropertyCompletions(innerProp, temp);
                                // The path includes the entry's own name, so a table t holding a
                                // plain entry a yields t/a. Nested results are appended after that
                                // path.
                                String path = property.getName() + '/' + 
                                    innerProp.getName();
                                if (temp.size() > 0) {
                                    for (int j = 0; j < temp.size(); j++) {
                                        completions.add(path + '/' + temp.get(j));
                                    }
                                } else {
                                    completions.add(path);
                                }
                            }
                        }
                    } else {
                        // A TABLE with no Hashtable value is offered by its bare name.
                        completions.add(property.getName());
                    }
                    break;
                }
                    
            }
        }
        
        /**
         * Completions are reported as case-sensitive.
         */
        public boolean isCaseSensitive() {
            return true;
        }
    }
    
    /**
     * Constructed SL statement
     */
    static class Definition extends AbstractSLStatement {
        /**
         * Property path exactly as typed, resolved later by getProperty.
         */
        String propertyName;
        /**
         * Raw value text, or null when the user typed null in any letter case.
         */
        String propertyValue;
        Definition(String propertyName, String propertyValue) {
            super(NAME);
            this.propertyName = propertyName;
            this.propertyValue = propertyValue;
        }
    }
    
    /**
     * @see com.alvitra.slex.lang.DSLStatement
     */
    public SLStatement convertDslToSl(DSLStatement statement)
        throws ParsingException {
        // Only the first line of the block is read, so any further name = value lines in the same
        // block are ignored.
        final StatementValueList line = statement.getBlock(
            "propertyBlockModifier").getLineByIndex(0);
        String value = line.getParameter("value").getValue();
        // NULL, Null and null all become a Java null, so this command cannot store the literal
        // text null.
        if (value != null && value.equalsIgnoreCase("null")) {
            value = null;
        }
        return new Definition(
            line.getParameter("name").getValue(),
            value
        );
    }
    
    /**
     * @see com.alvitra.sdo.operation.SLStatement
     */
    public SLResponse invoke(
        SLStatement stmt, 
        MFSession session,
        long timeout) throws Exception {
        Definition definition = (Definition) stmt;
        // The configuration object is loaded fresh on every invocation, keyed by the service name
        // and type from callable's configuration. All changes below are made on this copy.
        ServiceConfigurationObject sco = ServiceConfigurationFactory.loadConfigurationObject(
            callable,
            callable.getServiceConfiguration().getServiceName(), 
            callable.getServiceConfiguration().getServiceType(), 
            true
        );
        // getProperty returns null when the final lookup finds nothing, and that produces the
        // does-not-exist error. A malformed path fails inside getProperty with a resolution error
        // instead.
        ServiceConfigurationProperty property = getProperty(sco, definition.propertyName);
        if (property == null) {
            throw new Exception("Property '" + definition.propertyName + 
                "' doesn't exist.");
        }
        
        Object propertyValue = null;        
        // When the syntax for the type is an AbstractPropertySyntax, that syntax parses the text.
        // Any other type falls through to the switch, which accepts only OBJECT and the three
        // factory types.
        PropertyTypeSyntaxes.PropertySyntax propertySyntax = 
            PropertyTypeSyntaxes.getPropertySyntax(property.getType());
        if (propertySyntax instanceof PropertyTypeSyntaxes.AbstractPropertySyntax) {
            propertyValue = ((PropertyTypeSyntaxes.AbstractPropertySyntax) propertySyntax).
                parsePropertyValue(definition.propertyValue);
        } else {
            switch (property.getType()) {
                case LIST:
                    throw new Exception("Use corresponding syntax to set LIST property. " +
                        "See command help and use autocompletion.");
                case TABLE:
                    throw new Exception("Use corresponding syntax to set TABLE property. " +
                        "See command help and use autocompletion.");
                case OBJECT: {
                    // The default serves as the template unless it is null or has an empty object
                    // type, in which case the current value is tried. Example: a default whose
                    // type is "" and a current value of type T give a new value of type T with the
                    // current reference context.
                    ObjectPropertyValue value = 
                            (ObjectPropertyValue) property.getDefault();
                    if (value == null || value.getObjectType().length() == 0) {
                        value = (ObjectPropertyValue) property.getValue();
                    }
                    if (value == null) {
                        throw new Exception("Cannot set object name. " + 
                            "No property default or value was set before and type is unknown.");
                    }
                    // Only the object name comes from the command, while type and reference
                    // context are copied from the template. A null value from convertDslToSl is
                    // passed on as the name.
                    propertyValue = new ObjectPropertyValue(
                        definition.propertyValue,
                        value.getObjectType(),
                        value.getReferenceContext()
                    );
                    break;
                }
                case JDBC_FACTORY:
                case TRANSPORT_FACTORY: 
                case CLIENT_FACTORY: {
                    // Uses the same template choice as OBJECT, but tests the factory type instead
                    // of the object type.
                    AbstractFactoryPropertyValue value = 
                            (AbstractFactoryPropertyValue) property.getDefault();
                    if (value == null || value.getFactoryType().length() == 0) {
                        value = (AbstractFactoryPropertyValue) property.getValue();
                    }
                    if (value == null) {
                        throw new Exception("Cannot set factory name. " + 
                            "No property default or value was set before and type is unknown.");
                    }
                    // The stored value is the template's clone() result with the factory name
                    // replaced, so the template's other settings go into the new value.
                    propertyValue = value.clone();
                    ((AbstractFactoryPropertyValue) propertyValue)
                        .setFactoryName(definition.propertyValue);
                    break;
                }
                // Any other type that has no parsing syntax is rejected, and the message names the
                // type.
                default: throw new Exception(property.getType() + 
                    " property not available for set.");
            }
        }
        
        // setValue changes only the loaded object, so saveConfigurationObject must follow to
        // persist it. The empty response is returned only after the save succeeds.
        property.setValue(propertyValue);
        ServiceConfigurationFactory.saveConfigurationObject(sco);
        return new SLResponse();
    }
    
    /**
     * Searches for property in SCO.
     * 
     * @param sco to get property from.
     * @param propName of property to search for.
     * @return property or null if nothing found.
     * @throws Exception if invalid property syntax was used.
     */
    private ServiceConfigurationProperty getProperty(ServiceConfigurationObject sco, 
        String propName) throws Exception {
        
        // The path is read one segment at a time, splitting on the first '/', and each segment may
        // end in a [key]. Example monitors[0]/action: the first pass finds monitors on the SCO and
        // picks list element 0; the second pass looks up action in that element's Hashtable value.
        ServiceConfigurationProperty property = null;
        String temp = propName;
        try {
            while (temp != null) {
                String name = null;
                String key = null;
                int index = temp.indexOf('/');
                // A '/' only separates when it comes after at least one character, so a leading
                // slash stays part of the name: "/x" is looked up as "/x".
                if (index > 0) {                    
                    name = temp.substring(0, index);
                    temp = temp.substring(index + 1);
                } else {
                    name = temp;
                    temp = null;
                }
                // The same rule applies to '[', which only starts a key after at least one name
                // character. Any text after ']' is dropped, so "a[1]b" gives name a and key 1.
                index = name.indexOf('[');
                if (index > 0) {
                    int keyEnd = name.indexOf(']', index);
                    // A '[' with no following ']' makes the path invalid.
                    if (keyEnd <= 0) {
                        throw new IllegalArgumentException(
                            "Invalid property name format."
                        );
                    }
                    key = name.substring(index + 1, keyEnd);
                    name = name.substring(0, index);
                }
                
                // Every segment after the first must be a direct entry in the previous property's
                // Hashtable value. A List value can only be entered through an [index] key, never
                // by name.
                if (property != null) {
                    Object value = property.getValue();
                    Object tempProp = null;
                    if (value instanceof Hashtable) {
                        tempProp = ((Hashtable) value).get(name);
                    } else {
                        throw new IllegalArgumentException(
                            "Unsupported property '" + name + 
                            "' type, TABLE is expected."
                        );
                    }
                    if (tempProp instanceof ServiceConfigurationProperty) {
                        property = (ServiceConfigurationProperty) tempProp;
                    } else {
                        throw new IllegalArgumentException(
                            "Invalid value of '" + name + "' property."
                        );
                    }
                } else {
                    // The first segment is looked up on the SCO itself and may come back null.
                    property = sco.getProperty(name);
                }
                
                // A key picks a TABLE entry by string or a LIST element by integer index. On any
                // other type it is an error.
                if (key != null) {
                    if (property.getType() == ServicePropertyType.TABLE) {
                        if (property.getValue() instanceof Hashtable) {
                            // A missing table key yields null. When that is the last segment,
                            // invoke reports the property as not existing.
                            property = (ServiceConfigurationProperty) 
                                ((Hashtable) property.getValue()).get(key);
                        } else {
                            throw new IllegalArgumentException(
                                "Table property '" + name + "' value is empty."
                            );
                        }
                    } else if (property.getType() == ServicePropertyType.LIST) {
                        if (property.getValue() instanceof List) {
                            Integer listValueIndex = 0;
                            try {
                                // Spaces around the index are allowed, so "[ 2 ]" reads as index
                                // 2. Anything that is not an integer gives an invalid index error.
                                listValueIndex = Integer.valueOf(key.trim());
                            } catch (NumberFormatException error) {
                                throw new IllegalArgumentException(
                                    "Invalid index " + key + " of list property '" + name + "'."
                                );
                            }
                            // An index outside the list throws IndexOutOfBoundsException, which
                            // the outer catch turns into a resolution error.
                            property = (ServiceConfigurationProperty) 
                                ((List) property.getValue()).get(
                                    listValueIndex.intValue()
                                );
                        } else {
                            throw new IllegalArgumentException(
                                "List property '" + name + "' value is empty."
                            );
                        }
                    } else {
                        throw new IllegalArgumentException(
                            "Unsupported property '" + name + 
                            "' type, TABLE or LIST is expected."
                        );
                    }
                }
            }
            return property;
        } catch (Exception exception) {
            throw new Exception("Unable to resolve property '" + 
                propName + "'. " + exception.getMessage());
        }
    }
}
