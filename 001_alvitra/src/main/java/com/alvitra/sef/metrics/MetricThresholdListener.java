package com.alvitra.sef.metrics;

/**
 * Metric runtime notification.  
 */
public interface MetricThresholdListener {

    /**
     * Called when the runtime metric value violates the minimum/maximum threshold.
     * @param metricName metric name.
     */
    public void onThreshold(String metricName);
}
