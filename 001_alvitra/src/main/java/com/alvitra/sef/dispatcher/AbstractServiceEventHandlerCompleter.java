/*
 * Holds the runtime context given at construction and exposes its system fabric connection to
 * service event handler subclasses.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.runtime.RuntimeContext;

/**
 * Base class for all service event handlers extending the service.
 *
 */
public abstract class AbstractServiceEventHandlerCompleter {

  protected RuntimeContext runtimeContext;

  protected AbstractServiceEventHandlerCompleter(RuntimeContext runtimeContext) {
    this.runtimeContext = runtimeContext;
  }

  public FabricConnection getSystemConnection() {
    // The runtime context must be an AbstractRuntimeContext, otherwise a ClassCastException is
    // thrown.
    return ((AbstractRuntimeContext)runtimeContext).getSystemConnection();
  }

}
