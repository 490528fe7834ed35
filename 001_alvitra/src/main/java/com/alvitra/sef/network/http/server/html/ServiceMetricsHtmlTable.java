/*
 * Fills a table of one service's metrics, one row per metric, with its name, units, minimum and
 * maximum thresholds and description. init finds the service through
 * ServiceHtml.getServiceConfiguration, so it uses the same "type.name" URI parameter and throws
 * the same ServletException on bad input. The rows go into the table field inherited from
 * AbstractHtmlTable, which the constructor creates with five left-aligned columns.
 */
package com.alvitra.sef.network.http.server.html;

import com.alvitra.Trace;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.rowset.Row;
import com.alvitra.sdo.rowset.RowException;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.metrics.MetricDefinition;
import com.alvitra.sef.network.http.server.fabric.HTTPServerFabricConnection;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;
import com.alvitra.service.osf.config.ServiceConfigurationException;

import java.sql.SQLException;

public class ServiceMetricsHtmlTable extends AbstractHtmlTable
   {
   /**
    * These strings are both the column headers and the keys passed to setColumn, so each row must
    * use exactly these values.
    */
   private static String COLUMN_METRIC_NAME = "Metric Name";
   private static String COLUMN_METRIC_UNITS = "Utins";
   private static String COLUMN_METRIC_MIN_THRESHOLD = "Min";
   private static String COLUMN_METRIC_MAX_THRESHOLD = "Max";
   private static String COLUMN_METRIC_DESCRIPTION = "Description";

   public ServiceMetricsHtmlTable()
      {
      ExtendedRowMetaData recordMetaData = new ExtendedRowMetaData();
      recordMetaData.addColumn(COLUMN_METRIC_NAME, ExtendedRowMetaData.Align.LEFT);
      recordMetaData.addColumn(COLUMN_METRIC_UNITS, ExtendedRowMetaData.Align.LEFT);
      recordMetaData.addColumn(COLUMN_METRIC_MIN_THRESHOLD, ExtendedRowMetaData.Align.LEFT);
      recordMetaData.addColumn(COLUMN_METRIC_MAX_THRESHOLD, ExtendedRowMetaData.Align.LEFT);
      recordMetaData.addColumn(COLUMN_METRIC_DESCRIPTION, ExtendedRowMetaData.Align.LEFT);
      // The inherited table field must exist before init, because init only adds rows to it.
      table = new RowSet(recordMetaData);
      }

   @Override
   public String getTitle()
      {
      return "Service Metrics";
      }

   @Override
   public void init(RuntimeContext runtimeContext, HTTPServerFabricConnection connection, FabricHTTPRequest request) throws Exception
      {
      // Make HTML table:
      ServiceConfigurationObject serviceConfig = ServiceHtml.getServiceConfiguration(runtimeContext, request);

      for(String metricName : serviceConfig.listMetrics())
         {
         // A failure for one metric is logged and the loop continues with the next one, so one bad
         // definition doesn't hide the others.
         try
            {
            Row row = table.newRow();
            table.addToRowSet(row);
            // The name cell shows the metric icon shared with ServiceHtml, followed by the metric
            // name.
            row.setColumn(COLUMN_METRIC_NAME, new ComplexToken().append(ServiceHtml.METRIC_IMAGE).append(metricName));

            // getMetric can throw ServiceConfigurationException, which is caught below along with
            // the row errors.
            MetricDefinition metricDefinition = serviceConfig.getMetric(metricName);
            row.setColumn(COLUMN_METRIC_UNITS, metricDefinition.getUnits());
            row.setColumn(COLUMN_METRIC_MIN_THRESHOLD, metricDefinition.getMinThreshold());
            row.setColumn(COLUMN_METRIC_MAX_THRESHOLD, metricDefinition.getMaxThreshold());
            row.setColumn(COLUMN_METRIC_DESCRIPTION, metricDefinition.getDescription());
            }
         catch(RowException e)
            {
            Trace.logException(this, e, false);
            }
         catch(SQLException e)
            {
            Trace.logException(this, e, false);
            }
         catch(ServiceConfigurationException e)
            {
            Trace.logException(this, e, false);
            }
         }
      } // init


   } // class
