/*
 * Builds a two-column Token/Description table for enumerated types, adding one row per field or
 * per bare token name. Row errors are logged rather than thrown, so a failing row does not stop
 * generation.
 */
package com.alvitra.runtime.mf.operation.edl.doc;

import com.alvitra.Trace;
import com.alvitra.runtime.mf.operation.edl.DataField;
import com.alvitra.sdo.rowset.Row;
import com.alvitra.sdo.rowset.RowException;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.network.http.server.html.ExtendedRowMetaData;

import java.sql.SQLException;

public class SdoEnumFieldsHtmlTable extends AbstractSdoFieldsHtmlTable {

    private static String COLUMN_TOKEN = "Token";
    private static String COLUMN_DESCRIPTION = "Description";

    /**
     * Both columns are left-aligned, and the inherited table is what getHtml renders.
     */
    public SdoEnumFieldsHtmlTable() {
        ExtendedRowMetaData meta = new ExtendedRowMetaData();
        meta.addColumn(COLUMN_TOKEN, ExtendedRowMetaData.Align.LEFT);
        meta.addColumn(COLUMN_DESCRIPTION, ExtendedRowMetaData.Align.LEFT);
        table = new RowSet(meta);
    }

    @Override
    public void addField(DataField dataField) {

        Row row;
        try {
            row = table.newRow();
            row.setColumn(COLUMN_TOKEN, dataField.getName());
            row.setColumn(COLUMN_DESCRIPTION, dataField.getDescription());
            // The row joins the table only after both columns are set, so an exception earlier
            // leaves it out.
            table.addToRowSet(row);
        } catch (RowException exception) {
            Trace.logException(this, exception, false);
        } catch (SQLException exception) {
            Trace.logException(this, exception, false);
        }
    }

    /**
     * Adds a token with no description, leaving that column unset.
     */
    public void addField(String name) {

        Row row;
        try {
            row = table.newRow();
            row.setColumn(COLUMN_TOKEN, name);
            table.addToRowSet(row);
        } catch (RowException exception) {
            Trace.logException(this, exception, false);
        } catch (SQLException exception) {
            Trace.logException(this, exception, false);
        }
    }
}
