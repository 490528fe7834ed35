/*
 * Base for all operator expressions, holding a fixed-size argument array that is filled from the
 * parser's expression stack. setArguments must run first: it pops the operands in reverse so the
 * array keeps source order, and it links parents, sets result type and source span, and runs the
 * subclass argument hook. validate checks each argument and then the operator's types, and
 * evaluate evaluates every argument before computing and wrapping the result read-only. onCompile
 * compiles the arguments and folds the operation into a constant when all of them turned constant.
 */
package com.alvitra.sef.evtrigger.function.expression.operation;

import com.alvitra.sef.evtrigger.function.Priority;
import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.accessor.ReadOnlyValueAccessor;
import com.alvitra.sef.evtrigger.function.accessor.ValueAccessor;
import com.alvitra.sef.evtrigger.function.expression.AbstractExpression;
import com.alvitra.sef.evtrigger.function.expression.ConstantExpression;
import com.alvitra.sef.evtrigger.function.expression.Expression;
import com.alvitra.sef.evtrigger.function.expression.ExpressionArgumentsException;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.types.Type;
import com.alvitra.sef.evtrigger.function.types.TypeConversionException;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.sef.evtrigger.function.types.ValueConversionException;

import java.util.Stack;

/**
 * Base class for the operations. Operation expressions are allowed to have any types
 * including null type. Operations also should handle Types and Values conversions.
 * 
 */
public abstract class AbstractOperationExpression extends AbstractExpression {

    /**
     * The operator's text; it is used in error messages and in onToString between or before the
     * arguments.
     */
    protected String operationName;
    /**
     * Holds the arguments in source order once setArguments has run; the entries are null before
     * that.
     */
    protected AbstractExpression[] arguments;
    private int argumentsCount;
    /**
     * When true, this expression's result type is always read from the first argument, and
     * evaluated results are converted to it.
     */
    private boolean resultTypeAsFirstArgument;

    public AbstractOperationExpression(String operationName, Priority priority, int argumentsCount, boolean resultTypeAsFirstArgument) {
        super(priority);
        this.operationName = operationName;
        this.argumentsCount = argumentsCount;
        // The array size is fixed here; subclasses pass 1 or 2 through the unary and binary bases.
        this.arguments = new AbstractExpression[argumentsCount];
        this.resultTypeAsFirstArgument = resultTypeAsFirstArgument;
    }

    /**
     * Adds arguments and performs their validation. Implementation also is responsible to
     * remove arguments from the stack!
     * 
     * @param arguments
     */
    public void setArguments(Stack<AbstractExpression> arguments) throws ExpressionArgumentsException {
        // If the stack holds too few expressions, nothing is popped; extra entries below the
        // operands stay on the stack for the caller.
        if (arguments.size() < argumentsCount) {
            throw new ExpressionArgumentsException("Binary operation expects two arguments, but passed " + arguments.size() + ".", this);
        }

        // right argument should be popped first before we assign
        for (int i = argumentsCount - 1; i >= 0; i--) {
            // The stack top is the last operand parsed. For two arguments with b on top of a, the
            // first pop gives arguments[1] = b and the second gives arguments[0] = a.
            this.arguments[i] = arguments.pop();
            this.arguments[i].setParentExpression(this);
        }

        if (resultTypeAsFirstArgument) {
            // The result type is taken here as a first value; getResultType re-reads it from the
            // first argument on every call.
            setResultType(this.arguments[0].getResultType());
        }

        // assigns only valid values and only after all arguments and expressions are assigned
        if (this.arguments.length > 1) {
            // The span runs from the first argument's begin to the last argument's end, so for "a
            // + b" it covers a through b.
            setBeginEndPositions(this.arguments[0].getBeginPosition(), this.arguments[argumentsCount - 1].getEndPosition());
        } else {
            // With one argument, only the end moves to the operand's end, and the begin position
            // already set on this expression is kept.
            setEndPosition(this.arguments[0].getEndPosition());
        }

        // The hook runs after arguments, result type and positions are in place; increment and
        // decrement use it to require an assignable argument.
        onValidateArguments();
    }

