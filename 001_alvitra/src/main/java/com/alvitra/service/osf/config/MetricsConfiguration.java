package com.alvitra.service.osf.config;

import com.alvitra.sef.metrics.MetricDefinition;

import java.util.List;

/**
 * MetricsConfiguration.java
 * This Interface specifies methods for adding and removing Metrics to/from a
 * AlviTra Service Configuration.
 */
public interface MetricsConfiguration
{
    /**
     * Add a Metric to this service.
     *
     * @param <metric>
     * @throws ServiceConfigurationException
     */
    public void addMetric(MetricDefinition metric) throws ServiceConfigurationException;


    /**
     * Remove a Metric from this service.
     *
     * @param <metricName>
     */
    public void removeMetric(String metricName) throws ServiceConfigurationException;


    /**
     * Get the Metric for this service.
     * @param <metricName>
     */
    public MetricDefinition getMetric(String metricName) throws ServiceConfigurationException;


    /**
     * Get the Metrics List for this service.
     *
     * @return List
     */
    public List<MetricDefinition> getMetrics();


    /**
     * List the Metrics for this service.
     *
     * @return List
     */
    public List<String> listMetrics();


    /**
     * Remove all Metrics associated with this Configuration.
     */
    public void removeAllMetrics();


    /**
     * Test if the Configuration has any Metrics.
     *
     * @return boolean
     */
    public boolean hasMetrics();


    /**
     * Test for an Metric with the given name in this service.
     *
     * @param <metricName>
     * @return boolean
     */
    public boolean existsMetric(String metricName);
}
