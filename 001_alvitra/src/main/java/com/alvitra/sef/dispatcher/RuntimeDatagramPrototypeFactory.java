package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.lib.utils.Pair;
import com.alvitra.repository.types.Prototype;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.AbstractDatagramPrototypeFactory;
import com.alvitra.sdo.IAbstractDatagramFactory;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.PayloadEvent;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sef.mf.admin.FabricContext;
import com.alvitra.sef.utils.SemanticUtils;
import com.alvitra.slex.lang.AbstractDSLOperation;

/**
 * The fabric's <code>RuntimeDatagramPrototypeFactory</code> serves as a factory / repository for
 * event prototypes particular to an active runtime context.
 * It maintains {@link com.alvitra.sdo.IAbstractDatagramFactory}s on behalf of managed objects
 * defined in the fabric.
 * <p>
 * This class is internal to the com.alvitra.sef.dispatcher package.
 */
  class RuntimeDatagramPrototypeFactory
    extends AbstractDatagramPrototypeFactory
  {
    //******************************************************************************
    // Protected Attributes
    //******************************************************************************

    private AbstractRuntimeContext context = null;

    //******************************************************************************
    // Constructors
    //******************************************************************************


    /**
     * Hidden constructor.
     */
    RuntimeDatagramPrototypeFactory (
                                                AbstractRuntimeContext context)
    {
      // The superclass receives the same context, and a typed reference is kept here so that the
      // exchange, the coherence-agent check and the semantic type cache stay reachable without
      // casts.
      super (context);
      this.context = context;
    }

    //******************************************************************************
    // Protected Methods
    //******************************************************************************

    protected FabricContext getContext ()
    {
      // The field's declared type is a subtype of FabricContext, so it can be returned here
      // without conversion.
      return context;
    }

    /**
     * Add a prototype.
     *
     * @param factory the corresponding abstract datagram factory.
     * @param semanticType semantic type, if any
     * @param eventId the prototype's event id.
     * @param prototype the event prototype.
     * @param notify tells whether the addition should be distributed through the exchange.
     * @throws DatagramFactoryException
     */
    protected void addPrototype (
                                IAbstractDatagramFactory factory,
                                Prototype semanticType,
                                String eventId,
                                ImmutableEventDatagram prototype,
                                boolean notify)
        throws DatagramFactoryException
    {
      // distribute through the exchange if notifying and the coherence agent is bound
      if (notify && context.isCoherenceAgentBound ())
        try {
          // When distributed, the exchange receives this factory and is expected to perform the
          // local addition itself, so doAddPrototypeCore is not also called on this path.
          context.exchange.addEventPrototype (this, factory, semanticType, eventId,
                                                prototype);
        } catch (Exception e) {
          // propagate original exception
          if (e instanceof DatagramFactoryException)
            throw(DatagramFactoryException)e;
          // propagate an unexpected one
          throw new DatagramFactoryException (
                                              6011,
                                              "Unexpected exception.", e);
        }
      else
        // add prototype locally only
        doAddPrototypeCore (factory, semanticType, eventId, prototype);
    }

    /**
     * Add a prototype.
     *
     * @param factory the corresponding abstract datagram factory.
     * @param semanticType semantic type, if any
     * @param eventId the properties event id.
     * @param prototype the event prototype.
     * @return the event prototype returned by the superclass
     * @throws DatagramFactoryException
     */
    protected ImmutableEventDatagram doAddPrototypeCore (
                                          IAbstractDatagramFactory factory,
                                          Prototype semanticType,
                                          String eventId,
                                          ImmutableEventDatagram prototype)
        throws DatagramFactoryException
    {
      // Overridden only to keep the superclass operation callable from within this package.
      return super.doAddPrototypeCore (factory, semanticType, eventId, prototype);
    }

    /**
     * Add an event prototype.
     *
     * @param semanticType semantic type, if any
     * @param prototype the prototype for an event.
     * @param descriptor passed on to the superclass.
     * @throws DatagramFactoryException
     */
    protected void doAddEventPrototype (
                                      Prototype semanticType,
                                      ImmutableEventDatagram prototype, boolean descriptor)
        throws DatagramFactoryException
    {
        // Overridden only to keep the superclass operation callable from within this package.
        super.doAddEventPrototype (semanticType, prototype, descriptor);
    }

    /**
     * Remove a prototype. If the associated event has active flows and the
     * <code>force</code> argument is not <code>true</code>,
     * this method throws <code>DatagramFactoryException</code>.
     *
     * @param factory the corresponding prototype factory.
     * @param eventId the properties event id, if it was created successfully.
     * @param force set to <code>true</code> to remove the prototype even if
     *              the event has active flows.
     * @param notify tells whether the removal should be distributed through the exchange.
     * @throws DatagramFactoryException
     */
    protected void removePrototype (
                                IAbstractDatagramFactory factory,
                                String eventId,
                                boolean force,
                                boolean notify)
      throws DatagramFactoryException
    {
      // distribute through the exchange if notifying and the coherence agent is bound
      if (notify && context.isCoherenceAgentBound ())
        try {
          // As with addition, the exchange is handed this factory and carries out the removal, so
          // the local removal below runs only when not distributing.
          context.exchange.removeEventPrototype (this, factory, eventId,
                                                     force);
        } catch (Exception e) {
          // propagate original exception
          if (e instanceof DatagramFactoryException)
            throw(DatagramFactoryException)e;
          // propagate an unexpected one
          throw new DatagramFactoryException (
                                              6011,
                                              "Unexpected exception.", e);
        }
      else
        // remove prototype locally only
        doRemovePrototypeCore (factory, eventId, force, false);
    }

    /**
     * Removes an old prototype unconditionally. It calls the superclass removal directly, so
     * checkOnRemove is skipped, and force is always true, so active flows never block it.
     */
    void removeOldEventPrototype(IAbstractDatagramFactory factory, String eventId) throws DatagramFactoryException
    {
      // The prototype is unregistered before the core removal, in the same order as
      // doRemovePrototypeCore.
      unregisterPrototype (factory, eventId);
      super.doRemovePrototypeCore (factory, eventId, true, false);
    }

    /**
     * Remove a prototype. If the associated event has active flows and the
     * <code>force</code> argument is not <code>true</code>,
     * this method throws <code>DatagramFactoryException</code>.
     *
     * @param factory the corresponding prototype factory.
     * @param eventId the properties event id, if it was created successfully.
     * @param force set to <code>true</code> to remove the prototype even if
     *              the event has active flows.
     * @param inCluster passed on to the flow check and to the superclass.
     * @throws DatagramFactoryException
     */
    @Override
    protected synchronized void doRemovePrototypeCore (
                                IAbstractDatagramFactory factory,
                                String eventId,
                                boolean force,
                                boolean inCluster)
      throws DatagramFactoryException
    {
      // The check comes first so that a refused removal throws before anything is unregistered,
      // leaving the prototype fully in place.
      checkOnRemove (eventId, force, inCluster);
      unregisterPrototype (factory, eventId);
      // Synchronized so that the check, the unregistration and the removal run as one step with
      // respect to other removals on this factory.
      super.doRemovePrototypeCore (factory, eventId, force, inCluster);
    }

    /**
     * Overridden only to keep the superclass operation callable from within this package.
     */
    protected void removePrototypeSpecial (
                                       IAbstractDatagramFactory factory,
                                       String eventId)
      throws DatagramFactoryException
    {
      super.removePrototypeSpecial (factory, eventId);
    }

    /**
     * Overridden only to keep the superclass operation callable from within this package.
     */
    protected void doRemovePrototype (
                                      String eventId,
                                      boolean force,
                                      boolean notify)
        throws DatagramFactoryException
    {
        super.doRemovePrototype (eventId, force, notify);
    }

    /**
     * The superclass checks always run first. The active-flow check is added only when force is
     * false, and the inCluster flag decides the scope of the flow lookup.
     */
    @Override
    protected void checkOnRemove (String eventId, boolean force, boolean inCluster)
    throws DatagramFactoryException
    {
      // An event cannot be removed if any flows are active and 'force' is not true.
      super.checkOnRemove (eventId, force, inCluster);
      // With force set, removal proceeds even while flows exist, and the exchange is not consulted
      // at all.
      if (!force)
        if (context.exchange.existsEventFlows (eventId, inCluster))
          throw new DatagramFactoryException (
                                              5077,
                                              "Event [" + eventId + "] has active flows and cannot be "
                                              + "removed.");
    }

    /** Gets the prototype for a given event ID.
     *
     * @param eventId event Id
     * @return the prototype and the event prototype
     * @throws DatagramFactoryException
     */
    protected Pair<Prototype, ImmutableEventDatagram> getPrototype (String eventId)
      throws DatagramFactoryException
    {
      // Overridden only to keep the superclass operation callable from within this package.
      return super.getPrototype (eventId);
    }

//*************************************************************************************
// Methods to support coherence of cluster members
    
    /**
     * Update the prototype of the specified event. If an equal prototype
     * already exists, nothing is changed; otherwise the existing prototype
     * is replaced, or the new one is added.
     * 
     * @param semanticType semantic type of the prototype
     * @param prototype the event prototype
     * @return true if prototype was updated
     * @throws DatagramFactoryException
     */
    boolean updatePrototype (Prototype semanticType, ImmutableEventDatagram prototype)
    throws DatagramFactoryException
    {
      // Used when applying a prototype received from another cluster member. It returns false only
      // when an identical semantic type and datagram are already present.
      if (existsPrototype (prototype.getEventId ()))
      {
        // compare with the existing prototype
        Pair<Prototype, ImmutableEventDatagram> pair = getPrototype (prototype.getEventId ());
        // Both the semantic type and the datagram must be equal for the update to be skipped. A
        // change in either one alone causes a replacement.
        if (pair.first.equals (semanticType) && pair.second.equals (prototype))
          return false;    // no update
        // remove the existing prototype
        doRemovePrototype (prototype.getEventId (), true, false);
        // update the prototype in the fabric
        doAddEventPrototype (semanticType, prototype, false);
        // if the new one is invalid, issue a warning
        if (pair.first.isValid () && !semanticType.isValid ())
          Trace.logInfo (this, "WARNING: Event prototype [" + prototype.getEventId () 
                + "] invalidated (since it is invalid in Sysplex).");
      }
      else
      {
        // the event doesn't exist locally;
        // first, let's deal with the invalid prototype that we have in repository
        unregisterInvalidPrototype (semanticType, prototype);
        // update the prototype in the fabric
        doAddEventPrototype (semanticType, prototype, false);
      }
      // Reaching this point means the prototype was either replaced or newly added.
      return true;
    }

    /**
     * Any failure to look up the prototype, including an unknown event id, is treated as not
     * global. This method never throws.
     */
    @Override
    /**
     * Analyzes and determines whether the Datagram Prototype for the given
     * event is context-global. Local types, as well as global ones determined
     * to be not compatible with global ones, should not participate in sysplex.
     *
     * @param eventId the event id
     * @return true if prototype is global, false otherwise.
     */
    public boolean isPrototypeGlobal (String eventId)
    {
      // Throwable is caught, so errors are also mapped to false instead of propagating.
      try
      {
        Pair<Prototype, ImmutableEventDatagram> pair = getPrototype (eventId);
        // The result is decided by the two-argument overload below.
        return isPrototypeGlobal (pair.first, pair.second);
      }
      catch (Throwable ex)
      {
        return false;
      }
    }

    /**
     * Analyzes and determines whether the propotype is context-global.
     * Local types, as well as global ones determined
     * to be not compatible with global ones, should not participate in sysplex.
     *
     * @param prototype the prototype
     * @param datagram the event prototype
     * @return true if prototype is global, false otherwise.
     */
    protected boolean isPrototypeGlobal (
                                        Prototype prototype,
                                        ImmutableEventDatagram datagram)
    {
      // Only user events can be local. Every other event id is reported as global without
      // inspecting the datagram.
      if (!AbstractDSLOperation.isUserEvent (datagram.getEventId ()))
        return true;      // consider non user events global
      // see if datagram contains a payload class of a user state event
      if (datagram instanceof PayloadEvent)
      {
        // first, test if a payload class is populated
        Class clazz = ((PayloadEvent)datagram).getPayloadClass ();
        // A class with a null class loader comes from the bootstrap loader, so it is not treated
        // as a user payload class and the decision falls through to the type-name lookup.
        if (clazz != null && clazz.getClassLoader () != null)
          // this is a user payload class
          return SemanticUtils.isSemanticTypeGlobal (clazz, (RuntimeContext)context);
        // payload class is not available from the datagram;
        // get the data type name of the prototype instead
        String typeName = ((AbstractDatagramPrototypeCache)prototypeCache).getDataType(prototype, datagram);
        // When no type name is found, control falls through to the default of global.
        if (typeName != null )
        {
          // retrieve the semantic type and see if it is global
          SemanticType semanticType
                  = context.getSemanticTypeCache ().lookupSemanticType (typeName);
          // A type name that does not resolve in the semantic type cache makes the prototype
          // non-global. By contrast, having no type name at all makes it global.
          return (semanticType != null) && SemanticUtils.isSemanticTypeGlobal (semanticType, 
                    (RuntimeContext)context);
        }
      }
      // We are unable to determine a type of payload. In this case, we declare this
      // prototype global
      return true;
    }
}
