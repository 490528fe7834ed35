/*
 * Supplies the component-specific accessor for the shared session manager: each session it is
 * asked to create gets a FactoryConnectionAccessorProxy tied to this factory connection component
 * and to the given session data.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.security.ComponentOwner;
import com.alvitra.slex.SLSessionData;

class FactoryConnectionSessionManager extends AbstractSessionManager
{
  FactoryConnectionSessionManager(RuntimeContext context,
      FactoryConnectionComponentImpl component)
  {
    super(context, component);
  }
  @Override
  protected AccessorProxy createAccessorProxy(String sessionName,
      String componentName, ComponentOwner owner, boolean managed,
      boolean persistent, String slSessionName, SLSessionData data)
  {
    FactoryConnectionAccessorProxy accessor;
    // The constructor accepts only a FactoryConnectionComponentImpl, and this cast relies on that.
    accessor = new FactoryConnectionAccessorProxy(context, sessionName, componentName,
        owner, managed, (FactoryConnectionComponentImpl)component, slSessionName, data);
    return accessor;
  }
}
