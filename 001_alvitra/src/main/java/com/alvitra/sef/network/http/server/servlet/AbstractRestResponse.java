/*
 * Turns a subclass's payload into an HTTP reply. reply first lets the subclass adjust the status
 * and then sets it. Next it picks a format, either from the argument or from the request, with a
 * separate lookup for exception responses. It sets the content type and then hands off to one
 * writer per format. JSON and XML go through replySerialized, HTML through objectToHtml, string
 * through toString, and every other format through replyBinary. Every writer except the row-set
 * binary path gets its payload from getResponseObject, and a serialization failure is reported in
 * the body under the status already set.
 */
package com.alvitra.sef.network.http.server.servlet;

import com.alvitra.Trace;
import com.alvitra.omf.json.jackson.JSONSerializer;
import com.alvitra.omf.serializer.TextSerializer;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.sys.Null;
import com.alvitra.sef.network.http.server.html.ObjectToRowSetConverter;
import com.alvitra.sef.network.http.server.html.RowSetHtmlFormatter;
import com.alvitra.sef.network.http.server.servlet.dataspace.DSRowSetResponse;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;

import javax.servlet.http.HttpServletResponse;

abstract public class AbstractRestResponse {

   /**
    * Defaults to 200 (SC_OK); reply sends it only after customizeResponseStatus has had the chance
    * to overwrite it.
    */
   protected int responseStatus = HttpServletResponse.SC_OK;
   /**
    * When true and reply gets no explicit format, the format comes from the exception lookup
    * instead of the normal one; nothing in this class sets it.
    */
   protected boolean isException = false;

   protected AbstractRestResponse() {
   }

   protected AbstractRestResponse(int responseStatus) {
      this();
      this.responseStatus = responseStatus;
   }


   /**
    * Returns this so the call can be chained; customizeResponseStatus still runs in reply and may
    * replace the value set here.
    */
   public AbstractRestResponse setResponseStatus(int responseStatus) {
      this.responseStatus = responseStatus;
      return this;
   }

   public void reply(FabricHTTPRequest url, HttpServletResponse response) throws IOException {
      reply(url, response, null);
   }

   /**
    * The status and content type are set before any writer runs, since they cannot change once the
    * body has been committed. An IOException from any writer is logged with its stack and rethrown
    * unchanged.
    */
   public void reply(FabricHTTPRequest url, HttpServletResponse response, FormatAndMimeTypes.FormatAndMimeType formatAndMimeType) throws IOException {
      try {
         customizeResponseStatus(url);
         response.setStatus(responseStatus);
         if (formatAndMimeType == null) {
            if (isException) {
               formatAndMimeType = RestServletUtils.getExceptionResponseFormatAndMimeType(url);
            } else {
               formatAndMimeType = RestServletUtils.getResponseFormatAndMimeType(url);
            }
         }
         response.setContentType(formatAndMimeType.getMimeTypeWithCharset());

         // Any format that is not json, xml, html or string falls through to the binary writer,
         // which accepts only RestResponse and single-cell DSRowSetResponse instances.
         if (formatAndMimeType.isFormat("json")) {
            replyJson(url, response, formatAndMimeType);
         } else if (formatAndMimeType.isFormat("xml")) {
            replyXML(url, response);
         } else if (formatAndMimeType.isFormat("html")) {
            replyHtml(url, response);
         } else if (formatAndMimeType.isFormat("string")) {
            replyString(url, response);
         } else {
            replyBinary(url, response);
         }
      } catch (IOException e) {
         Trace.logError(this, "Sending http response failed. Cause: " + e.getMessage());
         Trace.logException(this, e, true);
         throw e;
      }
   }

   /**
    * Supplies the payload that the chosen writer serializes or prints.
    */
   abstract protected Object getResponseObject();

   /**
    * Hook run first in reply to adjust responseStatus from the request before it is sent.
    */
   abstract protected void customizeResponseStatus(FabricHTTPRequest url);

   protected void replyJson(FabricHTTPRequest url, HttpServletResponse response, FormatAndMimeTypes.FormatAndMimeType formatAndMimeType) throws IOException {
      replySerialized(url, response, getJsonSerializer(url, formatAndMimeType), getResponseObject());
   }

   protected void replyXML(FabricHTTPRequest url, HttpServletResponse response) throws IOException {
      replySerialized(url, response, getXmlSerializer(), getResponseObject());
   }

   /**
    * A null payload is written as the four characters null rather than as an empty body.
    */
   protected void replyString(FabricHTTPRequest url, HttpServletResponse response) throws IOException {
      Object object = getResponseObject();
      if (object != null) {
         response.getOutputStream().print(object.toString());
      } else {
         response.getOutputStream().print("null");
      }
   }

