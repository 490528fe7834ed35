/*
 * Trigger-function exception with a fixed "disable exception" message and its own prefix.
 */
package com.alvitra.sef.evtrigger.function;

public class TriggerFunctionDisableException extends TriggerFunctionException {

  public TriggerFunctionDisableException() {
    super("disable exception");
  }

  @Override
  protected String getPrefix() {
    return "Trigger Function Disable Exception";
  }
}
