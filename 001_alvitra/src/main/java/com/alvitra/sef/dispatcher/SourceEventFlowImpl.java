/*
 * Source-side counterpart of the event-flow record. It adds no fields and passes every constructor
 * argument unchanged to EventFlowImpl, so it differs from the base only by implementing
 * SourceEventFlow. The package-private constructor limits creation to code in this package.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.ComponentModel;
import com.alvitra.sef.moderator.EventFlowEntity;
import com.alvitra.sef.moderator.SourceEventFlow;

public class SourceEventFlowImpl extends EventFlowImpl implements SourceEventFlow
{

   SourceEventFlowImpl( 
      String eventId, String nodeName, String componentType, String componentName, ComponentModel componentModel, 
      String ownerName, EventFlowEntity entity, String entityName, EventScope entityScope, boolean isSystem )
   {
      super( eventId, nodeName, componentType, componentName, componentModel, ownerName, entity, entityName, 
         entityScope, isSystem );
   }
}
