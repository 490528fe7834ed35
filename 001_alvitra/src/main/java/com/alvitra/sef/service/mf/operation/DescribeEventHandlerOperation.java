/*
 * Holds the handler name for a "describe event handler" statement. The name is stored as given,
 * with no null check, and is returned by getHandlerName.
 */
package com.alvitra.sef.service.mf.operation;

import com.alvitra.sdo.operation.AbstractSLStatement;

public class DescribeEventHandlerOperation extends AbstractSLStatement {
  private String handlerName;

  public DescribeEventHandlerOperation(String name) {
    super("describe event handler");
    handlerName = name;
  }

  @Override
  public String getName() {
    return "describe event handler";
  }

  public String getHandlerName() {
    return handlerName;
  }
}
