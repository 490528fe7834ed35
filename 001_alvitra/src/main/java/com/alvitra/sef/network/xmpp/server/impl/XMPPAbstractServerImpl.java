package com.alvitra.sef.network.xmpp.server.impl;

import com.alvitra.sef.network.xmpp.acceptor.XMPPAcceptorConfiguration;
import com.alvitra.sef.network.xmpp.server.XMPPConfiguration;
import com.alvitra.sef.network.xmpp.server.XMPPEntityStore;
import com.alvitra.sef.network.xmpp.server.XMPPServer;
import com.alvitra.sef.network.xmpp.server.XMPPSessionManager;
import com.alvitra.sef.network.xmpp.server.XMPPSessionProcessor;

import java.util.HashMap;
import java.util.Map;

/**
 * The base class for XMPP Server implementation holding configuration, entity store, session
 * manager and session processors.
 * 
 * 
 */
public abstract class XMPPAbstractServerImpl implements XMPPServer
{
   // configuration.
   protected XMPPConfiguration configuration;

   // entity store.
   protected XMPPEntityStore entityStore;

   // sessions manager.
   protected XMPPSessionManager sessionManager;

   // session processors map.
   protected Map<String, XMPPSessionProcessor> sessionProcessors = new HashMap<String, XMPPSessionProcessor>();

   /**
    * Gets configuration.
    * 
    * @return configuration.
    */
   public XMPPConfiguration getConfiguration()
   {
      return configuration;
   }

   /**
    * Sets configuration.
    * 
    * @param configuration to set.
    */
   public void setConfiguration(XMPPAcceptorConfiguration configuration)
   {
      // Any acceptor configuration is accepted here; other code casts the stored value back to
      // XMPPAcceptorConfiguration.
      this.configuration = configuration;
   }

   /**
    * @return XMPP entity store
    */
   public XMPPEntityStore getEntityStore()
   {
      return entityStore;
   }

   /**
    * @param xmppEntityStore entity store to set.
    */
   public void setXMPPEntityStore(XMPPEntityStore xmppEntityStore)
   {
      this.entityStore = xmppEntityStore;
   }

   /**
    * @return XMPP session manager
    */
   public XMPPSessionManager getSessionManager()
   {
      return sessionManager;
   }

   /**
    * @param sessionManager session manager to set.
    */
   public void setSessionsManager(XMPPSessionManager sessionManager)
   {
      this.sessionManager = sessionManager;
   }

   /**
    * Add XMPP session processor.
    * 
    * @param name the processor name (will be returned in getProcessor method).
    * @param processor to add.
    */
   public void addProcessor(String name, XMPPSessionProcessor processor)
   {
      // A second processor under the same name replaces the first; the map is unsynchronized.
      sessionProcessors.put(name, processor);
   }

   /**
    * Gets XMPP session processor by name.
    * 
    * @param name of XMPP session processor.
    * 
    * @return XMPP processor.
    */
   public XMPPSessionProcessor getProcessor(String name)
   {
      // Returns null for an unknown name.
      return sessionProcessors.get(name);
   }

}
