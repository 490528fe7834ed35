package com.alvitra.lib.dispatcher;

import com.alvitra.lib.utils.Pair;
import com.alvitra.sdo.enums.RangeConstraintType;

import java.util.Date;

/**
 * Policy iterator based on a range constraint.
 */
public class RangeConstraint extends AbstractDataConstraint {
    /**
     * Model name
     */
    public static final String MODEL = "Range";
    /**
     * Range values type.
     */
    protected RangeConstraintType type;
    /**
     * Lower range boundary.
     * May be a {@link Number} or a date time value in milliseconds.
     */
    protected Object minValue;
    /**
     * High range boundary.
     * May be a {@link Number} or a date time value in milliseconds.
     */
    protected Object maxValue;

    /**
     * Constructs a range constraint.
     * If both <range;ref>minValue</range;ref> and <range;ref>maxValue</range;ref> are of {@link Number} type, then it is
     * assumed that current boundaries are numeric (integer or float)
     * otherwise, if they are of {@link Date} type, then checked values are treated as dates and its time value is
     * used as a value to be checked.
     * @param constraintName The constraint item name.
     * @param description Item description.
     * @param minValue Lower boundary.
     * @param maxValue Upper boundary.
     * @throws EventDispatcherException One of boundary values is null, or both values are not of {@link Number}
     * or {@link Date} type.
     */
    public RangeConstraint(String constraintName, String description, Object minValue, Object maxValue)
                                                 throws EventDispatcherException {
        super(constraintName, description);
        // Both boundaries must share one kind; a Number paired with a Date matches neither branch
        // and is rejected, and a null boundary fails both instanceof tests the same way.
        if(minValue instanceof Number && maxValue instanceof Number) {
            type = RangeConstraintType.NUMERIC;
            doSetValues(minValue, maxValue);
        }
        else if(minValue instanceof Date && maxValue instanceof Date) {
            type = RangeConstraintType.DATE;
            // Date boundaries are stored as epoch milliseconds (long), so every later comparison
            // in a DATE range works on long values, never on Date objects.
            doSetValues(fromDate(minValue), fromDate(maxValue));
        }  else {
            throw new EventDispatcherException("Invalid range boundary types. Both values must be a number or a date.");
        }
    }

    public RangeConstraintType getType() { return type; }
    public String getModel() { return MODEL; }

    /**
     * Range constraint context value.
     * This method checks value against following rules:
     * <ul>
     *     <li>value must be greater or equal to {@link #minValue};</li>
     *     <li>value must be less or equal to {@link #maxValue};</li>
     * </ul>
     * @param value Value to be check.
     * @return <code>true</code> if provided value is not less than {@link #minValue} and not greater than {@link #maxValue}.
     */
    public boolean matchesValue(Object value) {
        // For a DATE range a Long is accepted and read as epoch milliseconds; any other Number, or
        // any type outside the range kind, yields false rather than an exception.
        return isNumeric() ? (value instanceof Number) && doMatchesValue((Number) value) :
            (value instanceof Date) ? doMatchesValue((Date) value) :
            (value instanceof Long) && doMatchesDateValue(((Long) value));
    }

    /**
     * For a DATE range the stored millisecond value is wrapped in a new Date on each call.
     */
    public Object getMinValue() { return doGetValue(minValue); }
    public synchronized void setMinValue(Object value) throws EventDispatcherException {
        // The type check runs before the store, so a rejected value leaves both boundaries
        // unchanged; a null value throws NullPointerException from the message build rather than
        // EventDispatcherException.
        value = doCheckValueType(value); doSetMinValue(value);
    }
    public Object getMaxValue() { return doGetValue(maxValue); }
    public synchronized void setMaxValue(Object value) throws EventDispatcherException {
        value = doCheckValueType(value); doSetMaxValue(value);
    }
    /**
     * Sets range boundaries.
     * @param minValue Low value.
     * @param maxValue High Value.
     * @throws EventDispatcherException Type of one of the provided values does not match current range type.
     * @see #doCheckValueType(Object)
     */
    public synchronized void setBoundaryValues(Object minValue, Object maxValue) throws EventDispatcherException {
        // Both values are checked before either is stored, so a mismatch in the second value
        // leaves the old range intact.
        minValue = doCheckValueType(minValue); maxValue = doCheckValueType(maxValue); doSetValues(minValue, maxValue);
    }

