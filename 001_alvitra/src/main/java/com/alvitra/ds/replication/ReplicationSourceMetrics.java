/*
 * Collects per-unit replication statistics (insert, update, delete and truncate counts plus three
 * timed phases), sums them into running totals and turns those totals into reports with per-unit
 * averages. Callers build one ReplicationSourceMetric per unit with its builder and pass it to
 * addMetric, which feeds the global aggregator and, when publishing is configured, a publisher
 * that holds its own separate aggregator. A null metric counts as a rollback rather than a unit.
 * Running totals keep summed durations in the end-time fields with start times zeroed, so the
 * duration getters of a total return sums. Reports copy the total, so later additions do not
 * change a report already made.
 */
package com.alvitra.ds.replication;

public class ReplicationSourceMetrics {

    /**
     * Statistics for one unit, or a running total of many. In a total the start times are zero and
     * each end time holds a summed duration.
     */
    public static class ReplicationSourceMetric
    {
        private long statementsCount;
        private long insertsCount;
        private long updatesCount;
        private long deletesCount;
        private long truncatesCount;

        /**
         * Raw timestamps for a single unit, filled through the builder from
         * System.currentTimeMillis() or from explicit values. In a total these pairs hold 0 and a
         * summed duration instead.
         */
        private long unitCommitStartTime;
        private long unitCommitEndTime;

        private long unitProcessingStartTime;
        private long unitProcessingEndTime;

        private long unitProcessingTargetStartTime;
        private long unitProcessingTargetEndTime;

        public ReplicationSourceMetric() {
        }

        /**
         * Copies every field, counters and timestamps alike. Used by copy() and by the total
         * aggregator when it starts a new total.
         */
        public ReplicationSourceMetric(ReplicationSourceMetric metric) {
            this.statementsCount = metric.statementsCount;
            this.insertsCount = metric.insertsCount;
            this.updatesCount = metric.updatesCount;
            this.deletesCount = metric.deletesCount;
            this.truncatesCount = metric.truncatesCount;

            this.unitCommitStartTime = metric.unitCommitStartTime;
            this.unitCommitEndTime = metric.unitCommitEndTime;

            this.unitProcessingStartTime = metric.unitProcessingStartTime;
            this.unitProcessingEndTime = metric.unitProcessingEndTime;

            this.unitProcessingTargetStartTime = metric.unitProcessingTargetStartTime;
            this.unitProcessingTargetEndTime = metric.unitProcessingTargetEndTime;
        }

        public long getStatementsCount() { return statementsCount; }

        public long getInsertsCount() { return insertsCount; }

        public long getUpdatesCount() { return updatesCount; }

        public long getDeletesCount() { return deletesCount; }

        public long getTruncatesCount() { return truncatesCount; }

        public long getUnitCommitStartTime() {
            return unitCommitStartTime;
        }

        public long getUnitCommitEndTime() {
            return unitCommitEndTime;
        }

        public long getUnitProcessingStartTime() {
            return unitProcessingStartTime;
        }

        public long getUnitProcessingEndTime() {
            return unitProcessingEndTime;
        }

        public long getUnitProcessingTargetStartTime() {
            return unitProcessingTargetStartTime;
        }

        public long getUnitProcessingTargetEndTime() {
            return unitProcessingTargetEndTime;
        }

        /**
         * Works both for a single unit and for a total: in a total the start is 0, so the result
         * is the summed duration kept in the end field.
         */
        public long getUnitCommitTime() {
            return unitCommitEndTime - unitCommitStartTime;
        }

        public long getUnitProcessingTime() {
            return unitProcessingEndTime - unitProcessingStartTime;
        }

        public long getUnitProcessingTargetTime() {
            return unitProcessingTargetEndTime - unitProcessingTargetStartTime;
        }

