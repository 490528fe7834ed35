package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.debug.AccessorDebug;
import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.lib.numalloc.LongNumberAllocatorSimple;
import com.alvitra.lib.timer.AbstractFabricTimerTask;
import com.alvitra.lib.timer.FabricTimer;
import com.alvitra.lib.timer.FabricTimerException;
import com.alvitra.lib.timer.FabricTimerManager;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.event.OpaqueEvent;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.utils.SDOUtils;
import com.alvitra.sef.EventConsumer;
import com.alvitra.sef.EventTriggerCompileException;
import com.alvitra.sef.EventTriggerState;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.FabricEventListener;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.IllegalTriggerStateException;
import com.alvitra.sef.accessor.FabricComponentAccessor;
import com.alvitra.sef.accessor.FabricComponentAccessorAdvisory;
import com.alvitra.sef.accessor.FabricComponentAccessorException;
import com.alvitra.sef.accessor.FabricComponentAccessorState;
import com.alvitra.sef.accessor.FabricComponentAccessorStateListener;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.enums.SessionState;
import com.alvitra.sef.evtrigger.EventTriggerDefinition;
import com.alvitra.sef.evtrigger.TriggerActionTime;
import com.alvitra.sef.moderator.AccessorReference;
import com.alvitra.sef.moderator.AccessorSessionReference;
import com.alvitra.sef.moderator.ComponentModel;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.moderator.ExchangeRole;
import com.alvitra.sef.moderator.FabricModeratorAdvisory;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.moderator.ModeratorAdvisoryType;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.sef.moderator.RequestConsumerReference;
import com.alvitra.sef.utils.Utils;
import com.alvitra.service.osf.config.EventTriggerData;
import com.alvitra.service.osf.config.ServiceConfigurationException;
import com.alvitra.slex.SLSessionDataImpl;

import java.util.Comparator;
import java.util.List;

/**
 * Extended by {@link FabricComponentAccessor} implementations.
 *
 */
