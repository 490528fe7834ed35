/*
 * A statement with no arguments whose only content is the fixed name "list event handlers", used
 * for the superclass and getName.
 */
package com.alvitra.sef.service.mf.operation;

import com.alvitra.sdo.operation.AbstractSLStatement;

public class ListEventHandlersOperation extends AbstractSLStatement {
  public ListEventHandlersOperation() {
    super("list event handlers");
  }

  @Override
  public String getName() {
    return "list event handlers";
  }
}
