/*
 * Keeps a sliding window of metric elements spread over a fixed number of subqueues, evicting the
 * oldest element until both the count window and the time window are satisfied. add places each
 * element in a subqueue by its scale value, then updates the running totals through the
 * MetricsAggregator and the named min/max priority queues. It then calls arrangeQueue to trim the
 * window, as the window setters also do. arrangeQueue finds the oldest element by comparing
 * subqueue heads and caches that position in minTimestampIndex until an eviction clears it. All
 * mutating methods and the min/max and total readers are synchronized on the instance.
 */
package com.alvitra.ds.replication;

import com.alvitra.lib.utils.Pair;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.function.Function;

/**
 *  A metric queue implementation which holds subqueues for each given scale value and removes the oldest
 *  elements (by timestamp) from the subqueues while the count window or the time window is exceeded.
 *  Calculates totals using an instance of metrics aggregator.
 *  Retrieves min/max values based on comparators bound to a string name.
 *  The time and count windows can be changed while the queue is in use.
 *
 * @param <T> data type for queue elements.
 */

public class WindowMetricsQueue<T> {
    /**
     * Number of subqueues; scaleBoundary caps the scale value, so values at or above it share the
     * last subqueue.
     */
    private int scale;
    private long scaleBoundary;

    private Function<T, Long> scaleValue;
    private Function<T, Long> timestampValue;
    private MetricsAggregator aggregatorTotal;

    private long timeWindow;
    private int countWindow;
    private Queue<T>[] queues;
    /**
     * Per-subqueue aggregates kept parallel to queues; total holds the aggregate over all
     * subqueues, taken directly from the single entry when there is only one subqueue.
     */
    private Object[] totals;
    private T total;
    private int totalCount = 0;
    /**
     * maxTimestamp and maxTimestampIndex record the most recently added element, not a scanned
     * maximum; the min pair is the cached oldest head, where index -1 means it must be rescanned
     * and timestamp 0 means none found yet.
     */
    private int maxTimestampIndex = -1;
    private long maxTimestamp = 0;
    private int minTimestampIndex = -1;
    private long minTimestamp = 0;
    private long maxScaleValue;
    private long totalResetTime;

    /**
     * Each name maps to its comparator plus two priority queues: one whose head is the minimum and
     * one, ordered by the reversed comparator, whose head is the maximum. Elements enter them only
     * in add, so a comparator registered later tracks only elements added after it.
     */
    private Map<String, Pair<Comparator<T>, Pair<PriorityQueue<T>, PriorityQueue<T>>>> minMaxValues = new HashMap<>();

    public WindowMetricsQueue(int scale,
                              long scaleBoundary,
                              Function<T, Long> scaleValue,
                              Function<T, Long> timestampValue,
                              MetricsAggregator aggregatorTotal,
                              long timeWindow,
                              int countWindow) {
        this.scale = scale;
        this.scaleBoundary = scaleBoundary;
        this.scaleValue = scaleValue;
        this.timestampValue = timestampValue;
        this.aggregatorTotal = aggregatorTotal;
        this.timeWindow = timeWindow;
        this.countWindow = countWindow;

        queues = new Queue[scale];
        totals = new Object[scale];
        maxScaleValue = 0;
    }

    /**
     * Empties all data but keeps the subqueue objects, registered comparators and window settings,
     * and stamps totalResetTime with the current wall-clock time.
     */
    public synchronized void reset() {
        for (Queue<T> qu: queues) {
            if (qu != null)
                qu.clear();
        }
        for (Map.Entry<String, Pair<Comparator<T>, Pair<PriorityQueue<T>, PriorityQueue<T>>>> e: minMaxValues.entrySet()) {
            e.getValue().second.first.clear();
            e.getValue().second.second.clear();
        }
        for (int i = 0; i < totals.length; i++) {
            totals[i] = null;
        }
        totalResetTime = System.currentTimeMillis();
        total = null;
        totalCount = 0;
        maxTimestampIndex = -1;
        maxTimestamp = 0;
        minTimestampIndex = -1;
        minTimestamp = 0;
        maxScaleValue = 0;
    }

    public long getTimeWindow() {
        return timeWindow;
    }

    public int getCountWindow() {
        return countWindow;
    }

    /**
     * Trims immediately, so shrinking a window evicts old elements within this call.
     */
    public synchronized void setTimeWindow(long timeWindow) {
        this.timeWindow = timeWindow;
        arrangeQueue();
    }

    public synchronized void setCountWindow(int countWindow) {
        this.countWindow = countWindow;
        arrangeQueue();
    }

    public synchronized void addMinMaxComparator(String name, Comparator<T> minMaxComparator) {
        Pair<PriorityQueue<T>, PriorityQueue<T>> pq = new Pair<>(
                new PriorityQueue<>(minMaxComparator),
                new PriorityQueue<>(minMaxComparator.reversed()));
        minMaxValues.put(name, new Pair<>(minMaxComparator, pq));
    }

    public synchronized void removeMinMaxComparator(String name) {
        minMaxValues.remove(name);
    }

    public synchronized T getMinMetric(String name) {
        Pair<Comparator<T>, Pair<PriorityQueue<T>, PriorityQueue<T>>> p = minMaxValues.get(name);
        if (p == null)
            return null;
        else
            return p.second.first.peek();
    }

    public synchronized T getMaxMetric(String name) {
        Pair<Comparator<T>, Pair<PriorityQueue<T>, PriorityQueue<T>>> p = minMaxValues.get(name);
        if (p == null)
            return null;
        else
            return p.second.second.peek();
    }

