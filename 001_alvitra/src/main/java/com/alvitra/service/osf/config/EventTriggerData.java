package com.alvitra.service.osf.config;

/**
 * EventTriggerData.java
 * The EventTriggerData class manages data related to an EventTrigger Auto Enable configuration.
 */
public class EventTriggerData
{
   private String name;
   /**
    * Auto-enable is off until setAutoEnable(true) is called.
    */
   private boolean enabled = false;

   public EventTriggerData(String name)
   {
      this.name = name;
   }

   public String getName()
   {
      return(this.name);
   }

   public boolean isAutoEnable()
   {
      return(this.enabled);
   }

   public void setAutoEnable(boolean autoEnable)
   {
      this.enabled = autoEnable;
   }
}
