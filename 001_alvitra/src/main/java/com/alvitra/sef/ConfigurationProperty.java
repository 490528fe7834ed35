package com.alvitra.sef;

import com.alvitra.lib.utils.StringUtils;

/**
 * A property included in a component's configuration. Consists of a name and a value.
 */
public class ConfigurationProperty implements Cloneable {
    
    
    /**********************************************************
     *                                                        *
     *      Constructors                                      *
     *                                                        *
     **********************************************************/

    protected ConfigurationProperty() {
    }
    /**
     * Construct a new property with a name, label, and description
     * @param name name of the property
     *
     * @throws FabricRuntimeException if an invalid name value was selected
     */
    public ConfigurationProperty(String name, String label, String description) {
        setName(name);
        setLabel(label);
        setDescription(description);
    }
    
    
    
    
    /**********************************************************
     *                                                        *
     *      Instance Variables                                *
     *                                                        *
     **********************************************************/
    
    /** The name of this property */
    private String name = "";
    /** The value contained in this property */
    private Object value = "";
    /** A convenience variable used for gui display of the property */
    private String label = "";
    /** The description of this property */
    private String description = "";
    
    
    
    /**********************************************************
     *                                                        *
     *      General Methods                                   *
     *                                                        *
     **********************************************************/
    
    /**
     * Set the name of this property.
     * Can be used to identify the property.
     * @param name name of the property
     * @throws FabricRuntimeException if an invalid name value was selected
     */
    public void setName(String name) {
        // The name is checked before it is stored, so a rejected name leaves the old name in
        // place. A new property starts with an empty name.
        if (!StringUtils.validateObjectName(name)) {
            throw new FabricRuntimeException("Invalid property name '" + name + "'.");
        }
        this.name = name;
    }
    
    /**
     * Get this property's name.
     * Can be used to identify the property.
     * @return name of the property
     */
    public String getName() {
        return this.name;
    }
    
    /**
     * Set the property's value.
     * @param value property's value
     */
    public void setTextValue(String value) {
        // All three setters share a single Object field, so the last call decides the value's
        // runtime type: String, Long or Boolean after autoboxing. A null text value makes
        // getValueClass return null.
        this.value = value;
    }
    
    /**
     * Set the property's value.
     * @param value property's value
     */
    public void setNumericValue(long value) {
        // The long is stored boxed as a Long, so getValueClass reports Long.class and not a
        // primitive type.
        this.value = value;
    }
    
    /**
     * Set the property's value.
     * @param value property's value
     */
    public void setBooleanValue(boolean value) {
        this.value = value;
    }
    
    /**
     * Get the property's value.
     * @return property's value
     */
    public Object getValue() {
        return this.value;
    }
    
    /**
     * Get the type of value stored in this property
     * @return the value class of this property, or null if there is no value
     */
    public Class getValueClass() {
        return this.value != null ? this.value.getClass() : null;
    }
    
    /**
     * Set the property's label. This is used for GUI display of the property.
     * This field is optional and may be null.
     * @param label property's label
     */
    public void setLabel(String label) {
        this.label = label;
    }
    
    /**
     * Get the property's label. This is used for GUI display of the property.
     * This field is optional and may be null.
     * @return property's label
     */
    public String getLabel() {
        return this.label;
    }
    
    /**
     * Set the property's description. This is used for GUI display of the property.
     * This field is optional and may be null.
     * @param description property's description
     */
    public void setDescription(String description) {
        this.description = description;
    }
    
    /**
     * Get the property's description. This is used for GUI display of the property.
     * This field is optional and may be null.
     * @return property's description
     */
    public String getDescription() {
        return this.description;
    }
    
    
    
    /**********************************************************
     *                                                        *
     *      Object Methods                                    *
     *                                                        *
     **********************************************************/

    @Override
    public ConfigurationProperty clone() {
        try {
            // This makes a shallow copy. The fields are a String and immutable boxed values, so
            // the copy and the original share no state that can be changed.
            return (ConfigurationProperty)super.clone();
        }
        catch (CloneNotSupportedException exception) {
            // This cannot be reached while the class implements Cloneable. It is wrapped unchecked
            // so that callers of clone need not handle a checked exception.
            throw new RuntimeException(exception);
        }
    }
}
