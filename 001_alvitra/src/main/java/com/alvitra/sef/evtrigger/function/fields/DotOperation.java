/*
 * Compiles the dot operator, written 'left.name' or 'left.name(args)', into a dedicated accessor
 * expression that replaces it in the tree. Both operands are compiled first. The left operand's
 * result type then selects the replacement: array length, enum constant, function-unit member,
 * event value, reflective field or method call. Code completion uses the same type-based choice,
 * without the array length case, and merges field and method suggestions for ordinary objects.
 * onCompile never returns this, so DotOperation's own evaluate and validate throw.
 */
package com.alvitra.sef.evtrigger.function.fields;

import com.alvitra.sef.evtrigger.function.Priority;
import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.accessor.ValueAccessor;
import com.alvitra.sef.evtrigger.function.arrays.ArrayLengthAccessorExpression;
import com.alvitra.sef.evtrigger.function.expression.AbstractExpression;
import com.alvitra.sef.evtrigger.function.expression.AssignableExpression;
import com.alvitra.sef.evtrigger.function.expression.Expression;
import com.alvitra.sef.evtrigger.function.expression.ExpressionArgumentsException;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.expression.operation.AbstractBinaryOperationExpression;
import com.alvitra.sef.evtrigger.function.fields.event.EventValueAccessorExpression;
import com.alvitra.sef.evtrigger.function.types.EventType;
import com.alvitra.sef.evtrigger.function.types.FunctionUnitType;
import com.alvitra.sef.evtrigger.function.types.ObjectType;
import com.alvitra.sef.evtrigger.function.types.Type;
import com.alvitra.sef.evtrigger.function.types.TypeConversionException;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.sef.evtrigger.function.types.Types;
import com.alvitra.sef.evtrigger.function.types.ValueConversionException;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.tools.console.autocompletion.CompoundCompleter;

