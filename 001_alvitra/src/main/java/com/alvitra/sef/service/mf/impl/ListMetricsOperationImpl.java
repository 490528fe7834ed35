/*
 * Lists every metric from the service's metrics factory with its minimum and maximum thresholds,
 * current value and units, one row per metric name. invoke gets the names from listMetricNames and
 * then fetches each metric by name. The five values are placed in the column order defined by
 * createResultDescriptor.
 */
package com.alvitra.sef.service.mf.impl;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.metrics.Metric;
import com.alvitra.sef.metrics.MetricsFactory;
import com.alvitra.sef.service.mf.operation.ListMetricsOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

public class ListMetricsOperationImpl extends AbstractServiceOperation {

    public static final String NAME = "list metrics";

    public ListMetricsOperationImpl() {
        createDSLSyntax(NAME);
        syntax.setAction("LIST METRICS");
        syntax.setDescription("Returns list of metrics.");
    }

    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        return new ListMetricsOperation();
    }

    public SLResponse invoke(SLStatement definition, MFSession session, long timeout) throws Exception {
        RowSet result = new RowSet(createResultDescriptor());
        MetricsFactory metricsFactory = callable.getMetricsFactory();
        // The factory is fetched once per call, and each name is then resolved against that same
        // factory.
        for (String metricName : metricsFactory.listMetricNames()) {
            Metric metric = metricsFactory.getMetric(metricName);
            // Units are converted with name(), so the row holds that String, while the thresholds
            // and the current value go in as returned.
            result.addToRowSet(new Object[]{
                    metricName,
                    metric.getMinThreshold(),
                    metric.getMaxThreshold(),
                    metric.getValue(),
                    metric.getUnits().name()
            });
        }
        return new SLResponse(result);
    }

    static RowMetaData createResultDescriptor() {
        RowMetaData result = new RowMetaData(10);
        addColumn(result, "Name");
        addColumn(result, "MIN");
        addColumn(result, "MAX");
        addColumn(result, "Current");
        addColumn(result, "Units");
        return result;
    }

}
