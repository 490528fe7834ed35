package com.alvitra.service.osf.eim;

import com.alvitra.sdo.CloneableObject;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ExceptionEventDatagram;
import com.alvitra.sef.service.ServiceContext;

/**
 * This interface is to be implemented in order to facilitate
 * Correlation ID and Event Key management for dynamic multi-cast routes.
 */
public interface EventIdentityPlugin extends CloneableObject
{
   /**
    * This method will get called immediately after construction and
    * associating this plugin with the service which contains it. You can
    * use this method to create any objects your plugin will use to 
    * maintain internal state or perform its work.
    */
   void init(ServiceContext serviceContext);
   
   /**
    * This method allows your implement finalizing code for plugin.
    * It is usually called when service is shutting down.
   */
   void unload();
   
   /**
    * This method allows your plugin to take state from another instance of itself.
    * You can then use this internal state to set the identity anew for a cloned branch.
    * @param other An instance of EventIdentity to copy from
    * @see #getIdentity
    */
   void acceptIdentity(EventIdentity other);
   
   /**
    * This method allows your plugin to take datagram content and
    * update the internal state of the plugin to match this. You
    * can then use this internal state to set the identity on an
    * outgoing datagram.
    * @param datagram to alter based on the method implementation
    * @see #getIdentity
    */
   void acceptDatagramIdentity(EventDatagram datagram);


   /**
    * This method allows you to forcefully set attributes on your new (outgoing)
    * datagram that you deem necessary. Should be used if you are modifying original
    * datagram or creating a new one.
    * @param datagram to alter based on the method implementation
    * @see #getIdentity
    */
   void setDatagramIdentity(EventDatagram datagram);
   
   /**
    * This method allows you to forcefully set 
    * attributes on your new (outgoing)
    * exception datagram that you deem necessary. Should be used if 
    * you are modifying original
    * datagram or creating a new one.
    * @param ede exception datagram to alter based on the method implementation
    * @see #getIdentity
    */
   void setExceptionIdentity(ExceptionEventDatagram ede);

   /**
    * Allows access to the internal identity reference.
    * @return a reference to the internal Event Identity.
    */
   EventIdentity getIdentity ();

   /**
    * This method provides user-side identification of
    * this plugin.
    * @return the name of the plugin
    */
   String getName();

   /**
    * This method simply provides reference-side identification of
    * this plugin. Unlike most get/set methods, this name should
    * never be null.
    */
   String getPluginName();   
   
   /**
    * This method simply provides description of what this plugin's 
    * purpose is. Should never be null.
    * @return the description of the plugin intent
    */
   String getDescription();
   
   /**
    * This method simply allows the client to create a copy of this
    * Event Identity Plugin, which will be equal to the original. Unlike
    * the standard Object.clone method, this one will not throw an
    * exception.
    * @return a copy of this Event Identity Manager Plugin
    */
   EventIdentityPlugin clone ();
}
