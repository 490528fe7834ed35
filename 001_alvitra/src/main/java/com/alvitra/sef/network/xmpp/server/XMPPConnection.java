package com.alvitra.sef.network.xmpp.server;

import java.net.InetAddress;

import org.xmlpull.v1.XmlPullParser;

/**
 * Interface for a particular connection for protocol. For example, it TCP this interface should be
 * extended but not necessarily for HTTP or other protocols.
 * 
 * 
 */
public interface XMPPConnection
{
   /**
    * Returns true if connection closed.
    * 
    * @return true if connection closed.
    */
   public boolean isClosed();

   /**
    * Close connection.
    */
   public void close();

   /**
    * Returns network address of remote side.
    * 
    * @return network address of remote side.
    */
   public InetAddress getAddress();

   /**
    * Return XMPP pull parser for inbound TCP stream.
    * 
    * @return XMPP pull parser.
    */
   public XmlPullParser getInput();

   /**
    * Write XMPP stanza to stream.
    * 
    * @param stanza to write.
    */
   public void writeOutput(String stanza);
}