abstract class AbstractComponentAccessor extends EntityReferenceImpl implements
                                                                    FabricComponentAccessor,
                                                                    AccessorReference,
                                                                    SLRequestRaiser {

    /* Accessor creation parameters */
    String nodeName;
    String componentName;
    String componentType;
    ComponentModel componentModel;


    String accessorName;
    String accessorFullName;

    long requestTimeout = 30 * 1000;
    boolean autoSwitching = false;

    String slSessionName;
    boolean isSpecial = false;
    boolean isInstant = false;
    boolean hasStateListener = false;
    boolean isAvailable = false;
    String actualNodeName;
    AccessorSessionReference session;

    final transient AbstractFabricComponent owningComponent;

    transient FabricNodeReference node;
    transient ComponentReference component;
    transient RequestConsumerReference sessionManager;
    transient String sessionEstablisherName;
    transient EventConsumer sessionEstablisherConsumer;
    transient String sessionFinalizerName;
    transient EventConsumer sessionFinalizerConsumer;

    transient volatile boolean sessionEstablishingInProgress = false;

    transient SLSessionImpl slSession;

    transient volatile boolean isOpened = false;
    transient volatile boolean closingInProgress = false;

    private transient String username;

    /* State listener fields */

    transient FabricComponentAccessorState state;
    transient FabricComponentAccessorStateListener stateListener;
    transient long stateListenerRepeatInterval = -1;
    transient FabricTimer stateListenerTimer;

    transient Comparator<FabricNodeReference> clusterComparator;


    /* Consts */

    private static final LongNumberAllocatorSimple NAME_ALLOCATOR = new LongNumberAllocatorSimple();

    private static final int DEFAULT_REQUEST_TIMEOUT = 30 * 1000;
    private static final int DEFAULT_LISTENER_TIMEOUT = 5 * 60 * 1000;

    private static final String SESSION_ESTABLISHER_NAME = "SessionEstablisher";
    private static final String SESSION_FINALIZER_NAME = "SessionFinalizer";

    /**
     * The $ is escaped for the MATCHES pattern in the generic selector, so it is matched
     * literally.
     */
    private static final String SESSION_MANAGER_CONSUMER_NAME_FOR_SELECTOR = "sys$SessionManager".replace("$", "[$]");

    private static final String STATE_LISTENER_TIMER_GROUP = "sys$AccessorStateListener";


    /**
     * Constructor for component-based accessors (normal, instant)
     *
     * @param owningComponent    owning FabricComponent object
     * @param nodeName           name of a node ("CONCRETE" accessor)
     *                           or {@code null} (in case of "GENERIC" accessor)
     * @param componentType      type of component
     * @param componentName      name of component
     * @param componentModel     component model
     * @param slSession          SLSessionImpl instance (optional)
     * @param isInstant          instant accessor flag
     * @param username           owner name of the session or {@code null}
     */
    AbstractComponentAccessor(AbstractFabricComponent owningComponent,
                                String nodeName,
                                String componentType,
                                String componentName,
                                ComponentModel componentModel,
                                SLSessionImpl slSession, boolean isInstant, String username)
        throws FabricComponentAccessorException {

        this(owningComponent);

        this.username = username;

        init(nodeName, componentType, componentName, slSession);

        // Instant accessors get no name or hidden consumers, and never wait for a resource.
        if (!isInstant) {
            init(componentModel);
        }

        open();
    }


    /**
     * Constructor for non-instant component-based accessors
     */
    AbstractComponentAccessor(AbstractFabricComponent owningComponent,
                              String nodeName,
                              String componentType,
                              String componentName,
                              ComponentModel componentModel,
                              SLSessionImpl slSession, String username)
        throws FabricComponentAccessorException {

        this(owningComponent, nodeName, componentType, componentName, componentModel, slSession, false, username);
    }

    /**
     * Constructor for special accessors (observable, activator)
     *
     * @param owningComponent owning FabricComponent instance
     * @param node            {@link FabricNodeReference} instance
     * @param component       {@link ComponentReference} instance
     * @param sessionManager  {@link RequestConsumerReference} instance
     * @param slSession       {@link SLSessionImpl} instance (optional)
     */
    AbstractComponentAccessor(AbstractFabricComponent owningComponent,
                              FabricNodeReference node,
                              ComponentReference component,
                              RequestConsumerReference sessionManager,
                              SLSessionImpl slSession)
        throws FabricComponentAccessorException {

        this(owningComponent);

        // Process non-null component.

        try {
            List<String> components = ModeratorUtils.splitComponentFullName(component.getName());

            // The full name is split into parts; index 1 is read as the type and index 2 as the
            // name. If the split fails, the names stay unset and nodeName is not copied either.
            init(node.getName(), components.get(1), components.get(2), slSession);
        } catch (FabricException ignore) {
        }

        init(component.getModel());

        this.node = node;
        this.component = component;
        this.sessionManager = sessionManager;

        // Bypass component lookup during open().
        isSpecial = true;

        open();
    }


    /**
     * Private constructor invoked by user-defined constructors
     */
    private AbstractComponentAccessor(AbstractFabricComponent owningComponent) {

        super(ExchangeRole.ACCESSOR, owningComponent.getFabricAddress(), owningComponent.eventScope);

        this.owningComponent = owningComponent;

        if (this.isClustered()) {
            // Defined only when clustered; code that calls clusterComparator must first check
            // isClustered(), or it hits a null comparator.
            clusterComparator = (node1, node2) -> {
                boolean m1 = matchesCluster(node1);
                boolean m2 = matchesCluster(node2);

                // Nodes in the accessor's cluster sort first. Two nodes in the cluster compare as
                // 0. Any other pair compares as 1, so two nodes outside the cluster do not compare
                // as equal.
                return m1 && m2 ? 0 : m1 ? -1 : 1;
            };
        }
    }

    private void init(String nodeName,
                      String componentType,
                      String componentName,
                      SLSessionImpl slSession) {

        this.nodeName = nodeName;
        this.componentType = componentType;
        this.componentName = componentName;

        this.slSession = slSession;

        if (slSession != null) {
            slSessionName = slSession.getName();
            // The instant flag is taken from the SL session when one is given, and it overrides
            // the constructor argument.
            isInstant = slSession.isInstant;
        }
    }

    private void init(ComponentModel componentModel) {

        this.componentModel = componentModel;

        // Numbers come from a static allocator, so accessor names and the hidden consumer names
        // built from them are unique within the process.
        accessorName = "Accessor" + NAME_ALLOCATOR.getNumber();
        accessorFullName = owningComponent.dispatcher.makeConsumerFullName(accessorName);

        sessionEstablisherName = SESSION_ESTABLISHER_NAME + "_" + accessorName;
        sessionFinalizerName = SESSION_FINALIZER_NAME + "_" + accessorName;
    }


    /**
     * Initializes component accessor. Establishes the session to a component.
     *
     * @throws FabricComponentAccessorException if an error occurs
     */
    void open() throws FabricComponentAccessorException {

        establishSession(false);

        isOpened = true;

        raiseAdvisory(FabricComponentAccessorState.ACCESSOR_OPENED, false);
    }

    /**
     * Opens the underlying session again.
     *
     * @throws FabricComponentAccessorException if an error occurs
     */
    void reopen() throws FabricComponentAccessorException {

        establishSession(false);

        isOpened = true;

        raiseAdvisory(FabricComponentAccessorState.ACCESSOR_OPENED, false);
    }

    /**
     * Establishes accessor session
     *
     * @param reopen reopen mode flag. If {@code true}, the session is re-established
     * @throws FabricComponentAccessorException if session establishing fails
     */
    private synchronized void establishSession(boolean reopen) throws FabricComponentAccessorException {

        // Set in-progress flag.
        sessionEstablishingInProgress = true;

        // The flag is set before the availability check and is cleared in finally, so
        // switchComponent and resync refuse to run while any establishing is in progress, even one
        // that ends early.
        try {
            // If component is available, skip session establishing.

            if (isAvailable()) {
                return;
            }

            logDebug("Establishing session with '" + getComponentFullNameWithNode() + "' component...");


            if (findSessionManager()) {

                logDeepDebug("Session manager found. " + printMetadata() + ".");

                raiseOpenRequest();

                // For instant accessors, session construction is finished.

                if (!isInstant()) {

                    addSessionFinalizer();

                    // Set resource status.

                    if (reopen) {
                        raiseAdvisory(FabricComponentAccessorState.RESOURCE_RECOVERED, true);
                    } else {
                        // On the first open only the state is recorded, without an advisory,
                        // because open() raises ACCESSOR_OPENED itself right after.
                        state = FabricComponentAccessorState.RESOURCE_RECOVERED;
                    }

                    // Invoke state listener's method.

                    if (stateListener != null) {
                        stateListener.onResourceAvailable(this);
                        // The retry timer is only needed while the resource is unavailable.
                        destroyStateListenerTimer();
                    }

                    logDebug("Session established with '" +
                                 (component != null ? component.getName() : getComponentFullName()) + "' component.");
                    logDebug("Resource '" + getComponentFullNameForMessage() + "' is available.");

                    // Reopen SLANG session.

                    if (reopen) {
                        // The SL session is reopened only when an existing session is restored,
                        // not on the first open.
                        reOpenSLSession();
                    }
                }
            } else {

                logDeepDebug("Session manager not found. " + printMetadata() + ".");

                // Emit unavailable resource advisory;
                onResourceUnavailable();

                if (stateListener != null) {
                    stateListener.onResourceUnavailable(this);

                    // Enable state listener timer.

                    createStateListenerTimer();
                }
            }
        } catch (FabricComponentAccessorException exception) {

            logDeepDebug("Establishing session failed. " + printMetadata() + ".");

            // Clear session data.
            clearSessionData();

            raiseAdvisory(FabricComponentAccessorState.SESSION_ESTABLISHING_FAILED, false);

            throw exception;
        } finally {
            sessionEstablishingInProgress = false;
        }
    }

    /**
     * Raises SessionRequest
     *
     * @throws FabricComponentAccessorException if an error occurs
     */
    private void raiseOpenRequest() throws FabricComponentAccessorException {

        // Owner priority: the explicit username first, then, for instant accessors, the owner of
        // the multi-frame session, then the owning component's owner.
        SLSessionMFSession mfSession = slSession != null ? slSession.mfSession : null;

        String ownerName = username;

        if (ownerName == null) {
            if (isInstant && mfSession != null) {
                ownerName = mfSession.getOwnerName();
            } else {
                ownerName = owningComponent.getOwnerName();
            }
        }

        // Raise SessionRequest.

        SessionResponse sessionResponse =
                doRaiseSessionRequest(SessionRequest.createOpenRequest(owningComponent.getFullName(),
                                                                       accessorName,
                                                                       ownerName,
                                                                       !node.isLocal(),
                                                                       isInstant(),
                                                                       getSLSessionName(),
                                                                       mfSession != null ? mfSession
                                                                                         .getSLSessionData() :
                                                                       new SLSessionDataImpl()));

        logDeepDebug("SessionResponse received: " + sessionResponse + ".");

        // Get session if any.

        if (sessionResponse.getSessionState() == SessionState.OPEN) {
            isAvailable = true;
            actualNodeName = node.getName();
            session = (AccessorSessionReference) sessionResponse.getSession();

            // The event scope reported by the session takes over while the session lasts.
            // clearSessionData restores the owning component's scope.
            eventScope = session.getEventScope();

            ((FabricNode) node).addAccessorSession((AccessorSessionReferenceImpl) session);

            // Call listener's method.
            if (!isRuntimeAccessor()) {
                onSessionOpen(sessionResponse);
            }
        }
    }

    /**
     * Finds session manager depending on an accessor type.
     *
     * @return {@code true} if session manager is found, otherwise {@code false}
     * @throws FabricComponentAccessorException if Runtime component is not suitable
     */
    private boolean findSessionManager() throws FabricComponentAccessorException {
        return isRuntimeAccessor() ? findRuntimeSessionManager() : findComponentSessionManager();
    }

    /**
     * Finds Runtime node connection by node name.
     *
     * @return {@code true} if session manager is found, otherwise {@code false}
     * @throws FabricComponentAccessorException if node is not suitable
     */
    private boolean findRuntimeSessionManager() throws FabricComponentAccessorException {

        // For RuntimeContext the component name is the node name, so any other explicit node name
        // is rejected.
        if (nodeName != null && !nodeName.equals(componentName)) {
            throwInvalidComponent("Ambiguous parameters for Runtime component (nodeName = '" + nodeName + "'" +
                                      " and componentName = '" + componentName + "').");
        }

        // From here on, a Runtime accessor is treated as concrete: isGeneric() is false because of
        // the runtime check, and the node name is its component name.
        nodeName = componentName;

        findConcreteNode();

        if (node != null) {
            // First, use session manager from node's lookup table.

            if (sessionManager == null) {
                sessionManager = lookupConsumer("sys$SessionManager");

                if (sessionManager == null) {
                    throwInvalidComponent("Session manager is not available for node '" + getComponentName() + "'.");
                }
            }

            return true;
        } else {
            // Waits for the named node to connect; the advisory handler then sets node and session
            // manager.
            addSessionEstablisher("type = 'NODE_CONNECTED' AND entity = '" + nodeName + "'", true);

            return false;
        }
    }

    /**
     * Finds component session manager depending on an accessor type.
     */
    private boolean findComponentSessionManager() throws FabricComponentAccessorException {

        // There are three types of component accessors:
        //
        // 1) special    - node, component and session manager are set at construction
        // 2) concrete   - connects to a component on 'nodeName' node
        // 3) generic    - connects to the component on the node with the highest weight

        if (isSpecial) {
            return findSpecial();
        }

        // Reuses a target already set, for example by an advisory handler, instead of searching
        // again. With auto-switching it also keeps listening for heavier nodes.
        if (node != null && component != null && sessionManager != null && matchesComponentModel(component)) {
            // Component is already known. For generic accessors with autoswitching
            // install session establisher that will switch Accessor to node with higher weight
            // once it connects to it.
            if (isGeneric() && autoSwitching) {
                addSessionEstablisherForGenericComponent(false);
            }

            return true;
        }

        // Forgets any stale target before searching, so a failed search leaves node, component and
        // session manager all null.
        setComponent(ComponentData.NULL);

        // OBSERVABLE accessors without a node name are pinned to the local node and become
        // concrete accessors.
        if (nodeName == null && getEventScope() == EventScope.OBSERVABLE) {
            nodeName = owningComponent.moderator.getFabricNode().getName();
        }

        String componentFullName = getComponentFullName();

        // 2 - CONCRETE accessor - nodeName is set
        if (nodeName != null) {
            findConcreteNode();

            if (node != null && findConcreteComponent(componentFullName, node)) {
                return true;
            }

            // The concrete component is not there yet. Waiting continues for its node to connect
            // or its session manager to appear.
            addSessionEstablisher(makeSelector(makeSelectorForConcreteComponent()), true);

            return false;
        }

        // 3 - GENERIC accessor - nodeName is not set
        boolean found = findGenericComponent(componentFullName);

        // If component was not found, wait for it to become available.
        // With autoswitching, also wait for a component on a node with higher weight.
        if (!found || autoSwitching) {
            // Passing !found logs the not-available warning only when nothing was found; an
            // auto-switching accessor that did connect stays quiet.
            addSessionEstablisherForGenericComponent(!found);
        }

        return found;
    }

    /**
     * Structure for holding component search data. 'node', 'component'
     * and 'sessionManager' variables of {@link AbstractComponentAccessor} are set only after
     * all search data are calculated.
     */
    private static class ComponentData {

        FabricNodeReference node = null;
        ComponentReference component = null;
        RequestConsumerReference sessionManager = null;

        ComponentData() {

        }

        ComponentData(FabricNodeReference node, ComponentReference component) {
            this.node = node;
            this.component = component;
        }

        boolean isValid() {
            return node != null && component != null && sessionManager != null;
        }

        // Shared instance meaning 'not found' status.

        static final ComponentData NULL = new ComponentData();
    }

    /**
     * Returns {@code true} if {@code data} is complete and its component matches the component model.
     */
    private boolean isValid(ComponentData data) {
        return data.isValid() && matchesComponentModel(data.component);
    }

    /**
     * Sets 'node', 'component' and 'sessionManager' fields from {@code data}.
     */
    private void setComponent(ComponentData data) {
        node = data.node;
        component = data.component;
        sessionManager = data.sessionManager;
    }

    /**
     * Finds concrete node and checks event scope.
     * (concrete accessors)
     */
    private void findConcreteNode() throws FabricComponentAccessorException {
        doFindConcreteNode();
        checkEventScope();
    }

    /**
     * (concrete accessors)
     */
    private void doFindConcreteNode() {
        node = owningComponent.moderator.lookupFabricNode(nodeName);

        // Verify cluster membership for remote nodes in CLUSTER event scope.
        if (node != null && !node.isLocal() && getEventScope() == EventScope.CLUSTER && !matchesCluster(node)) {
            node = null;
        }
    }

    /**
     * Tries to find component with given {@code componentFullName} on {@code node}.
     * (concrete accessors)
     */
    private boolean findConcreteComponent(String componentFullName, FabricNodeReference node) {
        ComponentData data = doFindConcreteComponent(componentFullName, node);

        return checkFoundComponent(data);
    }

    /**
     * Finds component with given {@code componentFullName} on the node with the highest weight.
     * If component is found, all fields are set.
     * (generic accessors)
     */
    private boolean findGenericComponent(String componentFullName) {

        ComponentData data = doFindGenericComponent(componentFullName, getNodes());

        return checkFoundComponent(data);
    }

    /**
     * Returns generic component search scope.
     * (generic accessors)
     */
    private List<FabricNodeReference> getNodes() {
        List<FabricNodeReference> fabricNodes = owningComponent.moderator.getFabricNodes();

        if (getEventScope() == EventScope.CLUSTER) {
            // Cluster accessors search in the scope of their cluster.
            fabricNodes.removeIf(fabricNode -> !matchesCluster(fabricNode));
        } else if (isClustered()) {
            // Nodes of the accessor's cluster come first.
            fabricNodes.sort(clusterComparator);
        }

        return fabricNodes;
    }

    /**
     * Sets the found component if {@code data} is valid.
     *
     * @return {@code true} if {@code data} status is valid
     */
    private boolean checkFoundComponent(ComponentData data) {
        if (data.isValid()) {
            setComponent(data);

            return true;
        }

        return false;
    }

    /**
     * Returns {@link ComponentData} instance constructed for concrete node accessor. Session manager
     * is set only if a suitable component is found.
     */
    private ComponentData doFindConcreteComponent(String componentFullName, FabricNodeReference node) {

        ComponentReference component = lookupComponent(componentFullName, node);

        ComponentData data = new ComponentData(node, component);

        if (isSuitable(component)) {
            data.sessionManager = findSessionManager(component);
        }

        return data;
    }

    /**
     * Returns {@link ComponentData} instance constructed for generic accessor if component with given
     * {@code componentFullName} is found on any of the provided list of nodes. Gives preference to
     * a component in a node with higher weight.
     */
    private ComponentData doFindGenericComponent(String componentFullName,
                                                 List<FabricNodeReference> nodes) {
        ComponentData result = new ComponentData();

        // Starting from Long.MIN_VALUE lets a node of weight 0, or even a negative weight, be
        // picked when it is the only candidate.
        long maxNodeWeight = Long.MIN_VALUE;

        // Find component with given componentTypeName on node with max weight available.

        for (FabricNodeReference fabricNode : nodes) {

            ComponentReference component = lookupComponent(componentFullName, fabricNode);

            // if both component and node are suitable AND node is more weighted than we have, do it.
            if (isSuitable(component) && fabricNode.getWeight() > maxNodeWeight) {

                RequestConsumerReference sessionManager = findSessionManager(component);

                // A suitable component without a session manager is passed over, so a lighter node
                // that has one can still win.
                if (sessionManager != null) {
                    // Component is suitable and has a session manager.

                    result.node = fabricNode;
                    result.component = component;
                    result.sessionManager = sessionManager;

                    maxNodeWeight = fabricNode.getWeight();
                }
            }
        }

        return result;
    }

    /**
     * Looks up component by given arguments, not taking into account whether it is suitable or not.
     */
    private static ComponentReference lookupComponent(String componentTypeName, FabricNodeReference node) {
        return node.lookupComponent(componentTypeName);
    }

    /**
     * Returns true if component is non-null and matches the component model.
     */
    private boolean isSuitable(ComponentReference component) {
        return component != null && matchesComponentModel(component);
    }

    /**
     * Returns <code>true</code> if 'componentModel' variable has a null value or matches
     * the model of the given component.
     */
    private boolean matchesComponentModel(ComponentReference component) {
        // A null model accepts a component of any model.
        return componentModel == null || component.getModel().equals(componentModel);
    }

    /**
     * Finds 'sys$SessionManager' consumer on given component.
     */
    private static RequestConsumerReference findSessionManager(ComponentReference component) {
        return component.lookupRequestConsumer("sys$SessionManager");
    }

    /**
     * (special accessors)
     * <p>
     * Special accessors have non-null {@link #componentName} and {@link #nodeName} set at construction.
     */
    private boolean findSpecial() throws FabricComponentAccessorException {
        if (sessionManager == null) {
            throwInvalidComponent("Session manager is not available for component '" + getComponentFullName() + "'.");
        }

        return true;
    }


    /**
     * Sets automatic switching flag.
     * <p>
     * For generic accessors setting {@code true} installs a session establisher consumer.
     * Setting {@code false} for an available generic accessor drops its session
     * establisher consumer.
     *
     * @param autoSwitching The new flag value.
     * @throws FabricComponentAccessorException Is not in opened state.
     */
    @Override
    public synchronized void setAutoSwitching(boolean autoSwitching) throws FabricComponentAccessorException {

        checkOpened();

        this.autoSwitching = autoSwitching;

        // If accessor was initially generic without autoswitching, then no consumer was added.

        if (isGeneric()) {
            // Turning auto-switching on always installs the establisher; it is a no-op if one
            // already exists. Turning it off drops the establisher only while connected, because
            // an unavailable accessor still needs it to reconnect.
            if (autoSwitching) {
                addSessionEstablisherForGenericComponent(false);
            } else if (isAvailable()) {
                destroySessionEstablisherConsumer();
            }
        }
    }

    /**
     * Switches active resource on a generic accessor.
     *
     * @return {@code true} if switch succeeded, {@code false} otherwise.
     * @throws FabricComponentAccessorException Is not in opened state.
     */
    @Override
    public boolean switchComponent() throws FabricComponentAccessorException {

        checkOpened();

        // Unlocked fast check. It is repeated under the lock, because a thread that is
        // establishing may hold the flag but not yet the lock, or the other way round.
        if (sessionEstablishingInProgress) {
            return false;
        }

        synchronized (this) {
            if (sessionEstablishingInProgress) {
                return false;
            }

            sessionEstablishingInProgress = true;

            try {
                if (isGeneric()) {
                    // Only generic accessors can switch, because concrete ones are bound to one
                    // named node.
                    return doSwitchComponent(false);
                }

                return false;
            } finally {
                sessionEstablishingInProgress = false;
            }
        }
    }

    /**
     * Synchronizes resource. If called on resource in {@code AVAILABLE}, no action
     * is performed. Otherwise the method is called on {@code UNAVAILABLE} resource
     * and is tried to become available. For generic accessors command searches
     * resource on all nodes and switches the resource if the one with higher
     * weight is found.
     * <p>
     *
     * @return {@code true} if switch succeeded or resource became valid,
     * {@code false} otherwise.
     * @throws FabricComponentAccessorException The method is called on
     *                                          accessor instance in closed state.
     */
    @Override
    public boolean resync() throws FabricComponentAccessorException {
        return doResync(false);
    }

    /**
     * Synchronizes resource.
     */
    boolean doResync(boolean inSeparateThread) throws FabricComponentAccessorException {

        checkOpened();

        if (sessionEstablishingInProgress) {
            return false;
        }

        synchronized (this) {
            if (sessionEstablishingInProgress) {
                return false;
            }

            sessionEstablishingInProgress = true;

            try {
                if (isGeneric()) {
                    return doSwitchComponent(inSeparateThread);
                } else {

                    // A concrete accessor that is still available needs no resync. The return
                    // value false means no recovery was done, not that something failed.
                    if (isAvailable()) {
                        // No sessions were dropped, no recover action.
                        return false;
                    } else {

                        doFindConcreteNode();

                        if (node == null || !findConcreteComponent(getComponentFullName(), node)) {
                            // Resets any partial target, so that a later establish does not use a
                            // stale node.
                            setComponent(ComponentData.NULL);

                            return false;
                        }

                        // Drop session establisher before re-establishing the session.

                        return doEstablishSession(inSeparateThread, true);
                    }
                }
            } finally {
                sessionEstablishingInProgress = false;
            }
        }
    }

    /**
     * Depending on {@code inSeparateThread}, the session is established asynchronously
     * (in a separate thread) or in current thread.
     */
    private boolean doSwitchComponent(boolean inSeparateThread) {
        List<FabricNodeReference> nodes = getNodes();

        // Find a target node and component.

        if (isAvailable() && getTotalNodeWeights(nodes) <= 0 && !(isClustered() && !matchesCluster(node))) {

            // Currently connected to this or 0-weighted node. No nodes with
            // positive weight available.

            return false;
        }

        // Search for node with the highest weight.

        ComponentData data = doFindGenericComponent(getComponentFullName(), nodes);

        if (!data.isValid()) {

            // No nodes available. Stay connected to the currently
            // connected node or wait for a new node to appear.

            return false;
        }

        if (!isAvailable()) {
            // No active connection, new node found.

            setComponent(data);

            return doEstablishSession(inSeparateThread, false);
        }

        if (needToSwitch(data.node)) {
            // Node with higher weight found, switch to it.

            doSwitch(data);

            return doEstablishSession(inSeparateThread, false);
        }

        return false;
    }

    private long getTotalNodeWeights(List<FabricNodeReference> nodes) {
        return nodes.stream().mapToLong(FabricNodeReference::getWeight).sum();
    }

    private boolean doEstablishSession(boolean inSeparateThread, boolean dropEstablisher) {
        if (inSeparateThread) {
            raiseAdvisory(FabricComponentAccessorState.AUTOMATIC_RESYNC, false);

            return startSessionEstablisherThread(dropEstablisher);
        } else {
            return doEstablishSession(dropEstablisher);
        }
    }


    /**
     * Adds session setup consumer for generic accessors. For non-auto-switching
     * accessors the session setup consumer is used only when service is not found.
     * <p>
     * For auto-switching accessor the session setup consumer is used to trigger
     * session re-setup when a service with higher weight becomes available.
     *
     * @param withWarning Produce warning in the log.
     */
    private void addSessionEstablisherForGenericComponent(boolean withWarning) throws FabricComponentAccessorException {
        addSessionEstablisher(makeSelector(makeSelectorForGenericComponent()), withWarning);
    }

    /**
     * Adds session establisher.
     */
    private void addSessionEstablisher(String selector, boolean withWarning) throws FabricComponentAccessorException {

        if (withWarning) {
            logWarning(getNotAvailableMessage());
        }

        if (sessionEstablisherConsumer == null) {

            // Set system session consumer for 'NODE_CONNECTED' and 'REQUEST_CONSUMER_ADDED' moderator advisories.

            sessionEstablisherConsumer = createSessionSetupConsumer(sessionEstablisherName, new FabricEventListener() {

                @Override
                public void onEvent(ImmutableEventDatagram event) throws FabricEventException {

                    // Handled under the accessor lock so that the state checks and setComponent
                    // below cannot interleave with switch, resync or close.
                    synchronized (AbstractComponentAccessor.this) {

                        // Avoid dropping connection if node with lower weight connects.

                        boolean inSwitchingMode = isAvailable() && canSwitch();

                        if ((!isAvailable() || inSwitchingMode)) {

                            // Connection not established or switching is to be performed.

                            if (processEvent(event)) {

                                // Try to establish connection in separate thread.

                                startSessionEstablisherThread(!inSwitchingMode);
                            }
                        }
                    }
                }

                private boolean processEvent(ImmutableEventDatagram event) {

                    FabricModeratorAdvisory advisory = (FabricModeratorAdvisory) event;

                    if (advisory.getType() == ModeratorAdvisoryType.NODE_CONNECTED) {
                        FabricNodeReference newNode =
                            owningComponent.moderator.lookupFabricNode(advisory.getEntity());

                        // Node has been found.
                        if (newNode != null && (getEventScope() != EventScope.CLUSTER || matchesCluster(newNode))) {

                            // Runtime accessors bind to the node itself, so a matching
                            // NODE_CONNECTED is enough and no component lookup is needed.
                            if (isRuntimeAccessor()) {
                                // Found, set node & sessionManager.

                                node = newNode;
                                sessionManager = lookupConsumer("sys$SessionManager");

                                return true;
                            }

                            // Node has been found.
                            if (isAvailable()) {
                                // Currently connected, checking whether any nodes are of higher weight.

                                return doSwitch(newNode, null);
                            } else {
                                // Non-available, searching for newly connected component.

                                return findConcreteComponent(getComponentFullName(), newNode);
                            }
                        }
                    } else if (advisory.getType() == ModeratorAdvisoryType.REQUEST_CONSUMER_ADDED) {
                        // Found session manager..
                        if (isAvailable()) {
                            // Currently connected, checking whether node for component is of higher weight.

                            return doSwitch(null, advisory.getEntity());
                        } else {
                            // The advisory entity is the full name of the new session manager
                            // consumer. It is resolved back to its component and node.
                            ComponentData data = findComponent(advisory.getEntity());

                            if (isValid(data)) {
                                setComponent(data);
                                return true;
                            }
                        }
                    }

                    return false;
                }
            }, "advisory.fabric.Moderator", selector);
        }
    }

    /**
     * Creates consumer used for session establishing and closing.
     */
    private EventConsumer createSessionSetupConsumer(String name, FabricEventListener listener, String eventId,
                                                     String selector) throws FabricComponentAccessorException {
        try {
            return owningComponent.dispatcher.createHiddenEventConsumer(name, listener, eventId, selector);
        } catch (FabricEventDispatcherException exception) {
            throw new FabricComponentAccessorException(6011,
                                                       "Creation of '" + name + "' consumer failed.", exception);
        }
    }

    /**
     * Performs switch based upon currently known active node and its weight.
     *
     * @param newNode                newly found active node (or null if
     *                               known by request consumer name).
     * @param sessionManagerConsumer name of newly found request consumer
     *                               (or null if known by node).
     * @return {@code true} if switched, {@code false} otherwise.
     */
    private boolean doSwitch(FabricNodeReference newNode, String sessionManagerConsumer) {

        if (newNode != null) {
            if (needToSwitch(newNode)) {
                ComponentData data = doFindConcreteComponent(getComponentFullName(), newNode);

                if (data.isValid()) {
                    return doSwitch(data);
                }
            }
        } else if (sessionManagerConsumer != null) {
            ComponentData data = findComponent(sessionManagerConsumer);

            if (isValid(data) && needToSwitch(data.node)) {
                return doSwitch(data);
            }
        }

        return false;
    }

    /**
     * Returns true if the new node differs from the current one and has higher weight
     * or is preferred by the cluster comparator.
     */
    private boolean needToSwitch(FabricNodeReference newNode) {
        // Switch only to a different node that is either heavier or, when clustered, preferred by
        // the cluster comparator. With no current node there is nothing to switch from.
        return node != null && !node.getName().equals(newNode.getName()) &&
                   (node.getWeight() < newNode.getWeight() || isClustered() && clusterComparator.compare(node, newNode) > 0);
    }

    private boolean doSwitch(ComponentData data) {
        logDebug("Switching from '" + getComponentActualName() + "' to '" + data.component.getName() + "'...");

        // The old session is closed and cleared before the new target is stored, because
        // clearSessionData would otherwise null out the new node, component and session manager.
        closeForSwitching();
        setComponent(data);

        return true;
    }

    private ComponentData findComponent(String sessionManagerConsumer) {
        ComponentData result = new ComponentData();

        // Each lookup uses the result of the one before it, so a consumer, component or node that
        // is already gone again would give a null here.
        result.sessionManager = owningComponent.moderator.lookupRequestConsumer(sessionManagerConsumer);
        result.component = owningComponent.moderator.lookupComponent(result.sessionManager.getComponentAddress());
        result.node = owningComponent.moderator.lookupFabricNode(result.component.getAddress().getNodeAddress());

        // In CLUSTER scope, components on nodes outside the accessor's cluster count as not found.
        return getEventScope() == EventScope.CLUSTER && !matchesCluster(result.node) ? ComponentData.NULL : result;
    }

    private boolean isGeneric() {
        /* Component is generic when neither node name is specified nor accessor
         * is a runtime accessor that can only be bound to the
         * nearest node.
         */
        return !isRuntimeAccessor() && nodeName == null;
    }

    private boolean canSwitch() {
        return autoSwitching && isGeneric();
    }

    private void closeForSwitching() {
        raiseCloseRequest();
        clearSessionData();
        onSessionClose();
    }

    /**
     * Builds the advisory selector combining node and component selectors.
     *
     * @param componentSelector Component-specific selector.
     * @return The selector built.
     */
    private String makeSelector(String componentSelector) {

        String nodeSelector = makeSelectorForNode();

        // OBSERVABLE accessors have no node selector, so they react only to consumer advisories on
        // the local node.
        return nodeSelector != null ? nodeSelector + " OR " + componentSelector : componentSelector;
    }

    /**
     * Returns selector for node connections.
     *
     * @return The selector or {@code null} for OBSERVABLE event scope.
     */
    private String makeSelectorForNode() {

        // OBSERVABLE accessors access only the local node
        // and don't listen to node connections.

        return getEventScope() != EventScope.OBSERVABLE ?
                   "type = 'NODE_CONNECTED'" + (nodeName != null ? " AND entity = '" + nodeName + "'" : "") :
                   null;
    }

    /**
     * Returns selector for locating concrete component and session manager.
     *
     * @return The built selector string.
     */
    private String makeSelectorForConcreteComponent() {

        return "type = 'REQUEST_CONSUMER_ADDED' AND entity = '" +
                   ModeratorUtils.makeConsumerFullName(nodeName,
                                                       componentType,
                                                       componentName,
                                                       "sys$SessionManager") +
                   "'";
    }

    /**
     * Returns selector for locating generic component and session manager.
     *
     * @return The built selector string.
     */
    private String makeSelectorForGenericComponent() {
        // The leading .*:// matches any node prefix, so a session manager for this component is
        // accepted on any node.
        return "type = 'REQUEST_CONSUMER_ADDED' AND entity MATCHES '.*://" +
                   ModeratorUtils.makeConsumerFullName(componentType,
                                                       componentName,
                                                       SESSION_MANAGER_CONSUMER_NAME_FOR_SELECTOR) +
                   "'";
    }

    private void throwInvalidComponent(String errorMessage) throws FabricComponentAccessorException {
        throw new FabricComponentAccessorException(6020,
                                                   errorMessage);
    }

    /**
     * Checks if event scope for accessor is well-defined.
     */
    private void checkEventScope() throws FabricComponentAccessorException {
        // Fails only when the scope is OBSERVABLE and the node is remote. A null node passes here
        // and is handled by the caller as not found.
        if (node != null && node.isLocal() || getEventScope() != EventScope.OBSERVABLE) {
            return;
        }

        throw new FabricComponentAccessorException(6044,
                                                   "Accessor with OBSERVABLE event scope cannot access remote node.");
    }

    /**
     * Returns an accessor name.
     */
    @Override
    public String getAccessorName() {
        return accessorName;
    }

    /*
     * Methods of FabricComponentAccessor
     */

    @Override
    public String getName() {
        return accessorFullName;
    }

    @Override
    public EventScope getEventScope() {
        return eventScope;
    }

    @Override
    public String getNodeName() {
        return nodeName;
    }

    @Override
    public String getComponentType() {
        return componentType;
    }

    @Override
    public String getComponentName() {
        return componentName;
    }

    @Override
    public ComponentModel getComponentModel() {
        return componentModel;
    }

    @Override
    public String getSLSessionName() {
        return slSessionName;
    }

    @Override
    public boolean isInstant() {
        return isInstant;
    }

    @Override
    public boolean isSpecial() {
        return isSpecial;
    }

    @Override
    public boolean isOpened() {
        return isOpened;
    }

    /**
     * Checks {@link #isOpened} field.
     *
     * @throws FabricComponentAccessorException if accessor is not opened
     */
    void checkOpened() throws FabricComponentAccessorException {
        if (!isOpened) {
            throw new FabricComponentAccessorException(6022,
                                                       "Accessor '" + getName() + "' is not opened.");
        }
    }

    /**
     * Checks inverse {@link #isOpened} field.
     *
     * @throws FabricComponentAccessorException if accessor is opened
     */
    void checkNotOpened() throws FabricComponentAccessorException {
        if (isOpened) {
            throw new FabricComponentAccessorException(6021,
                                                       "Accessor '" + getName() + "' is opened.");
        }
    }

    @Override
    public synchronized void close() {
        if (isOpened) {
            closingInProgress = true;

            // The remote session is closed only if one exists. Local cleanup below runs either
            // way.
            if (isAvailable()) {
                raiseCloseRequest();
            }

            // Instant accessors are not registered with the owning component and have no hidden
            // consumers or listener to clear.
            if (!isInstant()) {
                owningComponent.removeAccessor(this);
            }

            doCloseSession(false);

            if (!isInstant()) {
                if (stateListener != null) {
                    stateListener.onClose(this);
                }

                destroyStateListenerTimer();
                stateListener = null;
            }

            // isOpened is cleared last, so calls during close still pass checkOpened and the
            // finalizer guard still sees closingInProgress.
            closingInProgress = false;
            isOpened = false;

            raiseAdvisory(FabricComponentAccessorState.ACCESSOR_CLOSED, false);
        }
    }

    /**
     * Closes accessor without raising CLOSE event
     */
    synchronized void forcedClose() {
        // Skips the close request, listener callbacks and advisories; only local session state is
        // reset.
        clearSessionData();

        isOpened = false;
    }

    /**
     * Connects session finalizer.
     */
    private void addSessionFinalizer() throws FabricComponentAccessorException {

        // A local Runtime accessor gets no finalizer. The other accessors listen for their node
        // disconnecting or their session manager being removed.
        if (!isLocalRuntimeAccessor() && sessionFinalizerConsumer == null) {

            // Set system session consumer for 'moderator.NODE_DISCONNECTED and REQUEST_CONSUMER_REMOVED advisories'.

            sessionFinalizerConsumer = createSessionSetupConsumer(sessionFinalizerName,
                                                                  (FabricEventListener) event -> {

                                                                      if (slSession != null) {
                                                                          // While close() is running, a disconnect advisory
                                                                          // for an accessor with an SL session is ignored, so
                                                                          // that close is not raced by a reconnect.
                                                                          if (!closingInProgress) {
                                                                              synchronized (slSession) {
                                                                                  finalizeSession(
                                                                                      (FabricModeratorAdvisory) event);
                                                                              }
                                                                          }
                                                                      } else {
                                                                          finalizeSession(
                                                                              (FabricModeratorAdvisory) event);
                                                                      }
                                                                  },
                                                                  "advisory.fabric.Moderator",
                                                                  makeFinalizerSelector());
        }
    }

    /**
     * Returns selector for advisories that finalize the session.
     */
    String makeFinalizerSelector() {
        // AND binds tighter than OR: this is (a disconnect of the actual node) OR (removal of this
        // session manager). It needs sessionManager and the actual node name to be set, so it is
        // built only after a successful open.
        return "(type = 'NODE_DISCONNECTED' OR type = 'NODE_DISCONNECTED_FORCIBLY') AND entity = '" +
                   getActualNodeName() +
                   "' OR type = 'REQUEST_CONSUMER_REMOVED' AND entity = '" + sessionManager.getName() + "'";
    }

    /**
     * Finalizes Accessor session closed by remote side.
     */
    private synchronized void finalizeSession(FabricModeratorAdvisory advisory) {
        if (isAvailable()) {
            // Passing routed=true also closes the routed SL session on the far side. The finalizer
            // is dropped in the new thread, and the establisher is kept.
            doCloseSession(true);

            startSessionEstablisherThread(false);
        }
    }

    private synchronized void doCloseSession(boolean routed) {
        clearSessionData();

        // The hidden consumers and the onSessionClose callback exist only for non-instant
        // accessors.
        if (!isInstant()) {

            // Destroy hidden consumers.

            destroySessionEstablisherConsumer();
            destroySessionFinalizerConsumer();

            // For routed messages close session on the target side, too

            if (routed && slSession != null && slSession.isRouted()) {
                slSession.routedClose();
            }

            if (!isRuntimeAccessor()) {
                // Let accessor do some processing.

                onSessionClose();
            }
        }
    }

    /**
     * Raises SessionRequest with <i>CLOSE</i> command.
     */
    private void raiseCloseRequest() {
        try {

            doRaiseSessionRequest(SessionRequest.createCloseRequest(owningComponent.getFullName(),
                                                                    getSessionName(),
                                                                    isInstant(),
                                                                    getSLSessionName()));
        } catch (Exception exception) {
            logException(exception, "Closing session failed.");
        }
    }

    /**
     * Clears session data.
     */
    private void clearSessionData() {
        if (node != null && session != null) {
            ((FabricNode) node).removeAccessorSession((AccessorSessionReferenceImpl) session);
        }

        isAvailable = false;

        node = null;
        actualNodeName = null;
        component = null;
        sessionManager = null;
        session = null;

        eventScope = owningComponent.eventScope;
    }

    /**
     * Reopens SLANG session after the accessor session is re-established.
     */
    private void reOpenSLSession() {
        try {
            if (slSession != null) {
                slSession.open(false, nodeName);
            }
        } catch (Exception exception) {
            logException(exception, "Reopening SLANG session to '" + nodeName + "' node failed.");
        }
    }


    /**
     * Called after a session for this Accessor is closed.
     */
    void onSessionClose() {

    }

    /**
     * Starts session establishing in a separate thread after a short pause.
     *
     * @return {@code true} on start
     */
    private boolean startSessionEstablisherThread(boolean dropEstablisher) {

        // Reconnects off the advisory thread after a fixed 500 ms pause, so that the event
        // dispatch that triggered it is not blocked. The return value only means the thread was
        // started, not that a session was made.
        FabricThreadManager.getInstance().createThread("EXCH:Accessor.SessionEstablisher",
                                                       "Re-establishes an accessor session.",
                                                       () -> {

                                                           // Fixed short pause before reconnecting.

                                                           Utils.sleep(500);

                                                           // Now try to establish connection.

                                                           synchronized (this) {
                                                               // Takes the accessor lock, so this waits until the
                                                               // advisory handler that started the thread has
                                                               // released it.
                                                               doEstablishSession(dropEstablisher);
                                                           }
                                                       }).start();
        return true;
    }

    /**
     * Establishes accessor session.
     */
    private boolean doEstablishSession(boolean dropEstablisher) {
        try {
            // Drop one of setup consumers depending on who is requesting session establisher.

            if (dropEstablisher) {
                destroySessionEstablisherConsumer();
            } else {
                destroySessionFinalizerConsumer();
            }

            // Make sure connection is still valid and accessor still exists.

            if (!owningComponent.isConnectionValid() || !owningComponent.existsAccessor(accessorName)) {
                return true;
            }

            // Skips re-establishing while an SL session still reports itself available.
            if (slSession == null || !slSession.isAvailable()) {
                establishSession(true);
            }

            return true;
        } catch (FabricComponentAccessorException exception) {
            logException(exception, "Establishing session failed.");
        }

        return false;
    }

    /**
     * Destroys 'SessionEstablisher' system consumer if it exists.
     */
    private void destroySessionEstablisherConsumer() {
        if (sessionEstablisherConsumer != null) {
            if (owningComponent.dispatcher != null) {
                owningComponent.dispatcher.dropSystemConsumer(sessionEstablisherName);
            }

            sessionEstablisherConsumer = null;
        }
    }

    /**
     * Destroys 'SessionFinalizer' system consumer if it exists.
     */
    private void destroySessionFinalizerConsumer() {
        if (sessionFinalizerConsumer != null) {
            if (owningComponent.dispatcher != null) {
                owningComponent.dispatcher.dropSystemConsumer(sessionFinalizerName);
            }

            sessionFinalizerConsumer = null;
        }
    }

    /**
     * Raises SessionRequest.
     *
     * @param request SessionRequest instance
     * @return SessionResponse instance
     * @throws FabricComponentAccessorException if an error occurs
     */
    private SessionResponse doRaiseSessionRequest(SessionRequest request) throws FabricComponentAccessorException {

        try {
            logDeepDebug("Raising SessionRequest: " + request + ".");

            ImmutableEventDatagram reply = owningComponent.dispatcher.raiseSystemRequest(sessionManager,
                                                                                         SDOUtils
                                                                                             .createOpaqueEvent(
                                                                                                 "e.sys.SessionRequest",
                                                                                                 request),
                                                                                         DEFAULT_REQUEST_TIMEOUT);

            // A reply that is a FabricEventSourceException carries its message into the 6011
            // error. Any other reply type throws with no cause text.
            if (reply instanceof OpaqueEvent) {
                return (SessionResponse) ((OpaqueEvent) reply).getData();
            } else if (reply instanceof FabricEventSourceException) {
                throwSessionEstablishmentError(((FabricEventSourceException) reply).getMessage());
            } else {
                throwSessionEstablishmentError(null);
            }

            // Never happens.

            return null;
        } catch (Exception exception) {
            // Accessor exceptions pass through unchanged, and every other failure, including a
            // timeout, is wrapped as 6011.
            if (exception instanceof FabricComponentAccessorException) {
                throw (FabricComponentAccessorException) exception;
            } else {
                throw new FabricComponentAccessorException(6011,
                                                           "Raising session request failed.",
                                                           exception);
            }
        }
    }

    /**
     * Called after a session for this Accessor is opened.
     */
    void onSessionOpen(SessionResponse response) {

    }

    /**
     * Throws FabricComponentAccessorException exception indicating session establishment error.
     *
     * @param cause exception cause
     * @throws FabricComponentAccessorException always throws FabricComponentAccessorException
     */
    private void throwSessionEstablishmentError(String cause) throws FabricComponentAccessorException {
        throw new FabricComponentAccessorException(6011,
                                                   "Establishing session with '" + getComponentFullName() +
                                                       "' component failed." +
                                                       (cause != null ? " Cause: " + cause : ""));
    }

    /**
     * Returns a component's full name built from its type and name.
     *
     * @return component's full name.
     */
    public String getComponentFullName() {
        return ModeratorUtils.makeComponentFullName(componentType, componentName);
    }

    /**
     * Returns a component's full name built from node name, component type and name.
     *
     * @return component's full name.
     */
    public String getComponentFullNameWithNode() {
        return ModeratorUtils.makeComponentFullName(nodeName, componentType, componentName);
    }

    /**
     * Looks up component request consumer by name
     *
     * @param consumerName consumer name
     * @return {@link RequestConsumerReference} instance
     */
    private RequestConsumerReference lookupConsumer(String consumerName) {
        return node.lookupRequestConsumer(ModeratorUtils.makeConsumerFullName(componentType, componentName,
                                                                              consumerName));
    }

    /**
     * Returns {@code true} if {@code componentType} equals to 'RuntimeContext'.
     */
    private boolean isRuntimeAccessor() {
        return componentType.equalsIgnoreCase("RuntimeContext");
    }

    /**
     * Returns {@code true} if {@code componentType} equals to 'RuntimeContext' and {@code node} is local.
     */
    private boolean isLocalRuntimeAccessor() {
        return isRuntimeAccessor() && node != null && node.isLocal();
    }

    private boolean isClustered() {
        return owningComponent.moderator.exchange.isClustered();
    }

    @Override
    public boolean isAvailable() {
        return isAvailable;
    }


    @Override
    public String getActualNodeName() {
        return actualNodeName;
    }

    @Override
    public AccessorSessionReference getSession() {
        return session;
    }

    /**
     * Returns session name or {@code null} if session is not established.
     *
     * @return session name
     */
    String getSessionName() {
        return session != null ? session.getSessionName() : null;
    }

    /**
     * Gets the component name used in messages.
     */
    private String getComponentFullNameForMessage() {
        return component != null ? component.getName() :
            nodeName != null ?
                getComponentFullNameWithNode() :
                getComponentFullName();
    }

    private String getComponentActualName() {
        return ModeratorUtils.makeComponentFullName(getActualNodeName(), getComponentType(), getComponentName());
    }

    String getNotAvailableMessage() {
        return "Resource '" + getComponentFullNameForMessage() + "' is not available.";
    }


    @Override
    public long getRequestTimeout() {
        return requestTimeout;
    }

    @Override
    public void setRequestTimeout(long requestTimeout) {
        this.requestTimeout = requestTimeout;
    }

    @Override
    public boolean autoSwitching() {
        return autoSwitching;
    }

    @Override
    public SLResponse invokeLanguageRequest(SLStatement statement)
        throws FabricComponentAccessorException {
        return invokeLanguageRequest(statement, requestTimeout);
    }

    @Override
    public SLResponse invokeLanguageRequest(SLStatement statement,
                                            long timeout)
        throws FabricComponentAccessorException {
        return SLRequestRaiser.invokeLanguageRequest(this, statement, timeout);
    }

    @Override
    public SLResponse invokeLanguageRequest(String statement)
        throws FabricComponentAccessorException {
        return invokeLanguageRequest(statement, requestTimeout);
    }

    @Override
    public SLResponse invokeLanguageRequest(String statement,
                                            long timeout)
        throws FabricComponentAccessorException {
        return SLRequestRaiser.invokeLanguageRequest(this, statement, timeout);
    }

    @Override
    public SLResponse invokeInterruptRequest(String command)
        throws FabricComponentAccessorException {
        return SLRequestRaiser.invokeInterruptRequest(this,
                                                      command,
                                                      10000L);
    }

    @Override
    public SLResponse invokeCompleteRequest(String command)
        throws FabricComponentAccessorException {
        return invokeCompleteRequest(command, requestTimeout);
    }

    @Override
    public SLResponse invokeCompleteRequest(String command, long timeout)
        throws FabricComponentAccessorException {
        return SLRequestRaiser.invokeCompleteRequest(this, command, timeout);
    }

    /**
     * Invokes request and returns reply.
     *
     * @param eventId   event ID
     * @param wrapper   object to wrap
     * @param timeout   timeout for 'request-reply' transaction
     * @return SLResponse instance
     * @throws FabricComponentAccessorException if an error occurs
     */
    SLResponse invokeRequest(String eventId, Object wrapper, long timeout)
        throws FabricComponentAccessorException {

        checkOpened();

        return SLRequestRaiser.invokeRequest(this, eventId, wrapper, timeout);
    }

    /**
     * Changes interruptUnderlyingRequestOnTimeout flag. Triggers request to change
     * corresponding flag in session.
     *
     * @param isInterruptUnderlyingRequestOnTimeout The new flag value to set.
     * @return SLResponse instance returned by runtime.
     * @throws FabricComponentAccessorException on any error.
     */
    public SLResponse setInterruptUnderlyingRequestOnTimeout(boolean isInterruptUnderlyingRequestOnTimeout)
        throws FabricComponentAccessorException {
        return SLRequestRaiser.setInterruptUnderlyingRequestOnTimeout(this,
                                                                      isInterruptUnderlyingRequestOnTimeout,
                                                                      requestTimeout);
    }


    @Override
    public ImmutableEventDatagram raiseSystemRequest(ImmutableEventDatagram request,
                                                     long timeout)
        throws Exception {

        // Restore broken session if possible.

        synchronized (this) {
            if (!isAvailable()) {
                // Tries lazily to restore a dropped session before each request. On failure it
                // logs and falls through to checkAvailable, which raises
                // UNAVAILABLE_RESOURCE_ACCESSED and throws 6023.
                doEstablishSession(true);
            }
        }

        // Access through dispatcher.

        checkAvailable();

        return owningComponent.dispatcher.raiseSystemRequest(session, request, timeout);
    }

    /**
     * Checks that component is available and underlying session
     * object is not null.
     *
     * @throws FabricComponentAccessorException if session is not available.
     */
    void checkAvailable() throws FabricComponentAccessorException {
        if (isAvailable() && session != null) {
            return;
        }

        // Let owner know about the situation.

        raiseAdvisory(FabricComponentAccessorState.UNAVAILABLE_RESOURCE_ACCESSED, false);

        // Throw exception

        throw new FabricComponentAccessorException(6023,
                                                   getNotAvailableMessage());
    }


    @Override
    public void setStateListener(FabricComponentAccessorStateListener listener) {
        setStateListener(listener, DEFAULT_LISTENER_TIMEOUT);
    }

    @Override
    public synchronized void setStateListener(FabricComponentAccessorStateListener listener, long repeatInterval) {

        // The repeat interval is given in seconds and stored in milliseconds. For example, the
        // default 5 * 60 * 1000 is multiplied again here to 300,000,000 ms, and an interval of 0
        // or less disables the timer.
        repeatInterval *= 1000;

        // A new timer is made only when the listener or the interval changes, so calling this
        // again with the same arguments keeps the running timer.
        if (stateListener != listener || stateListenerRepeatInterval != repeatInterval) {
            stateListener = listener;
            stateListenerRepeatInterval = repeatInterval;

            destroyStateListenerTimer();

            if (listener != null) {
                hasStateListener = true;

                createStateListenerTimer();
            } else {
                hasStateListener = false;
            }
        }
    }

    private void createStateListenerTimer() {

        // There is never more than one timer per accessor. A nonpositive interval means the
        // listener is notified but there are no periodic retries.
        if (stateListenerTimer == null && stateListenerRepeatInterval > 0) {
            try {
                stateListenerTimer =
                    FabricTimerManager.getInstance().createTimer(STATE_LISTENER_TIMER_GROUP,
                                                                 accessorName,
                                                                 new AbstractFabricTimerTask() {
                                                                     @Override
                                                                     public void execute(FabricTimer timer) {
                                                                         // Locks the accessor, like every other path that
                                                                         // establishes a session, so a timer retry cannot run
                                                                         // in parallel with resync or an advisory-driven
                                                                         // reconnect.
                                                                         synchronized (AbstractComponentAccessor.this) {
                                                                             try {
                                                                                 if (!isAvailable()) {
                                                                                     establishSession(true);
                                                                                 }

                                                                             } catch (FabricComponentAccessorException exception) {
                                                                                 logException(exception,
                                                                                              "Session re-establishing failed.");

                                                                                 onResourceUnavailable();

                                                                                 // Invoke state listener's method.

                                                                                 stateListener.onResourceUnavailable(
                                                                                     AbstractComponentAccessor.this);
                                                                             }
                                                                         }
                                                                     }
                                                                 }, stateListenerRepeatInterval, -1);

                stateListenerTimer.start();
            } catch (FabricTimerException exception) {
                logException(exception, "Creating state listener timer failed.");
            }
        }
    }

    private void destroyStateListenerTimer() {
        if (stateListenerTimer != null) {
            stateListenerTimer.stop();

            stateListenerTimer = null;
        }
    }

    @Override
    public boolean hasStateListener() {
        return hasStateListener;
    }

    private void onResourceUnavailable() {
        // Avoids raising repeated UNAVAILABLE advisories while retries keep failing. The state
        // stays RESOURCE_UNAVAILABLE until a recovery changes it.
        if (state != FabricComponentAccessorState.RESOURCE_UNAVAILABLE) {
            raiseAdvisory(FabricComponentAccessorState.RESOURCE_UNAVAILABLE, true);
        }
    }

    /**
     * Raises advisory event with current state.
     *
     * @param state    new state.
     * @param setState if {@code true} set state.
     */
    private void raiseAdvisory(FabricComponentAccessorState state, boolean setState) {
        try {
            if (setState) {
                this.state = state;
            }

            // Without a dispatcher no advisory is sent. The state is still updated when setState
            // is true.
            if (owningComponent.dispatcher != null) {
                FabricComponentAccessorAdvisory advisory =
                    new FabricComponentAccessorAdvisory(getName(),
                                                        getComponentFullNameForMessage(),
                                                        owningComponent.getOwnerName(),
                                                        state);

                owningComponent.dispatcher.raiseSystemAdvisory(advisory, EventScope.INHERITED);
            }
        } catch (Exception exception) {
            logException(exception);
        }
    }


    @Override
    public List<String> listBoundEventIds() {
        return null;
    }

    /**
     * Unsupported operation.
     */
    @Override
    public boolean hasSinkEvents() {
        throw new UnsupportedOperationException("Operation is not supported.");
    }

    /**
     * Unsupported operation.
     */
    @Override
    public List<String> listSinkEvents() {
        throw new UnsupportedOperationException("Operation is not supported.");
    }

    @Override
    public boolean existsActionableEvent(String eventId) {
        throw new UnsupportedOperationException("Operation is not supported.");
    }

    @Override
    public boolean hasActionableEvents() {
        throw new UnsupportedOperationException("Operation is not supported.");
    }

    @Override
    public List<String> listActionableEvents() {
        throw new UnsupportedOperationException("Operation is not supported.");
    }

    @Override
    public void compileEventTrigger(String triggerName)
        throws EventTriggerCompileException,
               IllegalTriggerStateException {
        throw new UnsupportedOperationException("Operation is not supported.");
    }

    @Override
    public void disableEventTrigger(String triggerName)
        throws ServiceConfigurationException {
        throw new UnsupportedOperationException("Operation is not supported.");
    }

    @Override
    public void enableEventTrigger(String triggerName)
        throws ServiceConfigurationException {
        throw new UnsupportedOperationException("Operation is not supported.");
    }

    @Override
    public EventTriggerDefinition getEventTriggerDefinition(String triggerName)
        throws ServiceConfigurationException {
        throw new UnsupportedOperationException("Operation is not supported.");
    }

    @Override
    public void removeAllEventTriggers()
        throws ServiceConfigurationException,
               IllegalTriggerStateException {
        throw new UnsupportedOperationException("Operation is not supported.");
    }

    @Override
    public void removeEventTrigger(String triggerName)
        throws ServiceConfigurationException {
        throw new UnsupportedOperationException("Operation is not supported.");
    }

    @Override
    public boolean existsEventTrigger(String triggerName) {
        throw new UnsupportedOperationException("Operation is not supported.");
    }

    @Override
    public List<EventTriggerDefinition> getEventTriggerDefinitions() {
        throw new UnsupportedOperationException("Operation is not supported.");
    }

    @Override
    public boolean hasEventTriggers() {
        throw new UnsupportedOperationException("Operation is not supported.");
    }

    @Override
    public List<String> listEventTriggers() {
        throw new UnsupportedOperationException("Operation is not supported.");
    }

    @Override
    public String getLastError(String triggerName) {
        throw new UnsupportedOperationException("Operation is not supported.");
    }

    @Override
    public TriggerActionTime getTriggerActionTime(String triggerName) {
        throw new UnsupportedOperationException("Operation is not supported.");
    }

    @Override
    public EventTriggerState getTriggerState(String triggerName) {
        throw new UnsupportedOperationException("Operation is not supported.");
    }

    @Override
    public void addEventTrigger(String triggerSyntax)
        throws ServiceConfigurationException {
        throw new UnsupportedOperationException("Operation is not supported.");
    }

    @Override
    public void alterEventTrigger(String triggerSyntax)
        throws ServiceConfigurationException {
        throw new UnsupportedOperationException("Operation is not supported.");
    }

    @Override
    public String getEventTriggerSyntax(String triggerName)
        throws ServiceConfigurationException {
        throw new UnsupportedOperationException("Operation is not supported.");
    }

    @Override
    public EventTriggerData getEventTriggerData(String triggerName)
        throws ServiceConfigurationException {
        throw new UnsupportedOperationException("Operation is not supported.");
    }

    @Override
    public boolean isEventTriggerAutoEnable(String triggerName)
        throws IllegalTriggerStateException {
        throw new UnsupportedOperationException("Operation is not supported.");
    }

    @Override
    public void setEventTriggerAutoEnable(String triggerName,
                                          boolean autoEnable)
        throws IllegalTriggerStateException,
               ServiceConfigurationException {
        throw new UnsupportedOperationException("Operation is not supported.");
    }

    @Override
    public String toString() {
        return super.toString() + " (" +
                   (getActualNodeName() != null ?
                        ModeratorUtils
                            .makeComponentFullName(getActualNodeName(), componentType, componentName) :
                        getComponentFullNameWithNode()) +
                   ", " + getSessionName() + ")";
    }

    /**
     * Raises open SessionRequest for activator.
     *
     * @return SessionResponse
     * @throws FabricComponentAccessorException if an error occurs
     */
    SessionResponse raiseOpenRequestForActivator() throws FabricComponentAccessorException {
        SLSessionMFSession mfSession = slSession != null ? slSession.mfSession : null;

        return doRaiseSessionRequest(SessionRequest.createOpenRequest(owningComponent.getFullName(),
                                                                      "Activator$" + accessorName,
                                                                      owningComponent.getOwnerName(),
                                                                      !node.isLocal(),
                                                                      false,
                                                                      getSLSessionName(),
                                                                      mfSession != null ? mfSession
                                                                                                .getSLSessionData() :
                                                                      new SLSessionDataImpl()));
    }

    /**
     * Raises close SessionRequest for activator.
     *
     * @param sessionName session name
     * @throws FabricComponentAccessorException if an error occurs
     */
    void raiseCloseRequestForActivator(String sessionName) throws FabricComponentAccessorException {
        doRaiseSessionRequest(SessionRequest.createCloseRequest(owningComponent.getFullName(),
                                                                sessionName,
                                                                false,
                                                                getSLSessionName()));
    }

    /**
     * Checks if {@code fabricNode} has the same cluster as Accessor.
     */
    private boolean matchesCluster(FabricNodeReference fabricNode) {
        return fabricNode != null &&
                   getComponentAddress().getNodeAddress().matchesCluster(fabricNode.getFabricAddress());
    }

    /**
     * Prints metadata to string. Used for debug logging.
     */
    String printMetadata() {
        return "Node: " + printNode() + ", component: " + component + ", sessionManager: " + sessionManager;
    }

    /**
     * Prints a node reference. Used for debug logging.
     */
    String printNode() {
        return node != null ? ((FabricNode) node).getFullPrintName() : null;
    }

    void logException(Throwable exception) {
        Trace.logException(this, exception, true);
    }

    void logException(Throwable exception, String message) {
        logException(exception);

        logError(message);
    }

    void logError(String message) {
        Trace.logError(this, getName() + ": " + message);
    }

    void logInfo(String message) {
        Trace.logInfo(this, getName() + ": " + message);
    }

    void logDebug(String message) {
        // Falls back to the AccessorDebug channel when debug logging is off for this class.
        if (!Trace.logDebug(this, getName() + ": " + message)) {
            logDeepDebug(message);
        }
    }

    void logDeepDebug(String message) {
        Trace.logDebug(AccessorDebug.class, getName() + ": " + message);
    }

    void logWarning(String message) {
        logInfo("WARNING: " + message);
    }
}
