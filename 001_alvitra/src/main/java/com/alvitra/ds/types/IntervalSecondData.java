/*
 * Holds an immutable pair of seconds and nanoseconds. Equality, ordering and text all work from
 * the two parts together.
 */
package com.alvitra.ds.types;

import java.io.Serializable;

/**
 * A day-time interval value: whole seconds and the nanoseconds of the fraction, both with the
 * sign of the interval.
 */
public class IntervalSecondData implements Serializable {

    private final long seconds;
    private final int  nanos;

    public IntervalSecondData(long seconds, int nanos) {
        this.seconds = seconds;
        this.nanos   = nanos;
    }

    public long getSeconds() {
        return seconds;
    }

    public int getNanos() {
        return nanos;
    }

    /**
     * Orders by seconds and only then by nanos. This matches numeric order only because both parts
     * carry the same sign: -1 s with -500000000 ns sorts below -1 s with 0 ns.
     */
    public int compareTo(IntervalSecondData other) {
        if (seconds != other.seconds) {
            return seconds < other.seconds ? -1 : 1;
        }

        return Integer.compare(nanos, other.nanos);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof IntervalSecondData
               && seconds == ((IntervalSecondData) other).seconds
               && nanos == ((IntervalSecondData) other).nanos;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(seconds) ^ nanos;
    }

    @Override
    public String toString() {
        // Always formats as DAY TO SECOND with its sign, whatever type produced the value.
        return IntervalType.SQL_INTERVAL_DAY_TO_SECOND.intervalSecondToString(seconds, nanos, true);
    }
}
