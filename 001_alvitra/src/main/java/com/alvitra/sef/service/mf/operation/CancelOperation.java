/*
 * A statement with no arguments whose only content is the fixed name "cancel", which is passed to
 * the superclass and returned by getName.
 */
package com.alvitra.sef.service.mf.operation;

import com.alvitra.sdo.operation.AbstractSLStatement;

public class CancelOperation extends AbstractSLStatement {
  public CancelOperation() {
    super("cancel");
  }

  @Override
  public String getName() {
    return "cancel";
  }
}
