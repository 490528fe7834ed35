/*
 * Holds the defaults that the reflection converter falls back on when a field is null: one map of
 * per-class defaults, and a second of per-field defaults grouped by the field's declaring class.
 * getDefault asks the field map first and then the class map. A default may be an ordinary object,
 * a string, or an XConstants reserved symbol. Each XSI_NIL default set or removed moves a counter,
 * so isIncludeXmlNsXsi can tell the converter whether the xsi namespace must be declared. The
 * generate-null-fields and omit-null-fields flags are stored here for the converter to read.
 */
package com.alvitra.omf.xml.xstream.converters.reflection;

import com.alvitra.omf.xml.XConstants;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

public class FabricDefaultsProvider {

    /**
     * Keyed by the exact Class object, so a default set for Integer.class is not found for
     * int.class.
     */
    private HashMap<Class, Object> classDefaults = new HashMap<Class, Object>();
    /**
     * Keyed first by declaring class and then by field name, so fields of the same name in a
     * superclass and a subclass keep separate defaults.
     */
    private HashMap<Class, FieldMap> declaringClassView =
        new HashMap<Class, FieldMap>();
    private boolean isGenerateNullFields = false;
    /**
     * Goes up by one on each call that sets XSI_NIL and down by one when a removal returns
     * XSI_NIL; only isIncludeXmlNsXsi reads it.
     */
    private int xsiNilCounter = 0;
    /**
     * When true, isIncludeXmlNsXsi returns false whatever the counter says.
     */
    private boolean isXFragment = false;
    // Omit when field is null during serialization
    private boolean omitNullFields = false;

    /**
     * Seeds zero for the six boxed numeric types, so a null Byte, Short, Integer, Long, Float or
     * Double field falls back to 0 unless a field default is set.
     */
    public FabricDefaultsProvider() {
        setClassDefault(Byte.class, Byte.valueOf((byte)0));
        setClassDefault(Short.class, Short.valueOf((short)0));
        setClassDefault(Integer.class, Integer.valueOf(0));
        setClassDefault(Long.class, Long.valueOf(0L));
        setClassDefault(Float.class, Float.valueOf(0f));
        setClassDefault(Double.class, Double.valueOf(0d));
    }

    public Object getDefault(
        String fieldName,
        Class clazz,
        Class definedIn)
    {
        // For example, an Integer field "count" declared in A with a field default of 5 gives 5;
        // with no field default it falls through to the class default, 0.
        Object defaultValue =
            getFieldDefault(fieldName, clazz, definedIn);
        return defaultValue != null ? defaultValue : getClassDefault(clazz);
    }

    /** Returns a custom default for a given class. */
    public Object getClassDefault(Class clazz) {
        Object result = classDefaults.get(clazz);
        return result;
    }

    /** Sets a custom default value for a class. */
    public <T> void setClassDefault(Class<T> clazz, T value) {
        classDefaults.put(clazz, value);
    }

    /** Sets a custom string default for the class. */
    public void setClassStringDefault(Class clazz, String xmlValue) {
        classDefaults.put(clazz, xmlValue);
    }

    /** Sets a reserved default value for the given class. */
    public void setClassDefault(Class clazz, XConstants value) {
        // Only XSI_NIL moves the counter; other reserved symbols are stored like any other value.
        classDefaults.put(clazz, value);
        if (value == XConstants.XSI_NIL)
            xsiNilCounter++;
    }

    public void removeClassDefault(Class clazz) {
        // remove returns the previous value, so the counter drops only when the removed entry was
        // XSI_NIL; removing an absent class returns null and changes nothing.
        if (classDefaults.remove(clazz) == XConstants.XSI_NIL)
            xsiNilCounter--;
    }

    /** Returns a custom default value for a field. This is either an actual default value
        or a reserved symbol.
    */
    public Object getFieldDefault(
        String fieldName,
        Class clazz,
        Class definedIn)
    {
        // The lookup goes by declaring class and then field name; the type argument takes no part
        // in it.
        FieldMap fMap = declaringClassView.get(definedIn);
        if (fMap != null)
            return fMap.lookupFieldDefault(fieldName);
        return null;
    }

    private void setFieldDefaultObject(
        String fieldName,
        Class clazz,
        Class definedIn,
        Object defaultValue)
    {
        // The per-class FieldMap is created the first time a default is set for that declaring
        // class.
        FieldMap fMap = declaringClassView.get(definedIn);
        if (fMap == null) {
            fMap = new FieldMap();
            declaringClassView.put(definedIn, fMap);
        }
        // FieldMap is a Hashtable, so a null field name or a null value throws
        // NullPointerException here.
        fMap.addField(fieldName, defaultValue);
    }

    public <T> void setFieldDefault(
        String fieldName,
        Class<T> clazz,
        Class definedIn,
        T value)
    {
        setFieldDefaultObject(fieldName, clazz, definedIn, value);
    }

    public void setFieldStringDefault(
        String fieldName,
        Class clazz,
        Class definedIn,
        String value)
    {
        setFieldDefaultObject(fieldName, clazz, definedIn, value);
    }

    public void setFieldDefault(
        String fieldName,
        Class clazz,
        Class definedIn,
        XConstants defaultValue)
    {
        setFieldDefaultObject(fieldName, clazz, definedIn, defaultValue);
        if (defaultValue == XConstants.XSI_NIL)
            xsiNilCounter++;
    }

    public void removeFieldDefault(
        String fieldName,
        Class definedIn)
    {
        FieldMap fMap = declaringClassView.get(definedIn);
        if (fMap != null) {
            // Only a removed XSI_NIL lowers the counter; the FieldMap stays in place even when it
            // is left empty.
            if (fMap.removeField(fieldName) == XConstants.XSI_NIL)
                xsiNilCounter--;
        }
    }

    /** If set, structures which are not present in the XML are automatically generated. */
    public void setGenerateNullFields(boolean value) {
        isGenerateNullFields = value;
    }

    public void setXFragment(boolean value) {
        isXFragment = value;
    }

    public boolean isGenerateNullFields() {
        return isGenerateNullFields;
    }

    public boolean isIncludeXmlNsXsi() {
        // True while at least one XSI_NIL default is registered, unless fragment mode is on.
        return (xsiNilCounter > 0) && !isXFragment;
    }

    public boolean isOmitNullFields() {
        return omitNullFields;
    }

    public void setOmitNullFields(boolean omitNullFields) {
        this.omitNullFields = omitNullFields;
    }

    /**
     * A thin wrapper over Hashtable that holds one declaring class's field defaults by name;
     * getFields enumerates the names.
     */
    class FieldMap extends Hashtable<String, Object> {
        public void addField(String fieldName, Object obj) {
            put(fieldName, obj);
        }

        public Object removeField(String fieldName) {
            return remove(fieldName);
        }

        public Object lookupFieldDefault(String fieldName) {
            return get(fieldName);
        }

        public Enumeration<String> getFields() {
            return keys();
        }
    }
}
