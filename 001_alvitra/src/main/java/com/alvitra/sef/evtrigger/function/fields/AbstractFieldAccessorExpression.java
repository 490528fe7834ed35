/*
 * Base for expressions that read or write a named field of the value a parent expression produces.
 * At compile time it checks that the parent yields an object type. When that type names a concrete
 * class, it loads the class, finds the field by reflection and makes the field's type the
 * expression's result type. Plain OBJECT parents, and EVENT parents without a class name, are left
 * for runtime. There AbstractFieldAccessor resolves again against the class of the actual parent
 * value whenever the context reports the class or field as reloaded. The resolved parentClass,
 * field and result type live on the expression and are shared by every accessor it creates.
 */
package com.alvitra.sef.evtrigger.function.fields;

import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.sef.evtrigger.function.Priority;
import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.accessor.AbstractTransactionalValueAccessor;
import com.alvitra.sef.evtrigger.function.accessor.ValueAccessor;
import com.alvitra.sef.evtrigger.function.expression.AbstractExpression;
import com.alvitra.sef.evtrigger.function.expression.AssignableExpression;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.types.AbstractObjectType;
import com.alvitra.sef.evtrigger.function.types.Type;
import com.alvitra.sef.evtrigger.function.types.TypeConversionException;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.sef.evtrigger.function.types.Types;
import com.alvitra.sef.evtrigger.function.types.ValueConversionException;

import java.lang.reflect.Field;

/*package*/ abstract class AbstractFieldAccessorExpression extends AbstractExpression implements AssignableExpression {

    protected AbstractExpression parentExpression;
    protected String fieldName;

    /**
     * In this class these are set only by internalResolveFieldType, and they stay null while
     * resolution is deferred to runtime.
     */
    protected Field field;
    protected Class<?> parentClass;

    public AbstractFieldAccessorExpression(AbstractExpression parentExpression, String fieldName) {
        super(Priority.PRIORITY1);
        this.parentExpression = parentExpression;
        this.fieldName = fieldName;
        // A generic object type until compilation resolves a concrete field type.
        setResultType(
                TypeFactory.createObjectType());
    }

    @Override
    protected AbstractExpression onCompile(TriggerFunctionContext context) throws ExpressionExecutionException {
        Type<?> parentType = parentExpression.getResultType();
        // Parents that do not yield an object type cannot have fields, so compilation fails here.
        if (!(parentType instanceof AbstractObjectType<?> parentObjectType)) {
            throw new ExpressionExecutionException("Failed to access field '" +
                    fieldName + "' for object of type '" + parentType.getName() + "'.", parentExpression);
        }

        // Resolve now unless the parent is a plain OBJECT or an EVENT with no class name. An EVENT
        // with a class name resolves against that class. Any other object type also resolves, and
        // a null class name there fails with the 'not defined' message.
        if (parentObjectType.getType() != Types.OBJECT &&
                ((parentObjectType.getType() != Types.EVENT) || (parentObjectType.getSemanticTypeClassName() != null))) {
            internalResolveFieldType(context, parentObjectType.getSemanticTypeClassName());
        }
        return this;
    }

    private void internalResolveFieldType(TriggerFunctionContext context, String parentClassName) throws ExpressionExecutionException {
        try {
            if (parentClassName == null) {
                throw new TypeConversionException("Type for field '" + parentExpression.toString()
                        + "' not defined.");
            }
            parentClass = context.loadClass(parentClassName);
            field = ClassUtils.getClassField(parentClass, fieldName);
            // Lets later reflective reads and writes reach non-public fields without failing the
            // access check.
            field.setAccessible(true);
            setResultType(TypeFactory.resolveFieldType(field, context));
        } catch (UtilitiesException exception) {
            throw new ExpressionExecutionException("Object '" + parentExpression.toString() +
                    "' of type '" + parentExpression.getResultType().getName()
                    + "' doesn't contain field with name '" + fieldName
                    + "'.", parentExpression, exception);
        } catch (Exception exception) {
            throw new ExpressionExecutionException(
                    "Failed to access field  '" + fieldName + "' in object '" + parentExpression.toString() +
                            "' of type '" + parentExpression.getResultType().getName()
                            + "'. Cause: " + exception.getMessage() + ".", parentExpression, exception);
        }
    }

    @Override
    public void validate(TriggerFunctionContext context) throws ExpressionExecutionException {
        // Delegates to the parent, because the field has no validation step of its own here.
        parentExpression.validate(context);
    }

    abstract class AbstractFieldAccessor extends AbstractTransactionalValueAccessor {

        AbstractFieldAccessor(ValueAccessor parentValueAccessor) {
            super(parentValueAccessor);
        }

        @Override
        public Type<?> getType() {
            // Returns the outer expression's result type, so a runtime re-resolution is also seen
            // through this accessor.
            return getResultType();
        }

        @Override
        protected void resolveTypeInRuntime(TriggerFunctionContext context)
                throws ExpressionExecutionException, ValueConversionException {
            // Parent class or field was changed => resolve field type again
            if ((context.needToReload(parentClass) ||
                    context.needToReload(field))
                    && parentValueAccessor.getValue(context) != null) {
                // Uses the runtime class of the current parent value rather than a declared name,
                // so a reloaded or more specific class is picked up. A null parent value skips
                // re-resolution.
                internalResolveFieldType(context, parentValueAccessor.getValue(context).getClass().getName());
            }
        }
    }
}
