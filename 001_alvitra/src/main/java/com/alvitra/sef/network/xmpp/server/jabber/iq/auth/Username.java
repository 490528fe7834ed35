/*
 * Stores a username element's text on the XMPPUser context, trimmed and lowercased, so " Alice "
 * becomes "alice" and the lookup in the auth query always sees that form.
 */
package com.alvitra.sef.network.xmpp.server.jabber.iq.auth;

import com.alvitra.sef.network.xmpp.server.XMPPSession;
import com.alvitra.sef.network.xmpp.server.impl.XMPPDefaultSessionProcessorImpl;
import com.alvitra.sef.network.xmpp.server.impl.XMPPUser;

public class Username extends XMPPDefaultSessionProcessorImpl
{

  public void processText(final XMPPSession session, final Object context) throws Exception 
  {
    ((XMPPUser)context).setName(session.getInput().getText().trim().toLowerCase());
  }
  
}
