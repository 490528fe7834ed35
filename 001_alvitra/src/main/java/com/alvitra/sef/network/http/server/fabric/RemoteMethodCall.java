/*
 * Holds a method name and its argument values, and adapts those values to a given list of
 * parameter types. getArgumentClasses reports the runtime class of each argument, and applyTypes
 * converts numeric arguments to the listed types. getArguments and getArgumentClasses turn a null
 * argument array into an empty one. applyTypes and toString use the array directly, so a call
 * built with null arguments relies on one of those getters running first.
 */
package com.alvitra.sef.network.http.server.fabric;

import com.alvitra.sef.evtrigger.function.types.TypeFactory;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * This class contains information about remote method call (method name, arguments).
 */
public class RemoteMethodCall {

    private String methodName;
    private Object[] arguments;

    public RemoteMethodCall(String methodName, Object[] arguments) {
        this.methodName = methodName;
        this.arguments = arguments;
    }

    public String getMethodName() {
        return methodName;
    }

    public void updateMethodName(String newMethodName) {
        methodName = newMethodName;
    }

    public Object[] getArguments() {
        if (arguments == null) {
            arguments = new Object[0];
        }
        return arguments;
    }

    public Class<?>[] getArgumentClasses() {
        if (arguments == null) {
            arguments = new Object[0];
        }

        // Copy into a plain Object[] if arguments is an array of a narrower component type.
        if (arguments.getClass() != Object[].class) {
            // Copying into a real Object[] lets applyTypes store converted values; writing a Long
            // into an Integer[] seen as Object[] would throw ArrayStoreException.
            Object[] newArguments = new Object[arguments.length];
            for (int i = 0; i < arguments.length; i++) {
                newArguments[i] = arguments[i];
            }
            arguments = newArguments;
        }

        Class<?>[] argumentClasses = new Class[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            // A null argument leaves a null entry, since no class can be read from it.
            if (arguments[i] != null) {
                argumentClasses[i] = arguments[i].getClass();
            }
        }
        return argumentClasses;
    }

    public void applyTypes(Class<?>[] methodArgumentTypes) {
        // A count mismatch throws IllegalArgumentException before any argument is changed.
        if (methodArgumentTypes.length != arguments.length) {
            throw new IllegalArgumentException("Types count mismatch.");
        }
        if (arguments.length == 0) {
            return;
        }
        for (int i = 0; i < methodArgumentTypes.length; i++) {
            if (arguments[i] == null) {
                continue;
            }
            Class<?> methodArgumentType = methodArgumentTypes[i];
            // Only arguments whose exact class differs are passed on, and castValueTo returns
            // non-numeric values unchanged.
            if (arguments[i].getClass() != methodArgumentType) {
                arguments[i] = castValueTo(arguments[i], methodArgumentType);
            }
        }
    }

    /**
     * Tries to cast argument value to expected type.
     */
    private Object castValueTo(Object argument, Class<?> type) {
        // Wrapping primitives lets int.class match Integer.class below; a non-numeric target or a
        // non-Number value, such as a String for an int parameter, comes back unchanged.
        type = TypeFactory.wrapPrimitive(type);
        if (!Number.class.isAssignableFrom(type) || !(argument instanceof Number)) {
            return argument;
        }
        if (type == Byte.class) {
            // Narrowing conversions wrap or truncate: a Long 300 cast to Byte gives 44, and a
            // Double 2.9 cast to Integer gives 2.
            return ((Number) argument).byteValue();
        } else if (type == Short.class) {
            return ((Number) argument).shortValue();
        } else if (type == Integer.class) {
            return ((Number) argument).intValue();
        } else if (type == Long.class) {
            return ((Number) argument).longValue();
        } else if (type == Float.class) {
            return ((Number) argument).floatValue();
        } else if (type == Double.class) {
            return ((Number) argument).doubleValue();
        } else if (type == BigDecimal.class) {
            // Going through doubleValue keeps the exact binary value of the double, so a Double
            // 0.1 becomes 0.1000000000000000055511151231257827021181583404541015625; the
            // BigInteger branch drops any fraction through longValue.
            return new BigDecimal(((Number) argument).doubleValue());
        } else if (type == BigInteger.class) {
            return BigInteger.valueOf(((Number) argument).longValue());
        } else {
            return argument;
        }
    }

    @Override
    public String toString() {
        // Prints the argument classes, not their values, for example find(String, null, Integer).
        StringBuilder result = new StringBuilder(methodName);
        result.append("(");
        for (int i = 0; i < arguments.length; i++) {
            if (i != 0) {
                result.append(", ");
            }
            if (arguments[i] == null) {
                result.append("null");
            } else {
                result.append(arguments[i].getClass().getSimpleName());
            }
        }
        result.append(")");
        return result.toString();
    }

}