    public synchronized Map<String, Pair<T, T>> getMinMaxMetricMap() {
        Map<String, Pair<T, T>> map = new HashMap<>();
        for (Map.Entry<String, Pair<Comparator<T>, Pair<PriorityQueue<T>, PriorityQueue<T>>>> e: minMaxValues.entrySet()) {
            map.put(e.getKey(), new Pair<>(e.getValue().second.first.peek(),
                    e.getValue().second.second.peek()));
        }
        return map;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public long getTotalResetTime() {
        return totalResetTime;
    }

    public synchronized T getTotal() {
        // With no elements held, an empty ReplicationDeliveryMetric cast to T is returned.
        return total != null? total : (T)ReplicationDeliveryMetrics.ReplicationDeliveryMetric.empty();
    }

    public synchronized void add(T element) {
        long scale1 = scaleValue.apply(element);
        // Example with scale 4 and scaleBoundary 3: scale value 2 goes to subqueue 2, while 3 and
        // 7 both go to the last subqueue, 3.
        int index = scale1 >= scaleBoundary? scale - 1 : (int)(scale1 % scale);
        maxScaleValue = Math.max(scale1, maxScaleValue);
        if (queues[index] == null)
            queues[index] = new ArrayDeque<>();
        queues[index].add(element);
        maxTimestamp = timestampValue.apply(element);
        maxTimestampIndex = index;
        totalCount++;
        // The aggregator receives the subqueue size after the append; the overall total below
        // receives totalCount instead.
        totals[maxTimestampIndex] = aggregatorTotal.add(totals[maxTimestampIndex], element,
                queues[maxTimestampIndex].size());
        if (totals.length > 1) {
            total = (T) aggregatorTotal.add(total, element, totalCount);
        } else
            total = (T) totals[maxTimestampIndex];

        for(Map.Entry<String, Pair<Comparator<T>, Pair<PriorityQueue<T>, PriorityQueue<T>>>> minMaxEntry: minMaxValues.entrySet()) {
            minMaxEntry.getValue().second.first.add(element);
            minMaxEntry.getValue().second.second.add(element);
        }

        arrangeQueue();
    }

    public synchronized void arrangeQueue() {
        while(true) {
            if (minTimestampIndex == -1) {
                // Each subqueue keeps elements in insertion order, so comparing only the heads
                // finds the oldest element across all of them.
                for (int i = 0; i < queues.length; i++) {
                    Queue<T> qu = queues[i];
                    if (qu != null && qu.size() > 0) {
                        T head = qu.peek();
                        long timestamp = timestampValue.apply(qu.peek());
                        // A minTimestamp of 0 counts as unset, so the first non-empty head always
                        // becomes the candidate.
                        if (minTimestamp == 0 || timestamp < minTimestamp) {
                            minTimestamp = timestamp;
                            minTimestampIndex = i;
                        }
                    }
                }
            }
            // All subqueues are empty here, so the latest-element marker is forgotten and every
            // min/max queue is cleared.
            if (minTimestampIndex == -1) {
                maxTimestampIndex = -1;
                maxTimestamp = 0;
                for (Map.Entry<String, Pair<Comparator<T>, Pair<PriorityQueue<T>, PriorityQueue<T>>>> e : minMaxValues.entrySet()) {
                    e.getValue().second.first.clear();
                    e.getValue().second.second.clear();
                }
            }

            // A window of zero or less is disabled. Example: countWindow 3 with totalCount 4
            // evicts one element; the next pass rescans, finds totalCount 3 within the window, and
            // ends the loop unless the time window still fails.
            if (   (minTimestampIndex != -1) &&
                    (   (countWindow > 0 && totalCount > countWindow)
                            ||  (timeWindow > 0 && (System.currentTimeMillis() - minTimestamp) > timeWindow))
            ) {
                T removedElement = queues[minTimestampIndex].remove();
                if (removedElement != null) {
                    totalCount--;
                    totals[minTimestampIndex] = aggregatorTotal.remove(totals[minTimestampIndex], removedElement,
                            queues[minTimestampIndex].size());
                    if (totals.length > 1)
                        total = (T) aggregatorTotal.remove(total, removedElement, totalCount);
                    else
                        total = (T) totals[minTimestampIndex];
                    for (Map.Entry<String, Pair<Comparator<T>, Pair<PriorityQueue<T>, PriorityQueue<T>>>> minMaxEntry : minMaxValues.entrySet()) {
                        // PriorityQueue.remove(Object) drops one element equal to the evicted one,
                        // found by a linear scan.
                        minMaxEntry.getValue().second.first.remove(removedElement);
                        minMaxEntry.getValue().second.second.remove(removedElement);
                    }
                }
                // Clearing the cache makes the next pass rescan the heads for the new oldest
                // element.
                minTimestampIndex = -1;
                minTimestamp = 0;
            } else {
                break;
            }
        }
    }

    public long getMaxTimestamp() {
        return maxTimestamp;
    }

    public long getMinTimestamp() {
        return minTimestamp;
    }

    /**
     * Both methods return the new aggregation from the old one, which starts as null, and the
     * element; size is the element count after the change.
     */
    public interface MetricsAggregator<TM, TMA> {
        TMA add(TMA metricAggregation, TM metricToAdd, long size);

        TMA remove(TMA metricAggregation, TM metricToRemove, long size);
    }
}
