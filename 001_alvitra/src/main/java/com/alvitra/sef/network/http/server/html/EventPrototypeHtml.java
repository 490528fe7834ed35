/*
 * Renders the description of one event prototype for a logged-in user. init checks the connection
 * and the eventId, opens a session and sends two describe requests. The first fills a properties
 * table; the second, if it succeeds, is copied into a nested table of the prototype's properties.
 * getHtml then joins the header, both tables and the XML and JSON preview links, so init must
 * complete before getHtml.
 */
package com.alvitra.sef.network.http.server.html;

import com.alvitra.Trace;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.network.http.server.fabric.HTTPServerFabricConnection;
import com.alvitra.sef.network.http.server.servlet.SorServletCss;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;
import com.alvitra.slex.slang.SLSession;

public class EventPrototypeHtml extends AbstractHtmlPage {
  private PropertiesHtmlTable propertiesTable;
  private AbstractHtmlTable eventPropertiesTable;
  private String eventId; 
  
  /**
   * Copies a row set into a new table with the same column names, all left-aligned, reading it
   * forward with next(). Any failure is logged and leaves the table with the rows copied so far.
   * The table is built only from a row set, so its init refuses to run.
   */
  private static class EventPropertiesHtmlTable extends AbstractHtmlTable {
    EventPropertiesHtmlTable(RowSet rs) {
      try {
        ExtendedRowMetaData rmd = new ExtendedRowMetaData();
     
        for (int i = 1; i <= rs.getRowMetaData().getColumnCount(); i++) {
          rmd.addColumn(rs.getRowMetaData().getColumnName(i), ExtendedRowMetaData.Align.LEFT);
        }
        
        this.table = new RowSet(rmd);

        while (rs.next()) {
          Object[] row = new Object[rmd.getColumnCount()];

          for (int i = 1; i <= rmd.getColumnCount(); i++) {
            row[i - 1] = rs.getObject(i);
          }

          table.addToRowSet(row);
        }
      } catch (Exception e) {
        Trace.logException(this, e, true);
      }
    }

    @Override
    public String getTitle() {
      return null;
    }

    @Override
    public void init(RuntimeContext context, HTTPServerFabricConnection userConnection, FabricHTTPRequest restRequest) throws Exception {
      throw new Exception("init method not allowed for EventPropertiesHtmlTable");
    }
  }

  @Override
  public String getTitle() {
    return "Event Prototype"; 
  }

  @Override
  public void init(RuntimeContext modContext, HTTPServerFabricConnection  userConnection, FabricHTTPRequest request) throws Exception {
    // A null connection means there is no logged-in user, and nothing is queried.
    if (userConnection == null) {
      throw new Exception("Authorization required to perform this operation."); //$NON-NLS-1$
    }

    eventId = request.getUriParameterOrThrowException("eventId"); //$NON-NLS-1$
    
    if (eventId == null) {
      throw new Exception("Parameter eventId is missing."); //$NON-NLS-1$
    }
    
    // The id is embedded between square brackets in the request text, so a ']' would end the
    // bracketed name early.
    if (eventId.indexOf(']') != -1) {
      throw new Exception("Parameter eventId contains an invalid character ']'."); //$NON-NLS-1$
    }
    
    // The finally block closes the session however the requests end.
    SLSession session = userConnection.createSLSession();
    
    try {
      SLResponse response = session.slangRequest("describe event prototype [" + eventId + "]", 30000); //$NON-NLS-1$ //$NON-NLS-2$
      
      // A failed first request aborts the page with the error text taken from the response.
      if (!response.isOK()) {
        throw new Exception(getSLResponseError(response));
      }
      
      propertiesTable = new PropertiesHtmlTable();
      RowSet rs = response.getRowSet();
      
      while(response.getRowSet().next()) {
        String propName = rs.getString(1);
        Object value = rs.getObject(2);
        
        // If the property name is Semantic Type (matched case-insensitively) and its value is a
        // non-empty string, the value becomes a link. Every other value is added as it is.
        if (propName.equalsIgnoreCase("Semantic Type") && value != null && value instanceof String && ((String)value).length() > 0) { //$NON-NLS-1$
          propertiesTable.addIfNotNull(propName, new SemanticTypeLink((String) value));
        } else {
          propertiesTable.addIfNotNull(propName, value);
        }
      }
      
      response = session.slangRequest("describe event prototype properties [" + eventId + "]", 30000); //$NON-NLS-1$ //$NON-NLS-2$

      // The second request is optional. If it fails or returns no row set, eventPropertiesTable
      // stays null and getHtml leaves out that section.
      if (response.isOK() && response.getRowSet() != null) {
        eventPropertiesTable = new EventPropertiesHtmlTable(response.getRowSet());
      }
    } finally {
      session.close();
    }
  }

  /**
   * Prefers the response text, then the exception message. Returns null for an OK response or when
   * neither is set.
   */
  protected static String getSLResponseError(SLResponse response) {
    if (response.isOK()) {
      return null;
    }
    else if (response.getText() != null) {
      return response.getText();
    }
    else if (response.getException() != null) {
      return response.getException().getMessage();
    }
    else {
      return null;
    }
  }
  
  @Override
  public String getHtml() {
    return getHeaderHtml() + propertiesTable.getHtml() + (eventPropertiesTable != null ? "<br>" + eventPropertiesTable.getHtml() : "") + getSerializationHtml(); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * Emits a div with two button-styled links to the event preview page, using responseFormat XML
   * and JSON.
   */
  public String getSerializationHtml() {
    StringBuilder ret = new StringBuilder();

    ret.append( "<div class=\"").append(SorServletCss.DEFAULT_DIV_STYLE).append("\">\n");
    
    HtmlTokenFormatter formatter = new HtmlTokenFormatter();
    ret.append((new EventPrototypesHtmlTable.EventSerializationLink(eventId, "XML", "XML Preview").addStyle(SorServletCss.LINK_BUTTON_STYLE)).format(formatter)).append("\n");
    ret.append((new EventPrototypesHtmlTable.EventSerializationLink(eventId, "JSON", "JSON Preview").addStyle(SorServletCss.LINK_BUTTON_STYLE)).format(formatter)).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
    ret.append("</div>\n"); //$NON-NLS-1$
    
    return ret.toString(); 
  }
}
