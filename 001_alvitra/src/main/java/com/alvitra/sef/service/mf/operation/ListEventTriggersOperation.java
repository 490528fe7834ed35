/*
 * A statement with no arguments whose only content is the fixed name "list event triggers", used
 * for the superclass and getName.
 */
package com.alvitra.sef.service.mf.operation;

import com.alvitra.sdo.operation.AbstractSLStatement;

public class ListEventTriggersOperation extends AbstractSLStatement {
  public ListEventTriggersOperation() {
    super("list event triggers");
  }

  @Override
  public String getName() {
    return "list event triggers";
  }
}
