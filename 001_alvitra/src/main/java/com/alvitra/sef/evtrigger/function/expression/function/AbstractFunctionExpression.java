package com.alvitra.sef.evtrigger.function.expression.function;

import com.alvitra.sef.evtrigger.function.Priority;
import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.accessor.ReadOnlyValueAccessor;
import com.alvitra.sef.evtrigger.function.accessor.ValueAccessor;
import com.alvitra.sef.evtrigger.function.expression.AbstractExpression;
import com.alvitra.sef.evtrigger.function.expression.Expression;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.types.Type;
import com.alvitra.sef.evtrigger.function.types.TypeConversionException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Function expression "object" that accepts list of arguments and calculates
 * the final result.
 */
public abstract class AbstractFunctionExpression extends AbstractExpression
{

    /**
     * Null until setArguments is called; evaluate and onCompile treat null as a call written
     * without parentheses, but validate and argumentException assume it is set.
     */
    protected List<AbstractExpression> arguments = null;
    /**
     * Rebuilt on every evaluate call, so it holds only the values of the latest evaluation; entry
     * i matches arguments entry i.
     */
    protected List<Expression.ValueTypeResult> argumentsValues = null;
    protected FunctionMetaData metadata;
    private FunctionsUnit functionsUnit;

    /**
     * Constructs function expression with provided meta data.
     *
     * @param metadata
     */
    protected AbstractFunctionExpression(FunctionMetaData metadata)
    {
        // Every function call shares one fixed priority, whatever its result type or argument
        // count.
        super(Priority.PRIORITY12);
        // The declared result type is copied from metadata at construction; subclasses may change
        // it later through setResultType.
        setResultType(metadata.getResultType());
        this.metadata = metadata;
    }

    /**
     * Returns meta data of the function.
     *
     * @return
     */
    public FunctionMetaData getMetaData()
    {
        return metadata;
    }

    /**
     * Returns function name from meta data.
     *
     * @return
     */
    public String getFunctionName()
    {
        return metadata.getFunctionName();
    }

    /**
     * Assigns function source unit.
     *
     * @param functionsUnit
     */
    public void setFunctionsUnit(FunctionsUnit functionsUnit)
    {
        this.functionsUnit = functionsUnit;
    }

    /**
     * Returns source functions unit of the function.
     *
     * @return
     */
    public FunctionsUnit getFunctionsUnit()
    {
        return functionsUnit;
    }

    /**
     * Assigns function arguments.
     *
     * @param arguments
     */
    public void setArguments(List<AbstractExpression> arguments)
    {
        this.arguments = arguments;
    }

    /**
     * Assigns function arguments.
     *
     * @param arguments
     */
    public void setArguments(AbstractExpression... arguments)
    {
        // Arrays.asList gives a fixed-size list backed by the given array, so onCompile may
        // replace entries but nothing may add or remove them.
        this.arguments = Arrays.asList(arguments);
    }

    /**
     * Returns list of function arguments.
     *
     * @return
     */
    public List<AbstractExpression> getArguments()
    {
        return arguments;
    }

    /**
     * Evaluates function arguments and passes them into abstract {@link
     * #onEvaluate(TriggerFunctionContext)} for further processing.
     *
     * @param context
     *     trigger function context
     * @return value accessor of the function calculation result.
     * @throws ExpressionExecutionException
     */
    @Override
    public final com.alvitra.sef.evtrigger.function.accessor.ValueAccessor evaluate(TriggerFunctionContext context) throws ExpressionExecutionException
    {
        // With no argument list, argumentsValues keeps whatever the previous evaluation left (or
        // null), so onEvaluate must not read it in that case.
        if (arguments != null)
        {
            // A fresh list per call, so values from an earlier evaluation never leak into this
            // one.
            argumentsValues = new ArrayList<>();
            for (AbstractExpression argument : arguments)
            {
                // Arguments are evaluated eagerly, left to right, before the function body runs;
                // an exception from any argument stops the rest.
                argumentsValues.add(argument.evaluateValueType(context));
            }
        }
        return onEvaluate(context);
    }

    /**
     * Performs function calculation based on already evaluated arguments.
     *
     * @param context
     *     trigger function context
     * @return value accessor of the function calculation result.
     * @throws ExpressionExecutionException
     */
    protected abstract ValueAccessor onEvaluate(TriggerFunctionContext context) throws ExpressionExecutionException;

