/*
 * Holds the trigger name for an "enable event trigger" statement. The name is stored as given and
 * returned by getTriggerName, and getName gives the fixed statement text.
 */
package com.alvitra.sef.service.mf.operation;

import com.alvitra.sdo.operation.AbstractSLStatement;

public class EnableEventTriggerOperation extends AbstractSLStatement {
  private String triggerName;

  public EnableEventTriggerOperation(String name) {
    super("enable event trigger");
    this.triggerName = name;
  }

  @Override
  public String getName() {
    return "enable event trigger";
  }

  public String getTriggerName() {
    return triggerName;
  }
}
