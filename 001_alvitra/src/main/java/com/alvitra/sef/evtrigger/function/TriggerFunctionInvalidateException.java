/*
 * Trigger-function exception that carries the given message under its own invalidate prefix.
 */
package com.alvitra.sef.evtrigger.function;

public class TriggerFunctionInvalidateException extends TriggerFunctionException {

  public TriggerFunctionInvalidateException(String error) {
    super(error);
  }

  @Override
  protected String getPrefix() {
    return "Trigger Function Invalidate Exception";
  }

}
