package com.alvitra.ds.utils;

import com.alvitra.ds.core.CollectionWindowType;
import com.alvitra.ds.schema.collection.Collection;

import java.util.concurrent.TimeUnit;

/**
 * A collection that can keep its elements within a window, bounded by their count or by their
 * age. The sliding time window checkers report each pass back through the setters.
 */
public interface WindowCollection extends Collection {

    /**
     * Returns the kind of window, or null when the collection has none.
     */
    CollectionWindowType getWindowType();

    /**
     * Returns the unit of a time window size.
     */
    TimeUnit getTimeWindowUnit();

    /**
     * Returns the window size: a count of elements, or an amount of time units.
     */
    long getWindowSize();

    /**
     * Records when the sliding time window is checked next, in milliseconds.
     */
    void setNextSlidingTimeWindowCheckerTime(long nextSlidingTimeWindowCheckerTime);

    /**
     * Records how many rows the last sliding time window check removed.
     */
    void setLastSlidingTimeWindowDeletedRows(int lastSlidingTimeWindowDeletedRows);

    /**
     * Records when the sliding time window was checked last, in milliseconds.
     */
    void setLastSlidingTimeWindowCheckerTime(long lastSlidingTimeWindowCheckerTime);
}
