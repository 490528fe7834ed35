/*
 * Inclusive range of instants held as epoch milliseconds that tests a Date or a Long value. Every
 * setter routes both bounds through one method that orders them, so the stored minimum never
 * exceeds the maximum.
 */
package com.alvitra.lib.dispatcher;

import java.util.Date;

@Deprecated
public class DateRangeConstraint extends AbstractDataConstraint {

    public static final String MODEL = "Date Range";

    private long minValue;
    private long maxValue;

    public DateRangeConstraint(String name, String description, Date minValue, Date maxValue) {
        super(name, description);
        doSetValues(minValue.getTime(), maxValue.getTime());
    }

    @Override
    public String getModel() {
        return MODEL;
    }

    /**
     * Any other type, an Integer included, is rejected rather than converted.
     */
    @Override
    public boolean matchesValue(Object value) {
        if (value instanceof Date) {
            return doMatchesValue((Date) value);
        } else if (value instanceof Long) {
            return doMatchesValue(((Long) value).longValue());
        } else {
            return false;
        }
    }

    /**
     * Returns a new Date each call, so changing it leaves the stored bound untouched.
     */
    public Date getMinValue() {
        return new Date(minValue);
    }

    public void setMinValue(Date value) {
        doSetValues(value.getTime(), this.maxValue);
    }

    public Date getMaxValue() {
        return new Date(maxValue);
    }

    public void setMaxValue(Date value) {
        doSetValues(this.minValue, value.getTime());
    }

    public void setBoundaryValues(Date minValue, Date maxValue) {
        doSetValues(minValue.getTime(), maxValue.getTime());
    }

    /**
     * Orders the pair: with a maximum of 300, setMinValue at 500 stores the range 300 to 500.
     */
    private void doSetValues(long minValue, long maxValue) {
        this.minValue = Math.min(minValue, maxValue);
        this.maxValue = Math.max(minValue, maxValue);
    }

    private boolean doMatchesValue(Date value) {
        return doMatchesValue(value.getTime());
    }

    /**
     * Both ends are inclusive: with bounds 100 and 200, both 100 and 200 match.
     */
    private boolean doMatchesValue(long value) {
        return this.minValue <= value && this.maxValue >= value;
    }

    @Override
    public DateRangeConstraint clone() {
        return (DateRangeConstraint) super.clone();
    }

    @Override
    public boolean equals(Object other) {
        // Adds both bounds to the superclass comparison.
        return (this == other) ||
          ((other instanceof DateRangeConstraint) &&
            super.equals(other) &&
            this.minValue == ((DateRangeConstraint) other).minValue &&
            this.maxValue == ((DateRangeConstraint) other).maxValue);
    }
}
