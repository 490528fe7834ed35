/*
 * Streams a rowset to the client as JSON, XML, plain text or HTML by overriding the four reply
 * methods of its success-response base class. The static build factory is the only place the
 * rowset field is set. The JSON and XML replies walk it forward with next(), so rows are consumed
 * as they are written. URL-typed cells in those two formats pass through convertRowSetValue, which
 * adds a responseFormat query parameter so the link requests the same format. Failures in those
 * replies are logged and answered with a 500 DSQL error response.
 */
package com.alvitra.sef.network.http.server.servlet.dataspace;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonGenerator;
import com.alvitra.Trace;
import com.alvitra.ds.parser.expression.URL;
import com.alvitra.lib.utils.SQLType;
import com.alvitra.omf.json.jackson.JSONSerializer;
import com.alvitra.omf.json.jackson.JsonGeneratorRootWrapper;
import com.alvitra.omf.json.jackson.JsonNotationLevel;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.omf.xml.xstream.core.util.NameValueWrapper;
import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;
import com.alvitra.sdo.rowset.ColumnDescriptor;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.rowset.RowSetPrinter;
import com.alvitra.sef.network.http.server.servlet.AbstractRestResponse;
import com.alvitra.sef.network.http.server.servlet.AbstractRestSuccessResponse;
import com.alvitra.sef.network.http.server.servlet.FormatAndMimeTypes;
import com.alvitra.sef.network.http.server.servlet.RestErrorResponse;
import com.alvitra.sef.network.http.server.servlet.RestServletUtils;
import com.alvitra.sef.network.http.server.servlet.ServletError;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

public class DSRowSetResponse extends AbstractRestSuccessResponse implements DSResult {
    
    private RowSet rowSet;

    public static AbstractRestResponse build(RowSet rowSet) {
        DSRowSetResponse response = new DSRowSetResponse();
        response.rowSet = rowSet;
        return response;
    }

    /**
     * The output shape depends on norowset and norows. Without norowset and with a root-element
     * notation level, two columns give {"DSRowSet":{"rows":[{"a":1,"b":2}]}}, and adding norows
     * gives {"DSRowSet":[{"DSRow":{"a":1,"b":2}}]}. With norowset there are no wrappers: one row
     * becomes a bare object and several rows an array of objects. A one-column norowset result
     * also drops column names, so rows 1 and 2 give [1,2] and a single row gives just 1. Swagger
     * requests always keep the array and the row objects.
     */
    @Override
    protected void replyJson(final FabricHTTPRequest url, final HttpServletResponse response, 
        final FormatAndMimeTypes.FormatAndMimeType formatAndMimeType) throws IOException {
        
        JsonGenerator generator = null;
        
        try {
            final JSONSerializer serializer = getJsonSerializer(url, formatAndMimeType);
            final boolean norowset = isNorowset(url);
            final boolean norows = isNorows(url);
            final boolean isSwagger = RestServletUtils.isSwaggerRequest(formatAndMimeType);
            // isFlatSingleValue is true if norowset was requested, the request is not a Swagger one, and the rowset has only one column.
            // Values are then written without column names.
            final boolean isFlatSingleValue = norowset && !isSwagger && rowSet.getMeta().getColumnCount() == 1;

            // Declares UTF-8 on the response so it matches the encoding the generator writes.
            response.setCharacterEncoding(StandardCharsets.UTF_8.name());
            generator = serializer.createGenerator(response.getOutputStream(), JsonEncoding.UTF8, true);
            
            // These flags record which wrappers were opened, so the closing calls after the loop
            // can close the same wrappers in reverse order.
            boolean isRootAdded = false;
            boolean isRowsAttributeAdded = false;
            boolean isRootArrayAdded = false;
            if (!norowset) {
                if (serializer.getJsonNotationLevel().contains(JsonNotationLevel.ROOT_ELEMENT)) {
                    generator.writeStartObject();
                    generator.writeFieldName("DSRowSet");
                    isRootAdded = true;
                }
                if (!norows) {
                    generator.writeStartObject();// rowset
                    generator.writeFieldName("rows");
                    isRowsAttributeAdded = true;
                }
                generator.writeStartArray();// array of rows
                isRootArrayAdded = true;
            } else {
                // A single-row norowset result is written without an enclosing array; an empty or
                // multi-row result still gets one, so zero rows give [].
                if (isSwagger || rowSet.getRowCount() != 1) {
                    generator.writeStartArray();
                    isRootArrayAdded = true;
                }
            }

            while (rowSet.next()) {
                boolean isRowAttributeAdded = false;
                boolean isRowObjectAdded = false;
                if (!isFlatSingleValue) {
                    if (norows && !norowset) {
                        generator.writeStartObject(); // Row
                        generator.writeFieldName("DSRow");
                        isRowAttributeAdded = true;

                        generator.writeStartObject(); // Row content
                        isRowObjectAdded = true;
                    } else {
                        if (isSwagger || rowSet.getMeta().getColumnCount() != 1) {
                            generator.writeStartObject(); // Row content
                            isRowObjectAdded = true;
                        }
                    }
                }
                // Column indexes are 1-based, as the rowset accessors expect.
                for (int i = 1; i <= rowSet.getMeta().getColumnCount(); i++) {
                    String columnName = rowSet.getMeta().getColumnName(i);
                    Object columnValue = rowSet.getObject(i);
                    columnValue = convertRowSetValue(columnValue, rowSet.getMeta().getColumnDescriptor(i), formatAndMimeType);
                    
                    if (!isFlatSingleValue) generator.writeFieldName(columnName);
                    // add column value
                    serializer.serialize(columnValue, new JsonGeneratorRootWrapper(generator));
                }
                // Inner structures close first: the row content object, then the DSRow wrapper.
                if (isRowObjectAdded) generator.writeEndObject();
                if (isRowAttributeAdded) generator.writeEndObject();
            }

            if (isRootArrayAdded) generator.writeEndArray();
            if (isRowsAttributeAdded) generator.writeEndObject();
            if (isRootAdded) generator.writeEndObject();

            generator.flush();

        } catch (Exception e) {
            // Any failure while reading or writing is logged and answered through the error
            // response's own reply on the same servlet response.
            Trace.logException(this, e, false);
            RestErrorResponse.build(new ServletError(500, "DSQL", "Failed to read rowSet.", e))
                .reply(url, response);
        } finally {
            // Runs on both success and failure, so the generator is closed whenever it was
            // created.
            if (generator != null) generator.close();
        }
    }

