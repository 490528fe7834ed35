/*
 * Base exception of trigger-function errors. toString joins the prefix from getPrefix and the
 * message, so subclasses change their label by overriding getPrefix.
 */
package com.alvitra.sef.evtrigger.function;

import com.alvitra.tools.parser.AbstractParserException;

public class TriggerFunctionException extends AbstractParserException {

  public TriggerFunctionException(String errorMessage) {
    super(errorMessage);
  }

  public TriggerFunctionException(String errorMessage, Throwable cause) {
    super(errorMessage, cause);
  }

  @Override
  public String getMessage() {
    return super.getMessage();
  }

  @Override
  public String toString() {
    // For example, a message "x" gives "Trigger Function Exception: x".
    return getPrefix() + ": " + getMessage();
  }

  @Override
  protected String getPrefix() {
    return "Trigger Function Exception";
  }
}
