package com.alvitra.sef.evtrigger.function;

/**
 * TriggerFunctionRaiseEventFailedException is thrown when a RAISE EVENT trigger function command
 * fails.
 */
public class TriggerFunctionRaiseEventFailedException extends TriggerFunctionException {

  public TriggerFunctionRaiseEventFailedException(String errorMessage) {
    // Thrown when a RAISE EVENT command fails; the second constructor keeps the cause.
    super(errorMessage);
  }

  public TriggerFunctionRaiseEventFailedException(String errorMessage, Throwable cause) {
    super(errorMessage, cause);
  }

  @Override
  protected String getPrefix() {
    return "Trigger Function Raise Event Failed Exception";
  }
}
