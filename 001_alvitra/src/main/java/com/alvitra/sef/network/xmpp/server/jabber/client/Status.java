/*
 * Copies the trimmed text of a status element into the context XMPPEvent; any other type of
 * context makes the cast throw ClassCastException.
 */
package com.alvitra.sef.network.xmpp.server.jabber.client;

import com.alvitra.sdo.event.XMPPEvent;
import com.alvitra.sef.network.xmpp.server.XMPPSession;
import com.alvitra.sef.network.xmpp.server.impl.XMPPDefaultSessionProcessorImpl;

public class Status extends XMPPDefaultSessionProcessorImpl
{
  
  public void processText(final XMPPSession session, final Object context) throws Exception
  {
    ((XMPPEvent)context).setStatus(session.getInput().getText().trim());
  }
  
}
