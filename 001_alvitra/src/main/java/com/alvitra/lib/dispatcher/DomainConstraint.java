/*
 * Holds a fixed set of allowed values of several kinds and answers whether a candidate value
 * belongs to it. Values live in one HashSet per Java type, with dates kept as epoch milliseconds.
 * Every add or remove updates the shared type field to the single kind present, MIXED, or
 * UNDEFINED. matchesValue sends strings and dates to exact lookups. Numbers go through a
 * cross-type search that probes every numeric set, converting only where the value survives the
 * conversion unchanged. Mutators lock the instance, and clone copies each set so the two objects
 * change independently.
 */
package com.alvitra.lib.dispatcher;

import com.alvitra.lib.utils.Utils;
import com.alvitra.sdo.enums.DomainConstraintType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import static com.alvitra.sdo.enums.DomainConstraintType.*;

/**
 * Fixed set of allowed values.
 */
public class DomainConstraint extends AbstractDataConstraint {
    
    /**
     * Model name reported through getModel.
     */
    public static final String MODEL = "Domain";
    
    /**
     * Kind of values held: UNDEFINED while empty, the single kind when only one set has values,
     * MIXED when two or more do; kept current by onValueAdd and onValueRemove.
     */
    protected DomainConstraintType type = UNDEFINED;
    /**
     * A value is stored only in the set of its own runtime type, so Integer 1 and Long 1 are
     * separate entries; the numeric search below bridges the sets when matching.
     */
    protected HashSet<String> stringValues = new HashSet<>();
    protected HashSet<Byte> byteValues = new HashSet<>();
    protected HashSet<Short> shortValues = new HashSet<>();
    protected HashSet<Integer> intValues = new HashSet<>();
    protected HashSet<Long> longValues = new HashSet<>();
    protected HashSet<Float> floatValues = new HashSet<>();
    protected HashSet<Double> doubleValues = new HashSet<>();
    protected HashSet<BigDecimal> bigDecimalValues = new HashSet<>();
    /**
     * Dates are stored as epoch milliseconds from Date.getTime, so two Date objects for the same
     * instant are one entry, and a Long candidate can match a date.
     */
    protected HashSet<Long> dateValues = new HashSet<>();
    
    
    /**
     * Passing null creates an empty domain whose kind stays UNDEFINED.
     */
    public DomainConstraint(String name, String description, Set<Object> values) {
        super(name, description);
        addValues(values);
    }
    