public class DotOperation extends AbstractBinaryOperationExpression
        implements AssignableExpression {

    public DotOperation() {
        super(".", Priority.PRIORITY14, false);
    }

    @Override
    protected void onValidateArguments() throws ExpressionArgumentsException {
        // The right operand must be a FieldMethodAccessExpression carrying a name and, for calls,
        // arguments. Anything else after the dot, such as a literal, is rejected.
        if (!(arguments[1] instanceof FieldMethodAccessExpression)) {
            throw new ExpressionArgumentsException("Dot operations expects field or function name as " +
                    "second argument.", arguments[1]);
        }
    }

    @Override
    protected AbstractExpression onCompile(TriggerFunctionContext context)
            throws ExpressionExecutionException {

        // The left operand is compiled first so its result type is settled; an EnumExpression, for
        // example, reports ENUM only after compiling.
        arguments[0] = arguments[0].compile(context);
        arguments[1] = arguments[1].compile(context);

        FieldMethodAccessExpression fieldMethod = (FieldMethodAccessExpression) arguments[1];

        //we have field or method to access

        Type<?> parentType = arguments[0].getResultType();

        if (parentType == TypeFactory.VOIDTYPE) {
            //cannot calculate field value for void type parent
            throw new ExpressionExecutionException("Cannot access void type '" +
                    arguments[0].toString() + "'.", arguments[0]);
        }

        // parentExpression.length
        if ((parentType.getType() == Types.ARRAY ||
                ((parentType.getType() == Types.OBJECT)
                        && (((ObjectType) parentType).getRealType() != null)
                        && (((ObjectType) parentType).getRealType().getType() == Types.ARRAY)))
                && !fieldMethod.isMethod() && fieldMethod.getFieldName().equals("length")) {
            // Example: for 'items.length', where items is of ARRAY type or is an OBJECT whose real
            // type is ARRAY, a length accessor is produced. 'items.length()' is a method call and
            // falls through to addPropertyAccessor.
            return addArrayLengthAccessor(context);
        } else if (parentType.getType() == Types.ENUM &&
                (arguments[0] instanceof EnumExpression)) {
            // Only an enum type name written on the left, as in 'Color.RED', takes this branch. An
            // enum-typed variable has its members accessed as an ordinary property.
            return addEnumAccessor(context, parentType);
        }

        return addPropertyAccessor(context);
    }

    private AbstractExpression addPropertyAccessor(TriggerFunctionContext context)
            throws ExpressionExecutionException {

        FieldMethodAccessExpression fieldMethod = (FieldMethodAccessExpression) arguments[1];

        Type<?> parentType = arguments[0].getResultType();
        // A function unit handles fields and method calls itself, so the whole
        // FieldMethodAccessExpression is passed on.
        if (parentType instanceof FunctionUnitType) {
            FunctionUnitAccessorExpression accessor = new FunctionUnitAccessorExpression(arguments[0], fieldMethod);
            return accessor;
        }
        if (!fieldMethod.isMethod()) {
            //field accessor
            if (parentType instanceof EventType) {
                // event type
                return new EventValueAccessorExpression(arguments[0], fieldMethod.getFieldName());
            } else {
                // Any non-event parent, including OBJECT types whose class is known only at
                // runtime, goes to the by-name field accessor.
                return new FieldAccessorByNameExpression(arguments[0],
                        fieldMethod.getFieldName());
            }
        } else {
            // method call
            return new MethodAccessorExpression(arguments[0], fieldMethod.getFieldName(),
                    fieldMethod.getArguments());
        }
    }

    private AbstractExpression addEnumAccessor(TriggerFunctionContext context, Type<?> parentType)
            throws ExpressionExecutionException {
        FieldMethodAccessExpression fieldMethod = (FieldMethodAccessExpression) arguments[1];
        // Enum constants are looked up by name only, so any call form after an enum type name
        // fails compilation.
        if (fieldMethod.isMethod()) {
            throw new ExpressionExecutionException("Method call is not allowed for enums.", this);
        }
        // The result type is the enum type, and the constant itself is looked up in that
        // expression's onCompile.
        return new EnumValueAccessorExpression(parentType, fieldMethod.getFieldName());
    }

    private AbstractExpression addArrayLengthAccessor(TriggerFunctionContext context)
            throws ExpressionExecutionException {
        // arguments[0].length => array length accessor
        return new ArrayLengthAccessorExpression(arguments[0]);
    }

    @Override
    public DSLCompletion complete(TriggerFunctionContext context) throws ExpressionExecutionException {

        // Only the left operand is compiled; the right operand holds the partly typed name being
        // completed and is read as is.
        arguments[0] = arguments[0].compile(context);

        FieldMethodAccessExpression fieldMethod = (FieldMethodAccessExpression) arguments[1];

        //we have field or method to access

        Type<?> parentType = arguments[0].getResultType();

        if (parentType == TypeFactory.VOIDTYPE) {
            //cannot calculate field value for void type parent
            throw new ExpressionExecutionException("Cannot access void type '" +
                    arguments[0].toString() + "'.", arguments[0]);
        }

        DSLCompletion result = null;

        if (parentType.getType() == Types.ENUM &&
                (arguments[0] instanceof EnumExpression)) {
            result = new EnumValueAccessorExpression(parentType, fieldMethod.getFieldName())
                    .complete(context);
        } else if (parentType instanceof FunctionUnitType) {
            result = new FunctionUnitAccessorExpression(arguments[0], fieldMethod)
                    .complete(context);
        } else {
            // For events, event-value suggestions are gathered first and then merged below with
            // field and method suggestions, so event parents offer all three kinds.
            if (parentType instanceof EventType) {
                // event type
                result = new EventValueAccessorExpression(arguments[0], fieldMethod.getFieldName(), true)
                        .complete(context);

            }

            // Field suggestions and then method suggestions are folded into one completion keyed
            // by the partial name.
            result = CompoundCompleter.mergeCompletions(fieldMethod.getFieldName(),
                    new FieldAccessorByNameExpression(
                            arguments[0], fieldMethod.getFieldName()).complete(context),
                    result);
            result = CompoundCompleter.mergeCompletions(fieldMethod.getFieldName(),
                    new MethodAccessorExpression(arguments[0], fieldMethod.getFieldName(),
                            fieldMethod.getArguments()).complete(context), result);
        }
        return result;
    }

    @Override
    public ValueAccessor evaluate(TriggerFunctionContext context) throws ExpressionExecutionException {
        // onCompile always replaces this node, so evaluating it directly signals misuse with an
        // unchecked exception rather than ExpressionExecutionException.
        throw methodNotAllowedException("evaluate");
    }

    @Override
    public void validate(TriggerFunctionContext context) throws ExpressionExecutionException {
        throw methodNotAllowedException("validate");
    }

    /**
     * These hooks are required by the binary operation base, and they do no work because the dot
     * is never computed as a binary value.
     */
    @Override
    protected Object onEvaluateResult(Expression.ValueTypeResult firstResult, Expression.ValueTypeResult secondResult, TriggerFunctionContext context)
            throws ExpressionExecutionException, ValueConversionException {
        return null;
    }

    @Override
    protected void onValidate(Type<?> firstType, Type<?> secondType) throws ExpressionExecutionException, TypeConversionException {
    }

    /**
     * RuntimeException is unchecked, so it passes through methods that declare only
     * ExpressionExecutionException.
     */
    protected RuntimeException methodNotAllowedException(String methodName) {
        return new RuntimeException("Method '" + methodName + "' is not allowed in DotOperation.");
    }
}
