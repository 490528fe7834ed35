/*
 * Creates the per-session accessor proxies for a dataspace component. Each proxy receives the
 * dispatcher, agent, owner, session name and session data, together with the dataspace this
 * manager serves.
 */
package com.alvitra.ds.mf;

import com.alvitra.ds.AbstractDataspace;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.FabricRequestException;
import com.alvitra.sef.dispatcher.AbstractDataspaceComponent;
import com.alvitra.sef.dispatcher.AbstractSessionManager;
import com.alvitra.sef.security.ComponentOwner;
import com.alvitra.slex.SLSessionData;

/**
 * Session manager of a dataspace; creates the accessor proxies for its sessions.
 */
public class DataspaceSessionManager extends AbstractSessionManager
{
  public DataspaceSessionManager(RuntimeContext context, AbstractDataspaceComponent containedComponent){
    super(context, containedComponent);
  }

  protected DataspaceAccessorProxy createAccessorProxy(String dispatcherName, String agentName, ComponentOwner owner, boolean remoteAgent, boolean passByValue, String sessionName, SLSessionData sessionData) throws FabricRequestException {
    // The cast requires the inherited component to be an AbstractDataspace, otherwise a
    // ClassCastException is thrown. The passByValue flag is not passed on.
    return new DataspaceAccessorProxy( dispatcherName, agentName, owner, remoteAgent, (AbstractDataspace)component, sessionName, sessionData);
  }

}
