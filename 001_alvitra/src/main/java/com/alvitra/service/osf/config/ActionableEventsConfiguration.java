package com.alvitra.service.osf.config;

import com.alvitra.sef.FabricEventSource;

/**
 * ActionableEventsConfiguration.java
 * This Interface specifies methods for adding and removing ActionableEvents to/from a
 * AlviTra Service Configuration.
 */
public interface ActionableEventsConfiguration extends FabricEventSource
{

   /**
    * Add an Actionable FabricEvent.
    * @param eventId
    * @throws ServiceConfigurationException
    */
   public void addActionableEvent(String eventId) throws ServiceConfigurationException;

   /**
    * Set the Id of an Actionable FabricEvent.
    * @param oldId
    * @param newId
    * @throws ServiceConfigurationException
    */
   public void setActionableEventId(String oldId,String newId) throws ServiceConfigurationException;


   /**
    * Remove an Actionable FabricEvent from this service.
    * @param eventId
    * @throws ServiceConfigurationException
    */
   public void removeActionableEvent(String eventId) throws ServiceConfigurationException;

   /**
    * Remove all Actionable FabricEvent IDs associated with a Configuration.
    */
   public void removeAllActionableEvents();

}
