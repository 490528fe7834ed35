/*
 * Builds objects or arrays at run time for a trigger-function "new" expression. onCompile compiles
 * the argument and size expressions and resolves the target type, rejecting Collection and
 * map-entry types. When a size expression is present, it wraps that type in an array type;
 * otherwise it searches for a matching constructor, retrying with Byte[] argument classes mapped
 * to byte[] and recording that in unwrappBytesArray. evaluate depends on that compiled state: it
 * re-resolves the class, evaluates the arguments, refreshes argumentTypes from the actual values
 * and invokes the constructor by reflection, or for arrays calls Array.newInstance with the size
 * converted to int. onToString renders the expression back as source text.
 */
package com.alvitra.sef.evtrigger.function.fields;

import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.sef.evtrigger.function.Priority;
import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.accessor.ReadOnlyValueAccessor;
import com.alvitra.sef.evtrigger.function.accessor.ValueAccessor;
import com.alvitra.sef.evtrigger.function.expression.AbstractExpression;
import com.alvitra.sef.evtrigger.function.expression.Expression;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.types.ArrayType;
import com.alvitra.sef.evtrigger.function.types.Type;
import com.alvitra.sef.evtrigger.function.types.TypeConversionException;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.sef.evtrigger.function.types.Types;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * Expression to create new object using java constructor.
 *
 */
public class NewExpression extends AbstractExpression {

    /**
     * Type name as written in the expression; onCompile resolves it into the result type, and
     * onToString prints it only while no result type is set.
     */
    private String typeName;
    /**
     * onCompile compiles these in place, replacing each entry with the expression its compile call
     * returns; evaluate evaluates them in list order.
     */
    protected List<AbstractExpression> arguments = new ArrayList<AbstractExpression>();

    /**
     * arguments types is needed also for subclasses
     */
    protected Class<?>[] argumentTypes;

    /**
     * this flag indicates that function contains byte[] and Byte[] while searching of constructor,
     * if true, Byte[] will be replaed by byte[]
     */
    protected boolean unwrappBytesArray = false;

    /**
     * if instance represents expression for array creation - this expr is size of array
     * otherwise it is null
     */
    protected AbstractExpression arraySizeExpression = null;

    /**
     * Only the name is stored here; arguments and an optional array size come through the setters
     * before compiling.
     */
    public NewExpression(String typeName) {
        super(Priority.PRIORITY14);
        this.typeName = typeName;
    }

    /**
     * Sets List of expressions that represent arguments for constructor
     *
     * @param arguments arguments
     */
    public void setArguments(List<AbstractExpression> arguments) {
        // The given list is kept as is, and onCompile writes compiled expressions back into it
        // with set, so it must allow replacement of elements.
        this.arguments = arguments;
    }

    /**
     * A non-null size turns the whole expression into array creation: evaluate and onToString then
     * ignore the constructor arguments, and onCompile skips the constructor check.
     */
    public void setArraySizeExpression(AbstractExpression arraySizeExpression) {
        this.arraySizeExpression = arraySizeExpression;
    }

