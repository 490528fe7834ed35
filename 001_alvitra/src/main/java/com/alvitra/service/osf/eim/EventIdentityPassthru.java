package com.alvitra.service.osf.eim;

import com.alvitra.Trace;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ExceptionEventDatagram;
import com.alvitra.sef.service.ServiceContext;

/**
 * This Event Identity Manager is designed to keep any internal
 * state which is sent to it. It simply is a pass-thru of
 * source state change. This plugin does not guarantee uniqueness of
 * the correlation or event key and thus will be used to share and
 * carry a state between processes.
 */
public class EventIdentityPassthru extends AbstractEventIdentityPlugin
{

   /**
    * Constructor
    */
   public EventIdentityPassthru ()
   {
      Trace.logDebug(this, "Initialized Event Identity Manager Plugin: " + getName());
   }

   /**
    * This method will get called immediately after construction and
    * associating this plugin with the service which contains it. You can
    * use this method to create any objects your plugin will use to 
    * maintain internal state or perform its work.
    * @see EventIdentityPlugin#init(ServiceContext)
    */
   public void init (ServiceContext serviceContext)
   {
      // The ".." placeholders stand until the first datagram or identity is accepted.
      eim.correlationId = "..".getBytes();
      eim.eventGroupId = "..";
      eim.eventKey = "..";
   }

   /**
    * This method takes the identity of the incoming datagram
    * into the internal state of the plugin.
    * @param datagram the incoming datagram
    * @see #getIdentity
    */
   public void acceptDatagramIdentity (EventDatagram datagram)
   {

      // All three values are copied as given, nulls included, so a datagram missing an id clears
      // it here too.
      eim.correlationId = datagram.getCorrelationIdAsBytes();
      eim.eventGroupId = datagram.getEventGroupId();
      eim.eventKey = datagram.getEventKey();
   }

   /**
    * This method applies the internal identity to the outgoing datagram.
    * @param datagram the outgoing datagram
    */
   public void setDatagramIdentity (EventDatagram datagram)
   {
      datagram.setCorrelationIdAsBytes(eim.correlationId);
      datagram.setEventGroupId(eim.eventGroupId);
      datagram.setEventKey(eim.eventKey);
   }

   /**
    * This method returns the name of plugin.
    */
   public String getName()
   {
      return "Passthru Event Identity";
   }

   /**
    * This method describes the reason for this
    * plugin and what it does.
    */
   public String getDescription()
   {
      return "This plugin takes the accepted values and " +
             "applies them to the next datagram, passing them thru.";
   }

   /**
    * This method takes over another identity as the internal identity.
    * @param identityManager the identity to use
    */
   public void acceptIdentity(EventIdentity identityManager)
   {
      // This plugin now holds the same object as the caller, so changes on either side show on
      // both, and a null argument leaves eim null.
      eim = identityManager; // simply use the other identity
   }

   /**
    * This method is called to set the Identity Manager on
    * the outgoing ExceptionEventDatagram.
    * @param exception The exception we are identifying.
    */
   public void setExceptionIdentity (ExceptionEventDatagram exception)
   {
      exception.setCorrelationIdAsBytes(eim.correlationId);
      exception.setEventGroupId(eim.eventGroupId);
      exception.setEventKey(eim.eventKey);
   }

}
