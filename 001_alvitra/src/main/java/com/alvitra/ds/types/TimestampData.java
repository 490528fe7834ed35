package com.alvitra.ds.types;

import com.alvitra.ds.lib.DataspaceDateTime;

import java.io.Serializable;

/**
 * A DATE or TIMESTAMP value. The milliseconds hold the wall-clock time as if it were UTC (see
 * DataspaceDateTime); the nanoseconds hold the whole fraction of the second, and the zone the
 * offset from UTC in seconds for the WITH TIME ZONE types.
 */
public class TimestampData implements Serializable {

    private final long millis;
    private final int  nanos;
    private final int  zone;

    public TimestampData(long millis) {
        this(millis, (int) Math.floorMod(millis, 1000L) * 1000000, 0);
    }

    public TimestampData(long millis, int nanos) {
        this(millis, nanos, 0);
    }

    public TimestampData(long millis, int nanos, int zoneSeconds) {
        this.millis = millis;
        this.nanos  = nanos;
        this.zone   = zoneSeconds;
    }

    public long getMilliseconds() {
        return millis;
    }

    /**
     * Returns the whole seconds since the epoch.
     */
    public long getSeconds() {
        return Math.floorDiv(millis, 1000L);
    }

    public int getNanos() {
        return nanos;
    }

    public int getZone() {
        return zone;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof TimestampData) {
            TimestampData o = (TimestampData) other;

            return getSeconds() == o.getSeconds() && nanos == o.nanos && zone == o.zone;
        }

        return false;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(getSeconds()) ^ nanos ^ zone;
    }

    /**
     * Returns the SQL text of the wall-clock time, for example "2024-01-31 12:00:00.000".
     */
    @Override
    public String toString() {
        return DataspaceDateTime.getSqlTimestampString(millis, 0);
    }
}
