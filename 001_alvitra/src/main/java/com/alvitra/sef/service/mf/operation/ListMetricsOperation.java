/*
 * A statement with no arguments whose only content is the fixed name "list metrics", used for the
 * superclass and getName.
 */
package com.alvitra.sef.service.mf.operation;

import com.alvitra.sdo.operation.AbstractSLStatement;

public class ListMetricsOperation extends AbstractSLStatement {
  public ListMetricsOperation() {
    super("list metrics");
  }

  @Override
  public String getName() {
    return "list metrics";
  }
}
