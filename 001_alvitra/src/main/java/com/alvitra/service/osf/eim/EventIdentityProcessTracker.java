package com.alvitra.service.osf.eim;

import com.alvitra.Trace;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ExceptionEventDatagram;
import com.alvitra.sdo.SDOFormatException;
import com.alvitra.sef.service.ServiceContext;

/**
 * This Event Identity Manager is designed to facilitate correlation
 * along with providing a process step by using the event key to translate
 * the step.  This is done by converting the event key to a long and incrementing
 * it on each accepted datagram.
 */
public class EventIdentityProcessTracker extends AbstractEventIdentityPlugin
{
   /**
    * The reply-to is remembered from the last accepted datagram and reused on every later outgoing
    * datagram and exception.
    */
   protected String replyTo = null;
   
   /**
    * Constructor
    */
   public EventIdentityProcessTracker () {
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
      eim.correlationId = "..".getBytes();
      eim.eventGroupId = serviceContext.getType() + "." + serviceContext.getType();
      eim.eventKey = "1";
   }
   
   /**
    * This method takes the identity and reply-to of the incoming datagram,
    * increasing its numeric event key by one.
    * @param datagram the incoming datagram
    * @see #getIdentity
    */
   public void acceptDatagramIdentity(EventDatagram datagram) {
      
      eim.correlationId = datagram.getCorrelationIdAsBytes();
      eim.eventGroupId = datagram.getEventGroupId();
      // A null key is stored as null; a key that is not numeric is stored unchanged after an error
      // is logged.
      String eventKey = datagram.getEventKey();
      if( eventKey != null) {
         try {
            Long key = Long.parseLong(eventKey);
            // The step goes up by one, for example "4" becomes "5"; Long.MAX_VALUE wraps to a
            // negative number.
            eventKey = Long.toString(key + 1L);
         } catch( NumberFormatException error ) {
            Trace.logError(this, "Unable to convert EventKey of accepted datagram to Long.");
         }
      }
      eim.eventKey = eventKey;
      this.replyTo = datagram.getReplyTo();
   }
      
   /**
    * This method applies the internal identity and the reply-to
    * to the outgoing datagram.
    * @param datagram the outgoing datagram
    */
   public void setDatagramIdentity (EventDatagram datagram)
   {
      datagram.setCorrelationIdAsBytes(eim.correlationId);
      datagram.setEventGroupId(eim.eventGroupId);
      datagram.setEventKey(eim.eventKey);
      try {
         // The reply-to is only set when one was captured, so outgoing datagrams keep their own
         // until then.
         if( this.replyTo != null ) {
            datagram.setReplyTo(replyTo);
         }
      } catch(SDOFormatException error) {
         Trace.logError(this, "Unable to set ReplyTo on outgoing event.");
      }
   }
   
   /**
    * Allows access to the internal identity reference.
    * @return a reference to the internal Event Identity.
    */
   public EventIdentity getIdentity ()
   {
      return this.eim;
   }
   
   /**
    * This method provides user-side identification of
    * this plugin.
    * @return the name of the plugin
    * @see EventIdentityPlugin#getName()
    */
   public String getName() { return "Process Tracker Identity"; }
   
   /**
    * This method describes the reason for this
    * plugin and what it does.
    */
   public String getDescription() {
      return "This plugin automatically increases Event Key of the datagram " +
      		"to identify each process step.";
   }
   
   /**
    * This method copies the state of another identity into this plugin.
    * @param identityManager the identity to copy from
    */
   public void acceptIdentity (EventIdentity identityManager)
   {
      this.eim.correlationId = identityManager.getCorrelationId();
      this.eim.eventKey      = identityManager.getEventKey();
      this.eim.eventGroupId  = identityManager.getEventGroupID();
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
      try {
         if( this.replyTo != null ) {
            exception.setReplyTo(replyTo);
         }
      } catch(SDOFormatException error) {
         Trace.logError(this, "Unable to set ReplyTo on outgoing exception.");
      }
   }
   

}
