/*
 * Carries the arguments of a "describe event trigger" statement: a trigger name, a DescribeMode
 * taken from the implementation class, and two boolean flags. The constructor stores all four
 * exactly as passed, and the getters return them. Nothing here validates or defaults them, so a
 * null name or mode reaches whatever reads the operation.
 */
package com.alvitra.sef.service.mf.operation;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sef.service.mf.impl.DescribeEventTriggerOperationImpl;

public class DescribeEventTriggerOperation extends AbstractSLStatement {
  private String triggerName;
  /**
   * Mode type is nested in DescribeEventTriggerOperationImpl, so this statement class depends on
   * that implementation class.
   */
  private DescribeEventTriggerOperationImpl.DescribeMode mode;
  private boolean noComment;
  private boolean nodoc;

  public DescribeEventTriggerOperation(String name,
                                       DescribeEventTriggerOperationImpl.DescribeMode mode,
                                       boolean noComment,
                                       boolean nodoc) {
    super("describe event trigger");
    this.triggerName = name;
    this.mode = mode;
    this.noComment = noComment;
    this.nodoc = nodoc;
  }

  @Override
  public String getName() {
    return "describe event trigger";
  }

  public String getTriggerName() {
    return triggerName;
  }

  public DescribeEventTriggerOperationImpl.DescribeMode getMode() {
    return mode;
  }

  public boolean isNoComment() {
    return noComment;
  }

  public boolean isNodoc() {
    return nodoc;
  }
}
