/*
 * Lists the actionable event ids of one service configuration, which
 * ServiceHtml.getServiceConfiguration picks from the request. Each id becomes a one-column row
 * holding the actionable-event image followed by a link to the event prototype with its
 * serialization.
 */
package com.alvitra.sef.network.http.server.html;

import com.alvitra.Trace;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.rowset.Row;
import com.alvitra.sdo.rowset.RowException;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.network.http.server.fabric.HTTPServerFabricConnection;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;

import java.sql.SQLException;

public class ServiceActionableEventsHtmlTable extends AbstractHtmlTable 
{
    //
    // --> Constructor
    //

    public ServiceActionableEventsHtmlTable()
    {
        // Define columns
        //
        ExtendedRowMetaData meta = new ExtendedRowMetaData();
        // Single left-aligned column; each cell is a composite token rather than plain text.
        meta.addColumn(COLUMN_EVENT_ID, ExtendedRowMetaData.Align.LEFT);
        // Create row set
        //
        table = new RowSet(meta);
    }

    //
    // --> Public methods
    //

    public String getTitle() 
    {
        return "Service Actionable Events";
    }
    
    public void init(RuntimeContext rtctx, HTTPServerFabricConnection oc, FabricHTTPRequest uau) throws Exception 
    {
        // The service is chosen from the request; errors raised while resolving it propagate out
        // of init.
        ServiceConfigurationObject sco = ServiceHtml.getServiceConfiguration(rtctx, uau);
        for (String eventId : sco.listActionableEvents())
        {
            // One row per event id. A row error is logged and only that id is left out, and the
            // loop continues with the next one.
            Row row = table.newRow();
            try {
                row.setColumn(COLUMN_EVENT_ID, new ComplexToken().append(ServiceHtml.ACTIONABLE_EVENT_IMAGE).
                    append(new EventPrototypesHtmlTable.EventPrototypeWithSerializationLink(eventId)));
                table.addToRowSet(row);
            }
            catch (RowException e) {
                Trace.logException(this, e, false);
            }
            catch (SQLException e) {
                Trace.logException(this, e, false);
            }
        }
    }

    //
    // --> Private fields
    //

	private static String COLUMN_EVENT_ID    = "Event Id";
}
