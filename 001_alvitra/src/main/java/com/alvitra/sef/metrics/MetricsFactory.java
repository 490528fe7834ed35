package com.alvitra.sef.metrics;

import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.sef.FabricUnboundEventException;

import java.util.List;

/**
 * The Metrics Factory provides facilities for raising metric advisories.
 */
public interface MetricsFactory {

    /**
     * Raises a configured advisory.
     * <p>
     * The advisory metric is metric with custom units (e.g. Custom Unit#1, Custom Unit #2)
     * and typically indicates a recoverable error condition (e.g. cache miss) where
     * the processing continues.
     * <p>
     * The caller should not assume that a raised advisory was successfully delivered. Please
     * review the advisory/consuming dataflow described within the fabric configuration.
     * @param advisoryName Lowercase advisory metric name as named within the fabric configuration.
     * @throws MetricsFactoryException Invalid metric name.
     */
    public void raiseMetricAdvisory(String advisoryName)
            throws MetricsFactoryException, FabricEventSourceException, FabricUnboundEventException, FabricEventException;

    /**
     * Returns the metric by name.
     * @param metricName metric name as defined within the fabric configuration.
     * @return metric (runtime)
     * @throws  MetricsFactoryException against an invalid metric name.
     */
    public Metric getMetric(String metricName) throws MetricsFactoryException;

    /**
     * Sets the metric value.
     * <p>
     * The metric value is reset by either an explicit call/system to {#resetMetrics()} or when
     * the fabric component is (re)deployed.
     * @param metricName metric name as defined within the fabric configuration.
     * @param value metric value.
     * @throws MetricsFactoryException against an invalid metric name.
     */
    public void setMetricValue(String metricName, long value) throws MetricsFactoryException;

    /**
     * Sets the metric to its next value.
     * @param metricName metric name as defined within the fabric configuration.
     * @throws MetricsFactoryException against an invalid metric name.
     */
    public void nextMetricValue(String metricName) throws MetricsFactoryException;

    /**
     * Sets the metric to its prior value.
     * @param metricName metric name as defined within the fabric configuration.
     * @throws MetricsFactoryException against an invalid metric name.
     */
    public void priorMetricValue(String metricName) throws MetricsFactoryException;

    /**
     * Returns the runtime metric value.
     * <p>
     * Attempting to obtain a metric out of bounds is an error. The dataflow should
     * be constructed to ensure that this metric is ALWAYS sampled within the running bounds.
     * @param metricName metric name as defined within the fabric configuration.
     * @return runtime metric value.
     * @throws MetricsFactoryException against an invalid metric name.
     */
    public long getMetricValue(String metricName) throws MetricsFactoryException;

    /**
     * Returns a list of metric names available for this runtime.
     * @return unsorted list of metric names.
     */
    public List<String> listMetricNames();

    /**
     * Reset metrics to initial condition zero.
     */
    public void resetMetrics();
}
