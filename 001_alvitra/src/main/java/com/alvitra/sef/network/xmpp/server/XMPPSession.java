package com.alvitra.sef.network.xmpp.server;

import com.alvitra.sdo.event.XMPPEvent;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;

/**
 * The XMPP Session - unit of work for protocol.
 * 
 * 
 */
public interface XMPPSession
{
   /**
    * Opens session.
    * 
    * @param server the session is assigned for.
    * @param connection protocol connection where the session is assigned to.
    * @throws Exception
    */
   public void open(XMPPServer server, XMPPConnection connection) throws Exception;

   /**
    * Returns opened state.
    * 
    * @return true if opened.
    */
   public boolean isOpened();

   /**
    * Closes XMPP session.
    */
   public void close();

   /**
    * Gets unique session Id.
    * 
    * @return session unique id.
    */
   public long getId();

   /**
    * Gets encoding.
    * 
    * @return encoding.
    */
   public String getEncoding();

   /**
    * Gets XMPP server instance.
    * 
    * @return server.
    */
   public XMPPServer getServer();

   /**
    * Gets domain for session.
    * 
    * @return domain.
    */
   public String getDomain();

   /**
    * Sets domain for session.
    * 
    * @param domain to set.
    */
   public void setDomain(String domain);

   /**
    * Routes outbound event.
    * 
    * @param event to send.
    */
   public void routeOutboundEvent(XMPPEvent event);

   /**
    * Processes exception.
    * 
    * @param message prologue message which precedes exception message.
    * @param exception to output.
    */
   public void processException(String message, Exception exception);

   /**
    * Logs as an error.
    * 
    * @param message text to log.
    */
   public void logError(String message);

   /**
    * Logs as a debug information.
    * 
    * @param message text to log.
    */
   public void logDebug(String message);

   /**
    * Logs as an information.
    * 
    * @param message text to log.
    */
   public void logInfo(String message);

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
   public void writeOutput(String stanza) throws IOException;

}
