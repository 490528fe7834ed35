/*
 * Serves a preview of a single event. init builds the event from the eventId URI parameter through
 * HTTPUtils.createEvent, and getResponseObject hands that event to AbstractPreviewPage to produce
 * the response, so init must run before the response object is read.
 */
package com.alvitra.sef.network.http.server.html;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sef.network.http.server.fabric.HTTPServerFabricConnection;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;

public class EventPreviewPage extends AbstractPreviewPage {
  private ImmutableEventDatagram event;

  @Override
  public void init(RuntimeContext context, HTTPServerFabricConnection userConnection, FabricHTTPRequest restRequest) throws Exception {
    String eventId = restRequest.getUriParameterOrThrowException("eventId"); //$NON-NLS-1$
    event = HTTPUtils.createEvent(eventId);
  }
  
  @Override
  protected Object getResponseObject() {
    return event;
  }
}
