/*
 * Holds the trigger name for a "disable event trigger" statement. The name is stored as given and
 * returned by getTriggerName, and getName gives the fixed statement text.
 */
package com.alvitra.sef.service.mf.operation;

import com.alvitra.sdo.operation.AbstractSLStatement;

public class DisableEventTriggerOperation extends AbstractSLStatement {
  private String triggerName;

  public DisableEventTriggerOperation(String name) {
    super("disable event trigger");
    triggerName = name;
  }

  @Override
  public String getName() {
    return "disable event trigger";
  }

  public String getTriggerName() {
    return triggerName;
  }
}
