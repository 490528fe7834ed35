/*
 * Parses the trimmed text of a priority element as an int and stores it in the context XMPPEvent.
 */
package com.alvitra.sef.network.xmpp.server.jabber.client;

import com.alvitra.Trace;
import com.alvitra.sdo.event.XMPPEvent;
import com.alvitra.sef.network.xmpp.server.XMPPSession;
import com.alvitra.sef.network.xmpp.server.impl.XMPPDefaultSessionProcessorImpl;

public class Priority extends XMPPDefaultSessionProcessorImpl
{
  
  public void processText(final XMPPSession session, final Object context) throws Exception
  {
    try
    {
      ((XMPPEvent)context).setPriority(Integer.parseInt(session.getInput().getText().trim()));
    }
    catch(Exception e)
    {
      // Text such as "high", or a number outside the int range, is only logged at debug level, and
      // the event's priority is not set.
      Trace.logDebug(this,"Unable to parse priority " + session.getInput().getText());
    }
  }
 
}