    /* (non-Javadoc)
     * @see com.alvitra.sef.evtrigger.function.expression.AbstractExpression#getResultType()
     */
    @Override
    public Type<?> getResultType() {
        if (resultTypeAsFirstArgument) {
            // This copies the first argument's current type onto this expression each time, so a
            // type the argument gets after setArguments is picked up.
            this.setResultType(this.arguments[0].getResultType());
            return arguments[0].getResultType();
        }

        return super.getResultType();
    }

    /**
     * By default any argument expressions are accepted.
     */
    protected void onValidateArguments() throws ExpressionArgumentsException {
    };

    /**
     * Evaluates operation and checks parameters before passing them to the abstract
     * onEvaluateResult method
     */
    @Override
    public ValueAccessor evaluate(TriggerFunctionContext context) throws ExpressionExecutionException {
        // this method should be final, additional validation can be performed in the
        // onEvaluateResult abstract method
        Expression.ValueTypeResult[] results = new Expression.ValueTypeResult[arguments.length];

        // evaluates all values
        for (int i = 0; i < arguments.length; i++) {
            // Every argument is evaluated, in order, before the operator's logic runs, so this
            // base never short-circuits.
            results[i] = arguments[i].evaluateValueType(context);
        }

        // This hook runs on the evaluated values before the result is computed and, by its
        // signature, cannot throw checked exceptions.
        onValidateArgumentValues(results);

        try {
            Object result = onEvaluateResult(results, context);

            // A conversion happens only when the result type follows the first argument and
            // differs, by identity, from the first value's runtime type; the result is then
            // converted from that runtime type to the declared type.
            if (resultTypeAsFirstArgument && getResultType() != null
                    && getResultType() != results[0].type) {
                result = getResultType().convertValue(result, results[0].type);
            }

            // The wrapper's type is the declared result type, or the first argument's runtime type
            // when none is set.
            return new ReadOnlyValueAccessor(result, getResultType() != null ? getResultType() : results[0].type);
        } catch (ValueConversionException e) {
            // Only value-conversion failures are reworded here. The message lists the escaped
            // argument values: one value in the singular form for unary operations, two values
            // joined by "and" otherwise.
            String message = "Failed to evaluate '" + operationName + "' operation for argument";

            if (getArgumentsCount() == 1) {
                message += " " + results[0].type.escapeValue(results[0].value) + ".";
            } else {
                message += "s " + results[0].type.escapeValue(results[0].value) + " and " + results[1].type.escapeValue(results[1].value) + ".";
            }

            message += " Cause: " + e.getMessage();
            throw new ExpressionExecutionException(message, this, e);
        }
    }

    /**
     * Performs additional validation of the evaluated parameters before onEvaluateResult
     * will be called.
     * 
     * @param results - evaluated argumentvalues and types.
     */
    protected void onValidateArgumentValues(Expression.ValueTypeResult[] results) {
    }

    /**
     * Must be implemented. This method will be called only after both arguments validated
     * and evaluated.
     * 
     * @param results - evaluated values and types
     * @param context - execution context
     * @return return value object, not ValueAccessor
     */
    protected abstract Object onEvaluateResult(Expression.ValueTypeResult[] results, TriggerFunctionContext context)
            throws ExpressionExecutionException, ValueConversionException;

    /* (non-Javadoc)
     * @see com.alvitra.sef.evtrigger.function.expression.AbstractExpression#onValidate(com.alvitra.sef.evtrigger.function.TriggerFunctionContext)
     */
    @Override
    public void validate(TriggerFunctionContext context) throws ExpressionExecutionException {
        try {
            // The arguments are validated depth-first before this operator, because onValidate
            // reads their settled result types.
            for (AbstractExpression expression : arguments) {
                expression.validate(context);
            }

            // onValidate method is not final, it doesn't have expression specific checks,
            // there is only basic type check using arguments types.
            onValidate(arguments);
        } catch (TypeConversionException e) {
            // Only type-conversion failures are wrapped; an ExpressionExecutionException from an
            // argument or from onValidate propagates unchanged.
            throw new ExpressionExecutionException(e.getMessage(), this, e);
        }
    }

    /**
     * Implement any custom validations here.
     * 
     * @throws ExpressionExecutionException
     */
    protected abstract void onValidate(AbstractExpression[] arguments)
            throws ExpressionExecutionException, TypeConversionException;

