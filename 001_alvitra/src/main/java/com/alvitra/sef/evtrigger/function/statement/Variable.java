/*
 * Holds one named, typed value of a trigger function and governs how it may be assigned and
 * cleared. Every assignment converts the incoming value through the variable's type. The scope
 * sets the rules: a final variable takes one assignment per reset, and a transient variable
 * survives resets without the transient flag and repeated initialization. Clearing a value closes
 * it first when it is Closeable.
 */
package com.alvitra.sef.evtrigger.function.statement;

import com.alvitra.Trace;
import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.accessor.ValueAccessor;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.types.Type;
import com.alvitra.sef.evtrigger.function.types.ValueConversionException;

import java.io.Closeable;
import java.io.IOException;

/**
 * This class is implementation of statement Variable
 */
public class Variable implements ValueAccessor {
    public enum Scope {
        NONE, // no modifiers
        FINAL, // final
        TRANSIENT; // transient
    }

    // Variable type
    private Type<?> type;
    // Variable name
    private String name;
    // Variable value
    private Object value;
    /**
     * Fixed at construction; it decides which assignment and reset rules apply.
     */
    private Scope scope = Scope.NONE;
    /**
     * Tracks assignment separately from the value, because a conversion may legitimately produce
     * null.
     */
    private boolean isInitialized;

    public Variable(Type<?> type, String name) {
        this(type, name, Scope.NONE);
    }

    public Variable(Type<?> type, String name, Scope scope) {
        this.type = type;
        this.name = name;
        this.value = null;
        this.isInitialized = false;
        this.scope = scope;
    }

    @Override
    public Type<?> getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public Scope getScope() {
        return scope;
    }

    @Override
    public void assignValue(Object value, Type<?> valueType,
            TriggerFunctionContext context) throws ValueConversionException,
            ExpressionExecutionException {
        assignValue(value, valueType, context, false);
    }

    public void assignValue(Object value, Type<?> valueType,
            TriggerFunctionContext context, boolean init)
            throws ValueConversionException, ExpressionExecutionException {
        // A final variable can be assigned again only after reset clears this flag.
        if (isFinal() && isInitialized()) {
            throw new ValueConversionException(
                    "Final variable can be initialized only once.");
        }
        // Only initialization is skipped: when a declaration runs again, the old value stays, but
        // a plain assignment (init false) still overwrites it.
        if (isTransient() && isInitialized() && init) {
            return; // an initialized transient variable keeps its value on
                    // repeated initialization
        }
        // For a transient variable reset() does nothing, so the old value is simply replaced.
        reset();
        // If the conversion throws, the variable stays uninitialized with a null value for
        // non-transient scopes, because reset already ran.
        this.value = type.convertValue(value, valueType);
        isInitialized = true;
    }

    /**
     * Later assignments convert through the new type.
     */
    public void narrowResultType(Type<?> type) {
        this.type = type;
    }

    @Override
    public Object getValue(TriggerFunctionContext context)
            throws ValueConversionException, ExpressionExecutionException {
        // The context is not used; the value is null until the first assignment.
        return value;
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    public boolean isFinal() {
        return scope == Scope.FINAL;
    }

    public boolean isTransient() {
        return scope == Scope.TRANSIENT;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        // A final variable named x gives "final " + type name + " x;".
        return (isFinal() ? "final " : (isTransient() ? "transient " : ""))
                + type.getName() + " " + name + ";";
    }

    public void reset() {
        reset(false);
    }

    public void reset(boolean withTransient) {
        // A transient variable is cleared only when withTransient is true; the other scopes are
        // always cleared.
        if (!isTransient() || withTransient) {
            isInitialized = false;

            // Close failures are logged rather than thrown, so the reset still finishes and the
            // value is dropped.
            if (value != null && value instanceof Closeable) {
                try {
                    ((Closeable) value).close();
                } catch (IOException e) {
                    Trace.logError(this,
                            "Failed to close variable '" + this + "'. Cause: "
                                    + e.getMessage());
                }
            }
            value = null;
        }
    }

}