        /**
         * Turns this metric into doubles and divides each count and duration by count. The
         * division is floating point, so a total of 10 statements over 4 units gives 2.5, not 2.
         */
        public ReplicationSourceMetricAverage average(long count)
        {
            ReplicationSourceMetricAverage result = new ReplicationSourceMetricAverage(this);

            // A count of zero or less would divide by zero or flip signs, so the undivided values
            // are returned. After a reset with no units these are all zeros.
            if (count <= 0) return result;

            // Only the derived durations are divided; the average type holds no raw timestamps.
            result.statementsCount /= count;
            result.insertsCount /= count;
            result.deletesCount /= count;
            result.updatesCount /= count;
            result.truncatesCount /= count;
            result.unitCommitTime /= count;
            result.unitProcessingTargetTime /= count;
            result.unitProcessingTime /= count;

            return result;
        }

        public ReplicationSourceMetric copy() {
            return new ReplicationSourceMetric(this);
        }

        /**
         * The builder is the only way to set the fields of a metric from outside this class.
         */
        public static ReplicationSourceMetricBuilder builder() {
            return new ReplicationSourceMetricBuilder();
        }

        public static ReplicationSourceMetric empty()
        {
            return new ReplicationSourceMetric();
        }

        /**
         * Builds one metric by setting or counting operations and stamping the phase times. Its
         * metric field is created once, so each builder produces a single metric.
         */
        public static class ReplicationSourceMetricBuilder {
            private ReplicationSourceMetric metric=new ReplicationSourceMetric();

            private ReplicationSourceMetricBuilder() {
            }

            public ReplicationSourceMetricBuilder setInsertsCount(long insertsCount) {
                metric.insertsCount=insertsCount;
                return this;
            }

            public ReplicationSourceMetricBuilder setUpdatesCount(long updatesCount) {
                metric.updatesCount=updatesCount;
                return this;
            }

            public ReplicationSourceMetricBuilder setDeletesCount(long deletesCount) {
                metric.deletesCount=deletesCount;
                return this;
            }

            public ReplicationSourceMetricBuilder setTruncatesCount(long truncatesCount) {
                metric.truncatesCount=truncatesCount;
                return this;
            }

            public ReplicationSourceMetricBuilder addInsert() {
                metric.insertsCount++;
                return this;
            }

            public ReplicationSourceMetricBuilder addDelete() {
                metric.deletesCount++;
                return this;
            }

            public ReplicationSourceMetricBuilder addUpdate() {
                metric.updatesCount++;
                return this;
            }

            public ReplicationSourceMetricBuilder addTruncate() {
                metric.truncatesCount++;
                return this;
            }

            /**
             * Maps an operation type to its counter. Any enum value not listed changes nothing,
             * and a null type throws NullPointerException from the switch.
             */
            public ReplicationSourceMetricBuilder addOperation(ReplicationOperationType operationType) {
                switch (operationType)
                {
                    case INSERT: metric.insertsCount++;
                        break;
                    case DELETE: metric.deletesCount++;
                        break;
                    case UPDATE: metric.updatesCount++;
                        break;
                    case TRUNCATE: metric.truncatesCount++;
                        break;
                }
                return this;
            }

            public ReplicationSourceMetricBuilder setUnitCommitStartTime(long unitCommitStartTime) {
                metric.unitCommitStartTime=unitCommitStartTime;
                return this;
            }

            public ReplicationSourceMetricBuilder setUnitCommitEndTime(long unitCommitEndTime) {
                metric.unitCommitEndTime=unitCommitEndTime;
                return this;
            }

            /**
             * The no-argument setters stamp the current wall-clock time in milliseconds, so all
             * durations derived from them are in milliseconds.
             */
            public ReplicationSourceMetricBuilder setUnitCommitStartTime() {
                setUnitCommitStartTime(System.currentTimeMillis());
                return this;
            }

            public ReplicationSourceMetricBuilder setUnitCommitEndTime() {
                setUnitCommitEndTime(System.currentTimeMillis());
                return this;
            }

            public ReplicationSourceMetricBuilder setUnitProcessingStartTime() {
                setUnitProcessingStartTime(System.currentTimeMillis());
                return this;
            }

            public ReplicationSourceMetricBuilder setUnitProcessingEndTime() {
                setUnitProcessingEndTime(System.currentTimeMillis());
                return this;
            }

            public ReplicationSourceMetricBuilder setUnitProcessingTargetStartTime() {
                setUnitProcessingTargetStartTime(System.currentTimeMillis());
                return this;
            }

