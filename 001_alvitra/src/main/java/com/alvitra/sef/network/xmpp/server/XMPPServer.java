package com.alvitra.sef.network.xmpp.server;

/**
 * Interface for XMPP server.
 * 
 * 
 */
public interface XMPPServer
{
   /**
    * Returns server name.
    * 
    * @return server name.
    */
   public String getName();

   /**
    * Returns true if server started.
    * 
    * @return started state.
    */
   public boolean isStarted();

   /**
    * Starts server.
    * 
    * @throws Exception internal exceptions.
    */
   public void start() throws Exception;

   /**
    * Stops server.
    */
   public void stop();

   /**
    * Gets configuration.
    * 
    * @return configuration.
    */
   public XMPPConfiguration getConfiguration();

   /**
    * Gets XMPP entity store. For example, entity store can be internal or external (it depends on
    * implementation).
    * 
    * @return XMPP entity store.
    */
   public XMPPEntityStore getEntityStore();

   /**
    * Returns XMPP session manager.
    * 
    * @return XMPP sessions manager.
    */
   public XMPPSessionManager getSessionManager();

   /**
    * Gets XMPP session processor by name.
    * 
    * @param name of XMPP session processor.
    * 
    * @return XMPP processor.
    */
   public XMPPSessionProcessor getProcessor(String name);
}
