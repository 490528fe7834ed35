/*
 * Lists the event prototypes known to the prototype cache as an HTML table with filter controls.
 * init reads the filter text, the filter mode and the system-events flag from the request, narrows
 * the cached event ids through listEvents, and adds a row for each remaining id that has a
 * prototype. Each row records whether any component produces the event and whether any consumer
 * matches it. getHtml renders a form, prefilled with the current state, that sends the same three
 * parameters back, and places it above the table. The nested link classes build URIs to the
 * prototype detail page and the preview page.
 */
package com.alvitra.sef.network.http.server.html;

import com.alvitra.Trace;
import com.alvitra.lib.filter.Filter;
import com.alvitra.lib.filter.FilterFormatException;
import com.alvitra.repository.types.Prototype;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.operation.event.ListEventsOperation;
import com.alvitra.sdo.mf.admin.DatagramPrototypeCache;
import com.alvitra.sdo.rowset.Row;
import com.alvitra.sdo.rowset.RowException;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.moderator.EventConsumerReference;
import com.alvitra.sef.network.http.server.fabric.HTTPServerFabricConnection;
import com.alvitra.sef.network.http.server.servlet.SorUriRegistry;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.ServletException;

public class EventPrototypesHtmlTable extends AbstractHtmlTable {
  private static String COLUMN_EVENT_ID = "EventId"; //$NON-NLS-1$
  private static String COLUMN_PRODUCERS = "Producers"; //$NON-NLS-1$
  private static String COLUMN_CONSUMERS = "Consumers"; //$NON-NLS-1$
  private static String COLUMN_SYSTEM = "System"; //$NON-NLS-1$
  
  /**
   * The mode names are sent as the form's radio values and compared case-insensitively in init.
   */
  enum FilterMode { CONTAINS, EVENT_FILTER, REGEXP };
  
  private boolean includeSystemEvents = false;
  private FilterMode filterMode = FilterMode.CONTAINS;
  private String filterTemplate = ""; //$NON-NLS-1$
  
  /**
   * Appends responseFormat as a query parameter to the preview page URI. The two-argument
   * constructor uses the format itself as the link text.
   */
  public static class EventSerializationLink extends LinkToken {    
    
    public EventSerializationLink(String eventId, String responseFormat) {
      this(eventId, responseFormat, responseFormat);
    }

    public EventSerializationLink(String eventId, String responseFormat, Object displayName) {
      super(SorUriRegistry.registry().formatFullUri(EventPreviewPage.class, eventId) +  "?responseFormat=" + responseFormat, displayName); //$NON-NLS-1$ 
    }
  }
  
  public static class EventPrototypeLink extends LinkToken {
    public EventPrototypeLink(String eventId) {
      super(SorUriRegistry.registry().formatFullUri(EventPrototypeHtml.class, eventId), eventId);
    }
  }
  
  /**
   * Composite token made of the prototype link followed by xml and json preview links, separated
   * by spaces.
   */
  public static class EventPrototypeWithSerializationLink extends ComplexToken {
    public EventPrototypeWithSerializationLink(String eventId) {
      append(new EventPrototypeLink(eventId)).append(" ");
      append(new EventSerializationLink(eventId, "xml")).append(" ");
      append(new EventSerializationLink(eventId, "json")).append(" ");
    }
  }
  
  /**
   * Same composite token with the event image placed in front.
   */
  public static class EventImageLink extends EventPrototypeWithSerializationLink {
    public EventImageLink(String eventId) {
      super(eventId);
      prepend(ServiceHtml.EVENT_IMAGE);
    }
  }
  
  public EventPrototypesHtmlTable() {
    ExtendedRowMetaData rowMetaData = new ExtendedRowMetaData();
    rowMetaData.addColumn(COLUMN_EVENT_ID, ExtendedRowMetaData.Align.LEFT);
    rowMetaData.addColumn(COLUMN_PRODUCERS, ExtendedRowMetaData.Align.CENTER);
    rowMetaData.addColumn(COLUMN_CONSUMERS, ExtendedRowMetaData.Align.CENTER);
    rowMetaData.addColumn(COLUMN_SYSTEM, ExtendedRowMetaData.Align.CENTER);
    table = new RowSet(rowMetaData);
  }

  @Override
  public String getTitle() {
    return "Event Prototypes"; //$NON-NLS-1$
  }
  
