/*
 * Stores the trimmed text of a password element on the XMPPUser context and passes it to the
 * client session as PASSWORD_PLAIN_TEXT authentication parameters.
 */
package com.alvitra.sef.network.xmpp.server.jabber.iq.auth;

import com.alvitra.sef.network.xmpp.server.XMPPClientSession;
import com.alvitra.sef.network.xmpp.server.XMPPSession;
import com.alvitra.sef.network.xmpp.server.impl.XMPPDefaultSessionProcessorImpl;
import com.alvitra.sef.network.xmpp.server.impl.XMPPUser;
import com.alvitra.sef.security.AuthenticationType;

public class Password extends XMPPDefaultSessionProcessorImpl
{

  /**
   * The context must be an XMPPUser and the session an XMPPClientSession, or the casts fail.
   */
  public void processText(final XMPPSession session, final Object context) throws Exception 
  {
    ((XMPPUser)context).setPassword(session.getInput().getText().trim());    
    ((XMPPClientSession)session).setAuthenticationParameters(((XMPPUser)context).getPassword(), AuthenticationType.PASSWORD_PLAIN_TEXT);
  }
  
}
