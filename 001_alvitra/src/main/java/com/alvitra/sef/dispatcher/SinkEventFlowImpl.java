/*
 * Extends the common event-flow record with consumer-side fields: consumer name, mode, event
 * filter and event selector. The constructor leaves these four null, and package-private setters
 * fill them afterwards. Public getters satisfy SinkEventFlow, while writes stay inside this
 * package. clone(eventId) copies the flow through the superclass clone and gives the copy its own
 * event id.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.ComponentModel;
import com.alvitra.sef.moderator.EventFlowEntity;
import com.alvitra.sef.moderator.SinkEventFlow;

class SinkEventFlowImpl extends EventFlowImpl implements SinkEventFlow
{
   /**
    * None of these four fields is set by the constructor, so each getter returns null until its
    * setter has been called.
    */
   private String          consumerName;
   private String          consumerMode;
   private String          eventFilter;
   private String          eventSelector;
   
   
   
   SinkEventFlowImpl( 
      String eventId, String nodeName, String componentType, String componentName, ComponentModel componentModel, 
      String ownerName, EventFlowEntity entity, String entityName, EventScope entityScope, boolean isSystem )
   {
      super( eventId, nodeName, componentType, componentName, componentModel, ownerName, entity, entityName, 
         entityScope, isSystem );
   }

   

   @Override
   public String getConsumerName()
   {
      return consumerName;
   }



   void setConsumerName( String consumerName )
   {
      this.consumerName = consumerName;
   }



   @Override
   public String getConsumerMode()
   {
      return consumerMode;
   }



   void setConsumerMode( String consumerMode )
   {
      this.consumerMode = consumerMode;
   }



   @Override
   public String getEventFilter()
   {
      return eventFilter;
   }



   void setEventFilter( String eventFilter )
   {
      this.eventFilter = eventFilter;
   }



   @Override
   public String getEventSelector()
   {
      return eventSelector;
   }



   void setEventSelector( String eventSelector )
   {
      this.eventSelector = eventSelector;
   }

   
   
   /**
    * The cast assumes super.clone returns an object of this runtime class. Only the event id is
    * replaced; the other values are whatever super.clone gives the copy.
    */
   SinkEventFlowImpl clone( String eventId )
   {
      SinkEventFlowImpl result = ( SinkEventFlowImpl )super.clone();
      result.setEventId( eventId );
      
      return result;
   }
   
   
}