            public ReplicationSourceMetricBuilder setUnitProcessingTargetEndTime() {
                setUnitProcessingTargetEndTime(System.currentTimeMillis());
                return this;
            }

            public ReplicationSourceMetricBuilder setUnitProcessingStartTime(long unitProcessingStartTime) {
                metric.unitProcessingStartTime=unitProcessingStartTime;
                return this;
            }

            public ReplicationSourceMetricBuilder setUnitProcessingEndTime(long unitProcessingEndTime) {
                metric.unitProcessingEndTime=unitProcessingEndTime;
                return this;
            }

            public ReplicationSourceMetricBuilder setUnitProcessingTargetStartTime(long unitProcessingTargetStartTime) {
                metric.unitProcessingTargetStartTime=unitProcessingTargetStartTime;
                return this;
            }

            public ReplicationSourceMetricBuilder setUnitProcessingTargetEndTime(long unitProcessingTargetEndTime) {
                metric.unitProcessingTargetEndTime=unitProcessingTargetEndTime;
                return this;
            }

            public long getUnitCommitEndTime() {
                return metric.unitCommitEndTime;
            }

            public long getUnitProcessingTargetStartTime() {
                return metric.unitProcessingTargetStartTime;
            }

            /**
             * Extends the processing phase by moving its end time forward. For a start of 1000 and
             * an end of 1200, adding 50 makes getUnitProcessingTime return 250 instead of 200.
             */
            public void addUnitProcessingTime(long duration) {
                metric.unitProcessingEndTime+=duration;
            }

            /**
             * statementsCount is only ever set here, as the sum of the four operation counters, so
             * it is stale until build is called. The builder's own instance is returned rather
             * than a copy, so builder calls made afterwards still change it.
             */
            public ReplicationSourceMetric build() {
                metric.statementsCount=metric.insertsCount+
                    metric.deletesCount+
                    metric.updatesCount+
                    metric.truncatesCount;

                return metric;
            }
        }
    }

    /**
     * Floating-point view of a metric: counts and the three phase durations, with no timestamps.
     * The aggregator's toReport creates it through ReplicationSourceMetric.average.
     */
    public static class ReplicationSourceMetricAverage
    {
        private double statementsCount;
        private double insertsCount;
        private double updatesCount;
        private double deletesCount;
        private double truncatesCount;

        private double unitCommitTime;
        private double unitProcessingTime;
        private double unitProcessingTargetTime;

        public ReplicationSourceMetricAverage() {
        }

        /**
         * Copies the counters and turns each timestamp pair into a duration. Because totals keep
         * start at 0, this gives summed durations when applied to a total.
         */
        public ReplicationSourceMetricAverage(ReplicationSourceMetric metric) {
            this.statementsCount = metric.statementsCount;
            this.insertsCount = metric.insertsCount;
            this.updatesCount = metric.updatesCount;
            this.deletesCount = metric.deletesCount;
            this.truncatesCount = metric.truncatesCount;

            // Subtraction happens in long arithmetic before widening to double, so no precision is
            // lost for realistic millisecond differences.
            unitCommitTime = metric.unitCommitEndTime - metric.unitCommitStartTime;
            unitProcessingTime = metric.unitProcessingEndTime - metric.unitProcessingStartTime;
            unitProcessingTargetTime = metric.unitProcessingTargetEndTime - metric.unitProcessingTargetStartTime;
        }

        public double getStatementsCount() {
            return statementsCount;
        }

        public double getInsertsCount() {
            return insertsCount;
        }

        public double getUpdatesCount() {
            return updatesCount;
        }

        public double getDeletesCount() {
            return deletesCount;
        }

        public double getTruncatesCount() {
            return truncatesCount;
        }

        public double getUnitCommitTime() {
            return unitCommitTime;
        }

        public double getUnitProcessingTime() {
            return unitProcessingTime;
        }

        public double getUnitProcessingTargetTime() {
            return unitProcessingTargetTime;
        }
    }

