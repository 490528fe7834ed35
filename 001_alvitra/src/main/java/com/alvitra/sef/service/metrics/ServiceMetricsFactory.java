/*
 * Keeps one RuntimeServiceMetric for each metric definition in a service's configuration, keyed by
 * definition name, and lets callers read, set, step and reset metrics by name. The constructor
 * makes this factory each metric's threshold listener and registers the metric with the shared
 * MetricsTimerManager, so destroy has to be called to unregister them. When a metric reports a
 * threshold, onThreshold looks it up again by name, builds a ServiceMetricAdvisory from it and
 * raises it through the service context.
 */
package com.alvitra.sef.service.metrics;

import com.alvitra.sdo.advisory.AdvisoryDatagramFactory;
import com.alvitra.sdo.advisory.MetricAdvisory;
import com.alvitra.sdo.advisory.ServiceMetricAdvisory;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.sef.FabricRuntimeException;
import com.alvitra.sef.FabricUnboundEventException;
import com.alvitra.sef.metrics.Metric;
import com.alvitra.sef.metrics.MetricDefinition;
import com.alvitra.sef.metrics.MetricThresholdListener;
import com.alvitra.sef.metrics.MetricsFactory;
import com.alvitra.sef.metrics.MetricsFactoryException;
import com.alvitra.sef.metrics.MetricsTimerManager;
import com.alvitra.sef.service.ServiceContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Implements a metrics factory for a service context.
 */
public class ServiceMetricsFactory implements MetricsFactory, MetricThresholdListener {

    protected AdvisoryDatagramFactory advisoryFactory = AdvisoryDatagramFactory.getInstance();

    private ServiceContext serviceContext = null;
    /**
     * Keyed by MetricDefinition name; a later definition with the same name replaces the earlier
     * entry in this table.
     */
    private Hashtable<String, RuntimeServiceMetric> runtimeMetricsTable = new Hashtable<String,RuntimeServiceMetric>();

    /**
     * Constructor.
     */
    public ServiceMetricsFactory(ServiceContext serviceContext) {
        this.serviceContext = serviceContext;

        // Create all metrics referenced by the service configuration.
        for (MetricDefinition metricDef: serviceContext.getServiceConfiguration().getMetrics()){
            RuntimeServiceMetric metric = new RuntimeServiceMetric(metricDef);
            // The listener is set before the metric is handed to the timer manager, so this
            // factory is its listener from the moment it is registered.
            metric.setListener(this);
            runtimeMetricsTable.put(metricDef.getName(), metric);
            MetricsTimerManager.getInstance().addMetric(metric);
        }
    }

    /**
     * Unregisters every metric still in the table from the shared timer manager; the table itself
     * is kept, so lookups by name still work afterwards.
     */
    public void destroy(){
        for(RuntimeServiceMetric metric: runtimeMetricsTable.values()){
            MetricsTimerManager.getInstance().removeMetric(metric);
        }
    }

    @Override
    public List<String> listMetricNames() {
        // The keys are copied and sorted so callers get alphabetical order rather than the hash
        // order of the table.
        List<String> list = new ArrayList<String>(runtimeMetricsTable.keySet());
        Collections.sort(list);
        return list;
    }

    @Override
    public long getMetricValue(String metricName) throws MetricsFactoryException {
        RuntimeServiceMetric metric = runtimeMetricsTable.get(metricName);
        if (metric == null) {
            throw new MetricsFactoryException("Metric '"+metricName+"' is not registered.");
        }
        return metric.getValue();
    }

    @Override
    public void resetMetrics() {
        // Every registered metric is set back to zero through setValue, the same path
        // setMetricValue uses.
        Enumeration<RuntimeServiceMetric> metrics = runtimeMetricsTable.elements();
        while (metrics.hasMoreElements()) {
            RuntimeServiceMetric metric = metrics.nextElement();
            metric.setValue(0);
        }
    }

    @Override
    public void setMetricValue(String metricName, long metricValue) throws MetricsFactoryException {
        // An unknown name raises MetricsFactoryException rather than being ignored; the next and
        // prior methods follow the same rule.
        RuntimeServiceMetric metric = runtimeMetricsTable.get(metricName);
        if (metric == null) {
            throw new MetricsFactoryException("Metric '"+metricName+"' is not registered.");
        }
        metric.setValue(metricValue);
    }

    @Override
    public void nextMetricValue(String metricName) throws MetricsFactoryException {
        RuntimeServiceMetric metric = runtimeMetricsTable.get(metricName);
        if (metric == null) {
            throw new MetricsFactoryException("Metric '"+metricName+"' is not registered.");
        }
        metric.nextValue();
    }

    @Override
    public void priorMetricValue(String metricName) throws MetricsFactoryException {
        RuntimeServiceMetric metric = runtimeMetricsTable.get(metricName);
        if (metric == null) {
            throw new MetricsFactoryException("Metric '"+metricName+"' is not registered.");
        }
        metric.priorValue();
    }

    @Override
    public Metric getMetric(String metricName) throws MetricsFactoryException {
        RuntimeServiceMetric metric = runtimeMetricsTable.get(metricName);
        if (metric == null) {
            throw new MetricsFactoryException("Metric '"+metricName+"' is ot registered.");
        }
        return metric;
    }

    @Override
    public void raiseMetricAdvisory(String metricName)
            throws MetricsFactoryException, FabricEventSourceException,
            FabricUnboundEventException, FabricEventException {

        // getMetric throws for an unregistered name before any advisory is created, so nothing is
        // raised for unknown metrics.
        Metric metric = getMetric(metricName);

        MetricAdvisory e = new ServiceMetricAdvisory();
        // The advisory is initialised from the metric before it is passed to the service context.
        e.init(metric);
        serviceContext.raiseAdvisory(e);
    }

    @Override
    public void onThreshold(String metric) {
        // Checked failures from raising the advisory are wrapped in the unchecked
        // FabricRuntimeException, so they reach whoever invoked the listener.
        try {
            raiseMetricAdvisory(metric);

        } catch (Exception ex) {
            throw new FabricRuntimeException(ex);
        }
    }
}