    /**
     * Produces a DSRowSet node with one DSRow node per row, and the XML serializer marshals each
     * column as a name/value pair. URL cells are rewritten for the XML format, and the norowset
     * and norows options do not apply here.
     */
    @Override
    protected void replyXML(final FabricHTTPRequest url, final HttpServletResponse response) throws IOException {

        try {
            response.setCharacterEncoding(StandardCharsets.UTF_8.name());
            final PrettyPrintWriter writer = new PrettyPrintWriter(response.getWriter());
            writer.startNode("DSRowSet");

            final XSerializer serializer = getXmlSerializer();

            while (rowSet.next()) {
                writer.startNode("DSRow");

                for (int i = 1; i <= rowSet.getMeta().getColumnCount(); i++) {
                    String columnName = rowSet.getMeta().getColumnName(i);
                    Object columnValue = rowSet.getObject(i);
                    columnValue = convertRowSetValue(columnValue, rowSet.getMeta().getColumnDescriptor(i), FormatAndMimeTypes.XML);

                    serializer.marshal(new NameValueWrapper(columnName, columnValue), writer);
                }

                writer.endNode();
            }
            writer.endNode();

            writer.flush();
        } catch (Exception e) {
            Trace.logException(this, e, false);
            RestErrorResponse.build(new ServletError(500, "DSQL", "Failed to read rowSet.", e))
                .reply(url, response);
        }
    }

    @Override
    protected void replyString(final FabricHTTPRequest url, final HttpServletResponse response) throws IOException {
        // The printer writes a text table straight to the response stream with a maximum column
        // width of 3000. The header is left out when noheader is requested.
        final PrintStream pstream = new PrintStream(response.getOutputStream());
        RowSetPrinter rowsetPrinter = new RowSetPrinter();
        rowsetPrinter.setMaxColumnWidth(3000);
        rowsetPrinter.setPrintStream(pstream);

        if (isNoheader(url)) {
            rowsetPrinter.setSuppressHeader(true);
        }

        rowsetPrinter.print(rowSet);
    }

    @Override
    protected void replyHtml(final FabricHTTPRequest url, final HttpServletResponse response) throws IOException {
        // Delegates to the inherited HTML renderer and passes the noheader flag through.
        objectToHtml(rowSet, true, null, isNoheader(url), new PrintStream(response.getOutputStream()));
    }

    /**
     * Only a non-null URL object in a column typed SQLType.URL is changed; every other value is
     * returned as is. If the link lacks responseFormat= or ends right after it, the parameter is
     * appended with the requested format F, using ? or & depending on whether a query already
     * exists. So /q becomes /q?responseFormat=F, /q?a=1 becomes /q?a=1&responseFormat=F, and
     * /q?responseFormat= gets a second, filled parameter. A new URL with the same name replaces
     * the old one.
     */
    public static Object convertRowSetValue(final Object value, final ColumnDescriptor columnDescriptor, final FormatAndMimeTypes.FormatAndMimeType formatAndMimeType) {
        Object columnValue = value;

        // For all URL columns.
        if (columnDescriptor.getType() == SQLType.URL && columnValue != null && columnValue instanceof URL) {
            URL url = (URL) columnValue;

            String link = url.getLink();

            String RESPONSE_FORMAT = "responseFormat=";

            int i = link.lastIndexOf(RESPONSE_FORMAT);

            if ((i == -1) || (i + RESPONSE_FORMAT.length() >= link.length())) {
                link += link.indexOf("?") != -1 ? "&" : "?";
                link += RESPONSE_FORMAT + formatAndMimeType.getFormatWithParameters();

                columnValue = new URL(link, url.getName());
            }
        }
        return columnValue;
    }

    /**
     * The JSON and XML replies advance this rowset's cursor as they write.
     */
    public RowSet getRowSet() {
        return rowSet;
    }
}