   protected void replyHtml(FabricHTTPRequest url, HttpServletResponse response) throws IOException {
      // Here the stylesheet is always requested as a link with no custom css; the noheader
      // parameter only affects row-set tables.
      objectToHtml(getResponseObject(), true, null, AbstractRestResponse.isNoheader(url), new PrintStream(response.getOutputStream()));
   }

   /**
    * Only a RestResponse or a DSRowSetResponse may answer in binary, and a row set must hold
    * exactly one row and one column, whose bytes become the body. Anything else raises an
    * IOException, which reply logs and rethrows.
    */
   protected void replyBinary(FabricHTTPRequest url, HttpServletResponse response) throws IOException {

      Object object = null;

      if (!(this instanceof RestResponse)) {
         if (!(this instanceof DSRowSetResponse)) {
            throw new IOException("Binary response format is not allowed for this type of response.");
         }
         RowSet rowSet = ((DSRowSetResponse) this).getRowSet();
         if (rowSet.getMeta().getColumnCount() != 1 || rowSet.getRowCount() != 1) {
            throw new IOException("Binary response format is not allowed for RowSet response with more than one column or more than one row.");
         }
         try {
            // Moves the cursor onto the single row so getBytes(1) reads its first and only column.
            rowSet.next();
            object = rowSet.getBytes(1);
         } catch (SQLException e) {
            throw new IOException(e);
         }
      } else {
         object = getResponseObject();
      }

      // Byte arrays and buffers are written in one call, Blob and Clob contents are streamed in
      // chunks sized by getTransferBufferSize, other non-null objects are written as text, and
      // null writes nothing.
      if (object instanceof byte[]) {
         response.getOutputStream().write((byte[]) object);
      } else if (object instanceof ByteBuffer) {
         response.getOutputStream().write(((ByteBuffer) object).array());
      } else if (object instanceof Blob) {
         try(InputStream inputStream = ((Blob) object).getBinaryStream()) {
            byte[] buffer = new byte[getTransferBufferSize(url)];
            int len = -1;
            // read returns -1 at end of stream, which ends the loop; a zero-length read would end
            // it as well.
            while ((len = inputStream.read(buffer, 0, buffer.length)) > 0) {
               response.getOutputStream().write(buffer, 0, len);
            }

         } catch (SQLException e) {
            throw new IOException(e);
         }
      } else if (object instanceof Clob) {
         try(Reader reader = ((Clob) object).getCharacterStream()) {
            char[] buffer = new char[getTransferBufferSize(url)];
            int len = -1;
            while ((len = reader.read(buffer, 0, buffer.length)) > 0) {
               // Character data goes through the response writer rather than the output stream, so
               // the response's character encoding applies.
               response.getWriter().write(buffer, 0, len);
            }

         } catch (SQLException e) {
            throw new IOException(e);
         }
      } else if (object != null) {
         response.getOutputStream().print(object.toString());
      }
   }

   /**
    * True only when the parameter is present and not blank after trimming.
    */
   public static boolean isTransferBufferSizeSet(FabricHTTPRequest url) {
      return url.getParameter("transferBufferSize") != null && url.getParameter("transferBufferSize").trim().length() > 0;
   }

   /**
    * Starts from the default of 10 * 1024 * 1014, takes the parameter when it is non-empty, caps
    * the value at 100 * 1024 * 1014 and falls back to the default when it is zero or negative. For
    * example, "-1" gives the default and "2000000000" gives the cap. A non-numeric value makes
    * Integer.valueOf throw NumberFormatException.
    */
   public static int getTransferBufferSize(FabricHTTPRequest url) {
      int transferBufferSize = 10 * 1024 * 1014;
      String transferBufferSizeString = url.getParameter("transferBufferSize");
      if (transferBufferSizeString != null && transferBufferSizeString.length() > 0) {
         transferBufferSize = Integer.valueOf(transferBufferSizeString);
      }

      transferBufferSize = Math.min(transferBufferSize, 100 * 1024 * 1014);
      if (transferBufferSize <= 0) {
         transferBufferSize = 10 * 1024 * 1014;
      }
      return transferBufferSize;
   }

   protected XSerializer getXmlSerializer() {
      // Every call asks HTTPUtils for the serializer under the same fixed key.
      return HTTPUtils.getOrCreateXmlSerializer("XSerializer$AbstractRestResponse");

   }

