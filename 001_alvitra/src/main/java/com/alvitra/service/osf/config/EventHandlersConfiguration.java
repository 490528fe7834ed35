package com.alvitra.service.osf.config;

import com.alvitra.sef.FabricEventSink;
import com.alvitra.service.osf.evh.EventHandler;

import java.util.List;

/**
 * EventHandlersConfiguration.java
 * This Interface specifies methods for adding and removing Event Handlers to/from a
 * AlviTra Service Configuration.
 */
public interface EventHandlersConfiguration extends FabricEventSink
{

   /**
    * Add a FabricEvent Handler to this service.
    *
    * @param <eventHandler> EventHandler FabricEvent Handler
    * @throws ServiceConfigurationException
    */
   public void addEventHandler(EventHandler eventHandler) throws ServiceConfigurationException;


   /**
    * Remove a FabricEvent Handler from this service.
    *
    * @param <eventHandlerName>
    */
   public void removeEventHandler(String eventHandlerName) throws ServiceConfigurationException;


   /**
    * Get the EventHandler for this service.
    *
    * @param <eventHandlerName>
    */
   public EventHandler getEventHandler(String eventHandlerName) throws ServiceConfigurationException;


   /**
    * Get the FabricEvent Handlers List for this service.
    *
    * @return List
    */
   public List<EventHandler> getEventHandlers();


   /**
    * List the FabricEvent Handlers for this service.
    *
    * @return List
    */
   public List<String> listEventHandlers();


   /**
    * Remove all EventHandlers associated with this Configuration.
    */
   public void removeAllEventHandlers();


   /**
    * Test if the Configuration has any EventHandlers.
    *
    * @return boolean
    */
   public boolean hasEventHandlers();


   /**
    * Test for an EventHandler with the given name in this service.
    *
    * @param eventHandlerName
    * @return boolean
    */
   public boolean existsEventHandler(String eventHandlerName);
}
