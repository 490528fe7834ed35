package com.alvitra.ds.types;

import com.alvitra.ds.lib.DataspaceDateTime;

import java.io.Serializable;

/**
 * A TIME value: the seconds of the day (wall-clock time as if UTC), the nanoseconds of the
 * second and, for TIME WITH TIME ZONE, the zone offset in seconds.
 */
public class TimeData implements Serializable {

    private final int seconds;
    private final int nanos;
    private final int zone;

    public TimeData(int seconds, int nanos) {
        this(seconds, nanos, 0);
    }

    public TimeData(int seconds, int nanos, int zoneSeconds) {
        // keep the time within one day
        this.seconds = Math.floorMod(seconds, 24 * 60 * 60);
        this.nanos   = nanos;
        this.zone    = zoneSeconds;
    }

    public int getSeconds() {
        return seconds;
    }

    public int getNanos() {
        return nanos;
    }

    public int getZone() {
        return zone;
    }

    /**
     * Returns the milliseconds of the day, the seconds and the fraction together.
     */
    public long getTime() {
        return seconds * 1000L + nanos / 1000000;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof TimeData) {
            TimeData o = (TimeData) other;

            return seconds == o.seconds && nanos == o.nanos && zone == o.zone;
        }

        return false;
    }

    @Override
    public int hashCode() {
        return seconds ^ nanos ^ zone;
    }

    @Override
    public String toString() {
        return DataspaceDateTime.getSqlTimeString(seconds * 1000L, 0);
    }
}