    /**
     * Keeps a running sum of metrics for the window queue's aggregator interface. It has no fields
     * of its own, so one instance can be shared freely.
     */
    static class ReplicationSourceMetricsAggregatorTotal
            implements WindowMetricsQueue.MetricsAggregator<ReplicationSourceMetric, ReplicationSourceMetric>
    {
        /**
         * Adds one unit into the total and returns the total to store. newSize is not read here.
         */
        @Override
        public ReplicationSourceMetric add(ReplicationSourceMetric average, ReplicationSourceMetric metric, long newSize)
        {
            if (average != null) {
                average.statementsCount += metric.statementsCount;
                average.insertsCount += metric.insertsCount;
                average.updatesCount += metric.updatesCount;
                average.deletesCount += metric.deletesCount;
                average.truncatesCount += metric.truncatesCount;

                // The unit's duration is added to the end field, and the total's start field stays
                // 0. For commit times of 1000..1250 and then 2000..2100, the end field goes 250
                // then 350, and getUnitCommitTime returns 350.
                average.unitCommitEndTime += metric.unitCommitEndTime - metric.unitCommitStartTime;

                average.unitProcessingEndTime += metric.unitProcessingEndTime - metric.unitProcessingStartTime;

                average.unitProcessingTargetEndTime += metric.unitProcessingTargetEndTime - metric.unitProcessingTargetStartTime;
            }
            else {
                // The first unit starts a new total from a copy, so the caller's metric is never
                // changed by later sums.
                average = new ReplicationSourceMetric(metric);

                // Turns the copied timestamp pair into 0 and a duration, the form every later add
                // and remove expects.
                average.unitCommitEndTime -= average.unitCommitStartTime; average.unitCommitStartTime = 0;

                average.unitProcessingEndTime -= average.unitProcessingStartTime; average.unitProcessingStartTime = 0;

                average.unitProcessingTargetEndTime -= average.unitProcessingTargetStartTime; average.unitProcessingTargetStartTime = 0;
            }

            return average;
        }

        /**
         * Takes one unit's contribution out of the total, using the same duration arithmetic as
         * add.
         */
        @Override
        public ReplicationSourceMetric remove(ReplicationSourceMetric average, ReplicationSourceMetric metric, long newSize)
        {
            //no reason to continue if there is just one unit in the queue on removal
            if (newSize == 0 || average == null) return null;

            if (average != null) {
                // Counters and durations are subtracted in place on the passed total, which is
                // then returned.
                average.statementsCount -= metric.statementsCount;
                average.insertsCount -= metric.insertsCount;
                average.updatesCount -= metric.updatesCount;
                average.deletesCount -= metric.deletesCount;
                average.truncatesCount -= metric.truncatesCount;

                average.unitCommitEndTime -= metric.unitCommitEndTime - metric.unitCommitStartTime;

                average.unitProcessingEndTime -= metric.unitProcessingEndTime - metric.unitProcessingStartTime;

                average.unitProcessingTargetEndTime -= metric.unitProcessingTargetEndTime - metric.unitProcessingTargetStartTime;
            }
            else {
                average = new ReplicationSourceMetric(metric);

                average.unitCommitEndTime -= average.unitCommitStartTime; average.unitCommitStartTime = 0;

                average.unitProcessingEndTime -= average.unitProcessingStartTime; average.unitProcessingStartTime = 0;

                average.unitProcessingTargetEndTime -= average.unitProcessingTargetStartTime; average.unitProcessingTargetStartTime = 0;
            }

            return average;
        }
    }

    /**
     * Thread-safe accumulator behind both the global statistics and the publisher. It counts units
     * and rollbacks, keeps a running total and the range of commit times, and produces report
     * facets.
     */
    public static class ReplicationSourceMetricsAggregator implements ReplicationMetricsPublisher.MetricsAggregator<ReplicationSourceMetric, ReplicationSourceMetricsReportFacet>
    {
        private long totalUnitsCount;
        private long totalRollbacksCount;

        /**
         * Stays null until the first non-null metric after a reset; copy and toReport then
         * substitute an empty metric.
         */
        private ReplicationSourceMetric total;

        /**
         * Stateless helper; copies of this aggregator share the same instance.
         */
        private ReplicationSourceMetricsAggregatorTotal aggregatorTotal=new ReplicationSourceMetricsAggregatorTotal();

