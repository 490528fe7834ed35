/*
 * Copies a subject element's text into the context XMPPEvent without trimming, so leading and
 * trailing whitespace is kept, unlike its sibling handlers.
 */
package com.alvitra.sef.network.xmpp.server.jabber.client;

import com.alvitra.sdo.event.XMPPEvent;
import com.alvitra.sef.network.xmpp.server.XMPPSession;
import com.alvitra.sef.network.xmpp.server.impl.XMPPDefaultSessionProcessorImpl;

public class Subject extends XMPPDefaultSessionProcessorImpl
{
  
  public void processText(final XMPPSession session, final Object context) throws Exception
  {
    ((XMPPEvent)context).setSubject(session.getInput().getText());
  }
  
}
