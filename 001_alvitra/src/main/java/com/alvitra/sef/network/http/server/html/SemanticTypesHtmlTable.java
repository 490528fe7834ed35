/*
 * Builds an HTML table of the semantic types held in the runtime's semantic type cache, with a
 * filter form placed above it. The constructor fixes six columns and creates the row set. init
 * reads the filter settings from the request, compiles an optional pattern, and passes each
 * matching type to addSemanticType, which fills one row. getHtml puts the form, pre-filled from
 * the fields that init set, ahead of the base table HTML, so init has to run first for both the
 * rows and the form state to reflect the request.
 */
package com.alvitra.sef.network.http.server.html;

import com.alvitra.Trace;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.rowset.Row;
import com.alvitra.sdo.rowset.RowException;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.network.http.server.fabric.HTTPServerFabricConnection;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;

import java.sql.SQLException;
import java.util.regex.Pattern;

public class SemanticTypesHtmlTable extends AbstractHtmlTable 
{
    //
    // --> Constructor
    //

    public SemanticTypesHtmlTable()
    {
        // Define columns
        //
        ExtendedRowMetaData meta = new ExtendedRowMetaData();
        // Text columns are left aligned and the boolean flag columns (System, Valid, Interface)
        // are centred.
        meta.addColumn(COLUMN_SEMANTIC_TYPE, ExtendedRowMetaData.Align.LEFT);
        meta.addColumn(COLUMN_CLASS, ExtendedRowMetaData.Align.LEFT);
        meta.addColumn(COLUMN_SYSTEM, ExtendedRowMetaData.Align.CENTER);
        meta.addColumn(COLUMN_VALID, ExtendedRowMetaData.Align.CENTER);
        meta.addColumn(COLUMN_ANCESTOR, ExtendedRowMetaData.Align.LEFT);
        meta.addColumn(COLUMN_INTERFACE, ExtendedRowMetaData.Align.CENTER);
        // Create row set
        //
        table = new RowSet(meta);
    }

    //
    // --> Protected/Public methods
    //

    public String getTitle() 
    {
        return "Sematic Types";
    }

    public void init(RuntimeContext rtctx, HTTPServerFabricConnection oc, FabricHTTPRequest uau) throws Exception 
    {
        // The flag is true only when the parameter is present and is empty, "on" or "true" in any
        // case, which covers a checked HTML checkbox that has no value attribute. For example
        // "includeSystemTypes=on" gives true, while "=no" or an absent parameter gives false.
        includeSystemTypes = (uau.getParameter("includeSystemTypes") != null && (uau.getParameter("includeSystemTypes").length() == 0 ||
            uau.getParameter("includeSystemTypes").equalsIgnoreCase("on") || uau.getParameter("includeSystemTypes").equalsIgnoreCase("true")));
        if ( !includeSystemTypes ) {
            // The "all" parameter is a second way to turn the flag on, but it accepts only "true"
            // or an empty value, not "on".
            includeSystemTypes = uau.getParameter("all") != null && (uau.getParameter("all").equalsIgnoreCase("true") || uau.getParameter("all").length() == 0);
        }
        // Stays null when the parameter is absent; getHtml then renders an empty filter box.
        filterTemplate = uau.getParameter("filterTemplate");
        filterAsRegexp = (uau.getParameter("filterAsRegexp") != null && (uau.getParameter("filterAsRegexp").length() == 0 ||
            uau.getParameter("filterAsRegexp").equalsIgnoreCase("on") || uau.getParameter("filterAsRegexp").equalsIgnoreCase("true")));
        Pattern filterPattern = null;
        // A null or empty template leaves filterPattern null, which lists every type that passes
        // the system check.
        if (filterTemplate != null && filterTemplate.length() > 0) {
            String regexpTemplate = filterTemplate;
            if ( !filterAsRegexp) {
                // Plain text is quoted and wrapped so that matches() acts as a substring test. For
                // example "Order" becomes ".*\QOrder\E.*", which matches "com.x.OrderCreated".
                regexpTemplate = ".*" + Pattern.quote(regexpTemplate) + ".*";
            }
            // If the pattern does not compile, the error is logged and filterPattern stays null,
            // so the list is shown unfiltered instead of the request failing.
            try {
                filterPattern = Pattern.compile(regexpTemplate);
            }
            catch (Exception e) {
                Trace.logError(this, "Failed to compile regexp '" + regexpTemplate + "'. Cause: " + e.getMessage());
            }
        }
        for (String eventId : rtctx.getSemanticTypeCache().listSemanticTypes())
        {
            SemanticType st = rtctx.getSemanticTypeCache().lookupSemanticType(eventId);
            // System types are skipped unless includeSystemTypes is set, and the pattern is tested
            // against the whole type id.
            if (st != null && (includeSystemTypes || !st.isSystem()) &&
                (filterPattern == null || filterPattern.matcher(eventId).matches())) 
            {
                // The type is looked up a second time here instead of reusing st; addSemanticType
                // also returns early on null.
                addSemanticType(rtctx.getSemanticTypeCache().lookupSemanticType(eventId));
            }
        }
    }
    
