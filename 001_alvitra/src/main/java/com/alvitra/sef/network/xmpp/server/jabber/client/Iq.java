/*
 * Builds an XMPPEvent from an iq element's id, type, to and from attributes and passes it as the
 * context to the inherited processing, so child handlers fill in the same event. After that, a
 * result that names a recipient is stamped with the sending user's JID and resource and then
 * routed out.
 */
package com.alvitra.sef.network.xmpp.server.jabber.client;

import com.alvitra.sdo.event.XMPPEvent;
import com.alvitra.sef.network.xmpp.server.XMPPClientSession;
import com.alvitra.sef.network.xmpp.server.XMPPSession;
import com.alvitra.sef.network.xmpp.server.impl.XMPPDefaultSessionProcessorImpl;
import com.alvitra.sef.network.xmpp.server.impl.XMPPUtils;

import org.xmlpull.v1.XmlPullParser;

public class Iq extends XMPPDefaultSessionProcessorImpl
{
  public void process(final XMPPSession session, final Object context) throws Exception 
  {
    final XmlPullParser xpp = session.getInput();
    final XMPPEvent iq = XMPPUtils.createIQ();
    // XmlPullParser returns null for an absent attribute, so any of these four fields may be null.
    iq.setId(xpp.getAttributeValue("","id"));
    iq.setType(xpp.getAttributeValue("","type"));
    iq.setTo(xpp.getAttributeValue("","to"));
    iq.setFrom(xpp.getAttributeValue("","from"));
    super.process(session, iq);
    if("result".equals(iq.getType()))
    {      
      if(iq.getTo() != null)
      {
        // forward the result on, but only if a recipient is indicated
        iq.setFrom(((XMPPClientSession)session).getUser().getJIDAndResource());
        session.routeOutboundEvent(iq);
      }
    }   
  }
  
  /**
   * An iq whose child has no handler is answered with the service-unavailable form of that same
   * event.
   */
  protected void onUnableToFindProcessor(final XMPPSession session, final Object context, String eventName) throws Exception
  {
    final XMPPEvent iq = (XMPPEvent)context;
    session.writeOutput(XMPPUtils.toServiceUnavailable(iq));
  }
  
}