    public ValueAccessor evaluate(TriggerFunctionContext context)
            throws ExpressionExecutionException {
        try {
            // The class is resolved again on every evaluation from the compiled result type, so
            // onCompile must have run first to set that type and argumentTypes.
            Class<?> clazz = TypeFactory.resolveClass(getResultType(), context);
            if (clazz == null) {
                throw new ExpressionExecutionException("Failed to load class '" + getResultType().getName() + "'.", this);
            }

            if (arraySizeExpression == null) {
                // evaluate arguments
                Object[] argumentValues = new Object[arguments.size()];
                for (int i = 0; i < arguments.size(); i++) {
                    // Only the value of each argument is kept; its class is taken from the runtime
                    // value just below.
                    argumentValues[i] = arguments.get(i).evaluateValueType(context).value;

                    // Mirrors the compile-time choice: when only a byte[] constructor matched, a
                    // Byte[] value is turned into its primitive form before the call.
                    if (unwrappBytesArray) {
                        if (argumentValues[i] != null && argumentValues[i].getClass() == Byte[].class) {
                            argumentValues[i] = TypeFactory.unwrapBoxerValue(argumentValues[i]);
                        }
                    }
                    // A null value has no runtime class, so the class recorded during onCompile
                    // stays in place; a non-null value narrows the lookup to its actual class,
                    // e.g. a String passed where Object was declared.
                    if (argumentValues[i] != null) {
                        argumentTypes[i] = argumentValues[i].getClass();
                    }
                }

                // perform instance creation
                Constructor<?> constructor = ClassUtils.getSatisfiableConstructor(clazz, argumentTypes);
                if (constructor == null) {
                    throw new ExpressionExecutionException("Constructor with specified arguments not found.", this);
                }
                // Lets a non-public constructor returned by the lookup be invoked.
                constructor.setAccessible(true);

                return new ReadOnlyValueAccessor(
                        constructor.newInstance(argumentValues), getResultType());
            } else {
                // NEW ARRAY
                // evaluate size of array
                Expression.ValueTypeResult arraySize = arraySizeExpression.evaluateValueType(context);
                // Guards against a resolved class that is not an array even though onCompile
                // wrapped the result type as an array.
                if (!clazz.isArray()) {
                    throw new ExpressionExecutionException(
                            "Wrong class '" + clazz.getName() + "' for array type '"
                            + getResultType().getName() + "'.", this);
                }
                // The size is converted to int through TypeFactory.INT from whatever type the size
                // expression produced; with n = 3, new String[n] yields a String[3] of nulls,
                // while a negative size makes Array.newInstance throw, and the generic handler
                // below wraps that.
                return new ReadOnlyValueAccessor(
                        Array.newInstance(clazz.getComponentType(), TypeFactory.INT.convertValue(arraySize.value, arraySize.type).intValue())
                        , getResultType());
            }

        } catch (ExpressionExecutionException e) {
            // Rethrown unchanged so that the generic Exception handler below does not wrap an
            // already descriptive message a second time.
            throw e;
        } catch (ClassNotFoundException e) {
            throw new ExpressionExecutionException("Failed to create instance of type '"
                    + getResultType().getName() + "'. Cause: Type is not loaded.", this, e);
        } catch (Exception e) {
            // Covers reflective failures such as an exception thrown inside the constructor,
            // keeping the original as the cause.
            throw new ExpressionExecutionException("Failed to create instance of type '"
                    + getResultType().getName() + "'. Cause: " + e.getMessage(), this, e);
        }
    }

