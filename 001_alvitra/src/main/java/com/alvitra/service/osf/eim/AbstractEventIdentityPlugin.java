package com.alvitra.service.osf.eim;

import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sef.service.ServiceContext;

import java.util.UUID;

/**
 * This abstract class implements the basics of the Event Identity
 * Plugin.  To create your own plugin, you can use this as the base
 * class and override the required methods.
 * @see EventIdentityPlugin
 */
abstract class AbstractEventIdentityPlugin extends CloneableDataObject implements EventIdentityPlugin
{
   /**
    * Every plugin starts with its own identity instance, so init can write into it without a null
    * check.
    */
   protected EventIdentity eim  = new EventIdentity();

   /**
    * This method will get called immediately after construction and
    * associating this plugin with the service which contains it. You can
    * use this method to create any objects your plugin will use to 
    * maintain internal state or perform its work.
    * @see EventIdentityPlugin#init(ServiceContext)
    */
   public void init(ServiceContext serviceContext)
   {}

   /**
    * This method allows the plugin to cleanup and reset itself.
    * It is usually called on service shutdown.
   */
   public void unload() {
      // After unload the identity is null, so any later call that reads or writes eim throws
      // NullPointerException until a new instance is made.
      this.eim = null;
   }

   /**
    * This method copies the correlation id, event key and event group id
    * of another identity into the internal identity of this plugin.
    * @param other An instance of EventIdentity to copy from
    * @see #getIdentity
    */
   public void acceptIdentity(EventIdentity other)
   {
      // Only references are copied, so the correlation id array ends up shared with the other
      // identity rather than duplicated.
      this.eim.correlationId = other.correlationId;
      this.eim.eventKey = other.eventKey;
      this.eim.eventGroupId = other.eventGroupId;
   }

   /**
    * Allows access to the internal identity reference.
    * @return a reference to the internal Event Identity.
    */
   public EventIdentity getIdentity()
   {
      // The live object is returned, so changes made by the caller show up in this plugin's state.
      return eim;
   }

   /**
    * This method simply provides user-side identification of
    * this plugin. Unlike most get/set methods, this name should
    * never be null.
    */
   public String getName()
   {
      return this.getClass().getSimpleName();
   }

   /**
    * This method simply provides reference-side identification of
    * this plugin. Unlike most get/set methods, this name should
    * never be null.
    */
   @Override
   public String getPluginName() {
      return this.getClass().getSimpleName();
   }

   /**
    * Creates a copy of this plugin together with a copy of its
    * internal identity.
    * @return a copy of this Event Identity Plugin
    */
   public EventIdentityPlugin clone()
   {
      AbstractEventIdentityPlugin pemCopy 
                  = (AbstractEventIdentityPlugin) super.clone();
      // The identity is cloned as well, so the copy and the original keep separate correlation
      // arrays; a null identity after unload stays null.
      pemCopy.eim = (this.eim!=null) ? this.eim.clone():null;

      return pemCopy;
   }

   /**
    * This method generates a unique string in a GUID format.
    * @return a GUID formatted String
    */
   protected String getUniqueId ()
   {
      // A random UUID string is returned on every call, so two calls never give back the same
      // instance of the value.
      return UUID.randomUUID().toString();
   }
}