    /**
     * {@inheritDoc}
     */
    @Override
    public String getModel() {
    	return MODEL;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean matchesValue(Object value) {
        // Strings match only by exact equality against the string set; they are never parsed as
        // numbers.
        if (value instanceof String) {
            return containsStringValue((String) value);
        }
        if (value instanceof Date) {
            return containsDateValue((Date) value);
        }
        // A Long is first tried as epoch milliseconds against the date set, then as a number;
        // other Number subclasses go straight to the numeric search.
        if (value instanceof Number) {
            return ((value instanceof Long) && containsDateValue((Long) value))
                    || containsNumericValue((Number) value);
        }
        // Null and any type other than String, Date or Number is never a member.
        return false;
    }

    /**
     * @return value type of this domain.
     */
    public DomainConstraintType getType() {
        return type;
    }

    /**
     * Adds given values to this domain. Values of unsupported types are ignored.
     */
    public synchronized void addValues(Set<Object> values) {
        // The whole batch runs under this instance's lock; the typed adders are also synchronized
        // but reenter the same monitor, so no other mutator can interleave mid-batch.
        if (values != null) {
            values.forEach(value -> {
                // Dispatch is on runtime type, so a null element is skipped like an unsupported
                // one; each branch uses the typed adder so the kind bookkeeping runs per value.
                if (value instanceof String) {
                    addStringValue((String) value);
                } else if (value instanceof Byte) {
                    addByteValue((Byte) value);
                } else if (value instanceof Short) {
                    addShortValue((Short) value);
                } else if (value instanceof Integer) {
                    addIntValue((Integer) value);
                } else if (value instanceof Long) {
                    addLongValue((Long) value);
                } else if (value instanceof Float) {
                    addFloatValue((Float) value);
                } else if (value instanceof Double) {
                    addDoubleValue((Double) value);
                } else if (value instanceof BigDecimal) {
                    addBigDecimalValue((BigDecimal) value);
                } else if (value instanceof Date) {
                    addDateValue((Date) value);
                }
            });
        }
    }

    /**
     * Removes given values from this domain. Values of unsupported types are ignored.
     */
    public synchronized void removeValues(Set<Object> values) {
        // Each value is removed only from the set of its runtime type, so removing Long 1 leaves
        // an Integer 1 in place.
        if (values != null) {
            values.forEach(value -> {
                if (value instanceof String) {
                    removeStringValue((String) value);
                } else if (value instanceof Byte) {
                    removeByteValue((Byte) value);
                } else if (value instanceof Short) {
                    removeShortValue((Short) value);
                } else if (value instanceof Integer) {
                    removeIntValue((Integer) value);
                } else if (value instanceof Long) {
                    removeLongValue((Long) value);
                } else if (value instanceof Float) {
                    removeFloatValue((Float) value);
                } else if (value instanceof Double) {
                    removeDoubleValue((Double) value);
                } else if (value instanceof BigDecimal) {
                    removeBigDecimalValue((BigDecimal) value);
                } else if (value instanceof Date) {
                    removeDateValue((Date) value);
                }
            });
        }
    }

    /**
     * @return a list of domain values that might not have the same type.
     */
    public List<Object> listValues() {
        // Builds a fresh list on each call in fixed kind order, strings first and dates last;
        // order within one kind follows HashSet iteration and is not defined.
        List<Object> result = new ArrayList<>();
        result.addAll(stringValues);
        result.addAll(byteValues);
        result.addAll(shortValues);
        result.addAll(intValues);
        result.addAll(longValues);
        result.addAll(floatValues);
        result.addAll(doubleValues);
        result.addAll(bigDecimalValues);
        // Dates come back as new Date objects rebuilt from the stored milliseconds, not the
        // instances originally added.
        result.addAll(listDateValues());
        return result;
    }

    /**
     * Add value to this domain.
     */
    public synchronized void addStringValue(String value) {
        // A duplicate leaves the set unchanged but still calls onValueAdd, which keeps the kind
        // because STRING is already recorded.
        stringValues.add(value);
        onValueAdd(STRING);
    }

    /**
     * Remove value from this domain.
     */
    public synchronized void removeStringValue(String value) {
        stringValues.remove(value);
        // Emptiness is read after removal, so removing an absent value from an already empty set
        // still triggers the kind recalculation.
        onValueRemove(STRING, stringValues.isEmpty());
    }

    /**
     * @return true if this domain contains given value.
     */
    public boolean containsStringValue(String value) {
        return stringValues.contains(value);
    }

    /**
     * @return a list of domain values.
     */
    public List<String> listStringValues() {
        return new ArrayList<>(stringValues);
    }


    /**
     * Add value to this domain.
     */
    public synchronized void addByteValue(byte value) {
        // The byte is boxed to Byte, which is distinct from a Short or Integer holding the same
        // number.
        byteValues.add(value);
        onValueAdd(BYTE);
    }

    /**
     * Remove value from this domain.
     */
    public synchronized void removeByteValue(byte value) {
        byteValues.remove(value);
        onValueRemove(BYTE, byteValues.isEmpty());
    }

    /**
     * @return true if this domain contains given value.
     */
    public boolean containsByteValue(byte value) {
        return byteValues.contains(value);
    }

    /**
     * @return a list of domain values.
     */
    public List<Byte> listByteValues() {
        return new ArrayList<>(byteValues);
    }


    /**
     * Add value to this domain.
     */
    public synchronized void addShortValue(short value) {
        shortValues.add(value);
        onValueAdd(SHORT);
    }

    /**
     * Remove value from this domain.
     */
    public synchronized void removeShortValue(short value) {
        shortValues.remove(value);
        onValueRemove(SHORT, shortValues.isEmpty());
    }

    /**
     * @return true if this domain contains given value.
     */
    public boolean containsShortValue(short value) {
        return shortValues.contains(value);
    }

    /**
     * @return a list of domain values.
     */
    public List<Short> listShortValues() {
        return new ArrayList<>(shortValues);
    }


    /**
     * Add value to this domain.
     */
    public synchronized void addIntValue(int value) {
        intValues.add(value);
        onValueAdd(INTEGER);
    }

    /**
     * Remove value from this domain.
     */
    public synchronized void removeIntValue(int value) {
        // HashSet.remove takes an Object, so the int is boxed to Integer and only that Integer
        // entry goes.
        intValues.remove(value);
        onValueRemove(INTEGER, intValues.isEmpty());
    }

    /**
     * @return true if this domain contains given value.
     */
    public boolean containsIntValue(int value) {
        return intValues.contains(value);
    }

    /**
     * @return a list of domain values.
     */
    public List<Integer> listIntValues() {
        return new ArrayList<>(intValues);
    }


    /**
     * Add value to this domain.
     */
    public synchronized void addLongValue(long value) {
        longValues.add(value);
        onValueAdd(LONG);
    }

    /**
     * Remove value from this domain.
     */
    public synchronized void removeLongValue(long value) {
        longValues.remove(value);
        onValueRemove(LONG, longValues.isEmpty());
    }

    /**
     * @return true if this domain contains given value.
     */
    public boolean containsLongValue(long value) {
        return longValues.contains(value);
    }

    /**
     * @return a list of domain values.
     */
    public List<Long> listLongValues() {
        return new ArrayList<>(longValues);
    }


    /**
     * Add value to this domain.
     */
    public synchronized void addFloatValue(float value) {
        floatValues.add(value);
        onValueAdd(FLOAT);
    }

    /**
     * Remove value from this domain.
     */
    public synchronized void removeFloatValue(float value) {
        floatValues.remove(value);
        onValueRemove(FLOAT, floatValues.isEmpty());
    }

    /**
     * @return true if this domain contains given value.
     */
    public boolean containsFloatValue(float value) {
        // Float.equals decides membership, so a stored NaN is found by NaN, and 0.0f and -0.0f are
        // different entries.
        return floatValues.contains(value);
    }

    /**
     * @return a list of domain values.
     */
    public List<Float> listFloatValues() {
        return new ArrayList<>(floatValues);
    }


    /**
     * Add value to this domain.
     */
    public synchronized void addDoubleValue(double value) {
        doubleValues.add(value);
        onValueAdd(DOUBLE);
    }

    /**
     * Remove value from this domain.
     */
    public synchronized void removeDoubleValue(double value) {
        doubleValues.remove(value);
        onValueRemove(DOUBLE, doubleValues.isEmpty());
    }

    /**
     * @return true if this domain contains given value.
     */
    public boolean containsDoubleValue(double value) {
        return doubleValues.contains(value);
    }

    /**
     * @return a list of domain values.
     */
    public List<Double> listDoubleValues() {
        return new ArrayList<>(doubleValues);
    }


    /**
     * Add value to this domain.
     */
    public synchronized void addBigDecimalValue(BigDecimal value) {
        bigDecimalValues.add(value);
        onValueAdd(BIG_DECIMAL);
    }

    /**
     * Remove value from this domain.
     */
    public synchronized void removeBigDecimalValue(BigDecimal value) {
        bigDecimalValues.remove(value);
        onValueRemove(BIG_DECIMAL, bigDecimalValues.isEmpty());
    }

    /**
     * @return true if this domain contains given value.
     */
    public boolean containsBigDecimalValue(BigDecimal value) {
        // BigDecimal equality includes scale, so 2.5 and 2.50 are different entries and this
        // lookup does no normalisation.
        return bigDecimalValues.contains(value);
    }

    /**
     * @return a list of domain values.
     */
    public List<BigDecimal> listBigDecimalValues() {
        return new ArrayList<>(bigDecimalValues);
    }


    /**
     * Add value to this domain.
     */
    public synchronized void addDateValue(Date value) {
        // Only the millisecond instant is kept; a null Date fails at getTime before the set or
        // kind changes.
        dateValues.add(value.getTime());
        onValueAdd(DATE);
    }

    /**
     * Remove value from this domain.
     */
    public synchronized void removeDateValue(Date value) {
        dateValues.remove(value.getTime());
        onValueRemove(DATE, dateValues.isEmpty());
    }

    /**
     * @return true if this domain contains given value.
     */
    public boolean containsDateValue(Date value) {
        // Any Date for the same millisecond matches, whichever object was added.
        return dateValues.contains(value.getTime());
    }

    /**
     * @return a list of domain values.
     */
    public List<Date> listDateValues() {
        // Each call yields new Date objects, so callers mutating them do not alter the domain.
        return dateValues.stream().map(Date::new).collect(Collectors.toList());
    }

    /**
     * Removes all domain values.
     */
    public synchronized void clear() {
        stringValues.clear();
        byteValues.clear();
        shortValues.clear();
        intValues.clear();
        longValues.clear();
        floatValues.clear();
        doubleValues.clear();
        bigDecimalValues.clear();
        dateValues.clear();
        // With every set emptied the kind goes straight back to UNDEFINED, bypassing
        // onValueRemove.
        type = UNDEFINED;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public DomainConstraint clone() {
        // Each set is replaced by a shallow HashSet clone, so adding to or removing from the copy
        // leaves this domain untouched; the stored elements themselves are shared.
        DomainConstraint result = (DomainConstraint) super.clone();
        result.stringValues = (stringValues != null) ? (HashSet<String>) stringValues.clone() : null;
        result.byteValues = (byteValues != null) ? (HashSet<Byte>) byteValues.clone() : null;
        result.shortValues = (shortValues != null) ? (HashSet<Short>) shortValues.clone() : null;
        result.intValues = (intValues != null) ? (HashSet<Integer>) intValues.clone() : null;
        result.longValues = (longValues != null) ? (HashSet<Long>) longValues.clone() : null;
        result.floatValues = (floatValues != null) ? (HashSet<Float>) floatValues.clone() : null;
        result.doubleValues = (doubleValues != null) ? (HashSet<Double>) doubleValues.clone() : null;
        result.bigDecimalValues = (bigDecimalValues != null) ? (HashSet<BigDecimal>) bigDecimalValues.clone() : null;
        result.dateValues = (dateValues != null) ? (HashSet<Long>) dateValues.clone() : null;
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object other) {
    	if (this == other) {
            return true;
        }
        if (other instanceof DomainConstraint) {
            DomainConstraint otherDomain = (DomainConstraint) other;
            // Besides base fields and kind, every per-type set must be equal; since dates compare
            // as milliseconds, domains built from distinct Date objects for the same instants are
            // equal.
            return super.equals(other)
                    && Utils.equalsNullSafe(type, otherDomain.type)
                    && Utils.equalsNullSafe(stringValues, otherDomain.stringValues)
                    && Utils.equalsNullSafe(byteValues, otherDomain.byteValues)
                    && Utils.equalsNullSafe(shortValues, otherDomain.shortValues)
                    && Utils.equalsNullSafe(intValues, otherDomain.intValues)
                    && Utils.equalsNullSafe(longValues, otherDomain.longValues)
                    && Utils.equalsNullSafe(floatValues, otherDomain.floatValues)
                    && Utils.equalsNullSafe(doubleValues, otherDomain.doubleValues)
                    && Utils.equalsNullSafe(bigDecimalValues, otherDomain.bigDecimalValues)
                    && Utils.equalsNullSafe(dateValues, otherDomain.dateValues);
        }
        return false;
    }


    /**
     * Checks a date given as epoch milliseconds.
     */
    boolean containsDateValue(long value) {
        // Used by matchesValue for Long candidates read as epoch milliseconds.
        return dateValues.contains(value);
    }

    /**
     * Checks a number against all numeric value sets, converting it between types.
     */
    private boolean containsNumericValue(Number value) {
        // Each search first probes the candidate's own set. Integer kinds that may not hold the
        // value are reached through range-checked conversion. Wider kinds are probed with the
        // directly widened value.
        try {
            if (value instanceof Byte) {
                return doContainsByteValue((Byte) value);
            }
            if (value instanceof Short) {
                return doContainsShortValue((Short) value);
            }
            if (value instanceof Integer) {
                return doContainsIntValue((Integer) value);
            }
            if (value instanceof Long) {
                return doContainsLongValue((Long) value);
            }
            if (value instanceof Float) {
                return doContainsFloatValue((Float) value);
            }
            if (value instanceof Double) {
                return doContainsDoubleValue((Double) value);
            }
            if (value instanceof BigDecimal) {
                return doContainsBigDecimalValue((BigDecimal) value);
            }
            // Number subclasses outside the seven stored kinds, such as BigInteger, never match.
            return false;
        } catch (ArithmeticException | NumberFormatException exc) {
            return false;
        }
    }

    private boolean doContainsByteValue(Byte value) {
        // Every wider kind holds a byte exactly, so each set is probed with the widened value;
        // BigDecimal.valueOf(long) has scale 0, so byte 5 matches a stored 5 but not 5.0.
        return byteValues.contains(value)
                || shortValues.contains(value.shortValue())
                || intValues.contains(value.intValue())
                || longValues.contains(value.longValue())
                || floatValues.contains(value.floatValue())
                || doubleValues.contains(value.doubleValue())
                || bigDecimalValues.contains(BigDecimal.valueOf(value.byteValue()));
    }

    private boolean doContainsShortValue(Short value) {
        // The byte probe resolves to the Number overload, which range-checks first: short 300 lies
        // outside -128..127, so it is never narrowed to byte 44.
        return shortValues.contains(value)
                || doContainsByteValue(value)
                || intValues.contains(value.intValue())
                || longValues.contains(value.longValue())
                || floatValues.contains(value.floatValue())
                || doubleValues.contains(value.doubleValue())
                || bigDecimalValues.contains(BigDecimal.valueOf(value.shortValue()));
    }

    private boolean doContainsIntValue(Integer value) {
        // Example: int 200 skips the byte set because it exceeds 127, so it cannot wrap to byte
        // -56 and match that; it still reaches the short set, where 200 fits.
        return intValues.contains(value)
                || doContainsByteValue(value)
                || doContainsShortValue(value)
                || longValues.contains(value.longValue())
                || floatValues.contains(value.floatValue())
                || doubleValues.contains(value.doubleValue())
                || bigDecimalValues.contains(BigDecimal.valueOf(value.intValue()));
    }

    private boolean doContainsLongValue(Long value) {
        // Long values that fit narrower integer kinds are also probed there after range checks;
        // float, double and BigDecimal sets get widened values.
        return longValues.contains(value)
                || doContainsByteValue(value)
                || doContainsShortValue(value)
                || doContainsIntValue(value)
                || floatValues.contains(value.floatValue())
                || doubleValues.contains(value.doubleValue())
                || bigDecimalValues.contains(BigDecimal.valueOf(value.longValue()));
    }

    /**
     * A float matches an integer kind only without a fraction: 3.0f converts to int 3 and passes
     * isProperlyConverted, while 2.5f truncates to 2 and is rejected.
     */
    private boolean doContainsFloatValue(Float value) {
        // Widening to double is exact, so 0.1f becomes 0.10000000149011612 and misses a stored
        // double 0.1. For the BigDecimal set trailing zeros are stripped, so 3.0f becomes 3 and
        // matches a stored BigDecimal 3.
        return floatValues.contains(value)
                || doContainsByteValue(value)
                || doContainsShortValue(value)
                || doContainsIntValue(value)
                || doContainsLongValue(value)
                || doubleValues.contains(value.doubleValue())
                || bigDecimalValues.contains(BigDecimal.valueOf(value.floatValue()).stripTrailingZeros());
    }

    private boolean doContainsDoubleValue(Double value) {
        // The float set is reached through a checked conversion: 0.5 narrows to 0.5f exactly and
        // matches a stored 0.5f, while 0.1 narrows to a float that differs from 0.1 and is
        // rejected.
        return doubleValues.contains(value)
                || doContainsByteValue(value)
                || doContainsShortValue(value)
                || doContainsIntValue(value)
                || doContainsLongValue(value)
                || doContainsFloatValue(value)
                || bigDecimalValues.contains(BigDecimal.valueOf(value.doubleValue()).stripTrailingZeros());
    }

    private boolean doContainsBigDecimalValue(BigDecimal value) {
        // Integer sets are probed through the exact conversions, which throw ArithmeticException
        // on a fraction. Float and double sets take the converted value only when its stripped
        // decimal equals the stripped input: 0.10 strips to 0.1 and matches a stored double 0.1.
        return bigDecimalValues.contains(value)
                || doContainsByteValue(value, value::byteValueExact)
                || doContainsShortValue(value, value::shortValueExact)
                || doContainsIntValue(value, value::intValueExact)
                || doContainsLongValue(value, value::longValueExact)
                || doContainsFloatValue(value)
                || doContainsDoubleValue(value);
    }


    /**
     * Range predicates run before each narrowing conversion; bound and candidate are compared as
     * doubles.
     */
    private static final Predicate<Number> BYTE_CHECKER = value -> matchesRange(value, Byte.MIN_VALUE, Byte.MAX_VALUE);
    private static final Predicate<Number> SHORT_CHECKER = value -> matchesRange(value, Short.MIN_VALUE, Short.MAX_VALUE);
    private static final Predicate<Number> INT_CHECKER = value -> matchesRange(value, Integer.MIN_VALUE, Integer.MAX_VALUE);
    private static final Predicate<Number> LONG_CHECKER = value -> matchesRange(value, Long.MIN_VALUE, Long.MAX_VALUE);
    /**
     * Float.MIN_VALUE is the smallest positive float, so the lower bound is -Float.MAX_VALUE; the
     * double bound works the same way, and double 1e40 skips the float set.
     */
    private static final Predicate<Number> FLOAT_CHECKER = value -> matchesRange(value, -Float.MAX_VALUE, Float.MAX_VALUE);
    private static final Predicate<Number> DOUBLE_CHECKER = value -> matchesRange(value, -Double.MAX_VALUE, Double.MAX_VALUE);

    /**
     * Number.byteValue is a narrowing conversion that can wrap out-of-range values, so it depends
     * on the range check in doContainsValue.
     */
    private <T extends Number> boolean doContainsByteValue(Number value) {
        return doContainsByteValue(value, value::byteValue);
    }

    /**
     * Taking the conversion as a supplier lets BigDecimal pass its exact conversion instead of a
     * lossy one.
     */
    private <T extends Number> boolean doContainsByteValue(Number value, Supplier<Byte> valueConverter) {
        return doContainsValue(value, byteValues, BYTE_CHECKER, valueConverter);
    }

    private <T extends Number> boolean doContainsShortValue(Number value) {
        return doContainsShortValue(value, value::shortValue);
    }

    private <T extends Number> boolean doContainsShortValue(Number value, Supplier<Short> valueConverter) {
        return doContainsValue(value, shortValues, SHORT_CHECKER, valueConverter);
    }

    private <T extends Number> boolean doContainsIntValue(Number value) {
        return doContainsIntValue(value, value::intValue);
    }

    private <T extends Number> boolean doContainsIntValue(Number value, Supplier<Integer> valueConverter) {
        return doContainsValue(value, intValues, INT_CHECKER, valueConverter);
    }

    private <T extends Number> boolean doContainsLongValue(Number value) {
        return doContainsLongValue(value, value::longValue);
    }

    private <T extends Number> boolean doContainsLongValue(Number value, Supplier<Long> valueConverter) {
        return doContainsValue(value, longValues, LONG_CHECKER, valueConverter);
    }

    private <T extends Number> boolean doContainsFloatValue(Number value) {
        return doContainsFloatValue(value, value::floatValue);
    }

    private <T extends Number> boolean doContainsFloatValue(Number value, Supplier<Float> valueConverter) {
        return doContainsValue(value, floatValues, FLOAT_CHECKER, valueConverter);
    }

    /**
     * Only BigDecimal candidates reach this overload, via doContainsBigDecimalValue; Double
     * candidates resolve to the Double overload.
     */
    private <T extends Number> boolean doContainsDoubleValue(Number value) {
        return doContainsValue(value, doubleValues, DOUBLE_CHECKER, value::doubleValue);
    }

    private static <T extends Number> boolean doContainsValue(Number value, Set<T> values,
                                                              Predicate<Number> rangeChecker, Supplier<T> converter) {
        // An empty set returns false before any conversion, so exact conversions are not attempted
        // when there is nothing to find.
        if (!values.isEmpty() && rangeChecker.test(value)) {
            T convertedValue = converter.get();
            // The converted value must pass isProperlyConverted and then be present, looked up as
            // the boxed target type.
            return isProperlyConverted(value, convertedValue) && values.contains(convertedValue);
        }
        return false;
    }

    private static <T extends Number> boolean matchesRange(Number value, T min, T max) {
        // Example: Long.MAX_VALUE becomes 2^63 as a double, equal to the converted upper bound, so
        // it passes the long check.
        double doubleValue = value.doubleValue();
        return min.doubleValue() <= doubleValue && doubleValue <= max.doubleValue();
    }

    /**
     * Checks that the converted value still equals the original one, i.e. no precision was lost.
     */
    @SuppressWarnings("FloatingPointEquality")
    private static <T extends Number> boolean isProperlyConverted(Number value, T convertedValue) {
        // Float candidates are converted here only to integer kinds, so the float is compared with
        // the whole number: 7.0f against 7 passes, 7.5f against 7 fails.
        if (value instanceof Float) {
            return (Float) value == convertedValue.longValue();
        }
        if (value instanceof Double) {
            // Converted to float, a double is compared with that float widened back; converted to
            // an integer kind, it is compared with its long value, so 1e18 against
            // 1000000000000000000 passes.
            return (convertedValue instanceof Float) ? (Double) value == convertedValue.floatValue()
                    : (Double) value == convertedValue.longValue();
        }
        if (value instanceof BigDecimal && ((convertedValue instanceof Float) || (convertedValue instanceof Double))) {
            // Integer targets of a BigDecimal are already guarded by the exact conversions, so
            // only float and double targets need this decimal comparison; stripping zeros makes
            // 2.50 and 2.5 equal.
            BigDecimal decimalValue = ((BigDecimal) value).stripTrailingZeros();
            if (convertedValue instanceof Float) {
                return decimalValue.equals(BigDecimal.valueOf(convertedValue.floatValue()).stripTrailingZeros());
            }
            if (convertedValue instanceof Double) {
                return decimalValue.equals(BigDecimal.valueOf(convertedValue.doubleValue()).stripTrailingZeros());
            }
        }
        // Reached for integer candidates, whose range-checked narrowing is exact, and for
        // BigDecimal to integer kinds, whose exact conversions throw instead of losing digits.
        return true;
    }

    /**
     * Updates {@link #type} after adding value.
     */
    private void onValueAdd(DomainConstraintType addedType) {
        // Example: adding a string then an int moves the kind from UNDEFINED to STRING to MIXED; a
        // second string in a STRING domain leaves it STRING.
        if (type == UNDEFINED) {
            type = addedType;
        } else if (type != addedType) {
            type = MIXED;
        }
    }

    /**
     * Updates {@link #type} after removing value.
     */
    private void onValueRemove(DomainConstraintType removedType, boolean lastValue) {
        // lastValue tells whether the set of the removed kind is now empty; while it still has
        // values, the set of non-empty kinds is unchanged.
        if (type == removedType) {
            if (lastValue) {
                type = UNDEFINED;
            }
        } else if (type == MIXED) {
            // An emptied set in a MIXED domain may leave one kind or none, so the kind is
            // recounted over every set, settling on MIXED once a second non-empty set appears.
            if (lastValue) {
                // updateType reads type, so each step builds on the previous result. Example:
                // strings {a} and ints {1}; removing int 1 seeds STRING, the empty sets keep it,
                // and the final kind is STRING.
                type = !(stringValues.isEmpty()) ? STRING : UNDEFINED;
                if (type != MIXED) {
                    type = updateType(byteValues, BYTE);
                }
                if (type != MIXED) {
                    type = updateType(shortValues, SHORT);
                }
                if (type != MIXED) {
                    type = updateType(intValues, INTEGER);
                }
                if (type != MIXED) {
                    type = updateType(longValues, LONG);
                }
                if (type != MIXED) {
                    type = updateType(floatValues, FLOAT);
                }
                if (type != MIXED) {
                    type = updateType(doubleValues, DOUBLE);
                }
                if (type != MIXED) {
                    type = updateType(bigDecimalValues, BIG_DECIMAL);
                }
                if (type != MIXED) {
                    type = updateType(dateValues, DATE);
                }
            }
        }
    }

    /**
     * Keeps the current kind for an empty set, takes this set's kind if none was found yet, and
     * returns MIXED otherwise.
     */
    private <T> DomainConstraintType updateType(Set<T> values, DomainConstraintType valuesType) {
        return values.isEmpty() ? type : (type == UNDEFINED) ? valuesType : MIXED;
    }

}
