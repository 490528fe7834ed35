package com.alvitra.sef.network.xmpp.server;

/**
 * The interface for session processor.
 * 
 * 
 */
public interface XMPPSessionProcessor
{
   /**
    * Processes specified data in session.
    * 
    * @param session where data is processed.
    * @param data object to process.
    * @throws Exception
    */
   public void process(XMPPSession session, Object data) throws Exception;
}