    /**
     * Validates types of provided function arguments according to metadata of
     * the function.
     *
     * @param context
     *     trigger function context
     * @throws ExpressionExecutionException
     */
    @Override
    public void validate(TriggerFunctionContext context) throws ExpressionExecutionException
    {
        // The count is checked against the metadata bounds first, so getArgument(i) below is only
        // reached for an index the metadata declares.
        if (arguments.size() >= metadata.getArguments().getMinArgumentsCount() && arguments.size() <= metadata.getArguments().getMaxArgumentsCount())
        {
            // check if all provided arguments can be converted to expected types. 
            for (int i = 0; i < arguments.size(); i++)
            {
                // validate sub expressions
                arguments.get(i).validate(context);

                // validate types of arguments
                boolean isOk = false;
                // An argument passes if any one of its accepted types can convert from the
                // argument's result type; canConvert reports failure by throwing, not by returning
                // false.
                Type[] types = metadata.getArguments().getArgument(i).getTypes();
                for (Type<?> type : types)
                {
                    try
                    {
                        type.canConvert(arguments.get(i).getResultType());
                        isOk = true;
                        break;
                    }
                    catch (TypeConversionException e)
                    {
                        //suppress
                    }
                }
                if (!isOk)
                {
                    StringBuilder message = new StringBuilder();
                    message.append("Invalid type of argument #").append(i + 1).append(" with name '").append(metadata.getArguments().getArgument(i).getName()).append("'");
                    message.append(" in function '" + getFunctionName() + "'. Should be '");
                    for (Type<?> type : metadata.getArguments().getArgument(i).getTypes())
                    {
                        message.append(type.getName()).append(" | ");
                    }
                    // Drops the trailing " | " separator, for example "string | date | " becomes
                    // "string | date".
                    message.setLength(message.length() - 3);
                    message.append("', but found '").append(arguments.get(i).getResultType().getName()).append("'.");
                    throw new ExpressionExecutionException(message.toString(), arguments.get(i));
                }

            }
        }
        else
        {
            String message = "Invalid argument count in function '" + getFunctionName() + "' with signature '" + metadata.getFunctionSignature() + "'. ";
            // Equal bounds mean a fixed arity, for example min = max = 2 gives "Should be 2, but
            // found 3."
            if (metadata.getArguments().getMinArgumentsCount() == metadata.getArguments().getMaxArgumentsCount())
            {
                if (metadata.getArguments().getMinArgumentsCount() == 0)
                {
                    message += "Should be no arguments, ";
                }
                else
                {
                    message += "Should be " + metadata.getArguments().getMinArgumentsCount() + ", ";
                }
            }
            else
            {
                message += "Should be from " + metadata.getArguments().getMinArgumentsCount() + " to " + metadata.getArguments().getMaxArgumentsCount() + ", ";
            }
            message += "but found " + arguments.size() + ".";
            throw new ExpressionExecutionException(message, this);
        }
    }

    /**
     * Precompiles arguments of the function by calling {@link
     * AbstractExpression#compile(TriggerFunctionContext)} on each of them.
     *
     * @param context
     *     trigger function context
     * @return this function expression object
     * @throws ExpressionExecutionException
     */
    @Override
    protected AbstractExpression onCompile(TriggerFunctionContext context) throws ExpressionExecutionException
    {
        // A call without parentheses has nothing to compile, and the expression itself stays as it
        // is.
        if (arguments == null)
        {
            return this;
        }
        for (int i = 0; i < arguments.size(); i++)
        {
            // compile may return a different expression, so each argument slot is replaced with
            // what it returns rather than left as the original.
            arguments.set(i, arguments.get(i).compile(context));
        }
        return this;
    }

    /**
     * Creates read-only value accessor with provided result value type and
     * value.
     *
     * @param value
     *     result value of the function
     * @return
     */
    protected ValueAccessor makeExpressionResult(Object value)
    {
        // The result is tagged with this function's declared result type, not with the runtime
        // class of the value.
        return new ReadOnlyValueAccessor(value, getResultType());
    }

    /**
     * Prints function to the string in the format:
     * unitName.functionName(arg1,arg2,..)
     *
     * @param builder
     *     string builder for serialization
     */
    @Override
    protected void onToString(StringBuilder builder)
    {
        // Requires setFunctionsUnit to have been called; lookupFunction sets it for every instance
        // it returns.
        builder.append(functionsUnit.getType().getName()).append(".").append(getFunctionName());
        // With no argument list the parentheses are left out, so "unit.f" and "unit.f()" print
        // differently.
        if (arguments == null)
        {
            return;
        }
        builder.append("(");
        for (int i = 0; i < arguments.size(); i++)
        {
            if (i > 0)
            {
                builder.append(",");
            }
            builder.append(arguments.get(i));
        }
        builder.append(")");
    }

    /**
     * Validates if argument of the function on provided index is not null.
     *
     * @param index
     *     index of the argument
     * @throws ExpressionExecutionException
     */
    protected void checkArgumentNotNull(int index) throws ExpressionExecutionException
    {
        // Valid only after evaluate has run with a non-null argument list, and only for an index
        // below the number of supplied arguments.
        if (argumentsValues.get(index) == null)
        {
            throw argumentNullException(index);
        }
    }

    /**
     * Returns argument exception "Null value is not allowed."
     *
     * @param index
     *     index of the argument
     * @return
     */
    protected ExpressionExecutionException argumentNullException(int index)
    {
        return argumentException(index, "Null value is not allowed.");
    }


    /**
     * Returns argument exception with specified reason.
     *
     * @param index
     *     index of the argument
     * @return
     */
    protected ExpressionExecutionException argumentException(int index, String message)
    {
        // The argument number in the message is 1-based, so index 0 is reported as "#1". The error
        // is attached to the argument's own expression.
        return new ExpressionExecutionException("Validation of argument #" + (index + 1) + "(" + metadata.getArguments().getArgument(index).getName() + ") failed. " +
                message + "." +
                "\nFunction signature: '" + metadata.getFunctionSignature() + "'.", arguments.get(index));
    }

    /**
     * Default implementation just returns requested type. Override this method
     * in function implementation if more narrow type can be returned.
     *
     * @param type
     *     type which was expected to be generated by function.
     * @return actual type that should be produced by function. Should be
     * equal or narrow {@link Type} than provided requested type.
     */
    public Type<?> narrowTypeFor(Type<?> type)
    {
        // The result must be the given type or a narrower one; callers rely on it never being
        // wider.
        return type;
    }
}
