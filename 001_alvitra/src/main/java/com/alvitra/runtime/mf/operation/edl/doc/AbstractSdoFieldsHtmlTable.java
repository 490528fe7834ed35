/*
 * Holds a RowSet that subclasses fill with one row per field through addField, and renders it as
 * an HTML table with alternating row styles.
 */
package com.alvitra.runtime.mf.operation.edl.doc;

import com.alvitra.runtime.mf.operation.edl.DataField;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.network.http.server.html.RowSetHtmlFormatter;
import com.alvitra.sef.network.http.server.servlet.SorServletCss;

public abstract class AbstractSdoFieldsHtmlTable {

    /**
     * Subclass constructors must create this before any call.
     */
    protected RowSet table;

    public abstract void addField(DataField field);

    public String getHtml()  {
        return new RowSetHtmlFormatter(SorServletCss.TABLE_LIST_STYLE,
                SorServletCss.TABLE_LIST_STYLE_ALT).formatHorizontal(table);
    }
}
