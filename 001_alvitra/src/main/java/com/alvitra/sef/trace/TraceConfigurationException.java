/*
 * Configuration error with the label "Trace Configuration Exception". TraceConfigurator's syntax
 * check throws it, and each constructor passes its message and cause on to FabricException.
 */
package com.alvitra.sef.trace;

import com.alvitra.sef.FabricException;

public class TraceConfigurationException extends FabricException {
  public TraceConfigurationException() {
  }

  public TraceConfigurationException(String msg) {
    super(msg);
  }

  public TraceConfigurationException(Throwable cause) {
    super(cause);
  }

  public TraceConfigurationException(String msg, Throwable cause) {
    super(msg, cause);
  }

  @Override
  protected String getPrefix() {
    return "Trace Configuration Exception";
  }
}