        /**
         * Zero means not yet set. minTimestamp is the commit start of the first unit after a
         * reset, and maxTimestamp is the commit end of the most recently added unit, not the
         * largest one seen.
         */
        private long minTimestamp = 0;
        private long maxTimestamp = 0;
        /**
         * Becomes the report's startTime, so each report covers the time since the last reset.
         */
        private long resetTime;

        /**
         * Clears all counters and the total, and stamps the reset time that marks the start of the
         * next reporting period.
         */
        @Override public synchronized void reset() {
            resetTime = System.currentTimeMillis();

            total = null;
            totalRollbacksCount=0;
            totalUnitsCount=0;

            minTimestamp = 0;
            maxTimestamp = 0;
        }

        /**
         * Synchronized, so units and rollbacks from several threads are counted without losing
         * updates.
         */
        @Override
        public synchronized void addMetric(ReplicationSourceMetric metric)
        {
            // A null metric is counted as a rollback and adds nothing to the totals or timestamps.
            if (metric == null)
            {
                totalRollbacksCount++;
            }
            else
            {
                totalUnitsCount++;
                total = aggregatorTotal.add(total, metric, totalUnitsCount);
                // Checked against 0, so if the first unit's commit start is 0, the next unit's
                // start is taken instead.
                if (minTimestamp == 0) {
                    minTimestamp = metric.getUnitCommitStartTime();
                }
                // Overwritten on every unit, so it follows arrival order rather than the largest
                // value.
                maxTimestamp = metric.getUnitCommitEndTime();
            }
        }

        /**
         * Snapshot of this aggregator's state, taken under its lock. The total is copied, so later
         * additions here do not change the snapshot.
         */
        @Override
        public synchronized ReplicationSourceMetricsAggregator copy() {
            ReplicationSourceMetricsAggregator copy = new ReplicationSourceMetricsAggregator();
            copy.totalUnitsCount = totalUnitsCount;
            copy.totalRollbacksCount = totalRollbacksCount;

            // A missing total becomes an empty metric, so a copy always has a non-null total.
            copy.total = total != null? total.copy(): ReplicationSourceMetric.empty();

            // Sharing is fine because the total aggregator holds no state.
            copy.aggregatorTotal = aggregatorTotal;

            copy.minTimestamp = minTimestamp;
            copy.maxTimestamp = maxTimestamp;
            copy.resetTime = resetTime;

            return copy;
        }

        /**
         * Builds a facet for the period from the last reset to now. Facet fields are written
         * directly, which works because both are nested in the same outer class.
         */
        @Override
        public synchronized ReplicationSourceMetricsReportFacet toReport() {
            ReplicationSourceMetricsReportFacet global = new ReplicationSourceMetricsReportFacet();
            global.startTime = resetTime;
            global.endTime = System.currentTimeMillis();
            global.unitsCount = totalUnitsCount;
            global.rollbacksCount = totalRollbacksCount;
            global.minTimestamp = minTimestamp;
            global.maxTimestamp = maxTimestamp;
            global.total = total != null? total.copy(): ReplicationSourceMetric.empty();
            // Averages per unit, not per rollback. With no units the count is 0, so the empty
            // total comes back undivided as zeros.
            global.averageInUnits = global.total.average(totalUnitsCount);

            return global;
        }
    }

    /**
     * One report over a period: unit and rollback counts, commit-time range, summed totals and
     * per-unit averages. Only the aggregator fills it apart from endTime, which has a public
     * setter.
     */
    public static class ReplicationSourceMetricsReportFacet
    {
        private long unitsCount;
        private long rollbacksCount;
        private long minTimestamp;
        private long maxTimestamp;
        private ReplicationSourceMetric total;
        private ReplicationSourceMetricAverage averageInUnits;
        private long startTime;
        private long endTime;

        public ReplicationSourceMetricsReportFacet() {
        }

        public long getUnitsCount() {
            return unitsCount;
        }

        public long getRollbacksCount() {
            return rollbacksCount;
        }

        public long getStartTime() { return startTime;}

        public long getEndTime() { return endTime; }

        public long getMinTimestamp() {
            return minTimestamp;
        }

