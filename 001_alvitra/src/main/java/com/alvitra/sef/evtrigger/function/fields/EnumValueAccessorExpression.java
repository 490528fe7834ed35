/*
 * Resolves 'EnumType.CONSTANT' to the actual Java enum constant and exposes it as a read-only
 * value. Compilation checks that the given type is an EnumType, loads its class through the
 * context and looks the constant up by name, caching it in enumValue. At runtime each
 * EnumValueAccessor returns the cached constant. It looks the constant up again when nothing is
 * cached or when the context reports the enum class as reloaded. Completion loads the same class
 * and offers its constants for the partial name.
 */
package com.alvitra.sef.evtrigger.function.fields;

import com.alvitra.ds.parser.completion.EnumValueCompleter;
import com.alvitra.sef.evtrigger.function.Priority;
import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.accessor.ValueAccessor;
import com.alvitra.sef.evtrigger.function.expression.AbstractExpression;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.types.EnumType;
import com.alvitra.sef.evtrigger.function.types.Type;
import com.alvitra.sef.evtrigger.function.types.ValueConversionException;
import com.alvitra.slex.lang.completion.DSLCompletion;

public class EnumValueAccessorExpression extends AbstractExpression {

    private String enumValueName;
    /**
     * The cached constant, null until the first lookup and replaced whenever the enum class is
     * reloaded.
     */
    private Enum<?> enumValue;

    public EnumValueAccessorExpression(Type<?> enumType, String enumValueName) {
        super(Priority.PRIORITY1);
        this.enumValueName = enumValueName;
        // The result type is the enum type itself, so the constant's value carries that type.
        setResultType(enumType);
    }

    @Override
    public ValueAccessor evaluate(TriggerFunctionContext context)
            throws ExpressionExecutionException {
        return new EnumValueAccessor();
    }


    @Override
    protected AbstractExpression onCompile(TriggerFunctionContext context)
            throws ExpressionExecutionException {
        // This guards the cast in internalInitializeEventValue, because the constructor accepts
        // any Type.
        if (!(getResultType() instanceof EnumType)) {
            throw new ExpressionExecutionException("EnumType only allowed in " +
                    "EnumValueAccessorExpression, but passed '" +
                    getResultType().getName() + "'.", this);
        }
        internalInitializeEventValue(context);
        return this;
    }

    @Override
    public void validate(TriggerFunctionContext context)
            throws ExpressionExecutionException {
    }


    private void internalInitializeEventValue(TriggerFunctionContext context)
            throws ExpressionExecutionException {
        EnumType enumType = (EnumType) getResultType();
        try {
            Class<?> enumClass = context.loadClass(enumType.getSemanticTypeClassName());
            // A semantic type may map to a class that is not an enum, and Enum.valueOf would fail
            // on it.
            if (!enumClass.isEnum()) {
                throw new ExpressionExecutionException("'" +
                        enumType.getSemanticTypeName() + "' is not Enum type.", this);
            }
            try {
                // Enum.valueOf matches the exact, case-sensitive constant name, so 'RED' finds the
                // constant while 'red' fails and is reported as not found.
                enumValue = Enum.valueOf((Class<Enum>) enumClass, enumValueName);
            } catch (Exception exception) {
                throw new ExpressionExecutionException("Value '" +
                        enumValueName + "' not found in enum '" +
                        enumType.getSemanticTypeName() + "'.", this, exception);
            }
        } catch (ClassNotFoundException exception) {
            throw new ExpressionExecutionException("Failed to load enum class '" +
                    enumType.getSemanticTypeClassName() + "'.", this, exception);
        }
    }

    @Override
    public DSLCompletion complete(TriggerFunctionContext context) throws ExpressionExecutionException {

        EnumType enumType = (EnumType) getResultType();
        try {
            Class<?> enumClass = context.loadClass(enumType.getSemanticTypeClassName());
            if (!enumClass.isEnum()) {
                throw new ExpressionExecutionException("'" +
                        enumType.getSemanticTypeName() + "' is not Enum type.", this);
            }

            // Hands the partial constant name typed so far to EnumValueCompleter for this enum
            // class.
            return new EnumValueCompleter((Class) enumClass).complete(enumValueName);

        } catch (ClassNotFoundException exception) {
            throw new ExpressionExecutionException("Failed to load enum class '" +
                    enumType.getSemanticTypeClassName() + "'.", this, exception);
        }
    }

    @Override
    protected void onToString(StringBuilder builder) {
        builder.append(getResultType().getName() + "." + enumValueName);
    }

    class EnumValueAccessor implements ValueAccessor {

        @Override
        public Type<?> getType() {
            return getResultType();
        }

        @Override
        public Object getValue(TriggerFunctionContext context)
                throws ValueConversionException {
            // The lazy re-lookup keeps the returned constant from belonging to a stale class after
            // a reload. Failures are rethrown as ValueConversionException carrying only the
            // message.
            if ((enumValue == null) || (context.needToReload(enumValue.getDeclaringClass()))) {
                try {
                    internalInitializeEventValue(context);
                } catch (ExpressionExecutionException exception) {
                    throw new ValueConversionException(exception.getMessage());
                }
            }
            return enumValue;
        }

        @Override
        public void assignValue(Object value, Type<?> valueType, TriggerFunctionContext context) throws ValueConversionException {
            // Enum constants are fixed, so assignment is always refused.
            throw new ValueConversionException("Assign operation not allowed for enum values.");
        }

        @Override
        public String toString() {
            // Delegates to the expression's text: the type name, a dot and the constant name.
            return EnumValueAccessorExpression.this.toString();
        }
    }
}
