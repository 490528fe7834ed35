/*
 * Keeps a registry of extra properties, each bound to a Java class and reached through named
 * getter and setter methods, and hands out value accessors for them. registerSpecificField checks
 * those methods by reflection and files the entry under its field name. Lookups match a field name
 * together with a class that is the registered class or one of its subclasses.
 * getSpecificFieldAccessor wraps a found entry in a SpecificFieldAccessor, whose resolveType must
 * be called before reading or assigning, because it builds the ValueAccessorByMethodHelper that
 * makes the reflective calls on the parent object's value.
 */
package com.alvitra.sef.evtrigger.function.fields;

import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.accessor.AbstractTransactionalValueAccessor;
import com.alvitra.sef.evtrigger.function.accessor.ValueAccessor;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.types.AbstractObjectType;
import com.alvitra.sef.evtrigger.function.types.Type;
import com.alvitra.sef.evtrigger.function.types.TypeConversionException;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.sef.evtrigger.function.types.ValueConversionException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpecificFieldAccessorsManager {

    /**
     * Plain record of one registered field: owning class, name, value class and getter and setter
     * names, either of which may be null.
     */
    public static class SpecificFieldInfo {

        public Class<?> clazz;
        public String fieldName;
        public Class<?> fieldType;
        public String getMethod;
        public String setMethod;
    }
    /**
     * Maps a field name to the entries of every class registering it, in registration order, so
     * one name may appear on several classes.
     */
    private Map<String, List<SpecificFieldInfo>> specificFields = new HashMap<String, List<SpecificFieldInfo>>();

    /**
     * Only public methods are checked, since Class.getMethod searches public members; when no
     * match exists, that call itself ends registration with NoSuchMethodException.
     */
    public void registerSpecificField(Class<?> clazz, String fieldName, Class<?> fieldType, String getMethod, String setMethod)
            throws Exception {

        // check set method
        if (setMethod != null) {
            if (clazz.getMethod(setMethod, fieldType) == null) {
                throw new Exception("Class '"
                        + clazz.getName()
                        + "' doesn't contain method '"
                        + setMethod
                        + "' with argument of type '"
                        + fieldType.getName() + "'.");
            }
        }

        // check get method
        if (getMethod != null) {
            if (clazz.getMethod(getMethod) == null) {
                throw new Exception("Class '"
                        + clazz.getName()
                        + "' doesn't contain method '" + getMethod + "'.");
            }

            // The getter's return type must equal fieldType exactly; a getter returning Integer
            // does not match an int field.
            if (clazz.getMethod(getMethod).getReturnType() != fieldType) {
                throw new Exception("Class '"
                        + clazz.getName()
                        + "' doesn't contain method '"
                        + getMethod
                        + "' with return type '"
                        + fieldType.getName()
                        + "'.");
            }
        }

        List<SpecificFieldInfo> l = specificFields.get(fieldName);
        if (l == null) {
            l = new ArrayList<SpecificFieldInfo>();
            specificFields.put(fieldName, l);
        } else {
            // check if field is declared already in this class (subclasses allws)
            for (SpecificFieldInfo sfi : l) {
                // Duplicates are found by exact class identity, so the same name on a subclass or
                // superclass is accepted as a separate entry.
                if (sfi.clazz == clazz) {
                    throw new Exception("Duplicate specific field '"
                            + fieldName
                            + "' in class '"
                            + clazz.getName()
                            + "'. Field already registered for class '"
                            + sfi.clazz.getName()
                            + "'.");
                }
            }
        }

        SpecificFieldInfo sfi = new SpecificFieldInfo();
        sfi.clazz = clazz;
        sfi.fieldName = fieldName;
        sfi.fieldType = fieldType;
        sfi.getMethod = getMethod;
        sfi.setMethod = setMethod;

        // Appended at the end, and lookup returns the first assignable entry: if Base and then
        // Derived both register "x", a Derived object gets Base's entry.
        l.add(sfi);
    }

    /**
     * Only AbstractObjectType parents qualify; the semantic class name is loaded through the
     * context, and a missing name or a class that cannot be loaded yields null rather than an
     * error.
     */
    protected SpecificFieldInfo lookupSpecificFieldInfo(Type<?> parentType, String fieldName, TriggerFunctionContext context) {

        // check if this type can contain specific field
        if (parentType instanceof AbstractObjectType) {

            String parentClassName = ((AbstractObjectType) parentType).getSemanticTypeClassName();
            if (parentClassName == null) {
                return null;
            }

            Class<?> parentClass = null;

            try {
                parentClass = context.loadClass(parentClassName);
            } catch (ClassNotFoundException e) {
                return null;
            }

            return lookupSpecificFieldsByFieldNameAndClass(fieldName, parentClass);

        } else {
            return null;
        }
    }

    /**
     * Checks if for object of specified type specific property can be accessed - its set/get method found.
     *
     * @param parentType parent type
     * @param fieldName name of property (field)
     * @param context context
     * @return true if specific accessor for this property createable.
     */
    public boolean existsSpecificFieldAccessor(Type<?> parentType, String fieldName, TriggerFunctionContext context) {
        // Runs the full lookup, class loading included, on every call.
        return (lookupSpecificFieldInfo(parentType, fieldName, context) != null) ? true : false;
    }

    /**
     * The returned accessor has no parent accessor yet, so it must be given one, and resolveType
     * must be called, before any read or assignment.
     */
    public SpecificFieldAccessor getSpecificFieldAccessor(Type<?> parentType, String fieldName, TriggerFunctionContext context) {

        SpecificFieldInfo sfi = lookupSpecificFieldInfo(parentType, fieldName, context);

        if (sfi == null) {
            return null;
        } else {
            return new SpecificFieldAccessor(sfi);
        }
    }

    public SpecificFieldAccessor getSpecificFieldAccessor(ValueAccessor parentValueAccessor, String fieldName, TriggerFunctionContext context) {
        // Looks up by the parent accessor's type, then attaches the parent so that the accessor
        // can read the object whose getter or setter it will call.
        SpecificFieldAccessor accessor = getSpecificFieldAccessor(parentValueAccessor.getType(), fieldName, context);
        if (accessor != null) {
            accessor.setParentValueAccessor(parentValueAccessor);
        }
        return accessor;
    }

    // list all specific fields for specified class
    public List<SpecificFieldInfo> listSpecificFieldsFor(Class<?> clazz) {
        // Collects the entries, under every field name, whose class is clazz or a supertype of it;
        // the order follows HashMap iteration and is not defined.
        List<SpecificFieldInfo> result = new ArrayList<SpecificFieldInfo>();

        for (List<SpecificFieldInfo> l : specificFields.values()) {
            for (SpecificFieldInfo info : l) {
                if (info.clazz.isAssignableFrom(clazz)) {
                    result.add(info);
                }
            }
        }

        return result;
    }

    public SpecificFieldInfo lookupSpecificFieldsByFieldNameAndClass(String fieldName, Class<?> clazz) {

        // With no class, nothing can match.
        if (clazz == null) {
            return null;
        }

        // get list of fields with such name and inspect them
        List<SpecificFieldInfo> l = specificFields.get(fieldName);
        if (l != null && l.size() > 0) {
            for (SpecificFieldInfo info : l) {
                // The first entry in registration order whose class is clazz or a supertype of it
                // wins.
                if (info.clazz.isAssignableFrom(clazz)) {
                    return info;
                }
            }
        }

        return null;
    }

    /**
     * Accessor for one registered field of one parent value: the parent is set after construction,
     * and resolveType creates the reflective helper that onGetValue and onAssignValue delegate to.
     */
    public static class SpecificFieldAccessor extends AbstractTransactionalValueAccessor {

        private SpecificFieldInfo info;
        private Type<?> type;
        private ValueAccessorByMethodHelper valueAccessorByMethodHelper;

        SpecificFieldAccessor(SpecificFieldInfo info) {
            // No parent is known at construction; setParentValueAccessor fills the inherited field
            // later.
            super(null);
            this.info = info;
        }

        public void setParentValueAccessor(ValueAccessor parentValueAccessor) {
            this.parentValueAccessor = parentValueAccessor;
        }

        public void resolveType(TriggerFunctionContext context) throws TypeConversionException {
            // The field type comes from the registered Java class, resolved through the context;
            // the helper then finds the Method objects and throws TypeConversionException when
            // neither one is usable.
            setType(TypeFactory.resolveType(info.fieldType, context));

            // prepare value accessor helper
            valueAccessorByMethodHelper = new ValueAccessorByMethodHelper(
                    info.clazz, info.fieldName, info.fieldType, info.getMethod, info.setMethod);
            valueAccessorByMethodHelper.resolveMethods(context);
        }

        @Override
        protected Object onGetValue(TriggerFunctionContext context) throws ExpressionExecutionException, ValueConversionException {
            return valueAccessorByMethodHelper.onGetValue(parentValueAccessor, context);
        }

        @Override
        protected void onAssignValue(Object value, Type<?> valueType, TriggerFunctionContext context) throws ExpressionExecutionException, ValueConversionException {
            valueAccessorByMethodHelper.onAssign(parentValueAccessor, value, valueType, context);
        }

        @Override
        public Type<?> getType() {
            return type;
        }

        protected void setType(Type<?> type) {
            this.type = type;
        }

        @Override
        public String toString() {
            // Renders as the parent path, a dot and the field name, e.g. order.total.
            return parentValueAccessor.toString() + "." + info.fieldName;
        }

        /**
         * The type is fixed from the registration in resolveType, so there is nothing to resolve
         * at run time.
         */
        @Override
        protected void resolveTypeInRuntime(TriggerFunctionContext context) throws ExpressionExecutionException, ValueConversionException {
        }
    }
}