    protected AbstractExpression onCompile(TriggerFunctionContext context)
            throws ExpressionExecutionException {

        // compile arguments
        for (int i = 0; i < arguments.size(); i++) {
            // Compile may return a different expression object, so the list entry is replaced with
            // the result.
            arguments.set(i, arguments.get(i).compile(context));
        }
        if (arraySizeExpression != null) {
            arraySizeExpression = arraySizeExpression.compile(context);
            try {
                // Asks TypeFactory.INT whether the size expression's type can become an int; a
                // TypeConversionException is reported against the size expression itself.
                TypeFactory.INT.canConvert(arraySizeExpression.getResultType());
            } catch (TypeConversionException e) {
                throw new ExpressionExecutionException(e.getMessage(), arraySizeExpression, e);
            }
        }
        // resolve type
        Class<?> clazz = null;
        try {
            Type<?> type = TypeFactory.createType(typeName, context);
            if (type == null) {
                throw new ExpressionExecutionException("Type '" + typeName + "' not found.", this);
            }

            // Identity checks: the shared COLLECTION type, and any type whose kind is ENTRY,
            // cannot be instantiated this way.
            if (type == TypeFactory.COLLECTION) {
                throw new ExpressionExecutionException(
                        "Creation of instance of type 'Collection' not allowed.", this);
            } else if (type != null && type.getType() == Types.ENTRY) {
                throw new ExpressionExecutionException(
                        "Creation of instance of type 'MapEntry' not allowed.", this);
            }

            // For array creation the named type is the element type, so it is wrapped; typeName
            // "int" with a size expression becomes an array type of int.
            if (arraySizeExpression != null) {
                type = TypeFactory.createArrayType(type);
            }

            setResultType(type);

            if (getResultType() == null) {
                throw new ExpressionExecutionException(
                        "Failed to load object of type '" + typeName + "'. Type doesn't exist.", this);
            }

            // load class to be instantiated
            clazz = TypeFactory.resolveClass(getResultType(), context);
            if (clazz == null) {
                throw new ExpressionExecutionException("Failed to load class '" + getResultType().getName() + "'.", this);
            }
        } catch (ClassNotFoundException e) {
            throw new ExpressionExecutionException(
                    "Failed to load object of type '" + typeName + "'. Cause: Type is not loaded.", this, e);
        }

        // in case of expression for array creation - no need to check constructor
        if (arraySizeExpression == null) {
            // look for satisfy constructor
            Constructor<?> c = getSatisfiableConstructor(context, clazz, false);
            // The first search uses the declared argument classes, and only when it fails is a
            // second search made with Byte[] mapped to byte[]; argumentTypes keeps the classes
            // from the last search, and evaluate reuses them.
            if (c == null) {
                // try to get constructor with unwrapped byte arrays
                c = getSatisfiableConstructor(context, clazz, true);
                if (c == null) {
                    throw new ExpressionExecutionException("Constructor with specified arguments not found.", this);
                } else {
                    // Recorded so that evaluate converts Byte[] values to match the byte[]
                    // constructor.
                    unwrappBytesArray = true;
                }
            }
        }

        return this;
    }

    /**
     * Rebuilds the shared argumentTypes array from the compiled result types of the arguments,
     * optionally mapping Byte[] to byte[], and asks ClassUtils for a constructor accepting those
     * classes.
     */
    private Constructor<?> getSatisfiableConstructor(
            TriggerFunctionContext context, Class<?> clazz, boolean unwrappBytesArray)
            throws ExpressionExecutionException {
        argumentTypes = new Class[arguments.size()];
        for (int i = 0; i < arguments.size(); i++) {
            try {
                argumentTypes[i] = TypeFactory.resolveClass(arguments.get(i).getResultType(), context);
                if (unwrappBytesArray) {
                    if (argumentTypes[i] != null && argumentTypes[i] == Byte[].class) {
                        argumentTypes[i] = byte[].class;
                    }
                }
            } catch (ClassNotFoundException e) {
                throw new ExpressionExecutionException("Failed to load object of type '"
                        + arguments.get(i).getResultType().getName() + "'.", this, e);
            }
        }

        return ClassUtils.getSatisfiableConstructor(clazz, argumentTypes);
    }

    /**
     * Nothing is checked here beyond what onCompile already enforces.
     */
    @Override
    public void validate(TriggerFunctionContext context)
            throws ExpressionExecutionException {
    }

    protected void onToString(StringBuilder text) {
        text.append("new ");
        if (arraySizeExpression == null) {
            // Falls back to the raw type name before compilation has set a result type.
            text.append(getResultType() != null ? getResultType().getName() : typeName);
            text.append("(");
            // Arguments are joined with a bare comma, giving e.g. new Foo(a,b).
            for (int i = 0; i < arguments.size(); i++) {
                if (i > 0) {
                    text.append(",");
                }
                arguments.get(i).toString(text);
            }
            text.append(")");
        } else {
            // For arrays the result type is an ArrayType, so the element type name is printed,
            // giving e.g. new int[n].
            text.append(getResultType() != null ? ((ArrayType) getResultType()).getElementType().getName() : typeName);
            text.append("[");
            arraySizeExpression.toString(text);
            text.append("]");
        }
    }
}
