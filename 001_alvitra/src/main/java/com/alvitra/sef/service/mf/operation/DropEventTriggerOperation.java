/*
 * Holds the trigger name for a "drop event trigger" statement. The name is stored as given and
 * returned by getTriggerName, and getName gives the fixed statement text.
 */
package com.alvitra.sef.service.mf.operation;

import com.alvitra.sdo.operation.AbstractSLStatement;

public class DropEventTriggerOperation extends AbstractSLStatement {
  protected String triggerName = null;

  public DropEventTriggerOperation(String name) {
    super("drop event trigger");
    triggerName = name;
  }

  public String getTriggerName() {
    return triggerName;
  }

  @Override
  public String getName() {
    return "drop event trigger";
  }
}