        public long getMaxTimestamp() {
            return maxTimestamp;
        }

        public ReplicationSourceMetricAverage getAverageInUnits() {
            return averageInUnits;
        }

        public ReplicationSourceMetric getTotal() {
            return total;
        }

        public void setEndTime(long endTime) {
            this.endTime = endTime;
        }
    }

    /**
     * Wraps the global facet; toReplicationSourceMetricsReport sets it directly.
     */
    public static class ReplicationSourceMetricsReport
    {
        private ReplicationSourceMetricsReportFacet global;

        public ReplicationSourceMetricsReport() {
        }

        public ReplicationSourceMetricsReportFacet getGlobal() {
            return global;
        }
    }

    /**
     * Pairs a facet with the publisher information it was produced under.
     */
    public static class ReplicationSourceMetricWindowReport
    {
        private ReplicationSourceMetricsReportFacet facet;
        private ReplicationMetricsPublisher.PublisherInfo publisherInfo;

        public ReplicationSourceMetricWindowReport(ReplicationSourceMetricsReportFacet facet, ReplicationMetricsPublisher.PublisherInfo publisherInfo) {
            this.facet = facet;
            this.publisherInfo = publisherInfo;
        }

        public ReplicationSourceMetricsReportFacet getFacet() {
            return facet;
        }

        public ReplicationMetricsPublisher.PublisherInfo getPublisherInfo() {
            return publisherInfo;
        }
    }


    /**
     * Accumulates every unit since the last resetGlobal, independent of any publishing window.
     */
    private ReplicationSourceMetricsAggregator aggregatorGlobal=new ReplicationSourceMetricsAggregator();

    /**
     * Null while publishing is off; setPublishMetricsParameters creates, updates or stops it.
     */
    private ReplicationMetricsPublisher<ReplicationSourceMetric, ReplicationSourceMetricsReportFacet> publisher;

    /**
     * Starts with a reset so that the global reset time is the construction time.
     */
    public ReplicationSourceMetrics() {
        resetAll();
    }

    public synchronized void resetAll() {
        resetGlobal();
    }

    public synchronized void resetGlobal() {
        aggregatorGlobal.reset();
    }

    /**
     * timeWindow and unitCount both zero turns publishing off. Otherwise it either starts a new
     * publisher or updates the window sizes of the running one.
     */
    public synchronized void setPublishMetricsParameters(String name, long timeWindow, long unitCount, ReplicationMetricsPublisher.ReplicationMetricsPublisherConsumer<ReplicationSourceMetric, ReplicationSourceMetricsReportFacet> consumer) {
        // Stopping and dropping the reference means addMetric no longer forwards units.
        if (timeWindow == 0 && unitCount == 0) {
            if (publisher != null) {
                publisher.stop();
                publisher = null;
            }
        } else if (publisher == null) {
            // The publisher gets its own aggregator, so its window statistics never touch the
            // global totals. Windows are set before start so the first window uses them.
            publisher = new ReplicationMetricsPublisher<>(name, new ReplicationSourceMetricsAggregator(), consumer);
            publisher.setTimeWindow(timeWindow);
            publisher.setCountWindow(unitCount);
            publisher.start();
        }
        else
        {
            // A null consumer keeps the current one, so callers can change only the windows.
            if (consumer != null) publisher.setConsumer(consumer);
            publisher.setTimeWindow(timeWindow);
            publisher.setCountWindow(unitCount);
        }
    }

    /**
     * Rollbacks (null metrics) are forwarded as well, so both the global and the publisher
     * aggregators count them.
     */
    public synchronized void addMetric(ReplicationSourceMetric metric)
    {
        aggregatorGlobal.addMetric(metric);

        if (publisher != null) {
            publisher.addMetric(metric);
        }
    }

    /**
     * The global facet is built from a fresh total copy, so the returned report is not affected by
     * later units.
     */
    public synchronized ReplicationSourceMetricsReport toReplicationSourceMetricsReport() {
        ReplicationSourceMetricsReport report = new ReplicationSourceMetricsReport();
        report.global = aggregatorGlobal.toReport();
        return report;
    }
}
