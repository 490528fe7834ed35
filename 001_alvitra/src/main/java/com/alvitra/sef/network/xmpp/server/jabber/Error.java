/*
 * Handles the text of a stream error element: it logs the trimmed text with the session id, then
 * stops processing by throwing it.
 */
package com.alvitra.sef.network.xmpp.server.jabber;

import com.alvitra.Trace;
import com.alvitra.sef.network.xmpp.server.XMPPSession;
import com.alvitra.sef.network.xmpp.server.impl.XMPPDefaultSessionProcessorImpl;

import java.io.EOFException;

public class Error extends XMPPDefaultSessionProcessorImpl
{
  public void processText(final XMPPSession session, final Object context) throws Exception
  {
    final String msg = session.getInput().getText().trim();
      
    Trace.logInfo(this,session.getId() + " / " + msg);
      
    // The trimmed error text travels upward as the message of an EOFException, so the error is
    // reported as the stream ending.
    throw new EOFException(msg);     
  }
  
}
