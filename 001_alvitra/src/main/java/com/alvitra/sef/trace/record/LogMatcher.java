package com.alvitra.sef.trace.record;

import java.util.List;

/**
 * General parsing capabilities.
 * Because each line in the log might carry multiple traces, this might be a one-to-many relationship.
 */
public interface LogMatcher<T> {

    /**
     * Feeds one block of data. Implementations in this package take a null block as the end of the
     * data.
     */
    List<T> match(String breakOutputBy);

    List<T> match(String breakOutputBy, List<T> existingTraceList);
}
