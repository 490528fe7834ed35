package com.alvitra.service.osf.eim;

import com.alvitra.Trace;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ExceptionEventDatagram;
import com.alvitra.sef.service.ServiceContext;

/**
 * This Event Identity Manager is designed to fit to applications
 * which requires to set Correlation ID manually.
 * It leaves the Correlation ID set by the service on the outgoing datagrams. 
 * It also sets EventGroupId. 
 * EventGroupId is set as advanced property. If advanced property is not set 
 * then EventGroupId will be "UnknownProcess".
 * EventKey for all datagrams is same. Its value is 1.
 */
public class EventIdentityCustomProcessStart extends AbstractEventIdentityPlugin
{
   /** Advanced property key for Event group ID */
   public static final String EVENT_GROUP_IDENTITY = "event.group.identity";

   /**
    * Constructor
    */
   public EventIdentityCustomProcessStart ()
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
      // load the event group ID advanced property.
      if (serviceContext.getServiceConfiguration()
                     .getAdvancedProperty(EVENT_GROUP_IDENTITY) != null)
      {
         // The value of the advanced property is taken through toString, so a non-string setting
         // is stored as its text form.
         eim.eventGroupId = serviceContext.getServiceConfiguration()
                        .getAdvancedProperty(EVENT_GROUP_IDENTITY)
                           .getValue().toString();
      }
      else
      {
         // A missing property does not stop the service; the group falls back to a fixed name and
         // only an error is logged.
         eim.eventGroupId = "UnknownProcess";
         serviceContext.logError("Event group identity advanced property is not " +
               "set for EventIdentityIntegerKeyStart Identity Manager.");
      }

      // The event key is fixed at "1" for every datagram this plugin stamps.
      eim.eventKey = "1";
   }

   /**
    * This plugin takes no state from incoming datagrams.
    * @param datagram the incoming datagram
    */
   public void acceptDatagramIdentity (EventDatagram datagram)
   {
   }

   /**
    * This method sets the event group id and the event key on the
    * outgoing datagram. The correlation id is left as it is.
    * @param datagram the outgoing datagram
    */
   public void setDatagramIdentity (EventDatagram datagram)
   {
      // A missing correlation id is only logged; the datagram is still sent, and this plugin never
      // fills the id in.
      if(datagram.getCorrelationId() == null) {
         // Correlation id can't be created. Trace error.
         Trace.logError(EventIdentityCustomProcessStart.class,
            "Correlation ID is not set on the datagram. Use another which can generate it automatically.");
      }
      datagram.setEventGroupId(eim.eventGroupId);
      // The constant "1" is used here instead of eim.eventKey, so a key taken in through
      // acceptIdentity affects exceptions but not normal datagrams.
      datagram.setEventKey("1");
   }

   /**
    * This method returns the name of plugin.
    */
   public String getName() { return "Custom Process Start"; }

   /**
    * This method describes the reason for this
    * plugin and what it does.
    */
   public String getDescription() {
      return "This plugin keeps CorrelationId which can be set by service and set EventKey "
            + "and EventGroup ID.";
   }

   /**
    * This method copies the state of another identity into this plugin.
    * @param identityManager the identity to copy from
    */
   public void acceptIdentity(EventIdentity identityManager)
   {
      // The getters return references, so the correlation array is shared with the other identity.
      eim.correlationId = identityManager.getCorrelationId();
      eim.eventKey      = identityManager.getEventKey();
      eim.eventGroupId  = identityManager.getEventGroupID();
   }

   /**
    * This method is called to set the Identity Manager on
    * the outgoing ExceptionEventDatagram.
    * @param exception The exception we are identifying.
    */
   public void setExceptionIdentity (ExceptionEventDatagram exception)
   {
      // The correlation id is not touched here, so the exception keeps whatever id it already had.
      exception.setEventGroupId(eim.eventGroupId);
      exception.setEventKey(eim.eventKey);
   }

}
