/*
 * Copies the trimmed text of a resource element into the XMPPUser context; the cast fails for any
 * other type of context.
 */
package com.alvitra.sef.network.xmpp.server.jabber.iq.auth;

import com.alvitra.sef.network.xmpp.server.XMPPSession;
import com.alvitra.sef.network.xmpp.server.impl.XMPPDefaultSessionProcessorImpl;
import com.alvitra.sef.network.xmpp.server.impl.XMPPUser;

public class Resource extends XMPPDefaultSessionProcessorImpl
{

  public void processText(final XMPPSession session, final Object context) throws Exception 
  {
    ((XMPPUser)context).setResource(session.getInput().getText().trim());
  }
  
}