    /**
     * Fills every column of a new row before adding it to the table. A RowException or
     * SQLException is logged without rethrowing, so that type is left out and the caller's loop
     * goes on.
     */
    protected void addSemanticType(SemanticType semanticType) 
    {
        try {
            if (semanticType == null) { return; }
            Row row = table.newRow();
            // The name column holds a link token rather than plain text.
            row.setColumn(COLUMN_SEMANTIC_TYPE, new SemanticTypeLink(semanticType.getTypeName()));
            row.setColumn(COLUMN_CLASS, semanticType.getClassName());
            row.setColumn(COLUMN_SYSTEM, semanticType.isSystem());
            row.setColumn(COLUMN_VALID, semanticType.isValid());
            row.setColumn(COLUMN_ANCESTOR, semanticType.getAncestorType());
            row.setColumn(COLUMN_INTERFACE, semanticType.isInterface());
            table.addToRowSet(row);
        }
        catch (RowException e) {
            Trace.logException(this, e, false);
        }
        catch (SQLException e) {
            Trace.logException(this, e, false);
        }
    }
    
    /**
     * The form has no action attribute, so under HTML rules it submits by GET to the current page.
     * Its field names match the parameters that init reads, so each submit reloads the table with
     * the new settings.
     */
    public String getHtml() 
    {
        StringBuilder filt = new StringBuilder();
        filt.append("<div class=\"sor-div-filter\">\n");
        filt.append("<form><table><tr>\n");
        // The template comes from the request and sits inside a single-quoted attribute, so it is
        // HTML-encoded to echo the user's text back as typed.
        filt.append("<td><input type=\"text\" name=\"filterTemplate\" style=\"width:100%;\" " +
                        "value='" + (filterTemplate != null ? HTTPUtils.htmlEncode(filterTemplate, true) : "") + "'></td>\n");
        filt.append("<td><input type=\"submit\" class=\"sor-button-filter\" value=\"Filter\"></td></tr>\n");
        filt.append("<tr><td><input type=\"checkbox\" name=\"filterAsRegexp\"" + (filterAsRegexp ? " checked " : "") + ">");
        filt.append("Regular Expression\n");
        filt.append("<input type=\"checkbox\" name=\"includeSystemTypes\"" + (includeSystemTypes ? " checked " : "") + ">");
        filt.append("Include System Types</td></tr>\n");
        filt.append("</table></form>\n");
        filt.append("</div>\n");
        // The filter form comes first, then the table HTML built by the base class from the row
        // set.
        return filt.toString() + super.getHtml();
    }

    //
    // --> Private fields
    //

	private static String COLUMN_SEMANTIC_TYPE    = "SemanticType";
	/**
	 * These names serve as the keys for both the column meta data and every setColumn call, so the
	 * two must stay the same.
	 */
	private static String COLUMN_CLASS  = "Class";
	private static String COLUMN_SYSTEM  = "System";
	private static String COLUMN_VALID  = "Valid";
	private static String COLUMN_ANCESTOR   = "Ancestor";
	private static String COLUMN_INTERFACE   = "Interface";
	
	/**
	 * Defaults that stay in effect until init overwrites them from the request.
	 */
	private boolean includeSystemTypes = false;
	private boolean filterAsRegexp = false;
	private String filterTemplate = "";
}
