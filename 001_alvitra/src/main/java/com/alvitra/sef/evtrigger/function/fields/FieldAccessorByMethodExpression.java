/*
 * Accesses a field through its getter and setter methods instead of reading it directly. The base
 * class resolves the parent class and the field. This class then derives get/set method names from
 * the field name and lets a ValueAccessorByMethodHelper find and call those methods. For plain
 * OBJECT parents, and EVENT parents without a class name, method resolution waits until runtime.
 * There FieldAccessorByMethod rebuilds the helper when it is missing or reports itself outdated.
 * Like parentClass and field, the helper is kept on the expression and shared by all the accessors
 * evaluate creates.
 */
package com.alvitra.sef.evtrigger.function.fields;

import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.accessor.ValueAccessor;
import com.alvitra.sef.evtrigger.function.expression.AbstractExpression;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.types.EventType;
import com.alvitra.sef.evtrigger.function.types.Type;
import com.alvitra.sef.evtrigger.function.types.TypeConversionException;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.sef.evtrigger.function.types.Types;
import com.alvitra.sef.evtrigger.function.types.ValueConversionException;

public class FieldAccessorByMethodExpression extends AbstractFieldAccessorExpression {

    private String setMethodName;
    private String getMethodName;

    /**
     * Null until methods are resolved, and rebuilt at runtime when it reports that it needs a
     * reload.
     */
    private ValueAccessorByMethodHelper valueAccessorByMethodHelper;

    public FieldAccessorByMethodExpression(AbstractExpression parentExpression, String fieldName) {
        super(parentExpression, fieldName);
        this.setMethodName = getSetterName(fieldName);
        this.getMethodName = getGetterName(fieldName);
    }

    @Override
    public ValueAccessor evaluate(TriggerFunctionContext context)
            throws ExpressionExecutionException {
        // Each evaluation wraps a fresh parent accessor, while the resolved methods stay on the
        // expression.
        return new FieldAccessorByMethod(parentExpression.evaluate(context));
    }


    @Override
    protected AbstractExpression onCompile(TriggerFunctionContext context) throws ExpressionExecutionException {
        // Loads parentClass and field first, because the helper below needs both.
        super.onCompile(context);
        Type<?> parentType = parentExpression.getResultType();
        if (((parentType.getType() == Types.OBJECT) ||
                ((parentType.getType() == Types.EVENT) &&
                        (((EventType) parentType).getSemanticTypeClassName() == null)))) {
            // Field type will be resolved at runtime
            return this;
        }
        // Other parent types reach here only after super.onCompile has resolved the field, since
        // every other path through it throws.
        internalResolveFieldType(context);
        return this;
    }

    private void internalResolveFieldType(TriggerFunctionContext context)
            throws ExpressionExecutionException {
        // Guards the runtime path, where parentClass is still null if no reload has supplied a
        // concrete class.
        if (parentClass == null || fieldName == null) {
            throw new ExpressionExecutionException("Failed to access field  '" +
                    fieldName + "' in null object '" +
                    parentExpression.toString() + "'.", parentExpression);
        }
        valueAccessorByMethodHelper = new ValueAccessorByMethodHelper(parentClass, fieldName,
                field.getType(), getMethodName, setMethodName);
        try {
            valueAccessorByMethodHelper.resolveMethods(context);
        } catch (TypeConversionException exception) {
            throw new ExpressionExecutionException(exception.getMessage(), parentExpression, exception);
        }
    }

    @Override
    protected void onToString(StringBuilder builder) {
        parentExpression.toString(builder);
        builder.append("." + fieldName);
    }

    public static String getGetterName(String fieldName) {
        // Example: 'count' gives 'getCount'. Only the first character is upper-cased, and an empty
        // name makes charAt(0) throw.
        return "get" + Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
    }

    public static String getSetterName(String fieldName) {
        // Same rule as the getter, so 'count' gives 'setCount'.
        return "set" + Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
    }

    class FieldAccessorByMethod extends AbstractFieldAccessor {

        FieldAccessorByMethod(ValueAccessor parentValueAccessor) {
            super(parentValueAccessor);
        }

        @Override
        protected void resolveTypeInRuntime(TriggerFunctionContext context)
                throws ValueConversionException, ExpressionExecutionException {
            // The base step may switch parentClass and field to the runtime value's class before
            // the helper is checked.
            super.resolveTypeInRuntime(context);
            // Accessor methods missing or outdated => resolve them again
            if (valueAccessorByMethodHelper == null ||
                    valueAccessorByMethodHelper.needToReload(context)) {
                internalResolveFieldType(context);
            }
        }

        @Override
        public Object onGetValue(TriggerFunctionContext context)
                throws ValueConversionException, ExpressionExecutionException {
            if (valueAccessorByMethodHelper == null) {
                throw new ExpressionExecutionException("Method for field '" +
                        fieldName + "' is not resolved, parent object: '" +
                        parentValueAccessor.toString() + "'.", parentExpression);
            }
            Object result = valueAccessorByMethodHelper.onGetValue(parentValueAccessor,
                    context);
            if (result != null) {
                // A non-null result narrows the shared result type to the object's actual type. A
                // null result leaves the previous type in place.
                setResultType(TypeFactory.resolveObjectType(result, context));
            }
            return result;
        }

        @Override
        protected void onAssignValue(Object value, Type<?> valueType,
                                     TriggerFunctionContext context)
                throws ValueConversionException, ExpressionExecutionException {
            if (valueAccessorByMethodHelper == null) {
                throw new ExpressionExecutionException("Method for field '" +
                        fieldName + "' is not resolved, parent object: '" +
                        parentValueAccessor.toString() + "'.", parentExpression);
            }
            // Writing is delegated to the helper, together with the value and its declared type.
            valueAccessorByMethodHelper.onAssign(parentValueAccessor, value, valueType, context);
        }

        @Override
        public String toString() {
            return FieldAccessorByMethodExpression.this.toString();
        }
    }


}
