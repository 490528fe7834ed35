/*
 * Handles a jabber:iq:auth query. It fills a fresh XMPPUser from the child elements through the
 * inherited processing, sets the domain on both the user and the session, and then answers
 * according to the iq type. A get reports whether the user exists and which fields to send. A set
 * attaches the user to the session and answers with either a result or an error.
 */
package com.alvitra.sef.network.xmpp.server.jabber.iq.auth;

import com.alvitra.sdo.event.XMPPEvent;
import com.alvitra.sef.network.xmpp.server.XMPPClientSession;
import com.alvitra.sef.network.xmpp.server.XMPPSession;
import com.alvitra.sef.network.xmpp.server.impl.XMPPDefaultSessionProcessorImpl;
import com.alvitra.sef.network.xmpp.server.impl.XMPPUser;

public class Query extends XMPPDefaultSessionProcessorImpl
{

  public void process(final XMPPSession session, final Object context) throws Exception 
  {
    // The context for the child handlers is this new XMPPUser, not the iq event, so they write
    // fields on the user.
    final XMPPUser user = new XMPPUser();
    super.process(session,user);
    
    final String iqId = ((XMPPEvent)context).getId();
    final String type = ((XMPPEvent)context).getType();
    
    final String to = ((XMPPEvent)context).getTo();
    // A to attribute of "Example.COM" gives the domain "example.com"; without a to attribute the
    // entity store's domain is used.
    final String domain = (to != null) ? to.toLowerCase() : session.getServer().getEntityStore().getDomain();
    user.setDomain(domain);
    session.setDomain(domain);
    
    // Any type other than get or set falls through to a bare error reply.
    if(type.equals("get"))
    {
      final String name = user.getName();

      // An unknown name produces a 401 error reply that echoes the username back.
      if(session.getServer().getEntityStore().lookupUser(user.getName()) == null)
      {
        session.writeOutput("<iq type='error' id='" + escapeXml(iqId) + "'><query xmlns='jabber:iq:auth'><username>" + escapeXml(name) + "</username></query><error code='401'>Unauthorized</error></iq>");
      }
      else
      {
        // For a known user, the empty password, digest and resource elements list the fields the
        // client may send in its set.
        session.writeOutput("<iq type='result' id='" + escapeXml(iqId) + "' from='" + escapeXml(domain) + "'><query xmlns='jabber:iq:auth'><username>" + escapeXml(name) + "</username><password/><digest/><resource/></query></iq>");
      }
    }
    else if(type.equals("set"))
    {
      // Any exception from setUser becomes an error reply instead of propagating.
      try
      {
        ((XMPPClientSession)session).setUser(user);
        session.writeOutput("<iq type='result' id='" + escapeXml(iqId) + "' />");
      }
      catch(Exception e)
      {
        // The failure is reported to the session before the bare error reply is written.
        session.processException("Unable to authenticate user " + user.getName(), e);
        session.writeOutput("<iq type='error' id='" + escapeXml(iqId) + "' />");
      }
    }
    else
    {
      session.writeOutput("<iq type='error' id='" + escapeXml(iqId) + "' />");
    }
  }

  /**
   * Same escaping as the stream header helper: & < > ' " become entity references, and null
   * becomes the text null.
   */
  private static String escapeXml(final Object value)
  {
    final String s = String.valueOf(value);
    final StringBuilder sb = new StringBuilder(s.length());
    for(int i = 0; i < s.length(); i++)
    {
      final char c = s.charAt(i);
      switch(c)
      {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '\'': sb.append("&apos;"); break;
        case '"': sb.append("&quot;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
  
}
