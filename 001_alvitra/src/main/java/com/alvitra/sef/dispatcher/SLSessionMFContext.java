/*
 * Binds a session context to one fabric component by opening a component accessor, and lets a
 * dataspace context step into and out of a virtual server. Unless a context type is given, the
 * constructor first checks the repository for a JDBC or client factory and, if one is found, opens
 * a factory accessor. Otherwise it resolves the node. For RuntimeContext it opens a service
 * accessor directly. For other types it looks the component up, asking the routed peer if the
 * local lookup fails, and opens a dataspace or service accessor according to the component's
 * model. The session reads and closes the accessor that is held here.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.lib.utils.Pair;
import com.alvitra.repository.cli.RepositoryAccessor;
import com.alvitra.sdo.excp.ClientException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.accessor.FabricComponentAccessorException;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.sef.moderator.RequestConsumerReference;
import com.alvitra.slex.MFContext;

class SLSessionMFContext implements MFContext
{
  AbstractComponentAccessor accessor;
  String nodeName;
  String componentType;
  String componentName;
  SLSessionUseOperation.Definition.ContextType contextType;
  String subComponentType;
  String subComponentName;


  SLSessionMFContext(SLSessionImpl s, String nodeName, String componentType, String componentName) throws Exception {
    this(s, nodeName, componentType, componentName, SLSessionUseOperation.Definition.ContextType.NONE);
  }

  SLSessionMFContext(SLSessionImpl s, String nodeName, String componentType, String componentName, SLSessionUseOperation.Definition.ContextType contextType) throws Exception
  {
    this.nodeName = nodeName;
    this.componentType = componentType;
    this.componentName = componentName;
    this.contextType = contextType;

    AbstractFabricConnection connection = s.getUnderlyingConnection();

    // Detect a factory context
    if (contextType == SLSessionUseOperation.Definition.ContextType.NONE && !componentType.equals("RuntimeContext")) {
      // Routed sessions ask the remote repository of the named node, and other sessions use the
      // connection's own repository.
      RepositoryAccessor repositoryAccessor = s.isRouted() ? connection.getRemoteRepositoryAccessor(nodeName) : connection.getRepositoryAccessor();
      try {
        contextType = repositoryAccessor.existsJDBCFactory(componentName, componentType) || repositoryAccessor.existsClientFactory(componentName, componentType) ?
          SLSessionUseOperation.Definition.ContextType.FACTORY : SLSessionUseOperation.Definition.ContextType.NONE;
      } catch (Exception e) {
        contextType = SLSessionUseOperation.Definition.ContextType.NONE;
      }
    }

    if (contextType == SLSessionUseOperation.Definition.ContextType.FACTORY || contextType == SLSessionUseOperation.Definition.ContextType.DROPBOX) {
      try {
        accessor = (AbstractComponentAccessor)connection.createFactoryConnectionAccessor(nodeName, componentType, componentName, s);
        // The factory accessor's own name replaces the requested one, so getComponentName and
        // getComponentFullName report it.
        this.componentName = accessor.componentName;
      }
      catch (Throwable t) {
        // Walks down the cause chain and stops at the first ClientException or at the root cause,
        // so the caller sees that exception rather than its wrappers.
        Throwable et = t;
        while (et.getCause() != null && !(et instanceof ClientException))
         et = et.getCause();

        // Connection and accessor failures are rethrown as they are, and any other root cause is
        // wrapped in a FabricException.
        if (et instanceof FabricConnectionException || et instanceof FabricComponentAccessorException)
          throw (Exception)et;
        else if (et instanceof ClientException)
          throw (ClientException)et;
        else
          throw new FabricException(et);
      }
      // Factory and dropbox contexts skip the node lookup and the timeout setting below.
      return;
    }

    // A null node name selects the moderator's own fabric node.
    FabricNodeReference node = nodeName == null ? connection.getModerator().getFabricNode() : connection.getModerator().lookupFabricNode(nodeName);
    if (node == null)
      throw new FabricException("Node '" + nodeName + "' not found.");

    if (componentType.equals("RuntimeContext")) {
      // RuntimeContext is not looked up as a component, and instant sessions get the instant
      // service accessor.
      accessor = s.isInstant ? connection.component.createInstantServiceAccessor(nodeName, componentType, componentName, s) :
        connection.component.createServiceAccessor(nodeName, componentType, componentName, false, s);
    }
    else {
      Pair<ComponentReference, RequestConsumerReference> specialData = null;
      ComponentReference component = node.lookupComponent(getComponentFullName());
      if (component == null) {
        if (s.isRouted()) {
          // When the node does not know the component, a routed session asks its peer to set up
          // the routed session, and a Pair reply carries the component reference and its request
          // consumer.
          SLResponse response = s.invokeRoutedRequest(new SetupRoutedSessionOperation.Definition(getComponentFullName(), true));
          if (response.getObject() != null && response.getObject() instanceof Pair) {
            specialData = (Pair<ComponentReference, RequestConsumerReference>)response.getObject();
            component = specialData.first;

            // Only the implementation class can carry the special flag, so other consumer
            // references are left as they are.
            if (specialData.second instanceof RequestConsumerReferenceImpl)
              ((RequestConsumerReferenceImpl)specialData.second).isSpecial = true;
          }
        }

        // This is reached when the session is not routed or the peer returned no Pair.
        if (component == null)
          throw new FabricException("Component '" + ModeratorUtils.makeComponentFullName(nodeName, componentType, componentName) + "' not found or not accessible.");
      }

      switch (component.getModel()) {
        case DATASPACE:
          DataspaceType dataspaceType;
          try {
            // The component type must match a DataspaceType constant exactly, and any other string
            // is reported as an invalid dataspace type.
            dataspaceType = DataspaceType.valueOf(componentType);
          }
          catch (IllegalArgumentException e) {
            throw new FabricException("Invalid dataspace type '" + componentType + "'.");
          }

          // With routed data the accessor is built from the returned references, and otherwise it
          // is built from the node name, type and name.
          accessor = specialData != null ?
            connection.createDataspaceAccessor(node, specialData.first, specialData.second, s) :
            connection.createDataspaceAccessor(nodeName, dataspaceType, componentName, false, s);
          break;

        case SERVICE:
          accessor = specialData != null ?
            connection.createServiceAccessor(node, specialData.first, specialData.second, s) :
            connection.createServiceAccessor(nodeName, componentType, componentName, false, s);
          break;

        default:
          throw new FabricException("Component '" + getComponentFullName() + "' neither Dataspace nor Service.");
      }
    }

    // This applies only to accessors from the RuntimeContext, dataspace and service branches.
    accessor.setInterruptUnderlyingRequestOnTimeout(true);
  }


  /**
   * Enters the given server through a dataspace query and records it as the sub-component only
   * after the query succeeds, so a failure leaves the context unchanged.
   */
  public void switchToVirtualServerContext(String on) throws FabricException {
    if (!(accessor instanceof DataspaceAccessor))
      throw new FabricException("Switch to virtual server is allowed in dataspace context only.");

    try {
      ((DataspaceAccessor)accessor).executeQuery("use server " + on);
    }
    catch (Exception e) {
      throw new FabricException("Switch context to virtual server failed.", e);
    }

    contextType = SLSessionUseOperation.Definition.ContextType.SERVER;
    subComponentType = "Server";
    subComponentName = on;
  }


  /**
   * Returns to the parent through the query "use .." and, on success, clears the sub-component and
   * resets the type to NONE.
   */
  public void switchFromVirtualServerContext() throws FabricException {
    if (!(accessor instanceof DataspaceAccessor))
      throw new FabricException("Switch from virtual server is allowed in dataspace context only.");

    try {
      ((DataspaceAccessor)accessor).executeQuery("use ..");
    }
    catch (Exception e) {
      throw new FabricException("Switch context from virtual server failed.", e);
    }

    contextType = SLSessionUseOperation.Definition.ContextType.NONE;
    subComponentType = null;
    subComponentName = null;
  }


  @Override public Object getEntity() {
    return null;
  }

  @Override public String getNodeName() {
    return nodeName;
  }

  @Override public String getComponentType() {
    return componentType;
  }

  @Override public String getComponentName() {
    return componentName;
  }


  /**
   * Nulling the accessor makes a second close do nothing and makes isAvailable report false.
   */
  @Override public void close() {
    if (accessor != null) {
      accessor.close();
      accessor = null;
    }
  }


  /**
   * Unlike close, this keeps the accessor reference and expects it to be non-null.
   */
  void forcedClose() {
    accessor.forcedClose();
  }


  /**
   * A routed close releases nothing, so the accessor stays open.
   */
  void routedClose() { }


  /**
   * The node name is not part of this name, unlike the name shown in the constructor's not-found
   * message.
   */
  String getComponentFullName() {
    return ModeratorUtils.makeComponentFullName(componentType, componentName);
  }


  boolean isAvailable() {
    return accessor != null ? accessor.isAvailable() : false;
  }

}
