/*
 * Holds the correlation id bytes, event group id and event key that identity plugins read and
 * write, through either the public fields or the getters and setters.
 */
package com.alvitra.service.osf.eim;

import com.alvitra.sdo.CloneableDataObject;

public class EventIdentity extends CloneableDataObject
{
   public byte[] correlationId = null;
   public String eventGroupId  = null;
   public String eventKey      = null;
   

   public byte[] getCorrelationId() {
      return correlationId;
   }

   public void setCorrelationId(byte[] correlationId) {
      this.correlationId = correlationId;
   }

   public String getEventGroupID() {
      return eventGroupId;
   }

   public void setEventGroupID(String eventGroupId) {
      this.eventGroupId = eventGroupId;
   }

   public String getEventKey() {
      return eventKey;

   }

   public void setEventKey(String eventKey) {
      this.eventKey = eventKey;
   }
   public EventIdentity clone ()
   {
      EventIdentity cloneCopy
         = (EventIdentity) super.clone();
      // The byte array is cloned so that writing into the copy's correlation id bytes leaves the
      // original unchanged; a null id stays null.
      cloneCopy.correlationId = this.correlationId != null ? this.correlationId.clone() : null;
      return cloneCopy;
   }
}
