/*
 * Answers an opening stream element by writing the server's own stream header, which carries the
 * session id and domain, before handing off to the inherited processing. Both attribute values are
 * entity-escaped by a local helper. A child element with no handler gets a fixed stream error
 * instead.
 */
package com.alvitra.sef.network.xmpp.server.jabber;

import com.alvitra.sef.network.xmpp.server.XMPPSession;
import com.alvitra.sef.network.xmpp.server.impl.XMPPDefaultSessionProcessorImpl;

public class Streams extends XMPPDefaultSessionProcessorImpl
{
  public void process(final XMPPSession session, final Object context) throws Exception
  {
    // The header is written first so the reply stream is open before anything the inherited
    // processing writes.
    processAttribute(session, context);
    
    super.process(session,context);
  }
  
  public void processAttribute(final XMPPSession session, final Object context) throws Exception
  {
    String s = "<stream:stream xmlns:stream='http://etherx.jabber.org/streams' id='" + escapeXml(session.getId()) + "' ";      
    s += "xmlns='jabber:client' ";
    s += "from='" + escapeXml(session.getDomain()) + "'>";
    
    session.writeOutput(s);     
  }

  /**
   * Replaces each of & < > ' " with its entity reference, so an id of a'b becomes a&apos;b; a null
   * value becomes the text null.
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
 
  /**
   * The eventName is not used; every unmatched child gets the same unsupported-stanza-type error.
   */
  protected void onUnableToFindProcessor(final XMPPSession session, final Object context, String eventName) throws Exception
  {
    session.writeOutput("<stream:error><unsupported-stanza-type xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error>");
  }      
    
}