    @Override
    protected AbstractExpression onCompile(TriggerFunctionContext context) throws ExpressionExecutionException {
        // Stays true only if every compiled argument is a ConstantExpression, which enables
        // constant folding.
        boolean allConstant = true;

        for (int i = 0; i < arguments.length; i++) {
            // Each argument is compiled and replaced in place, so nested constant sub-operations
            // fold from the bottom up; in (1+2)*3, 1+2 becomes a constant 3 first, and then 3*3
            // can fold in turn.
            arguments[i] = arguments[i].compile(context);
            if (!(arguments[i] instanceof ConstantExpression)) {
                allConstant = false;
            }
        }

        if (allConstant) {
            // Folding evaluates the operation at compile time, so errors such as null-argument
            // checks surface while compiling.
            Expression.ValueTypeResult value = this.evaluateValueType(context);

            // The folded constant keeps this expression's source positions for later error
            // reporting.
            return createConstantExpressionWithClonePositional(value.value, value.type);
        }
        // When any argument is not constant, the same instance is kept, now holding the compiled
        // arguments.
        return this;
    }

    /**
     * results[i] is blamed on arguments[i], so the values must be passed in argument order; the
     * message numbers them from 1.
     */
    protected void checkArgumentsNotNull(final Expression.ValueTypeResult... results) throws ExpressionExecutionException {
        for (int i = 0; i < results.length; i++) {
            if (results[i].value == null) {
                throw new ExpressionExecutionException("Null argument" + (i + 1) + " value is not allowed in '" + operationName + "' operation.",
                        arguments[i]);
            }
        }
    }

    /**
     * argumentNumber is zero-based, while the message shows it one-based, so 0 prints as
     * "argument1".
     */
    protected void checkArgumentValueNotNull(final Expression.ValueTypeResult arg, final int argumentNumber) throws ExpressionExecutionException {
        if (arg.value == null) {
            throw new ExpressionExecutionException("Null argument" + (argumentNumber + 1) + " value is not allowed in '" + operationName + "' operation.",
                    arguments[argumentNumber]);
        }
    }

    protected void checkArgumentValueIsBoolean(final Expression.ValueTypeResult arg, final int argumentNumber) throws ExpressionExecutionException {
        // The null check comes first, so a null value gets the null message rather than the
        // Boolean type message.
        checkArgumentValueNotNull(arg, argumentNumber);

        if (!(arg.value instanceof Boolean)) {
            throw new ExpressionExecutionException("Argument" + (argumentNumber + 1) + " value should be of type 'Boolean'" + " in '" + operationName + "' operation.", arguments[argumentNumber]);
        }
    }

    protected void checkTypesNotNull(final Type<?>... types) throws ExpressionExecutionException {
        for (int i = 0; i < types.length; i++) {
            // The types are compared by identity to the shared NULLTYPE instance; the index maps
            // to arguments[i], as in checkArgumentsNotNull.
            if (types[i] == TypeFactory.NULLTYPE) {
                throw new ExpressionExecutionException("Null argument" + (i + 1) + " value is not allowed in '" + operationName + "' operation.", arguments[i]);
            }
        }
    }

    /**
     * Null types are rejected first, and then each remaining type must be convertible to BOOLEAN,
     * which canConvert reports by throwing.
     */
    protected void checkTypesAreBoolean(final Type<?>... types) throws ExpressionExecutionException {
        checkTypesNotNull(types);

        for (int i = 0; i < types.length; i++) {
            try {
                TypeFactory.BOOLEAN.canConvert(types[i]);
            } catch (TypeConversionException e) {
                throw new ExpressionExecutionException("Argument" + (i + 1) + " should be of type 'Boolean'" + " in '" + operationName + "' operation.", arguments[i]);
            }
        }
    }

    public int getArgumentsCount() {
        return this.argumentsCount;
    }

    /* (non-Javadoc)
     * @see com.alvitra.sef.evtrigger.function.expression.AbstractExpression#onToString(java.lang.StringBuilder)
     */
    @Override
    protected void onToString(StringBuilder sb) {
        // Binary operations print as left, operator, right, and unary operations print the
        // operator before the operand; no spaces or parentheses are added here.
        if (arguments.length > 1) {
            arguments[0].toString(sb);
        }

        sb.append(operationName);

        if (arguments.length > 1) {
            arguments[1].toString(sb);
        } else {
            arguments[0].toString(sb);
        }
    }

}