    /**
     * Clones current constraints and returns its copy.
     * @return A copy of current instance.
     */
    @Override public RangeConstraint clone() { return (RangeConstraint) super.clone(); }

    /**
     * <code>true</code> if provided object has same boundaries values.
     * @param object The object to be compared.
     * @return <code>true</code> if provided object has same boundaries values.
     * @see AbstractDataConstraint#equals(Object);
     */
    @Override public boolean equals(Object object)   {
        // Compares the stored boundaries, which are Long for DATE ranges and the caller's Number
        // objects for NUMERIC ones, so Integer 1 and Long 1 boundaries are not equal.
        return (this == object) || object instanceof RangeConstraint &&
                super.equals(object) && minValue.equals(((RangeConstraint) object).minValue) &&
                    maxValue.equals(((RangeConstraint)object).maxValue);
    }

    /**
     * Check same values against range type.
     * @exception EventDispatcherException if both values types do not match.
     */
    private Pair<Object, Object> doCheckValuesType(Object minValue, Object maxValue) throws EventDispatcherException {
        // This helper reassigns type, unlike doCheckValueType, which keeps the current type fixed.
        if(minValue instanceof Number && maxValue instanceof Number) {
            type = RangeConstraintType.NUMERIC;
            return new Pair<Object, Object>(minValue, maxValue);
        }
        else if(minValue instanceof Date && maxValue instanceof Date) {
            type = RangeConstraintType.DATE;
            return new Pair<Object, Object>(((Date) minValue).getTime(), ((Date) maxValue).getTime());
        }
        throw new EventDispatcherException("Invalid range boundary types. Both values must be a number or a date.");
    }

    /**
     * Check same value against range type.
     * @exception EventDispatcherException if value does not match range type.
     */
    protected Object doCheckValueType(Object value) throws EventDispatcherException {
        // The range kind fixed at construction never changes here; a Number on a DATE range, or a
        // Date on a NUMERIC range, is rejected.
        if(isNumeric()) {
            if(!(value instanceof Number))
                throw new EventDispatcherException("Invalid boundary type ('" + value.getClass() + "') for Numeric Range.");
            return value;
        }
        else {
            if(!(value instanceof Date))
                throw new EventDispatcherException("Invalid boundary type ('" + value.getClass() + "') for Date Range.");
            return fromDate(value);
        }
    }

    protected void doSetMinValue(Object value) {
        // Setting one side goes through the ordering in doSetValues, so a new minimum above the
        // current maximum swaps the two: min 10, max 20, setMinValue(30) gives min 20, max 30.
        doSetValues(value, maxValue);
    }
    protected void doSetMaxValue(Object value) {
        doSetValues(minValue, value);
    }

    /**
     * Set boundaries values.
     * @param minValue Low value.
     * @param maxValue High value.
     */
    private void doSetValues(Object minValue, Object maxValue) {
        // Keeps minValue <= maxValue regardless of argument order; equal values land in the else
        // branch, which is harmless because swapping equal values changes nothing.
        if(less(minValue, maxValue)) {
            this.minValue = minValue; this.maxValue = maxValue;
        }
        else {
            this.minValue = maxValue; this.maxValue = minValue;
        }
    }

    /**
     * NUMERIC ranges compare as double, so very large long boundaries can lose precision; DATE
     * ranges compare exact longs.
     */
    private boolean less(Object a, Object b) { return isNumeric() ? toDouble(a) < toDouble(b) : toLong(a) < toLong(b); }
    private boolean doMatchesValue(Number value) {
        double dValue =  value.doubleValue();
        // Both ends are inclusive: range 1..5 matches 1 and 5.
        return toDouble(minValue) <= dValue && toDouble(maxValue) >= dValue;
    }
    private boolean doMatchesValue(Date value) {
        return doMatchesDateValue(value.getTime());
    }
    private boolean doMatchesDateValue(long value) {
        return toLong(minValue) <= value && toLong(maxValue) >= value;
    }
    private boolean isNumeric() { return type == RangeConstraintType.NUMERIC; }
    private Object doGetValue(Object value) { return isNumeric() ? value : toDate(value); }

    private static Date toDate(Object value) { return new Date(toLong(value)); }
    private static long fromDate(Object value) { return ((Date) value).getTime(); }
    private static double toDouble(Object value) { return ((Number) value).doubleValue(); }
    private static long toLong(Object value) { return ((Number) value).longValue(); }
}
