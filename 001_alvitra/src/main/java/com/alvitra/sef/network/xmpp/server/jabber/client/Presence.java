package com.alvitra.sef.network.xmpp.server.jabber.client;

import com.alvitra.sdo.event.XMPPEvent;
import com.alvitra.sef.network.xmpp.server.XMPPClientSession;
import com.alvitra.sef.network.xmpp.server.XMPPSession;
import com.alvitra.sef.network.xmpp.server.impl.XMPPDefaultSessionProcessorImpl;
import com.alvitra.sef.network.xmpp.server.impl.XMPPSubscriptionManager;
import com.alvitra.sef.network.xmpp.server.impl.XMPPUtils;

import org.xmlpull.v1.XmlPullParser;

/**
 * Builds a presence event from the element's attributes and children and hands it, from the user
 * of this session, to the subscription manager, which stores it, updates the roster and routes
 * it to the contacts.
 */
public class Presence extends XMPPDefaultSessionProcessorImpl
{
  public void process(final XMPPSession session, final Object context) throws Exception 
  {
    final XmlPullParser xpp = session.getInput();
    final XMPPEvent presence = XMPPUtils.createPresence();
    presence.setId(xpp.getAttributeValue("","id"));
    presence.setType(xpp.getAttributeValue("","type"));
    presence.setTo(xpp.getAttributeValue("","to"));
    // Priority, show and status are filled in by the child processors.
    super.process(session, presence);
    presence.setFrom(((XMPPClientSession)session).getUser().getJIDAndResource());
    XMPPSubscriptionManager.processOutboundPresenceEvent((XMPPClientSession)session, presence);
  }
  
}
