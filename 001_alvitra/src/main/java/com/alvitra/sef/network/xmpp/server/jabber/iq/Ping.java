/*
 * Answers a ping iq by routing back a result with the same id and the addresses swapped, so the
 * reply comes from the ping's target and goes to its sender.
 */
package com.alvitra.sef.network.xmpp.server.jabber.iq;

import com.alvitra.sdo.event.XMPPEvent;
import com.alvitra.sef.network.xmpp.server.XMPPClientSession;
import com.alvitra.sef.network.xmpp.server.XMPPSession;
import com.alvitra.sef.network.xmpp.server.impl.XMPPDefaultSessionProcessorImpl;
import com.alvitra.sef.network.xmpp.server.impl.XMPPUtils;

public class Ping extends XMPPDefaultSessionProcessorImpl
{
  public void process(final XMPPSession session, final Object context) throws Exception
  {
    String to = ((XMPPEvent)context).getTo();
    String from = ((XMPPEvent)context).getFrom();
    
    // An absent or empty target is replaced by the session's domain, which then becomes the sender
    // of the reply.
    if(to == null || to.length() == 0)
    {
      to = session.getDomain();
    }
    
    // An absent or empty sender falls back to the session user's JID; this needs the session to be
    // an XMPPClientSession.
    if(from == null || from.length() == 0)
    {
      from = ((XMPPClientSession)session).getUser().getJID();
    }    
    
    final XMPPEvent iq = XMPPUtils.createIQ();
    iq.setFrom(to);
    iq.setTo(from);
    iq.setId(((XMPPEvent)context).getId());
    iq.setType("result");
    
    session.routeOutboundEvent(iq);
  }
  
}
