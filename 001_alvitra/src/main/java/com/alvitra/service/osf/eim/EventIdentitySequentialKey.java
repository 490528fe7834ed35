package com.alvitra.service.osf.eim;

import com.alvitra.Trace;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ExceptionEventDatagram;
import com.alvitra.sef.service.ServiceContext;

/**
 * This Event Identity Manager is designed to facilitate identification of
 * messages arriving to the service through their original copies by applying
 * sequential keys (numbers) starting from zero to each message.  
 */
public class EventIdentitySequentialKey extends AbstractEventIdentityPlugin
{
   /**
    * The counter starts at 0 and rises by one on each accept, so the first stamped key is "1".
    */
   protected Long key = 0L;
   
   /**
    * Constructor
    */
   public EventIdentitySequentialKey () {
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
      // Resetting in init makes every start of the service begin its sequence at 0 again.
      this.key = 0L;
      eim.correlationId = null;
      eim.eventGroupId = serviceContext.getType() + "." + serviceContext.getType();
      eim.eventKey = this.key.toString();
   }
   
   /**
    * This method takes the correlation id of the incoming datagram
    * and sets the next sequence number as the event key.
    * @param datagram the incoming datagram
    * @see #getIdentity
    */
   public void acceptDatagramIdentity(EventDatagram datagram)
   {
      // The counter is bumped before the key is written, so keys run "1", "2" and so on.
      this.key++;
      eim.correlationId = datagram.getCorrelationIdAsBytes();
      eim.eventKey = this.key.toString();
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
    * This method provides user-side identification of
    * this plugin.
    * @return the name of the plugin
    * @see EventIdentityPlugin#getName()
    */
   public String getName() { return "Sequential Event Key Identity"; }
   
   /**
    * This method describes the reason for this
    * plugin and what it does.
    */
   public String getDescription() {
      return "This plugin automatically increments the Event Key resulting in a sequenced message " +
             "stream grouped by  service instance name.  The Correlation Id is still passed thru.";
   }
   
   /**
    * This method takes the correlation id of another identity
    * and sets the next sequence number as the event key.
    * @param identityManager the identity to copy from
    */
   public void acceptIdentity (EventIdentity identityManager)
   {
      // Both accept paths advance the same counter, so the keys form one sequence; there is no
      // locking, so concurrent calls can skip or repeat numbers.
      this.key++;
      eim.correlationId = identityManager.getCorrelationId();
      eim.eventKey  = this.key.toString();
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
