/*
 * Builds a two-column Property/Value table row by row and renders it as HTML with the properties
 * style. Rows come from addIfNotNull or are copied from another RowSet by initFrom. getHtml
 * formats vertically, so each row's property name becomes a header cell.
 */
package com.alvitra.sef.network.http.server.html;

import com.alvitra.Trace;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.network.http.server.servlet.SorServletCss;

import java.sql.SQLException;

/**
 * A simple table with two columns: name and value.
 * It is expected, that the caller sets names and values of each row.
 */
public class PropertiesHtmlTable
{
    private RowSet rowSet;
    
    public PropertiesHtmlTable()
    {
        ExtendedRowMetaData meta = new ExtendedRowMetaData();
        meta.addColumn("Property", ExtendedRowMetaData.Align.LEFT, ExtendedRowMetaData.VAlign.TOP);
        meta.addColumn("Value", ExtendedRowMetaData.Align.LEFT);
        rowSet = new RowSet(meta);
    }
    
    public RowSet getRowSet()
    {
        return rowSet;
    }

    /**
     * Initializes the table with the rows from the provided RowSet.
     */
    public void initFrom(RowSet fromRowSet)
    {
        try
        {
            // Copying moves the source's cursor to its end; the first failure stops copying and
            // keeps the rows already taken.
            while(fromRowSet.next()) {
                rowSet.addToRowSet(fromRowSet.getCurrentRow());
            }
        }
        catch (Exception exception)
        {
            Trace.logException(this, exception, false);
        }
    }
    
    public String getHtml()
    {
        // Vertical formatting prints no header row and turns the first cell of each two-cell row
        // into a header cell.
        return new RowSetHtmlFormatter(SorServletCss.TABLE_PROPERTIES_STYLE)
                .formatVertical(rowSet);
    }
    
    public void addIfNotNull(String name, Object value)
    {
        if(value != null) { 
            try
            {
                if(value instanceof Boolean) {
                    // Booleans become their text "true" or "false", and a non-empty name gets a
                    // colon: ("Available", TRUE) becomes the row {"Available:", "true"}, while an
                    // empty name stays empty.
                    value = value.toString().toLowerCase();
                }
                
                rowSet.addToRowSet(new Object[] {
                    name + (name.length() > 0 ? ":" : ""),
                    value
                });
            }
            catch (SQLException exception)
            {
                Trace.logException(this, exception, false);
            }
        }
    }
}
