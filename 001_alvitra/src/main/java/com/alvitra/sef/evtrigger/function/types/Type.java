/*
 * Defines the contract every value type of the trigger function language fulfils, with T as the
 * Java class its values convert to. A type names itself, converts values from another declared
 * type and checks, from types alone, whether such a conversion is allowed. It also renders values
 * as escaped or plain text and carries out arithmetic and comparison operators. Each operator
 * pairs a run-time method that takes both operands with their declared types and a validate method
 * that takes only the other operand's type and throws TypeConversionException. Three initializer
 * methods produce Java source text for defaults and construction.
 */
package com.alvitra.sef.evtrigger.function.types;

import com.alvitra.sdo.CloneableObject;
import com.alvitra.sef.evtrigger.function.TriggerFunctionException;

public interface Type<T> extends CloneableObject
{
    /**
     * The kind from the Types enum, which implementations compare when deciding conversions.
     */
    public Types getType();

    public String getName();

    public String getJavaClassName();

    /**
     * valueType is the declared type of value, used for the failure message and, in some types,
     * for checks.
     */
    public T convertValue(Object value, Type<?> valueType)
        throws ValueConversionException;

    /**
     * Returns normally if values of typeFrom may be converted to this type; otherwise throws
     * instead of returning false.
     */
    public void canConvert(Type<?> typeFrom)
        throws TypeConversionException;

    /**
     * This overloads rather than overrides Object.equals, so collections and other callers of
     * equals(Object) never reach it.
     */
    public boolean equals(Type<?> type);

    public String escapeValue(Object value);

    public String toString(Object value);

    /**
     * Each binary operator receives both operands with their own declared types, so the
     * implementation can convert each side before combining them.
     */
    public T sum(Object value1, Type<?> type1, Object value2, Type<?> type2)
        throws ValueConversionException;

    public T minus(Object value1, Type<?> type1, Object value2, Type<?> type2)
        throws ValueConversionException;

    public T mul(Object value1, Type<?> type1, Object value2, Type<?> type2)
        throws ValueConversionException;

    public T divide(Object value1, Type<?> type1, Object value2, Type<?> type2)
        throws ValueConversionException;

    public T degree(Object value1, Type<?> type1, Object value2, Type<?> type2)
        throws ValueConversionException;

    public T negative(Object value, Type<?> type)
        throws ValueConversionException;

    /**
     * Validation counterparts of the operators take only the type of the other operand, so they
     * can run before any value exists.
     */
    public void validateSum(Type<?> type)
        throws TypeConversionException;

    public void validateMinus(Type<?> type)
        throws TypeConversionException;

    public void validateMul(Type<?> type)
        throws TypeConversionException;

    public void validateDivide(Type<?> type)
        throws TypeConversionException;

    public void validateDegree(Type<?> type)
        throws TypeConversionException;

    /**
     * Takes no argument because negation has a single operand, this type itself.
     */
    public void validateNegative()
        throws TypeConversionException;

    public boolean equals(Object value1, Type<?> type1, Object value2, Type<?> type2)
        throws ValueConversionException;

    public boolean lessthan(Object value1, Type<?> type1, Object value2, Type<?> type2)
        throws ValueConversionException;

    public boolean greaterthan(Object value1, Type<?> type1, Object value2, Type<?> type2)
        throws ValueConversionException;

    public boolean lessthanOrEquals(Object value1, Type<?> type1, Object value2, Type<?> type2)
        throws ValueConversionException;

    public boolean greaterthanOrEquals(Object value1, Type<?> type1, Object value2, Type<?> type2)
        throws ValueConversionException;

    public void validateEquals(Type<?> type)
        throws TypeConversionException;

    public void validateLessthan(Type<?> type)
        throws TypeConversionException;

    public void validateGreaterthan(Type<?> type)
        throws TypeConversionException;

    public void validateLessthanOrEquals(Type<?> type)
        throws TypeConversionException;

    public void validateGreaterthanOrEquals(Type<?> type)
        throws TypeConversionException;

    /**
     * Throws the broader TriggerFunctionException rather than TypeConversionException.
     */
    public void validateIterate(Type<?> type) throws TriggerFunctionException;

    /**
     * Each initializer returns Java source text built from the given default; the implementations
     * shown return null when the default is null.
     */
    public String getDefaultInitializer(String defaultValue);

    public String getDefaultObjectInitializer(String defaultValue);

    public String getConstructorInitializer(String objectName, String defaultValue);
}
