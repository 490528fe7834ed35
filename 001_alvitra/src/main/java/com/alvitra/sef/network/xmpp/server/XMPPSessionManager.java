package com.alvitra.sef.network.xmpp.server;

/**
 * The session manager for XMPP service.
 * 
 * 
 */
public interface XMPPSessionManager
{
   /**
    * Creates client session.
    * 
    * @return created session.
    */
   public XMPPClientSession createClientSession() throws Exception;

   /**
    * Releases session from session manager.
    * 
    * @param session to release.
    */
   public void release(XMPPSession session);

   /**
    * Releases session by its id.
    * 
    * @param sessionId of session to release.
    */
   public void releaseSession(String sessionId);

   /**
    * Releases all sessions.
    */
   public void releaseSessions();
}
