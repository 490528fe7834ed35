/*
 * Carries the event trigger definition for a "create event trigger" statement. The constructor
 * stores it, getTriggerDefinition returns it unchanged, and getName always gives the fixed
 * statement text.
 */
package com.alvitra.sef.service.mf.operation;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sef.evtrigger.EventTriggerDefinition;

public class CreateEventTriggerOperation extends AbstractSLStatement {
  protected EventTriggerDefinition definition = null;

  public CreateEventTriggerOperation(EventTriggerDefinition definition) {
    super("create event trigger");
    this.definition = definition;
  }

  public EventTriggerDefinition getTriggerDefinition() {
    return definition;
  }

  @Override
  public String getName() {
    return "create event trigger";
  }
}
