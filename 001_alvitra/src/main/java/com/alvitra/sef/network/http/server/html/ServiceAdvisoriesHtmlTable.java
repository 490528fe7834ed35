/*
 * Lists the advisories of the service configuration selected from the request. For each advisory
 * name, init looks up its state advisory definition and fills a row with the name (behind the
 * advisory image), the definition's type and its description.
 */
package com.alvitra.sef.network.http.server.html;

import com.alvitra.Trace;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.rowset.Row;
import com.alvitra.sdo.rowset.RowException;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.advisories.StateAdvisoryDefinition;
import com.alvitra.sef.network.http.server.fabric.HTTPServerFabricConnection;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;
import com.alvitra.service.osf.config.ServiceConfigurationException;

import java.sql.SQLException;

public class ServiceAdvisoriesHtmlTable extends AbstractHtmlTable 
{
    //
    // --> Constructor
    //

    public ServiceAdvisoriesHtmlTable()
    {
        // Define columns
        //
        ExtendedRowMetaData meta = new ExtendedRowMetaData();
        meta.addColumn(COLUMN_ADVISORY_NAME, ExtendedRowMetaData.Align.LEFT);
        meta.addColumn(COLUMN_ADVISORY_TYPE, ExtendedRowMetaData.Align.LEFT);
        meta.addColumn(COLUMN_ADVISORY_DESCRIPTION, ExtendedRowMetaData.Align.LEFT);
        // Create row set
        //
        table = new RowSet(meta);
    }

    //
    // --> Protected/Public methods
    //

    public String getTitle() 
    {
        return "Service Advisories";
    }
    
    public void init(RuntimeContext rtctx, HTTPServerFabricConnection oc, FabricHTTPRequest uau) throws Exception 
    {
        ServiceConfigurationObject sco = ServiceHtml.getServiceConfiguration(rtctx, uau);
        // Each advisory is handled in its own try block, so a failure affects only that advisory.
        for (String advName : sco.listAdvisories())
        {
            try {
                Row row = table.newRow();
                // Unlike the sibling tables, this one adds the row to the set before setting its
                // columns. If a later step throws, the exception is logged and the loop moves on
                // to the next advisory.
                table.addToRowSet(row);
                row.setColumn(COLUMN_ADVISORY_NAME, new ComplexToken().append(ServiceHtml.ADVISORY_IMAGE).append(advName));
                // The definition lookup can throw ServiceConfigurationException, which is caught
                // below along with the row errors.
                StateAdvisoryDefinition sad = sco.getStateAdvisoryDefinition(advName);
                row.setColumn(COLUMN_ADVISORY_TYPE, sad.getType());
                row.setColumn(COLUMN_ADVISORY_DESCRIPTION, sad.getDescription());
            }
            catch (RowException e) {
                Trace.logException(this, e, false);
            }
            catch (SQLException e) {
                Trace.logException(this, e, false);
            }
            catch (ServiceConfigurationException e) {
                Trace.logException(this, e, false);
            }
        }
    }

    //
    // --> Private fields
    //

	private static String COLUMN_ADVISORY_NAME   = "Advisory Name";
	private static String COLUMN_ADVISORY_TYPE   = "Type";
	private static String COLUMN_ADVISORY_DESCRIPTION = "Description";
}
