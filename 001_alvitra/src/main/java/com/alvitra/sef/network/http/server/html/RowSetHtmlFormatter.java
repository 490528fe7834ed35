/*
 * Renders RowSets as HTML tables, either horizontally with a header row or vertically with the
 * first column as header cells. format walks every row and column and turns each cell value into
 * text or a token. For arrays, collections and certain column types it asks the
 * ObjectToRowSetConverter for a nested RowSet. formatRowSetToExpandableRow renders that RowSet as
 * a checkbox-and-label block and calls format again, so nested values recurse. Output goes to any
 * Appendable, and format logs errors rather than throwing them.
 */
package com.alvitra.sef.network.http.server.html;

import com.alvitra.Trace;
import com.alvitra.ds.parser.expression.URL;
import com.alvitra.lib.utils.SQLType;
import com.alvitra.omf.json.jackson.JacksonUtils;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.rowset.ColumnDescriptor;
import com.alvitra.sdo.rowset.Row;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.rowset.RowSetFactory;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.sef.network.http.server.servlet.FormatAndMimeTypes;
import com.alvitra.sef.network.http.server.servlet.dataspace.DSRowSetResponse;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class RowSetHtmlFormatter
{
    private String cssClassName = null;
    private String cssRowClassName = null;
    /**
     * Static, so labels stay unique across all formatter instances and threads; each expandable
     * block takes the next number for its checkbox id.
     */
    private static AtomicLong expandableLabelIndex = new AtomicLong(); 
    
    /**
     * Also decides the layout of nested tables, because formatRowSetToExpandableRow reads its
     * vertical flag.
     */
    private ObjectToRowSetConverter objectToRowSetConverter = new ObjectToRowSetConverter();
    
    public RowSetHtmlFormatter(String cssClassName) {
        this(cssClassName, null);
    }
    
    public RowSetHtmlFormatter(String cssClassName, String cssRowClassName) {
        this.cssClassName = cssClassName;
        this.cssRowClassName = cssRowClassName;
    }
    
    public void setObjectToRowSetConverter(ObjectToRowSetConverter objectToRowSetConverter) {
        this.objectToRowSetConverter = objectToRowSetConverter;
    }

    // HORIZONTAL FORMATTER

    public String formatHorizontal(RowSet rowSet) 
    {
        return formatHorizontal(rowSet, new StringBuilder()).toString();
    }
    
    public Appendable formatHorizontal(RowSet rowSet, Appendable builder) 
    {
        return formatHorizontal(rowSet, true, builder);
    }

    public String formatHorizontal(RowSet rowSet, boolean withColumnNames) 
    {
        return formatHorizontal(rowSet, withColumnNames, new StringBuilder()).toString();
    }
    
    public Appendable formatHorizontal(RowSet rowSet, boolean withColumnNames, Appendable builder) 
    {
        // With isVertical false the first-column header rule is off, and no columns are ignored.
        return format(rowSet, withColumnNames, false, builder, null);
    }

    // VERTICAL FORMATTER
    
    public String formatVertical(RowSet rowSet)
    {
        return formatVertical(rowSet, new StringBuilder()).toString();
    }

    public Appendable formatVertical(RowSet rowSet, Appendable builder)
    {
        // Vertical output never prints column names; with isVertical true the first cell of each
        // row can become a header cell.
        return format(rowSet, false, true, builder, null);
    }
    
    // FORMATTER
    
    public Appendable format(RowSet rowSet, boolean withColumnNames, boolean isVertical, 
            Appendable builder, List<String> ignorableColumns)
    {
        try
        {
            HtmlTokenFormatter htmlFormatter = new HtmlTokenFormatter();
            
            // Without a CSS class the table falls back to inline border and padding attributes.
            if(cssClassName != null) {
                builder.append("<table class=\"").append(cssClassName).append("\">\n");
            } else {
                builder.append("<table border=\"1\" cellpadding=\"3\">\n");
            }
            
            if(withColumnNames) {
                builder.append("<tr>\n");
                
                for(String columnName : rowSet.getMeta().getColumnNames())
                {
                    // Columns listed in ignorableColumns, such as "@type" for nested tables, are
                    // left out of both the header row and the data cells.
                    if(ignorableColumns != null && ignorableColumns.contains(columnName)) {
                        continue;
                    }
                    
                    builder.append("<th>").append(escapeHtml(columnName)).append("</th>\n");
                }
                builder.append("</tr>\n");
            }
            
            ExtendedRowMetaData extendedRowMetaData = null;
            if(rowSet.getMeta() instanceof ExtendedRowMetaData) {
                extendedRowMetaData = (ExtendedRowMetaData)rowSet.getMeta();
            }
            
            // Rows are numbered from 1 as in the RowSet API; with a row class, every even row (the
            // second, fourth and so on) gets it, which stripes the table.
            for(int rowIndex = 1; rowIndex <= rowSet.getRowCount(); rowIndex++)
            {
                if(cssRowClassName != null && rowIndex % 2 == 0) {
                    builder.append("<tr class=\"").append(cssRowClassName).append("\">\n");
                } else {
                    builder.append("<tr>\n");
                }
                
                Row row = rowSet.getRowAt(rowIndex);
                // Counts only the shown columns, so the header-cell rule below applies to the
                // first column that is not ignored.
                int processedColumnIndex = 0;
                
                for(int columnIndex = 1; columnIndex <= row.getColumnCount(); columnIndex++)
                {
                    if(ignorableColumns != null && ignorableColumns.contains(
                            rowSet.getMeta().getColumnName(columnIndex))) {
                        continue;
                    }
                    
                    processedColumnIndex++;
                    
                    String columnTag = "td";
                    
                    // In a vertical table without column names the first shown column is a header,
                    // if more columns follow it.
                    if(processedColumnIndex == 1 && isVertical && !withColumnNames
                            && (row.getColumnCount() - columnIndex >= 1)) {
                        // Example: in a two-column row the first column gives 2 - 1 = 1, so it
                        // becomes a header cell, while a one-column row gives 0 and stays a data
                        // cell. The count includes ignored columns.
                        columnTag = "th";
                    }
    
                    Object value = row.getColumn(columnIndex);
                    ColumnDescriptor descriptor = rowSet.getMeta().getColumnDescriptor(columnIndex);
                    // convert the value for HTML output
                    value = DSRowSetResponse.convertRowSetValue(value, descriptor, FormatAndMimeTypes.HTML);
                    // Set when the cell is to be rendered as a nested expandable table instead of
                    // as plain text.
                    boolean convertObjectToRowSet = false;
                    
                    if(value != null) 
                    {
                        // URL cells become links labelled with the URL's name, or with the column
                        // name when the URL has none.
                        if(descriptor.getType() == SQLType.URL) {
                            URL url = (URL)value;
                            value = new LinkToken(url.getLink(), 
                                    url.getName() != null ? url.getName() : row.getMeta().getColumnName(columnIndex));
                        } 
                        else if(value instanceof Object[] || value instanceof Collection<?>) 
                        {
                            // Lists are turned into arrays; an array with no elements prints as []
                            // and any other is expanded.
                            if(value instanceof List<?>) {
                                value = ((Collection<?>)value).toArray(); 
                            }
                            
                            Object[] array = (Object[])value;
                            
                            if(array.length == 0) {
                                value = "[]";
                            } else {
                                convertObjectToRowSet = true;
                            }
                        } 
                        else if(value instanceof Token || 
                                JacksonUtils.isPrimitive(value.getClass()) || 
                                JacksonUtils.isEnum(value.getClass())) 
                        {
                            // nothing, just print
                        } 
                        else if(descriptor.getType() == SQLType.EVENT || 
                                descriptor.getType() == SQLType.OTHER || 
                                descriptor.getType() == SQLType.FACETS || 
                                descriptor.getType() == SQLType.ASPECTS) 
                        {
                            // Values of these column types that matched none of the branches above
                            // are expanded into nested tables.
                            convertObjectToRowSet = true;
                        }
                        else if(value instanceof Blob || value instanceof Clob || value instanceof EventDatagram)
                        {
                            // LOBs and event datagrams are converted by RowSetFactory with blob
                            // output turned off before printing.
                            value = new RowSetFactory().setWithBlobs(false).convertValue(value, descriptor, false);
                        }
                    }
                    
                    if(convertObjectToRowSet) 
                    {
                        RowSet valueRowSet = objectToRowSetConverter.convertObjectToRowSet(value);
                        // The nested table's HTML is wrapped in an HtmlCodeToken and formatted
                        // below like any other token. If no RowSet came back, the flag is cleared
                        // and the value is printed as plain text with the normal alignment.
                        if(valueRowSet != null) {
                            value = new HtmlCodeToken(formatRowSetToExpandableRow(valueRowSet));
                        } else {
                            convertObjectToRowSet = false;
                        }
                    }

                    // Alignment from ExtendedRowMetaData takes precedence, so an expanded cell in
                    // such a table gets no expandable class.
                    if(extendedRowMetaData != null) {
                        builder.append("<" + columnTag + " align=\"")
                            .append(extendedRowMetaData.getColumnAlign(
                                        extendedRowMetaData.getColumnName(columnIndex)).toString().toLowerCase())
                            .append("\"")
                            .append(" valign=\"")
                            .append(extendedRowMetaData.getColumnVAlign(
                                        extendedRowMetaData.getColumnName(columnIndex)).toString().toLowerCase())
                            .append("\">");
                    } else if(convertObjectToRowSet) {
                        builder.append("<" + columnTag + " class=\"expandable\">");
                    } else {
                        String align = "left";
                        
                        // Numbers and booleans are right-aligned only when the converter is not
                        // vertical; everything else is left-aligned.
                        if(!objectToRowSetConverter.isVertical()) {
                            if(value != null && isNumberOrBoolean(value.getClass())) {
                                align = "right";
                            }
                        }
                        
                        builder.append("<" + columnTag + " align=\"" + align + "\">");
                    }

                    String svalue;
                    // Tokens format themselves through the shared HtmlTokenFormatter, and other
                    // values go through its format method.
                    if(value != null && (value instanceof Token))
                    {
                        svalue = ((Token)value).format(htmlFormatter);
                    } else {
                        svalue = htmlFormatter.format(value);
                    }
                    builder.append(svalue).append("</" + columnTag + ">\n");
                }
                
                builder.append("</tr>\n");
            }
            
            builder.append("</table>");
        }
        catch (Exception exception)
        {
            // Any failure is logged, and the builder is returned with the HTML written so far,
            // possibly without its closing tags.
            Trace.logException(this, exception, false);
        }
        
        return builder;
    }
    
    // ROW SET FORMATTER
    
    /**
     * Formats the object, represented by the row set, into expandable row set table.
     * @param rowSet The object's row set representation.
     * @param builder An instance of {@link Appendable} to print the result into.
     * @return The given builder.
     */
    public Appendable formatRowSetToExpandableTable(RowSet rowSet, Appendable builder) throws IOException 
    {
        // Wraps one expandable block in a one-cell table, and the block starts expanded.
        builder.append("<table class=\"" + cssClassName + "\">\n");
        builder.append("<tr><td class=\"expandable\">");
        formatRowSetToExpandableRow(rowSet, true, builder);
        builder.append("</td></tr></table>");
        return builder;
    }
    
    public String formatRowSetToExpandableRow(RowSet rowSet) throws IOException 
    {
        return formatRowSetToExpandableRow(rowSet, false, new StringBuilder()).toString();
    }
    
    public Appendable formatRowSetToExpandableRow(RowSet rowSet, boolean expanded, Appendable builder) throws IOException 
    {
        String typeName = null;
        try
        {
            // The type name is read from the first row's "@type" column, then the cursor goes back
            // before the first row so that format sees every row. An empty RowSet or one without
            // that column is only logged and leaves typeName null.
            rowSet.next();
            typeName = rowSet.getString("@type");
            try
            {
                rowSet.beforeFirst();
            }
            catch (SQLException exception)
            {
                Trace.logException(this, exception, true);
            }
        }
        catch (SQLException exception)
        {
            Trace.logException(this, exception, true);
        }
        
        // A RowSet without columns comes from an empty map and prints as {}.
        if(rowSet.getMeta().getColumnCount() == 0) {
            builder.append("{}");
            return builder;
        }
        
        try 
        {
            // A single "@type" cell whose type is "map" also prints as {}; any error in this check
            // just falls through to the full table.
            if (rowSet.getRowCount() == 1 && rowSet.getMeta().getColumnCount() == 1 && 
               "@type".equals(rowSet.getMeta().getColumnName(1)) && rowSet.next() &&
               "map".equals(typeName)) 
            {
                builder.append("{}");
                return builder;
            }
        } 
        catch(Exception exception) {};

        // Each block gets a fresh id so that its label is bound to its own checkbox, and expanded
        // sets the checkbox's checked attribute. The label shows the escaped type name, or the
        // text null when there is none.
        String label = "expandablelabel" + expandableLabelIndex.incrementAndGet();
        builder.append("<input type=\"checkbox\" id=\"" + label + "\" " + (expanded ? "checked" : "") + ">");
        builder.append("<label for=\"" + label + "\">" + escapeHtml(typeName) + "</label>");
        
        // Nested tables follow the converter's layout: a header row when horizontal, and header
        // cells in the first column when vertical. The "@type" column is hidden because its value
        // already appears in the label.
        boolean withColumnNames = !objectToRowSetConverter.isVertical();
        boolean isVertical = objectToRowSetConverter.isVertical();
        
        format(rowSet, withColumnNames, isVertical, builder, Arrays.asList("@type"));
        
        return builder;
    }
    
    // UTILS
    
    private static String escapeHtml(String text)
    {
        // Replaces the five HTML-special characters with entities, so a<b & "c" becomes a&lt;b
        // &amp; &quot;c&quot;; null stays null.
        if(text == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(text.length());
        for(int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch(c) {
                case '<':  escaped.append("&lt;"); break;
                case '>':  escaped.append("&gt;"); break;
                case '&':  escaped.append("&amp;"); break;
                case '"':  escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default:   escaped.append(c);
            }
        }
        return escaped.toString();
    }
    
    private boolean isNumberOrBoolean(Class<?> clazz)
    {
        // Compares the class, after TypeFactory.unwrapBoxer, with the primitive number types,
        // boolean, BigInteger and BigDecimal; char is not counted.
        clazz = TypeFactory.unwrapBoxer(clazz);
        return (clazz == short.class)  || 
               (clazz == int.class)    || 
               (clazz == long.class)   ||
               (clazz == float.class)  ||
               (clazz == double.class) ||
               (clazz == byte.class)   ||
               (clazz == boolean.class)||
               (clazz == BigInteger.class) ||
               (clazz == BigDecimal.class);
    }
    
    @SuppressWarnings("unused")
    private boolean isStringOrPrimitive(Class<?> clazz)
    {
        return clazz == String.class ||
               Date.class.isAssignableFrom(clazz);
    }
}
