/*
 * Each override only calls the inherited method, which makes setValue, nextValue and priorValue
 * callable from ServiceMetricsFactory and other code in this package.
 */
package com.alvitra.sef.service.metrics;

import com.alvitra.sef.metrics.MetricDefinition;
import com.alvitra.sef.metrics.RuntimeMetric;

public class RuntimeServiceMetric  extends RuntimeMetric {

    public RuntimeServiceMetric(MetricDefinition metric) {
        super(metric);
    }

    @Override
    protected void setValue(long value) {
        super.setValue(value);
    }

    @Override
    protected void nextValue() {
        super.nextValue();
    }

    @Override
    protected void priorValue() {
        super.priorValue();
    }

}
