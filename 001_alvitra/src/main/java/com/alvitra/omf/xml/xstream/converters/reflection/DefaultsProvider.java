package com.alvitra.omf.xml.xstream.converters.reflection;

import com.alvitra.omf.xml.XConstants;

import java.util.HashMap;

/** Provides custom default values for data fields during unmarshalling. */
public class DefaultsProvider {

    private HashMap<Class, Object> classDefaults = new HashMap<Class, Object>();
    private HashMap<String, HashMap<Class, Object>> fieldDefaults =
        new HashMap<String, HashMap<Class, Object>>();
    private boolean isGenerateNullFields = false;
    /**
     * Number of XSI_NIL defaults currently registered; while above zero the xsi namespace is
     * reported as needed.
     */
    private int xsiNilCounter = 0;

    /**
     * Wrapper number types start with a zero default, so a missing numeric field reads as 0 rather
     * than null.
     */
    public DefaultsProvider() {
        setClassDefault(Byte.class, Byte.valueOf((byte)0));
        setClassDefault(Short.class, Short.valueOf((short)0));
        setClassDefault(Integer.class, Integer.valueOf(0));
        setClassDefault(Long.class, Long.valueOf(0L));
        setClassDefault(Float.class, Float.valueOf(0f));
        setClassDefault(Double.class, Double.valueOf(0d));
    }

    /** Returns a custom default for a given class. */
    public Object getClassDefault(Class clazz) {
        // Null means no default is registered for exactly this class; subclasses and superclasses
        // are not consulted.
        Object result = classDefaults.get(clazz);
        return result;
    }

    /** Sets a custom default value for a class. */
    public <T> void setClassDefault(Class<T> clazz, T value) {
        classDefaults.put(clazz, value);
    }

    /** Sets a custom string default for the class. */
    public void setClassStringDefault(Class clazz, String value) {
        classDefaults.put(clazz, value);
    }

    /** Sets a reserved default value for the given class. */
    public void setClassDefault(Class clazz, XConstants value) {
        classDefaults.put(clazz, value);
        if (value == XConstants.XSI_NIL)
            xsiNilCounter++;
    }

    public void removeClassDefault(Class clazz) {
        // The counter drops only if the removed entry was XSI_NIL, keeping it in step with
        // registrations.
        if (classDefaults.remove(clazz) == XConstants.XSI_NIL)
            xsiNilCounter--;
    }

    /** Returns a custom default value for a field. This is either an actual default value
        or a reserved symbol.
    */
    public Object getFieldDefault(String fieldName, Class clazz) {
        // Defaults are keyed by field name first, then by field type, so equal names in different
        // classes share one entry.
        HashMap<Class, Object> byClass = fieldDefaults.get(fieldName);
        if (byClass != null)
            return byClass.get(clazz);
        return null;
    }

    private void setFieldDefaultObject(String fieldName, Class clazz, Object value) {
        HashMap<Class, Object> byClass = fieldDefaults.get(fieldName);
        if (byClass == null) {
            byClass = new HashMap<Class, Object>();
            fieldDefaults.put(fieldName, byClass);
        }
        byClass.put(clazz, value);
    }

    public <T> void setFieldDefault(String fieldName, Class<T> clazz, T value) {
        setFieldDefaultObject(fieldName, clazz, value);
    }

    public void setFieldStringDefault(String fieldName, Class clazz, String value) {
        setFieldDefaultObject(fieldName, clazz, value);
    }

    public void setFieldDefault(String fieldName, Class clazz, XConstants value) {
        setFieldDefaultObject(fieldName, clazz, value);
        if (value == XConstants.XSI_NIL)
            xsiNilCounter++;
    }

    public void removeFieldDefault(String fieldName, Class clazz) {
        HashMap<Class, Object> byClass = fieldDefaults.get(fieldName);
        if (byClass != null) {
            if (byClass.remove(clazz) == XConstants.XSI_NIL)
                xsiNilCounter--;
        }
    }

    /**
     * Drops every type entry for the field without adjusting the nil counter, even if one of them
     * was XSI_NIL.
     */
    public void removeFieldDefault(String fieldName) {
        fieldDefaults.remove(fieldName);
    }

    /** If set, structures which are not present in the XML are automatically generated. */
    public void setGenerateNullFields(boolean value) {
        isGenerateNullFields = value;
    }

    public boolean isGenerateNullFields() {
        return isGenerateNullFields;
    }

    /**
     * True while at least one XSI_NIL default is registered.
     */
    public boolean isIncludeXmlNsXsi() {
        return xsiNilCounter > 0;
    }
}