  @Override
  public void init(RuntimeContext context, HTTPServerFabricConnection userConnection, FabricHTTPRequest restRequest) throws Exception { 
    // The flag is on when the parameter is present and is empty, "on" (what a checked HTML
    // checkbox sends) or "true", ignoring case. An absent parameter or any other value turns it
    // off.
    includeSystemEvents = restRequest.getParameter("includeSystemEvents") != null //$NON-NLS-1$
        && (restRequest.getParameter("includeSystemEvents").length() == 0 //$NON-NLS-1$
        || restRequest.getParameter("includeSystemEvents").equalsIgnoreCase("on") //$NON-NLS-1$ //$NON-NLS-2$
        || restRequest.getParameter("includeSystemEvents").equalsIgnoreCase("true")); //$NON-NLS-1$ //$NON-NLS-2$
    
    filterTemplate = restRequest.getParameter("filterTemplate"); //$NON-NLS-1$
    // The mode defaults to CONTAINS when filterMode is missing or not recognized.
    filterMode = FilterMode.CONTAINS;
    
    if (restRequest.getParameter("filterMode") != null) { //$NON-NLS-1$
      if (restRequest.getParameter("filterMode").equalsIgnoreCase(FilterMode.EVENT_FILTER.toString())) { //$NON-NLS-1$
        filterMode = FilterMode.EVENT_FILTER;
      }
      else if (restRequest.getParameter("filterMode").equalsIgnoreCase(FilterMode.REGEXP.toString())) { //$NON-NLS-1$
        filterMode = FilterMode.REGEXP;
      }
    }
    
    // Producers and consumers are fetched once with inherited scope, then scanned for every listed
    // event.
    List<ComponentReference> componets = context.getModerator().getComponents(EventScope.INHERITED);   
    List<EventConsumerReference> consumers = context.getModerator().getEventConsumers(EventScope.INHERITED);   
    DatagramPrototypeCache prototypeCache = context.getDatagramPrototypeCache();
    
    for (String event : listEvents(prototypeCache)) {
      // Reserved events are always left out. System events are left out only when the flag is off.
      if (!ListEventsOperation.isReservedEvent(event) 
          && (includeSystemEvents 
              || !ListEventsOperation.isSystemEvent(event)))
      {
        Prototype prototype = prototypeCache.lookupPrototype(event);
          
        // An id with no prototype in the cache gets no row.
        if (prototype != null) {
          try {
            Row row = table.newRow();
            row.setColumn(COLUMN_EVENT_ID, new EventImageLink(event));
            row.setColumn(COLUMN_PRODUCERS, hasProducer(event, componets));
            row.setColumn(COLUMN_CONSUMERS, hasConsumer(event, consumers));
            row.setColumn(COLUMN_SYSTEM, ListEventsOperation.isSystemEvent(event));
            
            table.addToRowSet(row);
          } catch (RowException e) {
            Trace.logException(this, e, false);
          } catch (SQLException e) {
            Trace.logException(this, e, false);
          }
        }
      }
    }
  }
  
  /**
   * An empty or missing template returns all ids. EVENT_FILTER parses the template as a Filter and
   * reports a malformed one as a ServletException. The other two modes test every cached id
   * against a pattern that must match the whole id.
   */
  private List<String> listEvents(DatagramPrototypeCache prototypeCache) throws ServletException {
    if (filterTemplate == null || filterTemplate.length() == 0) { 
      return prototypeCache.listEventIds();
    }
    
    if (filterMode == FilterMode.EVENT_FILTER) {  
      try {
        return prototypeCache.listEventIdsByFilter(new Filter(filterTemplate));
      } catch (FilterFormatException e) {
        throw new ServletException("Wrong event filter specified: " + filterTemplate + "." + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
      }
    }

    Pattern filterPattern = null;
    String regExp = filterTemplate;
    
    if (filterMode == FilterMode.CONTAINS) { 
      // Quoting makes every character of the text literal, and the surrounding .* lets it occur
      // anywhere. For example, "a.b" matches "x.a.b.y" but not "axb".
      regExp = ".*" + Pattern.quote(regExp) + ".*"; //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    try {
      filterPattern = Pattern.compile(regExp);
    } catch (Exception e) { 
      Trace.logError(this, "Failed to compile regexp '" +  regExp + "'. Cause: " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    List<String> result = new ArrayList<String>();
    
    // An invalid regular expression matches nothing
    for (String eventId : prototypeCache.listEventIds()) {
      if (filterPattern != null && filterPattern.matcher(eventId).matches()) {
        result.add(eventId);
      }
    }
    
    return result;
  }

  /**
   * Returns true as soon as one component is bound to the id. An empty list gives false.
   */
  private boolean hasProducer(String eventId, List<ComponentReference> components) {
    for (ComponentReference ref : components) {
      if (ref.isBoundEventId(eventId)) {
        return true; 
      }
    }
    
    return false;
  }
  
  /**
   * Returns true as soon as one consumer matches the id. An empty list gives false.
   */
  private boolean hasConsumer(String eventId, List<EventConsumerReference> components) {
    for (EventConsumerReference ref : components) {
      if (ref.matchesEventId(eventId)) {
        return true; 
      }
    }
    
    return false;
  }
  
  @SuppressWarnings("nls")
  @Override
  public String getHtml() {    
    StringBuilder filter = new StringBuilder();
    filter.append("<div class=\"sor-div-filter\">\n");
    filter.append("<form><table><tr>\n");
    // The template is HTML-encoded because it is echoed back inside a single-quoted value
    // attribute.
    filter.append("<td><input type=\"text\" name=\"filterTemplate\"  style=\"width:100%;\" value='" + (filterTemplate != null ? HTTPUtils.htmlEncode(filterTemplate, true) : "") + "'></td>\n");
    filter.append("<td><input type=\"submit\" class=\"sor-button-filter\" value=\"Filter\"></td></tr>\n");
    filter.append("<tr><td>\n");
    // The radio button for the active mode is marked checked, so the form shows the settings that
    // produced the current table.
    filter.append("<input type=\"radio\" name=\"filterMode\" value=\"" + FilterMode.CONTAINS.toString() + "\"" + ((filterMode == FilterMode.CONTAINS) ? " checked " : "") + ">Simple Filter\n");
    filter.append("<input type=\"radio\" name=\"filterMode\" value=\"" + FilterMode.EVENT_FILTER.toString() + "\"" + ((filterMode == FilterMode.EVENT_FILTER) ? " checked " : "") + ">Event Filter\n");
    filter.append("<input type=\"radio\" name=\"filterMode\" value=\"" + FilterMode.REGEXP.toString() + "\"" + ((filterMode == FilterMode.REGEXP) ? " checked " : "") + ">Regular Expression\n");
    filter.append("</td></tr>\n");
    filter.append("<tr><td><input type=\"checkbox\" name=\"includeSystemEvents\"" + (includeSystemEvents ? " checked " : "") + ">Include System Events</td></tr>\n");
    filter.append("</table></form>\n");
    filter.append("</div>\n");
    
    // The filter form sits between the page header and the table.
    return getHeaderHtml() + filter.toString() + getTableHtml();
  }
}
