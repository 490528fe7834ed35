/*
 * Reads and writes one named property through a getter and a setter found by reflection on a given
 * class. resolveMethods must run first: it resolves the value type, looks up both methods, and
 * fails when neither is usable. onGetValue and onAssign then check that the method exists and,
 * while access rights are enforced, that it is public. Each evaluates the parent accessor to
 * obtain the target object, invokes the method on it, and reports every failure as a
 * ValueConversionException. needToReload asks the context whether any cached class or method has
 * gone stale.
 */
package com.alvitra.sef.evtrigger.function.fields;

import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.accessor.ValueAccessor;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.types.Type;
import com.alvitra.sef.evtrigger.function.types.TypeConversionException;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.sef.evtrigger.function.types.ValueConversionException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

class ValueAccessorByMethodHelper {

    private Class<?> clazz;
    private Class<?> valueType;
    private String fieldName;
    private String setMethodName;
    private String getMethodName;
    private Type<?> type;
    private Method setMethod;
    private Method getMethod;
    /**
     * The constructor sets this to true, so non-public getters and setters are rejected unless it
     * is turned off.
     */
    private boolean useJavaMethodAccessRights = true;

    ValueAccessorByMethodHelper(Class<?> clazz, String fieldName, Class<?> valueType, String getMethodName, String setMethodName) {
        this.clazz = clazz;
        this.valueType = valueType;
        this.fieldName = fieldName;
        this.setMethodName = setMethodName;
        this.getMethodName = getMethodName;

        setUseJavaMethodAccessRights(true);
    }

    public void resolveMethods(TriggerFunctionContext context) throws TypeConversionException {
        // resolve value type
        this.type = TypeFactory.resolveType(valueType, context);

        if (setMethodName != null) {
            // The setter must take exactly one parameter of valueType, and the getter must take
            // none.
            setMethod = ClassUtils.getDeclaredOrInheritedMethod(clazz, setMethodName, new Class<?>[]{valueType}, false);
        }

        if (getMethodName != null) {
            getMethod = ClassUtils.getDeclaredOrInheritedMethod(clazz, getMethodName, new Class<?>[]{}, false);
        }

        // no get and set methods
        if (setMethod == null && (getMethod == null || getMethod.getReturnType() != valueType)) {
            // Thrown only when there is no setter and no getter returning exactly valueType, so a
            // read-only or a write-only field is accepted.
            throw new TypeConversionException("There are no get/set methods found for field '" + fieldName + "'.");
        }
    }

    public Object onGetValue(ValueAccessor parentValueAccessor, TriggerFunctionContext context) throws ValueConversionException, ExpressionExecutionException {

        if (getMethod == null) {
            throw new ValueConversionException("There is no get method for field '" + fieldName + "' in object '" + parentValueAccessor.toString() + "'.");
        }

        // Checked before the parent is evaluated, so a rights failure is reported without touching
        // the parent value.
        if ((isUseJavaMethodAccessRights() && !Modifier.isPublic(getMethod.getModifiers())) || getMethod == null) {
            throw new ValueConversionException("There is no rights to get '" + fieldName + "' in object '" + parentValueAccessor.toString() + "'.");
        }

        getMethod.setAccessible(true);

        // The parent is evaluated on each read, so the getter runs against the current object.
        Object parentValue = parentValueAccessor.getValue(context);

        if (parentValue == null) {
            throw new ValueConversionException("Failed to access field '" + fieldName + "' in null object '" + parentValueAccessor.toString() + "'.");
        }

        try {
            // Any failure, an exception thrown by the getter included, becomes a
            // ValueConversionException that carries only the message text.
            return getMethod.invoke(parentValue);
        } catch (Exception e) {
            throw new ValueConversionException("Failed to access field '" + fieldName
                    + "' by calling method '" + getMethodName + "' in object '"
                    + parentValueAccessor.toString() + "' of type '" + parentValue.getClass() + "'."
                    + " Cause: " + e.getMessage());
        }
    }

    public void onAssign(ValueAccessor parentValueAccessor, Object value, Type<?> valueType, TriggerFunctionContext context)
            throws ValueConversionException, ExpressionExecutionException {
        if (setMethod == null) {
            throw new ValueConversionException("There is no set method for field '" + fieldName + "' in object '" + parentValueAccessor.toString() + "'.");
        }
        if ((isUseJavaMethodAccessRights() && !Modifier.isPublic(setMethod.getModifiers())) || setMethod == null) {
            throw new ValueConversionException("There are no rights to set '" + fieldName + "' in object '" + parentValueAccessor.toString() + "'.");
        }
        setMethod.setAccessible(true);

        // get value of parent object
        Object parentValue = parentValueAccessor.getValue(context);

        if (parentValue == null) {
            throw new ValueConversionException("Failed to set field '" + fieldName + "' in null object '" + parentValueAccessor.toString() + "'.");
        }

        try {
            // The value is first converted from its own type to the field's resolved type, then
            // adapted to the setter's declared parameter class before the call.
            setMethod.invoke(parentValue, TypeFactory.wrapUnwrapValue(setMethod.getParameterTypes()[0], type.convertValue(value, valueType)));
        } catch (ValueConversionException exc) {
            // Conversion failures keep their own message, while other throwables are rewrapped
            // below.
            throw exc;
        } catch (Throwable exc) {
            if (exc instanceof InvocationTargetException) {
                // An exception raised inside the setter arrives wrapped in
                // InvocationTargetException, so its cause is used to report the setter's own
                // message.
                exc = exc.getCause();
            }

            throw new ValueConversionException("Failed to set field '" + fieldName + "' in object '" + parentValueAccessor.toString() + ". Cause: " + exc.getMessage());
        }
    }

    public boolean isUseJavaMethodAccessRights() {
        return useJavaMethodAccessRights;
    }

    public void setUseJavaMethodAccessRights(boolean useJavaMethodAccessRights) {
        this.useJavaMethodAccessRights = useJavaMethodAccessRights;
    }

    public boolean needToReload(TriggerFunctionContext context) {
        // True when the context flags the owning class, the value class or either cached method as
        // needing a reload.
        return context.needToReload(clazz)
                || context.needToReload(valueType)
                || context.needToReload(setMethod)
                || context.needToReload(getMethod);
    }
}
