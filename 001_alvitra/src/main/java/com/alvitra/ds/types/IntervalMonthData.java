/*
 * Wraps one immutable month count. It orders, compares and hashes on that count alone, and formats
 * it through the YEAR TO MONTH interval type.
 */
package com.alvitra.ds.types;

import java.io.Serializable;

/**
 * A year-month interval value, held as a signed count of months.
 */
public class IntervalMonthData implements Serializable {

    private final long units;

    public IntervalMonthData(long months) {
        this.units = months;
    }

    public long getMonths() {
        return units;
    }

    public int compareTo(IntervalMonthData other) {
        return Long.compare(units, other.units);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof IntervalMonthData && units == ((IntervalMonthData) other).units;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(units);
    }

    @Override
    public String toString() {
        // Always formats as YEAR TO MONTH, whatever interval type produced the value: 18 months
        // prints "1-06" and -18 prints "-1-06".
        return IntervalType.SQL_INTERVAL_YEAR_TO_MONTH.intervalMonthToString(units);
    }
}
