/*
 * Tracks the contexts of one session: the current context, the node context it can fall back to,
 * and the initial node context set first. Replacing a context closes the old one unless it is the
 * node or initial context that is still needed. reset falls back from the current context to the
 * node context and then to the initial context, picking the first that is available. invokeCommand
 * sends a language command to the current context and to each of the other two that differs from
 * it.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sef.accessor.FabricComponentAccessorException;
import com.alvitra.sef.security.User;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFContext;
import com.alvitra.slex.slang.SLSessionException;

class SLSessionMFSession extends AbstractMFSession
{
  SLSessionMFContext context;
  SLSessionMFContext nodeContext;
  SLSessionMFContext initialNodeContext;
  boolean isSwitched = false;
  long timeout;


  SLSessionMFSession(String type, String name, User user) {
    super(type, name, user, false, type, null);
  }


  @Override public SLSessionMFContext getContext() {
    return context;
  }


  @Override public void setContext(MFContext context) {
    if (context instanceof SLSessionMFContext) {
      // The node context stays open when it is left, because reset and invokeCommand still use it.
      if (this.context != null && this.context != nodeContext)
        this.context.close();

      this.context = (SLSessionMFContext)context;
    }
  }


  void setNodeContext(SLSessionMFContext context, boolean isSwitched) {
    // The initial context is never closed here, so it stays available as the last fallback in
    // reset.
    if (this.context != null && this.context != initialNodeContext)
      this.context.close();

    if (nodeContext != null && nodeContext != initialNodeContext)
      nodeContext.close();

    this.context = context;
    nodeContext = context;
    setSwitched(isSwitched);
  }


  /**
   * All three references point to one context until later calls replace the current or node
   * context.
   */
  void setInitialContext(SLSessionMFContext context) {
    this.context = context;
    nodeContext = context;
    initialNodeContext = context;
  }


  SLSessionUseOperation.Definition reset() {
    // A null result means no use definition can be rebuilt.
    if (context == null || nodeContext == null || initialNodeContext == null)
      return null;

    // If the current context is gone but the node context is alive, the current one is closed and
    // the node context takes its place. If only the initial context is alive, both are closed and
    // replaced by it.
    if (!context.isAvailable()) {
      if (nodeContext.isAvailable()) {
        context.close();
        context = nodeContext;
      }
      else if (initialNodeContext.isAvailable()) {
        context.close();
        context = initialNodeContext;
        nodeContext.close();
        nodeContext = initialNodeContext;
      }
      else
        return null;
    }

    // The definition names whichever context is current after the fallback.
    return new SLSessionUseOperation.Definition(context.getNodeName(), context.getComponentType(), context.getComponentName());
  }


  void setRouted(boolean isRouted) {
    this.isRouted = isRouted;
  }


  void setSwitched(boolean isSwitched) {
    this.isSwitched = isSwitched;
  }


  void close() {
    if (context != null) {
      context.close();
      context = null;
    }
  }


  /**
   * With closeAll false the context is force-closed, but its reference is kept.
   */
  void forcedClose(boolean closeAll) {
    if (context != null) {
      context.forcedClose();
      if (closeAll)
        context = null;
    }
  }


  void routedClose() {
    if (context != null)
      context.routedClose();
  }


  boolean isNodeContext() {
    return context == nodeContext;
  }


  boolean isAvailable() {
    return context != null ? context.isAvailable() : false;
  }


  SLResponse[] invokeCommand(String command, long timeout) throws SLSessionException
  {
    // Slot 0 holds the current context's reply, slot 1 the initial context's and slot 2 the node
    // context's. Slot 1 stays null when the initial context is the current one, and slot 2 stays
    // null when the node context is the current one.
    SLResponse[] responses = new SLResponse[3];

    // Send to current
    if (context != null)
      responses[0] = doInvokeCommand(context, command, timeout);

    // Send to initial context
    if (context != initialNodeContext)
      responses[1] = doInvokeCommand(initialNodeContext, command, timeout);

    // Send to node context
    if (context != nodeContext)
      responses[2] = doInvokeCommand(nodeContext, command, timeout);

    return responses;
  }


  private SLResponse doInvokeCommand(SLSessionMFContext context, String command, long timeout) throws SLSessionException
  {
    try {
      // A null context or a closed accessor gives a null reply instead of an error.
      return context != null && context.accessor != null ? context.accessor.invokeLanguageRequest(command, timeout) : null;
    }
    catch (FabricComponentAccessorException e) {
      // Accessor failures surface as session error 7002.
      throw new SLSessionException(7002, e);
    }
  }
}
