package com.alvitra.service.osf.eim;

import com.alvitra.Trace;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ExceptionEventDatagram;
import com.alvitra.sef.service.ServiceContext;

/**
 * This Event Identity Manager is designed to set the Correlation ID as an Integer value.
 * For each outgoing datagram it generates a unique id and maps its hashcode
 * to a positive Integer value, which becomes the Correlation ID.
 * It also sets EventGroupId. 
 * EventGroupId is set as advanced property. If advanced property is not set 
 * then EventGroupId will be "UnknownProcess".
 * EventKey for all datagrams is same. Its value is 1.
 */
public class EventIdentityIntegerKeyStart extends AbstractEventIdentityPlugin
{
   /** Advanced property key for Event group ID */
   public static final String EVENT_GROUP_IDENTITY = "event.group.identity";

   /**
    * Constructor
    */
   public EventIdentityIntegerKeyStart ()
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
      // This starting id is only used for exceptions, since setDatagramIdentity makes a new one
      // for each datagram.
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
               "set for EventIdentityIntegerKeyStart Identity Manager.");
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
    * This method sets a new positive integer correlation id, the event
    * group id and the event key on the outgoing datagram.
    * @param datagram the outgoing datagram
    */
   public void setDatagramIdentity (EventDatagram datagram)
   {
      // The UUID hash is folded into a positive integer string, for example 12345 becomes "12345";
      // Integer.MIN_VALUE stays negative through Math.abs, and distinct UUIDs can share a hash.
      String corrId = Integer.toString(Math.abs(getUniqueId().hashCode()));
      datagram.setCorrelationIdAsBytes(corrId.getBytes());

      datagram.setEventGroupId(eim.eventGroupId);
      // The fixed "1" is written instead of eim.eventKey, which acceptIdentity replaces with a
      // UUID.
      datagram.setEventKey("1");
   }


   /**
    * This method returns the name of plugin.
    */
   public String getName() { return "Process Start Integer Key"; }

   /**
    * This method describes the reason for this
    * plugin and what it does.
    */
   public String getDescription() {
      return "This plugin automatically generates a unique Correlation Id as positive integer key.";
   }

   /**
    * This method takes the correlation id of another identity
    * and generates a new event key.
    * @param identityManager the identity to copy from
    */
   public void acceptIdentity(EventIdentity identityManager)
   {
      eim.correlationId = identityManager.getCorrelationId();
      // The key is replaced with a UUID string, so exceptions afterwards no longer carry "1".
      eim.eventKey = this.getUniqueId();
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
