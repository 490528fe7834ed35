package com.alvitra.sef.network.xmpp.server.jabber.client;

import com.alvitra.sdo.event.XMPPEvent;
import com.alvitra.sef.network.xmpp.server.XMPPClientSession;
import com.alvitra.sef.network.xmpp.server.XMPPSession;
import com.alvitra.sef.network.xmpp.server.impl.XMPPDefaultSessionProcessorImpl;
import com.alvitra.sef.network.xmpp.server.impl.XMPPUtils;

import org.xmlpull.v1.XmlPullParser;

/**
 * Builds a message event from the element's attributes and children and routes it to its
 * recipient, from the user of this session.
 */
public class Message extends XMPPDefaultSessionProcessorImpl
{
  public void process(final XMPPSession session, final Object context) throws Exception 
  {
    final XmlPullParser xpp = session.getInput();
    final XMPPEvent message = XMPPUtils.createMessage();
    message.setId(xpp.getAttributeValue("","id"));
    message.setType(xpp.getAttributeValue("","type"));
    message.setTo(xpp.getAttributeValue("","to"));
    // Subject, body and thread are filled in by the child processors.
    super.process(session, message);
    // The sender is the session's user, whatever 'from' the client wrote.
    message.setFrom(((XMPPClientSession)session).getUser().getJIDAndResource());
    session.routeOutboundEvent(message);
  }
  
}
