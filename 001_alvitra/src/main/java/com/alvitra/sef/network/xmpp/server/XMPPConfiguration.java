package com.alvitra.sef.network.xmpp.server;

/**
 * Interface for XMPP configuration.
 * 
 * 
 */
public interface XMPPConfiguration
{
   /**
    * Returns boolean indicating whether anonymous registration has been enabled.
    * 
    * @return true if anonymous registration enabled.
    */
   public boolean getAnonymousRegistration();

   /**
    * Returns maximum number of threads to be in the thread pool.
    * 
    * @return the maximum number of threads to be in the thread pool.
    */
   public int getMaxThreadsInPool();

   /**
    * Returns number of unprocessed connections that will be accepted by server.
    * 
    * @return number of unprocessed connections.
    */
   public int getBacklogSize();
}