   protected JSONSerializer getJsonSerializer(FabricHTTPRequest url, FormatAndMimeTypes.FormatAndMimeType formatAndMimeType) {

      // A Boolean true request attribute selects the NoRoot serializer variant and skips the
      // swagger check entirely.
      Object suppressJsonType = url.getRequest().getAttribute("API_CUSTOMIZER_SUPPRESS_JSON_TYPE");
      if (suppressJsonType != null && suppressJsonType instanceof Boolean && ((Boolean) suppressJsonType)) {
         return HTTPUtils.getJsonSerializerForRestNoRoot(formatAndMimeType);
      }
      JSONSerializer rc = null;
      // For a swagger request whose format carries no swagger parameter, the same mime type with
      // ";swagger=true" appended is looked up, and the serializer is chosen for that variant.
      if (!formatAndMimeType.existsParameter("swagger") && RestServletUtils.isSwaggerRequest(url)) {
         rc = HTTPUtils.getJsonSerializerForRest(FormatAndMimeTypes.lookupByMimeType(formatAndMimeType.getMimeType() + ";swagger=true"));
      } else {
         rc = HTTPUtils.getJsonSerializerForRest(formatAndMimeType);
      }
      return rc;
   }

   /**
    * A null payload is replaced by a Null object so the serializer emits its own null form. If
    * serialization throws, the error text is logged and sent as the body instead.
    */
   protected void replySerialized(FabricHTTPRequest url, HttpServletResponse response, TextSerializer serializer, Object object)
      throws IOException {
      if(object == null) {
         object = new Null();
      }
      String reply = null;

      try {
         reply = serializer.serialize(object);
      } catch (Exception e) {
         reply = "Failed to serialize response '"+(object != null ? object.toString():"null")+"'. Cause: "+e.getMessage();
         Trace.logException(this, e, false);
         Trace.logError(this, reply);
      }

      response.getOutputStream().print(reply);
   }


   /**
    * True only for a case-insensitive value of true; an absent parameter means false, as in
    * isNoheader.
    */
   public static boolean isNorowset(FabricHTTPRequest url) {
      return url.getParameter("norowset") != null && url.getParameter("norowset").equalsIgnoreCase("true");
   }

   /**
    * Unlike the other flags, this one is true when the parameter is absent; only an explicit value
    * other than true (case-insensitive) turns it off.
    */
   public static boolean isNorows(FabricHTTPRequest url) {
      return url.getParameter("norows") == null || url.getParameter("norows").equalsIgnoreCase("true");
   }

   public static boolean isNoheader(FabricHTTPRequest url) {
      return url.getParameter("noheader") != null && url.getParameter("noheader").equalsIgnoreCase("true");
   }

   /**
    * Lets the table writers below be lambdas that throw IOException, which the standard functional
    * interfaces do not allow.
    */
   public interface ConsumerWithException {

      void execute() throws IOException;

   }

   /**
    * Builds the table writer first and runs it only after the html opener and stylesheet are
    * appended, so the markup comes out in order. A RowSet becomes a horizontal table using the two
    * style constants, with a header unless noheader is set. Any other object is converted to a
    * vertical row set and shown as an expandable table. If conversion yields no RowSet, the value
    * is HTML-encoded as plain text with no html wrapper.
    */
   public static <T extends Appendable> T objectToHtml(Object object, boolean cssAsLink, String css, boolean noheader, T builder) throws IOException {
      ConsumerWithException writer = null;
      if (object instanceof RowSet) {
         RowSet rowSet = (RowSet) object;
         writer = () -> {
            RowSetHtmlFormatter formatter = new RowSetHtmlFormatter(SorServletCss.TABLE_DS_ROW_SET_RESPONSE_STYLE, SorServletCss.TABLE_DS_ROW_SET_RESPONSE_STYLE_ALT);
            formatter.formatHorizontal(rowSet, !noheader, builder);
         };
      } else {
         ObjectToRowSetConverter objectToRowSetConverter = new ObjectToRowSetConverter().setVertical(true);
         object = objectToRowSetConverter.convertObjectToRowSet(object);
         if (object instanceof RowSet) {
            RowSet rowSet = (RowSet) object;
            writer = () -> {
               com.alvitra.sef.network.http.server.html.RowSetHtmlFormatter formatter = new RowSetHtmlFormatter(SorServletCss.TABLE_DS_ROW_SET_RESPONSE_STYLE);
               // The formatter reuses the converter that produced this row set.
               formatter.setObjectToRowSetConverter(objectToRowSetConverter);
               formatter.formatRowSetToExpandableTable(rowSet, builder);
            };
         }
      }

      if (writer != null) {
         builder.append("<html>\n");

         // A caller-supplied css string replaces the standard stylesheet, which is otherwise
         // fetched with the cssAsLink flag.
         if (css != null) {
            builder.append(css);
         } else {
            builder.append(SorServletCss.getInstance().getSorRowSetCss(cssAsLink));
         }
         writer.execute();
         builder.append("</html>\n");
      } else {
         builder.append(HTTPUtils.htmlEncode(String.valueOf(object), true));
      }
      // Returns the same builder that was passed in, so calls can be chained.
      return builder;
   }
}
