/*
 * Gathers metrics of type T in a caller-supplied aggregator and hands snapshots to a consumer. A
 * snapshot is taken when a set count of metrics has been added, or on a timed run of a background
 * worker. addMetric and reset change the aggregator under the publisher's lock. When the count
 * window is reached, a copy is queued on PublishingWorker, whose doExecute either drains that
 * queue or, if it is empty and a time window is set, takes a snapshot and resets. start must
 * create the worker before count-window snapshots are queued; stop ends the worker.
 */
package com.alvitra.ds.replication;

import com.alvitra.Trace;
import com.alvitra.lib.concurrent.worker.MonitorWorker;
import com.alvitra.sef.FabricException;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ReplicationMetricsPublisher<T, TR> {

    private String name;
    /**
     * Shared between the threads that add metrics and the worker thread. Every access holds the
     * publisher's lock, and the consumer only ever receives copies, so later adds don't change a
     * snapshot that is already being published.
     */
    private final MetricsAggregator<T, TR> metricsAggregator;
    /**
     * volatile because setConsumer takes no lock but the worker thread reads this field on every
     * publish.
     */
    private volatile ReplicationMetricsPublisherConsumer<T, TR> consumer;
    private long timeWindow;
    private long countWindow;
    /**
     * startTime stays 0 until the first reset. count holds the number of metrics added since the
     * last reset.
     */
    private long startTime;
    private long count;
    private PublishingWorker publishingWorker;

    /**
     * copy must return a snapshot that is independent of the original, because reset clears the
     * original right after every copy.
     */
    public interface MetricsAggregator<T, TR> {

        void addMetric(T metric);
        void reset();
        MetricsAggregator<T, TR> copy();
        TR toReport();

    }


    public interface ReplicationMetricsPublisherConsumer<T, TR> {

        void publish(MetricsAggregator<T, TR> metricsAggregator, PublisherInfo publisherInfo);

    }


    public static class PublisherInfo {

        private long timeWindow;
        private long countWindow;
        private long startTime;
        private long endTime;
        private long count;

        public PublisherInfo(long timeWindow, long countWindow, long startTime, long endTime, long count){
            this.timeWindow = timeWindow;
            this.countWindow = countWindow;
            this.startTime = startTime;
            this.endTime = endTime;
            this.count = count;
        }

        public long getTimeWindow() {
            return timeWindow;
        }

        public long getCountWindow() {
            return countWindow;
        }

        public long getStartTime() {
            return startTime;
        }

        public long getEndTime() {
            return endTime;
        }

        public long getCount() {
            return count;
        }

    }


    public ReplicationMetricsPublisher(String name, MetricsAggregator<T, TR> metricsAggregator, ReplicationMetricsPublisherConsumer<T, TR> consumer ) {

        this.name = name;
        this.metricsAggregator = metricsAggregator;
        this.consumer = consumer;

    }


    public void setConsumer(ReplicationMetricsPublisherConsumer<T, TR> consumer) {

        this.consumer = consumer;

    }


    public synchronized long getTimeWindow() {

        return timeWindow;

    }


    /**
     * Also pushes the new window to a running worker. A value of zero or less becomes a timeout of
     * 10000, and a FabricException from setTimeout is rethrown unchecked.
     */
    public synchronized void setTimeWindow(long timeWindow) {

        this.timeWindow = timeWindow;

        if(publishingWorker != null) {
            try {
                publishingWorker.setTimeout(this.timeWindow > 0 ? this.timeWindow : 10000);
            } catch (FabricException exception) {
                throw new RuntimeException(exception);
            }
        }

    }


    public synchronized long getCountWindow() {

        return countWindow;

    }


    public synchronized void setCountWindow(long countWindow) {

        this.countWindow = countWindow;

    }


    /**
     * With countWindow 3, the third call queues a copy holding 3 metrics and resets count to 0. If
     * countWindow is 0 or no worker is running, metrics keep accumulating and count keeps growing.
     */
    public synchronized void addMetric(T metric) {

        metricsAggregator.addMetric(metric);
        count++;

        if(countWindow != 0 && count >= countWindow && publishingWorker != null) {

            publishingWorker.add(metricsAggregator.copy(), new PublisherInfo(timeWindow, countWindow, startTime, System.currentTimeMillis(), count));
            reset();

        }

    }


    public synchronized void reset() {

        metricsAggregator.reset();
        startTime = System.currentTimeMillis();
        count = 0;

    }


    /**
     * Not synchronized. It stops the worker, waits with join(1000) and then drops the reference.
     * Afterwards addMetric still aggregates but queues nothing.
     */
    public void stop() {

        if(publishingWorker != null) {
            publishingWorker.stop();
            publishingWorker.join(1000);
            publishingWorker = null;
        }

    }


    /**
     * Returns early if a worker already exists, so repeated calls do not start a second thread.
     * The worker takes the timeWindow in effect at this moment.
     */
    public synchronized void start() {

        if(publishingWorker != null) {
            return;
        }

        try {
            publishingWorker = new PublishingWorker(timeWindow);
        } catch (FabricException exception) {
            Trace.logException(this, exception, true);
        }

        publishingWorker.start();

    }


    class PublishingWorker extends MonitorWorker {

        class PublishingWrapper<T> {

            private final MetricsAggregator<T, TR> metricsAggregator;
            private final PublisherInfo info;

            public PublishingWrapper(MetricsAggregator<T, TR> metricsAggregator, PublisherInfo info){
                this.metricsAggregator = metricsAggregator;
                this.info = info;
            }

        }


        private Queue<PublishingWrapper<T>> queue = new ConcurrentLinkedQueue<>();

        /**
         * A timeout of zero or less becomes 100000 in the constructor. This differs from the 10000
         * that setTimeWindow applies later.
         */
        public PublishingWorker(long timeout) throws FabricException {
            super(
                    "DSYS:ReplicationMetricsPublisher",
                    "Publish metrics for '" + ReplicationMetricsPublisher.this.name + "'.",
                    timeout > 0 ? timeout : 100000
            );
        }


        /**
         * Queues the batch while holding the worker's monitor, then calls notifyAll to wake any
         * thread waiting on that monitor.
         */
        public void add(MetricsAggregator<T, TR> metric, PublisherInfo publisherInfo) {

            synchronized (this) {

                queue.add(new PublishingWrapper<>(metric, publisherInfo));
                notifyAll();

            }

        }


        @Override
        protected void doExecute() throws FabricException, InterruptedException {

            // Queued count-window batches are published first; otherwise a time-window snapshot is taken
            if (queue.size() > 0) {

                // Loops until the queue is empty, so it also publishes batches that addMetric
                // queues while the loop is running. During such a run, no time-window snapshot is
                // taken.
                while (queue.size() > 0) {

                    PublishingWrapper<T> wrapper = queue.poll();
                    consumer.publish(wrapper.metricsAggregator, wrapper.info);

                }

            } else if (timeWindow > 0) {

                MetricsAggregator<T, TR> copy;
                PublisherInfo info;

                // The copy and the reset happen under one hold of the publisher's lock, so no
                // metric is lost or counted twice between them. publish runs after the lock is
                // released, so a slow consumer cannot block addMetric. With countWindow 100 and 40
                // metrics added, this publishes 40 and the count restarts at 0.
                synchronized (ReplicationMetricsPublisher.this) {

                    copy = metricsAggregator.copy();
                    info = new PublisherInfo(timeWindow, countWindow, startTime, System.currentTimeMillis(), count);
                    ReplicationMetricsPublisher.this.reset();

                }

                consumer.publish(copy, info);

            }

        }


    }

}
