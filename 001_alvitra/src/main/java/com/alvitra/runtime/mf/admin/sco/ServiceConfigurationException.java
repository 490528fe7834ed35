/*
 * Fabric exception for service configuration failures, built from a message, a cause or both.
 */
package com.alvitra.runtime.mf.admin.sco;

import com.alvitra.sef.FabricException;

public class ServiceConfigurationException
extends FabricException {


  public ServiceConfigurationException(String description) {
    super(description);
  }


  public ServiceConfigurationException(String description, Throwable cause) {
    super(description, cause);
  }


  public ServiceConfigurationException(Throwable cause) {
    super(cause);
  }


  /**
   * Fixed prefix text handed to the FabricException base for every instance.
   */
  @Override
  protected String getPrefix() {
    return "Service Configuration Exception";
  }

} // class ServiceConfigurationException...
