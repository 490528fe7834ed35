/*
 * Keeps metric definitions in a Hashtable keyed by metric name. Reads and removals first check the
 * name with StringUtils.validateEventId and then require it to be present, and they raise
 * ServiceConfigurationException otherwise. Adding only rejects a null metric or a null or empty
 * name. Cloning stores the result of each definition's own clone method in the new table.
 */
package com.alvitra.service.osf.registry;

import com.alvitra.lib.utils.StringUtils;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sef.metrics.MetricDefinition;
import com.alvitra.service.osf.ErrorMessages;
import com.alvitra.service.osf.config.MetricsConfiguration;
import com.alvitra.service.osf.config.ServiceConfigurationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Metrics object.
 */

public class Metrics extends CloneableDataObject implements MetricsConfiguration {

    /**
     * Defined metrics hash table.<br>
     * Key: metric name.<br>
     * Value: metric definition object.<br>
     */
    private Hashtable<String, MetricDefinition> metricsTable = new Hashtable<>();

    /**
     * Default constructor.
     */
    public Metrics() {
    }

    @Override
    public void removeMetric(final String metricName) throws ServiceConfigurationException {
        // Validation runs before the lookup, so a malformed name is reported as invalid, not as
        // unknown.
        if (!StringUtils.validateEventId(metricName)) {
            throw new ServiceConfigurationException(ErrorMessages.format("Invalid metric name '%1$s'.", metricName));
        }
        if (!metricsTable.containsKey(metricName)) {
            throw new ServiceConfigurationException("Unknown Metric specified. '" + metricName + "'.");
        }
        metricsTable.remove(metricName);
    }

    @Override
    public MetricDefinition getMetric(final String metricName) throws ServiceConfigurationException {
        if (!StringUtils.validateEventId(metricName)) {
            throw new ServiceConfigurationException(ErrorMessages.format("Invalid metric name '%1$s'.", metricName));
        }
        // After both checks pass, the result is never null, because a Hashtable cannot hold null
        // values.
        if (!metricsTable.containsKey(metricName)) {
            throw new ServiceConfigurationException("Unknown Metric specified. '" + metricName + "'.");
        }
        return metricsTable.get(metricName);
    }

    @Override
    public List<MetricDefinition> getMetrics() {
        // The copy follows the Hashtable's iteration order, which is not defined; listMetrics
        // gives the names in sorted order.
        return new ArrayList<>(metricsTable.values());
    }

    @Override
    public boolean hasMetrics() {
        return !metricsTable.isEmpty();
    }

    @Override
    public void addMetric(final MetricDefinition metric) throws ServiceConfigurationException {
        if (metric == null) {
            throw new ServiceConfigurationException("Null Metric object.");
        }
        if (metric.getName() == null) {
            throw new ServiceConfigurationException("Null Metric name specified.");
        }
        // The name is not passed through validateEventId here, so only the empty string is
        // rejected at this point.
        if (metric.getName().equals("")) {
            throw new ServiceConfigurationException("Unknown Metric specified.''.");
        }
        // put replaces any definition already stored under the same name; adding two metrics named
        // "cpu" keeps the second one and raises no error.
        metricsTable.put(metric.getName(), metric);
    }

    @Override
    public void removeAllMetrics() {
        metricsTable.clear();
    }

    @Override
    public List<String> listMetrics() {
        // Sorts a copy of the keys, so the result is independent of the table and in name order.
        List<String> result = new ArrayList<>(metricsTable.keySet());
        Collections.sort(result);
        return result;
    }

    @Override
    public boolean existsMetric(final String metricName) {
        // Unlike getMetric, this does no name validation and only reports whether the key is
        // stored.
        return metricsTable.containsKey(metricName);
    }

    @Override
    public Object clone() {
        Metrics result = (Metrics) super.clone();
        if (metricsTable != null) {
            for (Map.Entry<String, MetricDefinition> entry : metricsTable.entrySet()) {
                // Each value is replaced in the clone by the result of its own clone(), stored
                // under the same key.
                result.metricsTable.put(entry.getKey(), entry.getValue().clone());
            }
        }
        return result;
    }
}
