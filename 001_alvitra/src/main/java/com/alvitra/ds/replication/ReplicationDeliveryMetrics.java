/*
 * Collects per-batch delivery measurements for replication and rolls them up into running totals,
 * averages and named min/max records. A ReplicationDeliveryMetric is produced through its builder,
 * which derives statement totals from per-operation arrays indexed by ReplicationOperationType
 * ordinal and then subtracts unprocessed and failed work. Each metric passed to
 * ReplicationDeliveryMetrics.addMetric goes to a global aggregator and, when publishing is
 * enabled, also to a ReplicationMetricsPublisher that owns a second aggregator. Aggregators sum
 * metrics with ReplicationDeliveryMetricsAggregatorTotal, which turns start/end timestamps into
 * summed durations. toReport then freezes an aggregator's state into a ReplicaMetricsReportFacet
 * with per-batch and per-unit averages.
 */
package com.alvitra.ds.replication;

import com.alvitra.lib.utils.Pair;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class ReplicationDeliveryMetrics {

    /**
     * Stateless adder and subtractor of metrics for windowed queues. It keeps one running total in
     * which each time pair becomes a summed duration: deliveryStartTime and batchReadStartTime are
     * held at 0, and the matching end-time fields carry the sum of (end - start) over the metrics
     * added.
     */
    static class ReplicationDeliveryMetricsAggregatorTotal
            implements WindowMetricsQueue.MetricsAggregator<ReplicationDeliveryMetric, ReplicationDeliveryMetric> {

        /**
         * Mutates and returns the given total rather than a copy; a null total starts from a fresh
         * copy of metric. Example: metrics with delivery 1000→1250 and then 2000→2100 give a total
         * with deliveryStartTime 0 and deliveryEndTime 250 + 100 = 350, so getDeliveryTime on the
         * total reads 350. Per-operation arrays are summed index by index over the total's length,
         * which assumes every metric's arrays are at least that long.
         */
        @Override
        public ReplicationDeliveryMetric add(ReplicationDeliveryMetric total, ReplicationDeliveryMetric metric,
                long size) {
            if (total != null) {
                total.unitsCount += metric.unitsCount;
                total.batchSizeInBytes += metric.batchSizeInBytes;
                total.statementsCount += metric.statementsCount;

                for (int i = 0; i < total.statementsMap.length; i++) {
                    total.statementsMap[i] += metric.statementsMap[i];
                }
                for (int i = 0; i < total.statementsMapTime.length; i++) {
                    total.statementsMapTime[i] += metric.statementsMapTime[i];
                }
                for (int i = 0; i < total.discardedStatementsMap.length; i++) {
                    total.discardedStatementsMap[i] += metric.discardedStatementsMap[i];
                }
                total.discardedStatementsCount += metric.discardedStatementsCount;
                for (int i = 0; i < total.ignoredStatementsMap.length; i++) {
                    total.ignoredStatementsMap[i] += metric.ignoredStatementsMap[i];
                }
                total.ignoredStatementsCount += metric.ignoredStatementsCount;
                total.targetProcessingTime += metric.targetProcessingTime;
                // Only the duration is added. total.deliveryStartTime stays 0, so end minus start
                // on the total is the sum of all delivery durations.
                total.deliveryEndTime += metric.deliveryEndTime - metric.deliveryStartTime;
                total.batchReadEndTime += metric.batchReadEndTime - metric.batchReadStartTime;
                total.unprocessedUnitsCount += metric.unprocessedUnitsCount;
                total.unprocessedStatementsCount += metric.unprocessedStatementsCount;
                
                
                // The unprocessed and failed maps may be null on a metric. The total allocates a
                // zeroed array on the first metric that carries one, sized from that metric, and
                // stays null until then.
                if (metric.unprocessedStatementsMap != null) {
                    if( total.unprocessedStatementsMap == null ) {
                        total.unprocessedStatementsMap = new long[metric.unprocessedStatementsMap.length];
                    }
                    for (int i = 0; i < total.unprocessedStatementsMap.length; i++) {
                        total.unprocessedStatementsMap[i] += metric.unprocessedStatementsMap[i];
                    }
                }
                total.failedUnitsCount += metric.failedUnitsCount;
                total.failedStatementsCount += metric.failedStatementsCount;
                if (metric.failedStatementsMap != null) {
                    if( total.failedStatementsMap == null ) {
                        total.failedStatementsMap = new long[metric.failedStatementsMap.length];
                    }
                    for (int i = 0; i < total.failedStatementsMap.length; i++) {
                        total.failedStatementsMap[i] += metric.failedStatementsMap[i];
                    }
                }
            } else {
                // First metric: copying it means later additions never write into the caller's
                // object. Both time pairs are then rebased so that start is 0 and end holds the
                // duration.
                total = new ReplicationDeliveryMetric(metric);
                total.deliveryEndTime -= total.deliveryStartTime;
                total.deliveryStartTime = 0;
                total.batchReadEndTime -= total.batchReadStartTime;
                total.batchReadStartTime = 0;
            }
            return total;
        }

        /**
         * Reverses add for a metric leaving the window. It subtracts every counter and array
         * element, and subtracts the metric's durations from the end-time fields. A size of 0
         * means the window is now empty, so the total is dropped and null is returned; the next
         * add then starts over from a fresh copy. Like add, it changes the given total in place.
         */
        @Override
        public ReplicationDeliveryMetric remove(ReplicationDeliveryMetric total, ReplicationDeliveryMetric metric,
                long size) {

            if (size == 0 || total == null) {
                return null;
            }
            if (total != null) {
                total.unitsCount -= metric.unitsCount;
                total.batchSizeInBytes -= metric.batchSizeInBytes;
                total.statementsCount -= metric.statementsCount;
                for (int i = 0; i < total.statementsMap.length; i++) {
                    total.statementsMap[i] -= metric.statementsMap[i];
                }
                for (int i = 0; i < total.statementsMapTime.length; i++) {
                    total.statementsMapTime[i] -= metric.statementsMapTime[i];
                }
                for (int i = 0; i < total.discardedStatementsMap.length; i++) {
                    total.discardedStatementsMap[i] -= metric.discardedStatementsMap[i];
                }
                total.discardedStatementsCount -= metric.discardedStatementsCount;
                for (int i = 0; i < total.ignoredStatementsMap.length; i++) {
                    total.ignoredStatementsMap[i] -= metric.ignoredStatementsMap[i];
                }
                total.ignoredStatementsCount -= metric.ignoredStatementsCount;
                total.targetProcessingTime -= metric.targetProcessingTime;
                // Subtracts the same (end - start) duration that add contributed. This keeps the
                // total's end field equal to the summed durations of the metrics still in the
                // window.
                total.deliveryEndTime -= metric.deliveryEndTime - metric.deliveryStartTime;
                total.batchReadEndTime -= metric.batchReadEndTime - metric.batchReadStartTime;
                total.unprocessedUnitsCount -= metric.unprocessedUnitsCount;
                total.unprocessedStatementsCount -= metric.unprocessedStatementsCount;
                // A missing total map is created zeroed before subtracting, so its entries go
                // negative by the removed metric's values.
                if (metric.unprocessedStatementsMap != null) {
                    if( total.unprocessedStatementsMap == null ) {
                        total.unprocessedStatementsMap = new long[metric.unprocessedStatementsMap.length];
                    }
                    for (int i = 0; i < total.unprocessedStatementsMap.length; i++) {
                        total.unprocessedStatementsMap[i] -= metric.unprocessedStatementsMap[i];
                    }
                }
                total.failedUnitsCount -= metric.failedUnitsCount;
                total.failedStatementsCount -= metric.failedStatementsCount;
                if (metric.failedStatementsMap != null) {
                    if( total.failedStatementsMap == null ) {
                        total.failedStatementsMap = new long[metric.failedStatementsMap.length];
                    }
                    for (int i = 0; i < total.failedStatementsMap.length; i++) {
                        total.failedStatementsMap[i] -= metric.failedStatementsMap[i];
                    }
                }
            } else {
                total = new ReplicationDeliveryMetric(metric);
                total.deliveryEndTime -= total.deliveryStartTime;
                total.deliveryStartTime = 0;
                total.batchReadEndTime -= total.batchReadStartTime;
                total.batchReadStartTime = 0;
            }
            return total;
        }

    }

    /**
     * Global or per-window accumulator behind ReplicationMetricsPublisher.MetricsAggregator. It
     * counts metrics and keeps their running total and the first and latest timestamps. For each
     * registered comparator it also keeps the smallest and largest metric seen since the last
     * reset. Every method locks on the aggregator, so addMetric, reset and toReport never
     * interleave on one instance.
     */
    public static class ReplicationDeliveryMetricsAggregator implements
            ReplicationMetricsPublisher.MetricsAggregator<ReplicationDeliveryMetric, ReplicaMetricsReportFacet> {

        /**
         * Timestamp of the first metric after reset, taken from batch read start when that is
         * positive, else from delivery start; 0 means not yet set.
         */
        private long minTimestamp = 0;
        /**
         * Timestamp of the most recently added metric, chosen the same way. It follows arrival
         * order, not the largest value.
         */
        private long maxTimestamp = 0;
        /**
         * Keyed by comparator name. Each value pairs the comparator with a mutable (min, max) pair
         * of metrics, both null until a metric arrives. The stored metrics are the caller's
         * objects, not copies.
         */
        private Map<String, Pair<Comparator<ReplicationDeliveryMetric>, Pair<ReplicationDeliveryMetric, ReplicationDeliveryMetric>>> minMaxValues = new HashMap<>();

        /**
         * Wall-clock millis of the last reset; it becomes the report's startTime.
         */
        private long resetTime;
        /**
         * Running sum built by aggregatorTotal; null until the first metric after a reset.
         */
        private ReplicationDeliveryMetric total;
        private long totalCount = 0;

        private ReplicationDeliveryMetricsAggregatorTotal aggregatorTotal = new ReplicationDeliveryMetricsAggregatorTotal();

        /**
         * Updates min/max first, then the count and total, then the timestamps. The minimum is
         * replaced only when the current one compares strictly greater, and the maximum only when
         * strictly less, so ties keep the earlier metric. Example: with a comparator on unitsCount
         * and metrics of 5, 3 and 3 units, the first 3-unit metric stays min and the 5-unit one is
         * max.
         */
        @Override
        public synchronized void addMetric(ReplicationDeliveryMetric metric) {

            for (Pair<Comparator<ReplicationDeliveryMetric>, Pair<ReplicationDeliveryMetric, ReplicationDeliveryMetric>> pair : minMaxValues
                    .values()) {
                if (pair.second.first == null || pair.first.compare(pair.second.first, metric) > 0) {
                    pair.second.first = metric;
                }
                if (pair.second.second == null || pair.first.compare(pair.second.second, metric) < 0) {
                    pair.second.second = metric;
                }
            }

            totalCount++;

            // totalCount is incremented before this call, so the size argument already includes
            // this metric.
            total = aggregatorTotal.add(total, metric, totalCount);

            // Set only once per reset. If the first metric has both start times at 0, the field
            // stays 0 and the next metric fills it.
            if (minTimestamp == 0) {
                minTimestamp = metric.getBatchReadStartTime() > 0 ? metric.getBatchReadStartTime()
                        : metric.getDeliveryStartTime();
            }

            maxTimestamp = metric.getBatchReadStartTime() > 0 ? metric.getBatchReadStartTime()
                    : metric.getDeliveryStartTime();
        }

        /**
         * Clears counters, total and timestamps, and empties every min/max pair in place. The
         * registered comparators are kept, so the same names go on being tracked in the next
         * period.
         */
        @Override
        public synchronized void reset() {

            for (Pair<Comparator<ReplicationDeliveryMetric>, Pair<ReplicationDeliveryMetric, ReplicationDeliveryMetric>> pair : minMaxValues
                    .values()) {
                if (pair.second != null) {
                    pair.second.first = null;
                    pair.second.second = null;
                }
            }
            resetTime = System.currentTimeMillis();
            total = null;
            totalCount = 0;
            minTimestamp = 0;
            maxTimestamp = 0;
        }

        /**
         * Snapshot with its own total copy and its own min/max map and pairs. It shares with this
         * aggregator the comparators, the metric objects referenced by the pairs, and the
         * stateless aggregatorTotal.
         */
        @Override
        public synchronized ReplicationDeliveryMetricsAggregator copy() {
            ReplicationDeliveryMetricsAggregator aggregator = new ReplicationDeliveryMetricsAggregator();
            aggregator.minTimestamp = minTimestamp;
            aggregator.maxTimestamp = maxTimestamp;
            aggregator.minMaxValues = copyMinMaxValues();
            aggregator.resetTime = resetTime;
            aggregator.total = total != null ? total.copy() : null;
            aggregator.totalCount = totalCount;
            aggregator.aggregatorTotal = aggregatorTotal;

            return aggregator;
        }

        /**
         * Rebuilds the map with new outer and inner Pair objects, so clearing or updating the copy
         * leaves this aggregator's pairs untouched. Comparator and metric references are shared.
         */
        public synchronized Map<String, Pair<Comparator<ReplicationDeliveryMetric>, Pair<ReplicationDeliveryMetric, ReplicationDeliveryMetric>>> copyMinMaxValues() {
            Map<String, Pair<Comparator<ReplicationDeliveryMetric>, Pair<ReplicationDeliveryMetric, ReplicationDeliveryMetric>>> newMinMax = new HashMap<>();
            for (Map.Entry<String, Pair<Comparator<ReplicationDeliveryMetric>, Pair<ReplicationDeliveryMetric, ReplicationDeliveryMetric>>> entry : minMaxValues
                    .entrySet()) {
                newMinMax.put(entry.getKey(),
                        new Pair<Comparator<ReplicationDeliveryMetric>, Pair<ReplicationDeliveryMetric, ReplicationDeliveryMetric>>(
                                entry.getValue().first,
                                entry.getValue().second == null ? null
                                        : new Pair<>(entry.getValue().second.first, entry.getValue().second.second)));
            }
            return newMinMax;
        }

        /**
         * Same names and comparators with empty min/max slots. It gives a new aggregator the same
         * tracking without carrying over any recorded metrics.
         */
        public synchronized Map<String, Pair<Comparator<ReplicationDeliveryMetric>, Pair<ReplicationDeliveryMetric, ReplicationDeliveryMetric>>> copyMinMaxValuesEmpty() {
            Map<String, Pair<Comparator<ReplicationDeliveryMetric>, Pair<ReplicationDeliveryMetric, ReplicationDeliveryMetric>>> newMinMax = copyMinMaxValues();
            for (Pair<Comparator<ReplicationDeliveryMetric>, Pair<ReplicationDeliveryMetric, ReplicationDeliveryMetric>> pair : newMinMax
                    .values()) {
                if (pair.second != null) {
                    pair.second.first = null;
                    pair.second.second = null;
                }
            }

            return newMinMax;
        }

        /**
         * Builds a report covering resetTime up to now. With no metrics since reset, total is
         * ReplicationDeliveryMetric.empty() and both averages come back undivided because
         * totalCount is 0. The total is copied, but the min/max pairs come from getMinMaxMetricMap
         * and are the live ones.
         */
        @Override
        public synchronized ReplicaMetricsReportFacet toReport() {
            final ReplicaMetricsReportFacet report = new ReplicaMetricsReportFacet();
            report.startTime = resetTime;
            report.endTime = System.currentTimeMillis();
            report.count = totalCount;
            report.minTimestamp = minTimestamp;
            report.maxTimestamp = maxTimestamp;
            report.total = total != null ? total.copy() : ReplicationDeliveryMetric.empty();
            // Both averages are computed from the copied total, whose start times are 0, so their
            // end-time fields read as mean durations.
            report.averageInBatches = report.total.averageInBatches(totalCount);
            report.averageInUnits = report.total.averageInUnits(totalCount);
            report.minMax = new HashMap<>(getMinMaxMetricMap());
            return report;
        }

        /**
         * Returns the live (min, max) pair for the name, or null when no comparator was registered
         * under it.
         */
        public synchronized Pair<ReplicationDeliveryMetric, ReplicationDeliveryMetric> getMinMaxMetric(String name) {
            Pair<Comparator<ReplicationDeliveryMetric>, Pair<ReplicationDeliveryMetric, ReplicationDeliveryMetric>> pair = minMaxValues
                    .get(name);
            return pair != null ? pair.second : null;
        }

        /**
         * Returns a new map, but each value is the aggregator's own pair object, so it keeps
         * changing with later addMetric and reset calls.
         */
        public synchronized Map<String, Pair<ReplicationDeliveryMetric, ReplicationDeliveryMetric>> getMinMaxMetricMap() {
            Map<String, Pair<ReplicationDeliveryMetric, ReplicationDeliveryMetric>> newMinMax = new HashMap<>();
            for (Map.Entry<String, Pair<Comparator<ReplicationDeliveryMetric>, Pair<ReplicationDeliveryMetric, ReplicationDeliveryMetric>>> entry : minMaxValues
                    .entrySet()) {
                newMinMax.put(entry.getKey(), entry.getValue().second);
            }
            return newMinMax;
        }

        /**
         * Registering an existing name replaces its comparator and discards the recorded min and
         * max. Earlier metrics are not re-scanned, so tracking starts with the next addMetric.
         */
        public synchronized void addMinMaxValueComparator(String name,
                Comparator<ReplicationDeliveryMetric> comparator) {
            Pair<ReplicationDeliveryMetric, ReplicationDeliveryMetric> pair = new Pair<ReplicationDeliveryMetric, ReplicationDeliveryMetric>(
                    null, null);
            minMaxValues.put(name, new Pair<>(comparator, pair));
        }

        public synchronized long getMinTimestamp() {
            return minTimestamp;
        }

        public synchronized long getMaxTimestamp() {
            return maxTimestamp;
        }

        /**
         * Returns a copy so callers cannot change the running sum; null when no metric has been
         * added since reset.
         */
        public synchronized ReplicationDeliveryMetric getTotal() {
            if (total == null) {
                return null;
            }
            ReplicationDeliveryMetric metric = new ReplicationDeliveryMetric(total);
            return metric;
        }

        public synchronized long getTotalCount() {
            return totalCount;
        }

        public synchronized long getResetTime() {
            return resetTime;
        }

    }

    /**
     * Report snapshot whose private fields are written directly by
     * ReplicationDeliveryMetricsAggregator.toReport, which Java allows between classes nested in
     * the same outer class.
     */
    public static class ReplicaMetricsReportFacet {
        /**
         * Number of metrics aggregated in the reported period.
         */
        private long count;

        /**
         * First and latest metric timestamps, exactly as the aggregator kept them.
         */
        private long minTimestamp;
        private long maxTimestamp;

        private ReplicationDeliveryMetric total;

        /**
         * Averages per batch (divided by count) and per unit; see averageInBatches and
         * averageInUnits on ReplicationDeliveryMetric.
         */
        private ReplicationDeliveryMetricAverage averageInBatches;
        public ReplicationDeliveryMetricAverage averageInUnits;

        /**
         * Maps each registered comparator name to its (min, max) metric pair; either element is
         * null when no metric was added.
         */
        private Map<String, Pair<ReplicationDeliveryMetric, ReplicationDeliveryMetric>> minMax;

        /**
         * Period bounds in wall-clock millis: the aggregator's last reset time and the moment the
         * report was built.
         */
        private long startTime;
        private long endTime;

        public long getCount() {
            return count;
        }

        public long getStartTime() {
            return startTime;
        }

        public long getEndTime() {
            return endTime;
        }

        public long getMinTimestamp() {
            return minTimestamp;
        }

        public long getMaxTimestamp() {
            return maxTimestamp;
        }

        public ReplicationDeliveryMetricAverage getAverageInBatches() {
            return averageInBatches;
        }

        public ReplicationDeliveryMetricAverage getAverageInUnits() {
            return averageInUnits;
        }

        public ReplicationDeliveryMetric getTotal() {
            return total;
        }

        public Map<String, Pair<ReplicationDeliveryMetric, ReplicationDeliveryMetric>> getMinMax() {
            return minMax;
        }

        /**
         * Overrides the end time that toReport recorded.
         */
        public void setEndTime(long endTime) {
            this.endTime = endTime;
        }

    }

    /**
     * Wrapper for the report on the global aggregator, filled by
     * ReplicationDeliveryMetrics.toReplicaMetricsReport.
     */
    public static class ReplicaMetricsReport {
        private ReplicaMetricsReportFacet global;

        public ReplicaMetricsReportFacet getGlobal() {
            return global;
        }

    }

    /**
     * Pairs a report facet with the ReplicationMetricsPublisher.PublisherInfo it belongs to; both
     * are fixed at construction.
     */
    public static class ReplicaMetricsWindowReport {
        private ReplicaMetricsReportFacet facet;
        private ReplicationMetricsPublisher.PublisherInfo publisherInfo;

        public ReplicaMetricsWindowReport(ReplicaMetricsReportFacet facet,
                ReplicationMetricsPublisher.PublisherInfo publisherInfo) {
            super();
            this.facet = facet;
            this.publisherInfo = publisherInfo;
        }

        public ReplicaMetricsReportFacet getFacet() {
            return facet;
        }

        public ReplicationMetricsPublisher.PublisherInfo getPublisherInfo() {
            return publisherInfo;
        }

    }

    /**
     * Floating-point counterpart of ReplicationDeliveryMetric, so that dividing by batch or unit
     * count keeps the fractions. Its fields are set from a metric and then divided in place by
     * averageInBatches or averageInUnits.
     */
    public static class ReplicationDeliveryMetricAverage {

        private double unitsCount;
        private double statementsCount;
        private double[] statementsMap;
        private double[] statementsMapTime;
        private double[] discardedStatementsMap;
        private double discardedStatementsCount;
        private double[] ignoredStatementsMap;
        private double ignoredStatementsCount;
        private double batchSizeInBytes;
        private double batchReadStartTime;
        private double batchReadEndTime;
        private double deliveryStartTime;
        private double deliveryEndTime;
        private double targetProcessingTime;

        private double unprocessedUnitsCount;
        private double unprocessedStatementsCount;
        private double[] unprocessedStatementsMap;

        private double failedUnitsCount;
        private double failedStatementsCount;
        private double[] failedStatementsMap;

        /**
         * Widens every long to double and copies each array element by element, so the average
         * never shares arrays with the metric. The statements, statements-time, discarded and
         * ignored arrays must be non-null; the unprocessed and failed arrays stay null when the
         * metric's are.
         */
        public ReplicationDeliveryMetricAverage(ReplicationDeliveryMetric metric) {
            this.unitsCount = metric.unitsCount;
            this.statementsCount = metric.statementsCount;
            this.discardedStatementsCount = metric.discardedStatementsCount;
            this.ignoredStatementsCount = metric.ignoredStatementsCount;
            this.batchSizeInBytes = metric.batchSizeInBytes;
            this.batchReadStartTime = metric.batchReadStartTime;
            this.batchReadEndTime = metric.batchReadEndTime;
            this.deliveryStartTime = metric.deliveryStartTime;
            this.deliveryEndTime = metric.deliveryEndTime;
            this.targetProcessingTime = metric.targetProcessingTime;

            this.unprocessedUnitsCount = metric.unprocessedUnitsCount;
            this.unprocessedStatementsCount = metric.unprocessedStatementsCount;

            this.failedUnitsCount = metric.failedUnitsCount;
            this.failedStatementsCount = metric.failedStatementsCount;

            this.statementsMap = new double[metric.statementsMap.length];
            for (int i = 0; i < this.statementsMap.length; i++) {
                this.statementsMap[i] = metric.statementsMap[i];
            }
            this.statementsMapTime = new double[metric.statementsMapTime.length];
            for (int i = 0; i < this.statementsMapTime.length; i++) {
                this.statementsMapTime[i] = metric.statementsMapTime[i];
            }
            this.discardedStatementsMap = new double[metric.discardedStatementsMap.length];
            for (int i = 0; i < this.discardedStatementsMap.length; i++) {
                this.discardedStatementsMap[i] = metric.discardedStatementsMap[i];
            }

            this.ignoredStatementsMap = new double[metric.ignoredStatementsMap.length];
            for (int i = 0; i < this.ignoredStatementsMap.length; i++) {
                this.ignoredStatementsMap[i] = metric.ignoredStatementsMap[i];
            }

            if (metric.unprocessedStatementsMap != null) {
                this.unprocessedStatementsMap = new double[metric.unprocessedStatementsMap.length];
                for (int i = 0; i < this.unprocessedStatementsMap.length; i++) {
                    this.unprocessedStatementsMap[i] = metric.unprocessedStatementsMap[i];
                }
            }

            if (metric.failedStatementsMap != null) {
                this.failedStatementsMap = new double[metric.failedStatementsMap.length];
                for (int i = 0; i < this.failedStatementsMap.length; i++) {
                    this.failedStatementsMap[i] = metric.failedStatementsMap[i];
                }
            }
        }

        public double getUnitsCount() {
            return unitsCount;
        }

        public double getStatementsCount() {
            return statementsCount;
        }

        public double[] getStatementsMap() {
            return statementsMap;
        }

        public double[] getStatementsMapTime() {
            return statementsMapTime;
        }

        public double[] getDiscardedStatementsMap() {
            return discardedStatementsMap;
        }

        public double getDiscardedStatementsCount() {
            return discardedStatementsCount;
        }

        public double[] getIgnoredStatementsMap() {
            return ignoredStatementsMap;
        }

        public double getIgnoredStatementsCount() {
            return ignoredStatementsCount;
        }

        public double getBatchSizeInBytes() {
            return batchSizeInBytes;
        }

        public double getBatchReadStartTime() {
            return batchReadStartTime;
        }

        public double getBatchReadEndTime() {
            return batchReadEndTime;
        }

        public double getDeliveryStartTime() {
            return deliveryStartTime;
        }

        public double getDeliveryEndTime() {
            return deliveryEndTime;
        }

        public double getTargetProcessingTime() {
            return targetProcessingTime;
        }

        public double getUnprocessedUnitsCount() {
            return unprocessedUnitsCount;
        }

        public double getUnprocessedStatementsCount() {
            return unprocessedStatementsCount;
        }

        public double[] getUnprocessedStatementsMap() {
            return unprocessedStatementsMap;
        }

        /**
         * For an average built from an aggregated total the start field is 0, so this is the
         * averaged delivery duration.
         */
        public double getDeliveryTime() {
            return deliveryEndTime - deliveryStartTime;
        }

        /**
         * Delivery time less the time spent in target processing. Example: end 250, start 0 and
         * target 100 give 150.
         */
        public double getNetworkTime() {
            return deliveryEndTime - deliveryStartTime - targetProcessingTime;
        }

        /**
         * Same end-minus-start derivation, applied to batch reading.
         */
        public double getBatchReadTime() {
            return batchReadEndTime - batchReadStartTime;
        }

        public double getFailedUnitsCount() {
            return failedUnitsCount;
        }
    }

    /**
     * Measurements for one delivery batch. Per-operation arrays are indexed by
     * ReplicationOperationType ordinal and have one slot per enum value when created by build or
     * empty. When the metric is an aggregated total, its start times are 0 and its end times hold
     * summed durations.
     */
    public static class ReplicationDeliveryMetric {

        /**
         * Units delivered in the batch; build reduces it by the unprocessed and failed units.
         */
        private long unitsCount;
        private long statementsCount;
        /**
         * Statement count per operation type; build derives statementsCount from it.
         */
        private long[] statementsMap;
        /**
         * Accumulated statement time per operation type, with the same indexing.
         */
        private long[] statementsMapTime;
        private long[] discardedStatementsMap;
        private long discardedStatementsCount;
        private long[] ignoredStatementsMap;
        private long ignoredStatementsCount;
        private long batchSizeInBytes;

        /**
         * Start and end of reading the batch. A start of 0 means not recorded, and addMetric then
         * uses deliveryStartTime as the timestamp instead.
         */
        private long batchReadStartTime;
        private long batchReadEndTime;

        private long deliveryStartTime;
        private long deliveryEndTime;

        /**
         * Part of the delivery time spent processing on the target; getNetworkTime subtracts it.
         */
        private long targetProcessingTime;

        private long unprocessedUnitsCount;
        private long unprocessedStatementsCount;
        /**
         * Optional per-operation map; null means none was recorded.
         */
        private long[] unprocessedStatementsMap;

        private long failedUnitsCount;
        private long failedStatementsCount;
        private long[] failedStatementsMap;

        /**
         * Deep copy: every array is duplicated with Arrays.copyOf, so changes to either metric do
         * not reach the other. It throws NullPointerException if any of the four mandatory arrays
         * is null. The unprocessed and failed arrays may be null and are then copied as null.
         */
        public ReplicationDeliveryMetric(ReplicationDeliveryMetric fromMetric) {
            unitsCount = fromMetric.unitsCount;
            statementsCount = fromMetric.statementsCount;
            statementsMap = Arrays.copyOf(fromMetric.statementsMap, fromMetric.statementsMap.length);
            statementsMapTime = Arrays.copyOf(fromMetric.statementsMapTime, fromMetric.statementsMapTime.length);
            discardedStatementsMap = Arrays.copyOf(fromMetric.discardedStatementsMap,
                    fromMetric.discardedStatementsMap.length);
            discardedStatementsCount = fromMetric.discardedStatementsCount;
            ignoredStatementsMap = Arrays.copyOf(fromMetric.ignoredStatementsMap,
                    fromMetric.ignoredStatementsMap.length);
            ignoredStatementsCount = fromMetric.ignoredStatementsCount;
            batchSizeInBytes = fromMetric.batchSizeInBytes;
            batchReadStartTime = fromMetric.batchReadStartTime;
            batchReadEndTime = fromMetric.batchReadEndTime;
            deliveryStartTime = fromMetric.deliveryStartTime;
            deliveryEndTime = fromMetric.deliveryEndTime;
            targetProcessingTime = fromMetric.targetProcessingTime;
            unprocessedUnitsCount = fromMetric.unprocessedUnitsCount;
            unprocessedStatementsCount = fromMetric.unprocessedStatementsCount;
            unprocessedStatementsMap = fromMetric.unprocessedStatementsMap != null
                    ? Arrays.copyOf(fromMetric.unprocessedStatementsMap, fromMetric.unprocessedStatementsMap.length)
                    : null;
            failedUnitsCount = fromMetric.failedUnitsCount;
            failedStatementsCount = fromMetric.failedStatementsCount;
            failedStatementsMap = fromMetric.failedStatementsMap != null
                    ? Arrays.copyOf(fromMetric.failedStatementsMap, fromMetric.failedStatementsMap.length)
                    : null;
        }

        /**
         * Called from empty() and the builder, which set the mandatory arrays before the metric is
         * used.
         */
        private ReplicationDeliveryMetric() {

        }

        /**
         * Neutral start for aggregation: zero counters, zeroed arrays with one slot per
         * ReplicationOperationType, and null unprocessed and failed maps.
         */
        public static ReplicationDeliveryMetric empty() {
            ReplicationDeliveryMetric emptyMetric = new ReplicationDeliveryMetric();
            emptyMetric.unitsCount = 0;
            emptyMetric.statementsCount = 0;
            emptyMetric.statementsMap = new long[ReplicationOperationType.values().length];
            emptyMetric.statementsMapTime = new long[ReplicationOperationType.values().length];
            emptyMetric.discardedStatementsMap = new long[ReplicationOperationType.values().length];
            emptyMetric.discardedStatementsCount = 0;
            emptyMetric.ignoredStatementsMap = new long[ReplicationOperationType.values().length];
            emptyMetric.ignoredStatementsCount = 0;
            emptyMetric.batchSizeInBytes = 0;
            emptyMetric.batchReadStartTime = 0;
            emptyMetric.batchReadEndTime = 0;
            emptyMetric.deliveryStartTime = 0;
            emptyMetric.deliveryEndTime = 0;
            emptyMetric.targetProcessingTime = 0;
            emptyMetric.unprocessedUnitsCount = 0;
            emptyMetric.unprocessedStatementsCount = 0;
            emptyMetric.unprocessedStatementsMap = null;
            emptyMetric.failedUnitsCount = 0;
            emptyMetric.failedStatementsCount = 0;
            emptyMetric.failedStatementsMap = null;

            return emptyMetric;
        }

        public ReplicationDeliveryMetric copy() {
            return new ReplicationDeliveryMetric(this);
        }

        /**
         * Converts an aggregated total into per-batch means over totalCount batches. Example with
         * totalCount 4, INSERT count 40 and INSERT time 200: time per insert becomes 200 / 40 =
         * 5.0 and inserts per batch 40 / 4 = 10.0. Discarded, ignored and failed fields and the
         * start times are left as summed values. A totalCount of 0 or less returns the undivided
         * copy.
         */
        public ReplicationDeliveryMetricAverage averageInBatches(long totalCount) {
            ReplicationDeliveryMetricAverage average = new ReplicationDeliveryMetricAverage(this);
            if (totalCount <= 0) {
                return average;
            }
            // Per-operation time becomes time per statement using the raw counts, so this must run
            // before the counts are divided below. If there are no statements, the time slots keep
            // their sums.
            if (average.statementsCount > 0.0) {
                for (int i = 0; i < average.statementsMapTime.length; i++) {
                    double operationCount = average.statementsMap[i];
                    if (operationCount > 0) {
                        average.statementsMapTime[i] = average.statementsMapTime[i] / operationCount;
                    } else {
                        average.statementsMapTime[i] = 0.0;
                    }
                }
            }
            for (int i = 0; i < average.statementsMap.length; i++) {
                average.statementsMap[i] = average.statementsMap[i] / totalCount;
            }
            if (average.unprocessedStatementsMap != null) {
                for (int i = 0; i < average.unprocessedStatementsMap.length; i++) {
                    average.unprocessedStatementsMap[i] = average.unprocessedStatementsMap[i] / totalCount;
                }
            }

            average.unitsCount = average.unitsCount / totalCount;
            average.statementsCount = average.statementsCount / totalCount;
            average.batchSizeInBytes = average.batchSizeInBytes / totalCount;
            // A total's start times are 0, so dividing the end fields alone yields mean durations.
            average.batchReadEndTime = average.batchReadEndTime / totalCount;
            average.deliveryEndTime = average.deliveryEndTime / totalCount;
            average.targetProcessingTime = average.targetProcessingTime / totalCount;

            return average;
        }

        /**
         * Like averageInBatches, but statement counts, delivery time and processing time are
         * expressed per unit. Batch size, batch read time and units stay per batch. Example: 4
         * batches, 20 units, 60 statements and a delivery sum of 400 give 3.0 statements per unit,
         * 20.0 delivery per unit and 5.0 units per batch.
         */
        public ReplicationDeliveryMetricAverage averageInUnits(long totalCount) {
            ReplicationDeliveryMetricAverage average = new ReplicationDeliveryMetricAverage(this);
            if (totalCount <= 0) {
                return average;
            }

            if (average.statementsCount > 0.0) {
                for (int i = 0; i < average.statementsMapTime.length; i++) {
                    double operationCount = average.statementsMap[i];
                    if (operationCount > 0) {
                        average.statementsMapTime[i] = average.statementsMapTime[i] / operationCount;
                    } else {
                        average.statementsMapTime[i] = 0;
                    }
                }
            }

            // Divides by the summed unit count; with no units, the per-operation counts keep their
            // sums.
            if (average.unitsCount > 0.0) {
                for (int i = 0; i < average.statementsMap.length; i++) {
                    average.statementsMap[i] = average.statementsMap[i] / average.unitsCount;
                }
                if (average.unprocessedStatementsMap != null) {
                    for (int i = 0; i < average.unprocessedStatementsMap.length; i++) {
                        average.unprocessedStatementsMap[i] = average.unprocessedStatementsMap[i] / average.unitsCount;
                    }
                }
            }

            // With no units these three are set to 0 instead of dividing by zero.
            if (average.unitsCount > 0.0) {
                average.statementsCount = average.statementsCount / average.unitsCount;
                average.deliveryEndTime = average.deliveryEndTime / average.unitsCount;
                average.targetProcessingTime = average.targetProcessingTime / average.unitsCount;
            } else {
                average.statementsCount = 0.0;
                average.deliveryEndTime = 0.0;
                average.targetProcessingTime = 0.0;
            }

            average.batchSizeInBytes = average.batchSizeInBytes / totalCount;
            average.batchReadEndTime = average.batchReadEndTime / totalCount;
            // Units are divided last because the lines above still need the summed unit count as
            // their divisor.
            average.unitsCount = average.unitsCount / totalCount;

            return average;
        }

        public long getUnitsCount() {
            return unitsCount;
        }

        public long getStatementsCount() {
            return statementsCount;
        }

        /**
         * These getters return the internal arrays, so writing into them changes this metric.
         */
        public long[] getStatementsMap() {
            return statementsMap;
        }

        public long[] getStatementsMapTime() {
            return statementsMapTime;
        }

        public long[] getDiscardedStatementsMap() {
            return discardedStatementsMap;
        }

        public long getDiscardedStatementsCount() {
            return discardedStatementsCount;
        }

        public long[] getIgnoredStatementsMap() {
            return ignoredStatementsMap;
        }

        public long getIgnoredStatementsCount() {
            return ignoredStatementsCount;
        }

        public long getBatchSizeInBytes() {
            return batchSizeInBytes;
        }

        public long getDeliveryStartTime() {
            return deliveryStartTime;
        }

        public long getDeliveryEndTime() {
            return deliveryEndTime;
        }

        public long getTargetProcessingTime() {
            return targetProcessingTime;
        }

        /**
         * For an aggregated total the start is 0, so this returns the summed duration.
         */
        public long getDeliveryTime() {
            return deliveryEndTime - deliveryStartTime;
        }

        public long getNetworkTime() {
            return deliveryEndTime - deliveryStartTime - targetProcessingTime;
        }

        public long getBatchReadTime() {
            return batchReadEndTime - batchReadStartTime;
        }

        public long getBatchReadStartTime() {
            return batchReadStartTime;
        }

        public long getBatchReadEndTime() {
            return batchReadEndTime;
        }

        public long getUnprocessedUnitsCount() {
            return unprocessedUnitsCount;
        }

        public long getUnprocessedStatementsCount() {
            return unprocessedStatementsCount;
        }

        public long[] getUnprocessedStatementsMap() {
            return unprocessedStatementsMap;
        }

        public long getFailedUnitsCount() {
            return failedUnitsCount;
        }

        public long getFailedStatementsCount() {
            return failedStatementsCount;
        }

        public long[] getFailedStatementsMap() {
            return failedStatementsMap;
        }

        /**
         * build derives the totals from whatever has been set or committed at the moment it is
         * called.
         */
        public static ReplicationDeliveryMetricBuilder builder() {
            return new ReplicationDeliveryMetricBuilder();
        }

        /**
         * Fills one metric in place. Besides the direct setters, it keeps scratch arrays for
         * statement time and for discarded/ignored counts. These values reach the metric only when
         * committed, or are dropped by the matching reset method.
         */
        public static class ReplicationDeliveryMetricBuilder {
            /**
             * The metric that build returns. The builder keeps a reference to it, so calls made
             * after build still change it.
             */
            private ReplicationDeliveryMetric metric;
            private long[] statementsTimeTemp;

            private long[] discardedStatementsMapTemp;
            private long[] ignoredStatementsMapTemp;

            private ReplicationDeliveryMetricBuilder() {
                this.metric = new ReplicationDeliveryMetric();
            }

            public ReplicationDeliveryMetricBuilder setUnitsCount(long unitsCount) {
                this.metric.unitsCount = unitsCount;
                return this;
            }

            public ReplicationDeliveryMetricBuilder setBatchSizeInBytes(long batchSizeInBytes) {
                this.metric.batchSizeInBytes = batchSizeInBytes;
                return this;
            }

            public ReplicationDeliveryMetricBuilder setBatchReadStartTime(long batchReadStartTime) {
                this.metric.batchReadStartTime = batchReadStartTime;
                return this;
            }

            public ReplicationDeliveryMetricBuilder setBatchReadEndTime(long batchReadEndTime) {
                this.metric.batchReadEndTime = batchReadEndTime;
                return this;
            }

            public ReplicationDeliveryMetricBuilder setDeliveryStartTime(long deliveryStartTime) {
                this.metric.deliveryStartTime = deliveryStartTime;
                return this;
            }

            public ReplicationDeliveryMetricBuilder setDeliveryEndTime(long deliveryEndTime) {
                this.metric.deliveryEndTime = deliveryEndTime;
                return this;
            }

            public ReplicationDeliveryMetricBuilder setTargetProcessingTime(long targetProcessingTime) {
                this.metric.targetProcessingTime = targetProcessingTime;
                return this;
            }

            /**
             * Stores the caller's array, not a copy. build indexes it by every
             * ReplicationOperationType ordinal, so it needs at least that many slots.
             */
            public ReplicationDeliveryMetricBuilder setStatementsMap(long[] statementsMap) {
                this.metric.statementsMap = statementsMap;
                return this;
            }

            public ReplicationDeliveryMetricBuilder setStatementsMapTime(long[] statementsMapTime) {
                this.metric.statementsMapTime = statementsMapTime;
                return this;
            }

            /**
             * Adds time straight to the metric's per-operation slot, creating the array on first
             * use. Unlike the setters, it is not chainable.
             */
            public void addStatementTime(ReplicationOperationType operation, long time) {
                if (this.metric.statementsMapTime == null) {
                    this.metric.statementsMapTime = new long[ReplicationOperationType.values().length];
                }

                this.metric.statementsMapTime[operation.ordinal()] += time;
            }

            public ReplicationDeliveryMetricBuilder setUnprocessedUnitsCount(long unprocessedUnitsCount) {
                this.metric.unprocessedUnitsCount = unprocessedUnitsCount;
                return this;
            }

            /**
             * Stored as given; build sums it into unprocessedStatementsCount and subtracts it from
             * the statement counts.
             */
            public ReplicationDeliveryMetricBuilder setUnprocessedStatementsMap(long[] unprocessedStatementsMap) {
                this.metric.unprocessedStatementsMap = unprocessedStatementsMap;
                return this;
            }

            public ReplicationDeliveryMetricBuilder setFailedUnitsCount(long failedUnitsCount) {
                this.metric.failedUnitsCount = failedUnitsCount;
                return this;
            }
            
            public long getFailedUnitsCount() {
                return this.metric.failedUnitsCount;
            }

            public ReplicationDeliveryMetricBuilder setFailedStatementsMap(long[] failedStatementsMap) {
                this.metric.failedStatementsMap = failedStatementsMap;
                return this;
            }

            /**
             * Fills missing mandatory arrays with zeros and derives the statement, discarded,
             * ignored, unprocessed and failed counts from the per-operation arrays. It then
             * removes unprocessed and failed work from the delivered counts.
             */
            public ReplicationDeliveryMetric build() {
                if (this.metric.statementsMap == null) {
                    this.metric.statementsMap = new long[ReplicationOperationType.values().length];
                }
                if (this.metric.statementsMapTime == null) {
                    this.metric.statementsMapTime = new long[ReplicationOperationType.values().length];
                }
                if (this.metric.discardedStatementsMap == null) {
                    this.metric.discardedStatementsMap = new long[ReplicationOperationType.values().length];
                }
                if (this.metric.ignoredStatementsMap == null) {
                    this.metric.ignoredStatementsMap = new long[ReplicationOperationType.values().length];
                }
                // Only INSERT, DELETE, UPDATE, TRUNCATE, SQL and OTHER feed the counts. Other
                // types, such as TRANSACTION and BATCH, which StatementMapBuilder can set, stay in
                // the arrays but are not summed.
                for (ReplicationOperationType operation : ReplicationOperationType.values()) {
                    switch (operation) {
                        case INSERT:
                        case DELETE:
                        case UPDATE:
                        case TRUNCATE:
                        case SQL:
                        case OTHER:
                            // Counts are added with +=, starting from whatever the fields already
                            // hold.
                            this.metric.statementsCount += this.metric.statementsMap[operation.ordinal()];
                            this.metric.discardedStatementsCount += this.metric.discardedStatementsMap[operation.ordinal()];
                            this.metric.ignoredStatementsCount += this.metric.ignoredStatementsMap[operation.ordinal()];
                            
                            
                            if( this.metric.unprocessedStatementsMap != null ) {
                                this.metric.unprocessedStatementsCount += this.metric.unprocessedStatementsMap[operation.ordinal()];
                            }
                            if( this.metric.failedStatementsMap != null ) {
                                this.metric.failedStatementsCount += this.metric.failedStatementsMap[operation.ordinal()];
                            }
                            break;
                        default:
                            break;
                    }
                }

                // Must run after the counts are summed, because it reads
                // unprocessedStatementsCount and failedStatementsCount.
                subtractUnprocessedUnitsAndStatements();
                
                return this.metric;
            }

            /**
             * Example: INSERT 10 with 3 unprocessed and 2 failed gives statementsCount 10 - 3 - 2
             * = 5 and an INSERT slot of 5. Units are reduced by the unprocessed and failed units
             * only when the matching statement count is positive, so units reported with zero
             * statements are not subtracted.
             */
            private void subtractUnprocessedUnitsAndStatements() {
                // if unprocessed statements subtract them
                if (this.metric.unprocessedStatementsCount > 0) {
                    this.metric.statementsCount = this.metric.statementsCount - this.metric.unprocessedStatementsCount;
                    this.metric.unitsCount = this.metric.unitsCount - this.metric.unprocessedUnitsCount;
                    // The per-operation subtraction runs over the unprocessed map's length,
                    // reducing each slot in the same way as the total.
                    if (this.metric.unprocessedStatementsMap != null) {
                        for (int i = 0; i < this.metric.unprocessedStatementsMap.length; i++) {
                            this.metric.statementsMap[i] = this.metric.statementsMap[i]
                                    - this.metric.unprocessedStatementsMap[i];
                        }
                    }
                }

                if (this.metric.failedStatementsCount > 0) {
                    this.metric.statementsCount = this.metric.statementsCount - this.metric.failedStatementsCount;
                    this.metric.unitsCount = this.metric.unitsCount - this.metric.failedUnitsCount;
                    if (this.metric.failedStatementsMap != null) {
                        for (int i = 0; i < this.metric.failedStatementsMap.length; i++) {
                            this.metric.statementsMap[i] = this.metric.statementsMap[i]
                                    - this.metric.failedStatementsMap[i];
                        }
                    }
                }
            }

            /**
             * Collects time in a scratch array that is not yet part of the metric.
             */
            public void addStatementTimeTemp(ReplicationOperationType operation, long timeTemp) {
                if (this.statementsTimeTemp == null) {
                    this.statementsTimeTemp = new long[ReplicationOperationType.values().length];
                }

                this.statementsTimeTemp[operation.ordinal()] += timeTemp;
            }

            /**
             * Moves the scratch times into the metric through addStatementTime and clears the
             * scratch array. Nothing happens when nothing was staged.
             */
            public void commitStatementsTimeTemp() {
                if (this.statementsTimeTemp == null) {
                    return;
                }
                for (ReplicationOperationType operation : ReplicationOperationType.values()) {
                    addStatementTime(operation, this.statementsTimeTemp[operation.ordinal()]);
                }

                this.statementsTimeTemp = null;
            }

            /**
             * Drops staged times without touching the metric.
             */
            public void resetStatementsTimeTemp() {
                this.statementsTimeTemp = null;
            }

            /**
             * Counts one discarded statement in scratch; it reaches the metric on
             * commitDiscardedIgnoredStatementTemp.
             */
            public ReplicationDeliveryMetricBuilder incrementDiscardedStatementTemp(ReplicationOperationType operation) {
                if( this.discardedStatementsMapTemp == null ) {
                    this.discardedStatementsMapTemp = new long[ReplicationOperationType.values().length];
                }
                this.discardedStatementsMapTemp[operation.ordinal()] += 1;
                return this;
            }            

            public ReplicationDeliveryMetricBuilder incrementIgnoredStatementTemp(ReplicationOperationType operation) {
                if( this.ignoredStatementsMapTemp == null ) {
                    this.ignoredStatementsMapTemp = new long[ReplicationOperationType.values().length];
                }
                this.ignoredStatementsMapTemp[operation.ordinal()] += 1;
                return this;
            }            

            /**
             * Adds each scratch count to the metric's map, creating that map when absent. It then
             * clears the scratch, so a second commit adds nothing.
             */
            public void commitDiscardedIgnoredStatementTemp() {
                if (this.discardedStatementsMapTemp != null ) {
                    if( this.metric.discardedStatementsMap == null ){
                        this.metric.discardedStatementsMap = new long[ReplicationOperationType.values().length];
                    }
                    for (ReplicationOperationType operation : ReplicationOperationType.values()) {
                        this.metric.discardedStatementsMap[operation.ordinal()] += this.discardedStatementsMapTemp[operation.ordinal()];
                    }
                    this.discardedStatementsMapTemp = null;
                }
                if (this.ignoredStatementsMapTemp != null ) {
                    if( this.metric.ignoredStatementsMap == null ){
                        this.metric.ignoredStatementsMap = new long[ReplicationOperationType.values().length];
                    }
                    for (ReplicationOperationType operation : ReplicationOperationType.values()) {
                        this.metric.ignoredStatementsMap[operation.ordinal()] += this.ignoredStatementsMapTemp[operation.ordinal()];
                    }
                    this.ignoredStatementsMapTemp = null;
                }
            }

            /**
             * Discards the staged discarded and ignored counts without touching the metric.
             */
            public void resetDiscardedIgnoredStatementsMapTemp() {
                this.discardedStatementsMapTemp = null;                
                this.ignoredStatementsMapTemp = null;                
            }
        }

        /**
         * Produces a per-operation count array indexed by ReplicationOperationType ordinal,
         * suitable for setStatementsMap and the other map setters. Each method sets its slot, so
         * calling one twice keeps the last value.
         */
        public static class StatementMapBuilder {
            private final long[] statementsMap;

            public StatementMapBuilder() {
                statementsMap = new long[ReplicationOperationType.values().length];
            }

            public StatementMapBuilder insert(long count) {
                statementsMap[ReplicationOperationType.INSERT.ordinal()] = count;
                return this;
            }

            public StatementMapBuilder delete(long count) {
                statementsMap[ReplicationOperationType.DELETE.ordinal()] = count;
                return this;
            }

            public StatementMapBuilder update(long count) {
                statementsMap[ReplicationOperationType.UPDATE.ordinal()] = count;
                return this;
            }

            public StatementMapBuilder truncate(long count) {
                statementsMap[ReplicationOperationType.TRUNCATE.ordinal()] = count;
                return this;
            }

            public StatementMapBuilder transaction(long count) {
                statementsMap[ReplicationOperationType.TRANSACTION.ordinal()] = count;
                return this;
            }

            public StatementMapBuilder batch(long count) {
                statementsMap[ReplicationOperationType.BATCH.ordinal()] = count;
                return this;
            }

            public StatementMapBuilder sql(long count) {
                statementsMap[ReplicationOperationType.SQL.ordinal()] = count;
                return this;
            }

            public StatementMapBuilder other(long count) {
                statementsMap[ReplicationOperationType.OTHER.ordinal()] = count;
                return this;
            }

            /**
             * Returns the internal array, not a copy, so later calls on this builder still change
             * it.
             */
            public long[] build() {
                return statementsMap;
            }
        }

    }

    /**
     * Aggregates every metric since the last resetGlobal; the object is never replaced, only
     * reset.
     */
    private ReplicationDeliveryMetricsAggregator aggregatorGlobal = new ReplicationDeliveryMetricsAggregator();

    /**
     * Null while publishing is off. It owns a separate aggregator, so resetGlobal does not affect
     * its windows.
     */
    private ReplicationMetricsPublisher<ReplicationDeliveryMetric, ReplicaMetricsReportFacet> publisher;

    /**
     * resetAll here sets the global reset time to construction time; the publisher is still null
     * at this point.
     */
    public ReplicationDeliveryMetrics() {
        super();
        resetAll();
    }

    /**
     * Clears the global aggregator and, when publishing, the publisher.
     */
    public synchronized void resetAll() {
        resetGlobal();
        if (this.publisher != null) {
            this.publisher.reset();
        }
    }

    public synchronized void resetGlobal() {
        this.aggregatorGlobal.reset();
    }

    /**
     * Registers on the global aggregator only. A publisher created later copies these names, but
     * one created earlier never sees them, so add comparators before enabling publishing if the
     * windows need them.
     */
    public synchronized void addGlobalMinMaxComparator(String name, Comparator<ReplicationDeliveryMetric> comparator) {
        this.aggregatorGlobal.addMinMaxValueComparator(name, comparator);
    }

    /**
     * Setting both windows to 0 turns publishing off by stopping and discarding the publisher.
     * Otherwise a missing publisher is created, configured and started. An existing one gets the
     * new window sizes, and a new consumer when consumer is non-null, but keeps its session name
     * and aggregator.
     */
    public synchronized void setPublishMetricsParameters(String publishMetricsSessionName, long publishMetricsTimeWindow,
            long publishMetricsCountWindow,
            ReplicationMetricsPublisher.ReplicationMetricsPublisherConsumer<ReplicationDeliveryMetric, ReplicaMetricsReportFacet> consumer) {
        if (publishMetricsTimeWindow == 0 && publishMetricsCountWindow == 0) {
            if (this.publisher != null) {
                this.publisher.stop();
                this.publisher = null;
            }
        } else {
            if (this.publisher == null) {
                ReplicationDeliveryMetricsAggregator aggregatorPublisher = new ReplicationDeliveryMetricsAggregator();
                // The new aggregator tracks the same named min/max as the global one but starts
                // empty.
                aggregatorPublisher.minMaxValues = this.aggregatorGlobal.copyMinMaxValuesEmpty();
                this.publisher = new ReplicationMetricsPublisher<>(publishMetricsSessionName, aggregatorPublisher,
                        consumer);
                this.publisher.setTimeWindow(publishMetricsTimeWindow);
                this.publisher.setCountWindow(publishMetricsCountWindow);
                this.publisher.start();
            } else {
                if (consumer != null) {
                    this.publisher.setConsumer(consumer);
                }
                this.publisher.setTimeWindow(publishMetricsTimeWindow);
                this.publisher.setCountWindow(publishMetricsCountWindow);
            }
        }
    }

    /**
     * The same metric object goes to both aggregators. The global one keeps references to it in
     * its min/max pairs, so changes made to a metric after adding it show up in the recorded
     * min/max.
     */
    public synchronized void addMetric(ReplicationDeliveryMetric metric) {
        this.aggregatorGlobal.addMetric(metric);

        if (this.publisher != null) {
            this.publisher.addMetric(metric);
        }
    }

    public synchronized long getGlobalMinTimestamp() {
        return aggregatorGlobal.getMinTimestamp();
    }

    public synchronized long getGlobalMaxTimestamp() {
        return aggregatorGlobal.getMaxTimestamp();
    }

    /**
     * getTotal already returns a copy; this copies again, giving the caller a metric independent
     * of the aggregator. Returns null when nothing was added since the last reset.
     */
    public synchronized ReplicationDeliveryMetric getGlobalTotal() {
        if (aggregatorGlobal.getTotal() == null) {
            return null;
        }
        return new ReplicationDeliveryMetric(aggregatorGlobal.getTotal());
    }

    /**
     * Not synchronized here; the aggregator's own lock guards the read.
     */
    public long getGlobalTotalCount() {
        return aggregatorGlobal.getTotalCount();
    }

    public long getGlobalResetTime() {
        return aggregatorGlobal.getResetTime();
    }

    /**
     * Returns the live pair from the global aggregator, not a copy.
     */
    public synchronized Pair<ReplicationDeliveryMetric, ReplicationDeliveryMetric> getGlobalMinMaxMetric(String name) {
        return aggregatorGlobal.getMinMaxMetric(name);
    }

    /**
     * The report covers the global aggregator only.
     */
    public synchronized ReplicaMetricsReport toReplicaMetricsReport() {
        ReplicaMetricsReport report = new ReplicaMetricsReport();

        report.global = aggregatorGlobal.toReport();

        return report;
    }

}
