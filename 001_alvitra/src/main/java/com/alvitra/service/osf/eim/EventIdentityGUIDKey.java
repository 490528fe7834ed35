package com.alvitra.service.osf.eim;

import com.alvitra.Trace;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ExceptionEventDatagram;
import com.alvitra.sef.service.ServiceContext;

import java.security.SecureRandom;

/**
 * This Event Identity Manager is designed to facilitate transaction
 * tracking by keeping a random positive number inside the
 * event key.
 */
public class EventIdentityGUIDKey extends AbstractEventIdentityPlugin
{

   /**
    * The generator is transient and only created in init, so getUniqueId throws
    * NullPointerException before init or on a deserialized copy.
    */
   private transient SecureRandom secureRandom = null;

   /**
    * Constructor
    */
   public EventIdentityGUIDKey ()
   {
      Trace.logDebug(this, "Initialized Event Identity Manager Plugin: " + getName());
   }

   /**
    * This method generates a random number as a string.
    * @return a random number String
    */
   protected String getUniqueId ()
   {
      // Math.abs of Long.MIN_VALUE stays negative, so the key can start with "-" in that one case.
      return Long.toString(Math.abs(secureRandom.nextLong()));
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
      // The seed is the current time in milliseconds as text, for example "1700000000000" as
      // bytes.
      this.secureRandom = new SecureRandom(Long.toString(System.currentTimeMillis()).getBytes());

      eim.correlationId = null;
      // The group is the service type repeated around a dot, for example type "Router" gives
      // "Router.Router".
      eim.eventGroupId = serviceContext.getType() + "." + serviceContext.getType();
      eim.eventKey = this.getUniqueId();
   }

   /**
    * This method takes the correlation id of the incoming datagram
    * and generates a new event key.
    * @param datagram the incoming datagram
    * @see #getIdentity
    */
   public void acceptDatagramIdentity (EventDatagram datagram)
   {

      // Every accepted datagram gets a fresh key, while its correlation id is carried forward
      // unchanged.
      eim.correlationId = datagram.getCorrelationIdAsBytes();
      eim.eventKey = this.getUniqueId();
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
   public String getName() { return "Unique Event Key Identity"; }

   /**
    * This method describes the reason for this
    * plugin and what it does.
    */
   public String getDescription() {
      return "This plugin automatically generates a unique Event Key identifying each message. " +
             "The Correlation Id is still passed thru.";
   }

   /**
    * This method takes the correlation id of another identity
    * and generates a new event key.
    * @param identityManager the identity to copy from
    */
   public void acceptIdentity(EventIdentity identityManager)
   {
      eim.correlationId = identityManager.getCorrelationId();
      // The group id of the other identity is ignored; this plugin keeps its own.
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
