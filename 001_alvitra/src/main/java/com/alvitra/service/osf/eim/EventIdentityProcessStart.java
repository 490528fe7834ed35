package com.alvitra.service.osf.eim;

import com.alvitra.Trace;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ExceptionEventDatagram;
import com.alvitra.sef.service.ServiceContext;

/**
 * This Event Identity Manager is designed to facilitate correlation
 * by inserting a randomly generated correlation ID into every outgoing
 * event.  This translates nicely into multicast routes, which split
 * the correlation for copies, useful in process instance tracking. The event
 * group id is established from the service advanced property EVENT GROUP
 * IDENTITY.  If not set, the group id is set to "UnknownProcess".
 */
public class EventIdentityProcessStart extends AbstractEventIdentityPlugin
{
   /** Advanced property key for Event group ID */
   public static final String EVENT_GROUP_IDENTITY = "event.group.identity";

   /**
    * Constructor
    */
   public EventIdentityProcessStart ()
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
      // The starting id is used only on exception datagrams, because each normal datagram gets a
      // new UUID of its own.
      eim.correlationId = getUniqueId().getBytes();
      eim.eventKey = "1";

      // load the event group ID advanced property.
      if( serviceContext.getServiceConfiguration()
                     .getAdvancedProperty(EVENT_GROUP_IDENTITY) != null ) {
         eim.eventGroupId = serviceContext.getServiceConfiguration()
                        .getAdvancedProperty(EVENT_GROUP_IDENTITY)
                           .getValue().toString();
      } else {
         eim.eventGroupId = "UnknownProcess";
         serviceContext.logError("Event group identity advanced property is not " +
               "set for EventIdentityProcessStart Identity Manager.");
      }
   }

   /**
    * This plugin takes no state from incoming datagrams.
    * @param datagram the incoming datagram
    */
   public void acceptDatagramIdentity (EventDatagram datagram)
   {
   }

   /**
    * This method sets a new unique correlation id, the event group id
    * and the event key on the outgoing datagram.
    * @param datagram the outgoing datagram
    */
   public void setDatagramIdentity (EventDatagram datagram)
   {
      // A new UUID for each outgoing datagram gives every copy on a multicast route a correlation
      // of its own.
      String corrId = getUniqueId();
      datagram.setCorrelationIdAsBytes(corrId.getBytes());
      datagram.setEventGroupId(eim.eventGroupId);
      datagram.setEventKey("1");
   }

   /**
    * This method returns the name of plugin.
    */
   public String getName()
   {
      return "Process Start Identity";
   }

   /**
    * This method describes the reason for this
    * plugin and what it does.
    */
   public String getDescription()
   {
      return "This plugin automatically generates a unique Correlation " +
             "Id identifying process instance.";
   }

   /**
    * This method takes the event key and event group id of another
    * identity and generates a new correlation id.
    * @param identityManager the identity to copy from
    */
   public void acceptIdentity(EventIdentity identityManager)
   {
      // A new correlation id is made instead of copying it, so a cloned branch starts its own
      // correlation.
      eim.correlationId = getUniqueId().getBytes();
      eim.eventKey = identityManager.eventKey;
      eim.eventGroupId = identityManager.eventGroupId;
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
