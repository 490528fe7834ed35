/*
 * Holds an optionally named time span whose constructor stores the earlier Date as the start
 * whenever both ends are set. The single-time constructors build a zero-length span. Ordering uses
 * only the start time, while equality also compares the name and end, so two windows can compare
 * as 0 without being equal.
 */
package com.alvitra.lib.utils;

import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.NamedObject;

import java.util.Date;

public class TimeWindow extends CloneableDataObject implements NamedObject, Comparable<TimeWindow>
{
    // fields
    private String name;
    private Date   startTime;
    private Date   endTime;


    // constructors
    public TimeWindow( Date time )
    {
        // Start and end are the same Date instance, so changing it moves both ends.
        this(time, time);
    }


    public TimeWindow( String name, Date time )
    {
        this(name, time, time);
    }

    public TimeWindow( Date startTime, Date endTime )
    {
        this(null, startTime, endTime);
    }

    public TimeWindow( String name, Date startTime, Date endTime )
    {
        this.name = name;

        // flip start and end if they're the other way around
        if( startTime != null &&
            endTime != null &&
            startTime.after(endTime) )
        {
            this.startTime = endTime;
            this.endTime = startTime;
        }
        else
        {
            this.startTime = startTime;
            this.endTime = endTime;
        }
    }

    @Override
    public String getName()
    {
        return name;
    }

    public Date getStartTime()
    {
        return startTime;
    }

    public Date getEndTime()
    {
        return endTime;
    }

    public boolean contains( Date time )
    {
        // Both ends are inclusive; time and both stored ends must be non-null.
        return time.getTime() >= startTime.getTime() &&
               time.getTime() <= endTime.getTime();
    }


    @Override
    public boolean equals( Object obj )
    {
        return this == obj ||
               obj instanceof TimeWindow &&
               Utils.equalsNullSafe(name, ((TimeWindow)obj).name) &&
               Utils.equalsNullSafe(startTime, ((TimeWindow)obj).startTime) &&
               Utils.equalsNullSafe(endTime, ((TimeWindow)obj).endTime);
    }

    @Override
    public int compareTo( TimeWindow o )
    {
        // Equal starts return 0 regardless of end or name.
        if( startTime.before(o.startTime) )
            return -1;
        else
            return startTime.after(o.startTime) ? 1 : 0;
    }

    @Override
    public String toString()
    {
        return name + "(" + startTime + ", " + endTime + ")";
    }
}
