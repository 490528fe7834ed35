package com.alvitra.sef.evtrigger;

/**
 * Types of event trigger actions; the string form of each is the simple 
 * name of its action class.
 */
public enum EventTriggerType {
  ACKNOWLEDGE,
  AUDITOR,
  EVENT_LOGGER,
  EVENT_PUBLISHER,
  FILE_ACTION,
  MAIL_PUBLISHER,
  SLANG_QUERY;
  
  @Override
  public String toString(){
    // Each name must stay equal to the simple name of its action class, because the string form
    // identifies the action class.
    switch(this){      
      case ACKNOWLEDGE: return Acknowledge.class.getSimpleName();
      case AUDITOR: return Auditor.class.getSimpleName();
      case EVENT_LOGGER: return EventLogger.class.getSimpleName();
      case EVENT_PUBLISHER: return EventPublisher.class.getSimpleName();
      case FILE_ACTION: return FileAction.class.getSimpleName();
      case MAIL_PUBLISHER: return MailPublisher.class.getSimpleName();
      case SLANG_QUERY: return SlangQuery.class.getSimpleName();     
      default:                      
        throw new RuntimeException("Invalid EventTriggerType!");
    }
  }  
}
