package com.alvitra.service.osf.config;

import com.alvitra.sef.FabricEventTriggerSource;

/**
 * EventTriggersConfiguration.java
 * This Interface specifies methods for adding and removing EventTriggers to/from a
 * AlviTra Service Configuration.
 */
public interface EventTriggersConfiguration extends FabricEventTriggerSource
{

   /**
    * Add an EventTrigger to this service.
    *
    * @param triggerName
    * @throws ServiceConfigurationException
    */
   public void addEventTrigger(String triggerName) throws ServiceConfigurationException;


   /**
    * Remove an EventTrigger from this service.
    *
    * @param triggerName
    * @throws ServiceConfigurationException
    */
   public void removeEventTrigger(String triggerName) throws ServiceConfigurationException;

   /**
    * Remove all EventTriggers from this service.
    */
   public void removeAllEventTriggers();
}
