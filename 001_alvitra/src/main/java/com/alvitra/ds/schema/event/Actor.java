/*
 * Runs a compiled RPL statement in response to incoming events. One consumer is subscribed per
 * entry, and events are gathered into an event set until a completion, batch or time-window
 * condition is met. onEvent adds each event under MUTEX and calls invoke. invoke checks the
 * condition, swaps in a fresh event set, binds the collected events to the argument expressions by
 * entry position, and runs the statement on the old set's session. That run happens inline, on a
 * new thread or on a worker pool, depending on workerPoolSize. enable and disable build and tear
 * down consumers, sessions, pools and timers, and recompileActor re-parses the stored definition.
 * getSQL and getPrettyPrintedSQL rebuild the CREATE ACTOR text from the current settings.
 */
package com.alvitra.ds.schema.event;

import com.alvitra.Trace;
import com.alvitra.ds.AbstractDataspace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.DataspaceStoreManager;
import com.alvitra.ds.NameManager.ObjectName;
import com.alvitra.ds.core.DataspaceStoreState;
import org.hsqldb.lib.OrderedHashSet;
import com.alvitra.ds.navigator.RowSetNavigatorClient;
import com.alvitra.ds.parser.ParserCommand;
import com.alvitra.ds.parser.Scanner;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.parser.statement.StatementRplExec;
import com.alvitra.ds.parser.statement.StatementSchema;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.result.ResultMetaData;
import com.alvitra.ds.rights.Grantee;
import com.alvitra.ds.schema.RplSchemaObject;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.SemanticTypeAndPrototypeSchemaObjectsCache;
import com.alvitra.ds.schema.collection.qspace.equeue.EventQueueCollection;
import com.alvitra.ds.schema.procedure.RoutineSchema;
import com.alvitra.ds.schema.procedure.RplScript;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.state.DataspaceStateHolder;
import com.alvitra.ds.types.OtherTypeWrapper;
import com.alvitra.ds.types.Type;
import com.alvitra.ds.utils.SourceEventFlowData;
import com.alvitra.ds.utils.SqlUtils;
import com.alvitra.lib.concurrent.FabricThread;
import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.lib.concurrent.FabricThreadPool;
import com.alvitra.lib.concurrent.ThreadPoolType;
import com.alvitra.lib.filter.FilterFormatException;
import com.alvitra.lib.filter.FilterUtils;
import com.alvitra.lib.timer.AbstractFabricTimerTask;
import com.alvitra.lib.timer.FabricTimer;
import com.alvitra.lib.timer.FabricTimerManager;
import com.alvitra.lib.timer.FabricTimerState;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.lib.utils.Utils;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sef.EventAsyncConsumer;
import com.alvitra.sef.EventConsumer;
import com.alvitra.sef.FabricEventListener;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.EventFlowEntity;
import com.alvitra.service.osf.config.ActiveEvent;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Main class for event actor.
 * Compared to regular RPL routines consumes events.
 */


public class Actor implements SchemaObject, FabricEventListener, RplSchemaObject, SourceEventFlowData {

    /**
     * Timer group for time-window timers. The timer name is the actor name plus "TimeWindow", so
     * each actor name has at most one such timer in this group.
     */
    public static final String ACTOR_TIMER = "ActorTimer";
    /**
     * Default depth limit for async consumers. getSQL emits a DEPTH clause only when maxQueueDepth
     * differs from this value.
     */
    public static final int DEFAULT_ASYNC_QUEUE_DEPTH = 300000;
    private int maxQueueDepth = DEFAULT_ASYNC_QUEUE_DEPTH;

    /**
     * Chooses the EventSet subclass in initEventSet. MRE keeps the latest event per ID, LRE keeps
     * the first, and COMPLETE pushes events into queue collections while tracking which IDs have
     * arrived. A null type means AnyEventSet.
     */
    public enum EventSetType {
        MRE,
        LRE,
        COMPLETE
    }

    /**
     * BATCH fires once the set holds windowSize events. TIME starts a timer on the first event of
     * a set and fires when that timer expires. A null window type fires as soon as the set reports
     * isComplete.
     */
    public enum WindowType {
        TIME,
        BATCH
    }

    /**
     * One subscription: the event ID, an optional selector that is passed to the consumer and
     * written as a WHEN clause, and an alias written after AS. The entry's position in the list is
     * also its argument index and its bit index.
     */
    public static class ActorEntry {

        String eventId;
        String selector;
        ObjectName alias;


        public ActorEntry(String eventId, String selector, ObjectName alias) {

            this.eventId = eventId;
            this.selector = selector;
            this.alias = alias;
        }

        public String getEventId() {
            return eventId;
        }

        public ObjectName getAlias() {
            return alias;
        }

        public String getSelector() {
            return selector;
        }
    }



    /**
     * Accumulates the events for one firing and owns the session the statement runs on. The
     * session is acquired by initSession when the set is created and released by closeSession
     * after the processor runs.
     */
    abstract private class EventSet {


        Session eventSetSession;

        abstract void add(ImmutableEventDatagram event);

        abstract ImmutableEventDatagram get(String eventId);

        /**
         * By default any single event completes the set, so with no window an AnyEventSet fires on
         * every event.
         */
        boolean isComplete() {

            return true;
        }

        abstract long getSize();

        void initSession() {

            // With parallel workers, a permit is taken before a pooled session is borrowed, which
            // caps the number of sets holding sessions at workerPoolSize. If the wait is
            // interrupted, the method returns and eventSetSession stays null.
            if (semaphore != null) {
                try {
                    semaphore.acquire();
                } catch (InterruptedException error) {

                    return;
                }

            }

            // Negative pool size: all sets share one session, created lazily under a lock on the
            // Actor class, which is shared by every actor instance. Zero: each set gets its own
            // session. Positive: a session is borrowed from the pre-filled queue.
            if (workerPoolSize < 0) {

                // Reuse the same single-threaded session
                if (session == null) {

                    synchronized (Actor.class) {

                        if (session == null)
                            session = dataspace.createSession();
                    }
                }

                eventSetSession = session;
            } else if (workerPoolSize == 0) {

                eventSetSession = dataspace.createSession();
            } else {

                // remove throws if the queue is empty. The semaphore has exactly as many permits
                // as the queue has sessions, which keeps the queue non-empty here.
                eventSetSession = sessions.remove();
            }
        }

        /**
         * Zero pool size closes the per-set session. A positive size returns the session to the
         * queue before releasing the permit, so the next waiting initSession finds a session
         * available. With a negative size the shared session stays open until disable.
         */
        void closeSession() {

            if (workerPoolSize == 0) {

                eventSetSession.close();
                eventSetSession = null;
            } else if (workerPoolSize > 0){

                sessions.add(eventSetSession);

                if (semaphore != null) semaphore.release();
            }
        }
    }


    /**
     * Holds only the most recently added event; each add replaces the previous one.
     */
    private class AnyEventSet extends EventSet {


        ImmutableEventDatagram event;

        void add(ImmutableEventDatagram event) {

            this.event = event;
        }

        ImmutableEventDatagram get(String eventId) {

            try {

                if (event == null) return null;

                // The requested ID is matched as a filter pattern against the stored event's ID. A
                // malformed pattern gives null instead of throwing.
                if (!FilterUtils.matches(event.getEventId(), eventId)) return null;

                return event;
            } catch (FilterFormatException error) {

                return null;
            }
        }

        long getSize() {

            return (event != null ? 1 : 0);
        }
    }


    /**
     * Events are keyed by event ID. size counts every add, while completeness compares the number
     * of distinct cached IDs with the number of entries. Example: with entries A and B, events A,
     * A, B give 2 cached IDs (complete) and size 3.
     */
    private abstract class CacheEventSet extends EventSet {


        long size = 0;

        Map<String, ImmutableEventDatagram> eventCache = new HashMap<>();

        ImmutableEventDatagram get(String eventId) {

            return eventCache.get(eventId);
        }

        boolean isComplete() {

            return eventCache.size() == events.size();
        }

        long getSize() {

            return size;
        }
    }


    private class MreEventSet extends CacheEventSet {

        /**
         * Overwrites, so the latest event per ID is the one bound to the statement.
         */
        void add(ImmutableEventDatagram event) {

            eventCache.put(event.getEventId(), event);
            ++size;
        }
    }


    private class LreEventSet extends CacheEventSet {

        void add(ImmutableEventDatagram event) {

            // Only the first event per ID is kept; later ones with the same ID only raise size.
            if (!eventCache.containsKey(event.getEventId())) {

                eventCache.put(event.getEventId(), event);
            }

            ++size;
        }
    }


    /**
     * Starts with one set bit per entry index. Each event is appended to its ID's queue collection
     * and clears its bit, and the set is complete once every bit is clear. get returns null, so
     * the processor binds null to every argument and the events reach the statement only through
     * the queue collections.
     */
    private class CompleteEventSet extends EventSet {


        long size = 0;

        BitSet bitSet = new BitSet();

        CompleteEventSet() {

            for (int i = 0; i < events.size(); ++i) {

                bitSet.set(i);
            }
        }

        void add(ImmutableEventDatagram event) {

            // Expects eventQueues and eventIdToIndex to hold an entry for every event ID the
            // consumers deliver. The event is written with this set's own session.
            EventQueueCollection collection = eventQueues.get(event.getEventId());
            collection.add(eventSetSession, event);

            int index = eventIdToIndex.get(event.getEventId());
            bitSet.clear(index);

            ++size;
        }

        ImmutableEventDatagram get(String eventId) {

            return null;
        }

        boolean isComplete() {

            return bitSet.isEmpty();
        }

        long getSize() {

            return size;
        }
    }


    protected DataspaceStore store = null;
    protected AbstractDataspace dataspace = null;
    protected ObjectName name = null;
    /**
     * Records the requested state even when enabling cannot finish. recompileActor uses it to
     * enable after recompiling, and getSQL uses it to emit ENABLE.
     */
    protected boolean shouldBeEnabled = false;
    protected boolean enabled = false;
    protected boolean async = true;

    protected EventSetType eventSetType = null;
    protected EventScope eventScope = EventScope.INHERITED;
    protected WindowType windowType = null;
    protected long windowSize = 0;
    protected TimeUnit timeWindowUnit = null;
    protected ThreadPoolType workerPoolType = null;
    /**
     * -1 runs the statement on the delivering thread with one shared session, 0 starts a new
     * thread per fired set, and a positive value uses a fixed pool with that many pooled sessions.
     */
    protected int workerPoolSize = -1;
    /**
     * -1 turns off the pool-size warning logged in invoke.
     */
    protected int workerNotifyThreshold = -1;
    protected FabricThreadPool threadPool = null;
    protected List<FabricThread<?>> executors = null;

    protected List<ActorEntry> events = null;
    protected RplScript routine = null;
    protected StatementRplExec stat = null;
    protected Expression[] arguments = null;
    protected FabricTimer timer = null;
    /**
     * The set currently being filled. invoke replaces it through initEventSet each time it fires,
     * and disable sets it to null.
     */
    protected EventSet eventSet = null;
    protected List<EventConsumer> eventConsumers = new ArrayList<>();

    Map<String, EventQueueCollection> eventQueues = null;
    /**
     * Event ID to entry position, filled by setActorEntries. If two entries share an ID, the later
     * position wins.
     */
    Map<String, Integer> eventIdToIndex = new HashMap<>();
    protected boolean isAutoEnable = false;
    /**
     * Guards adding to eventSet and replacing it. Both onEvent and the timer-driven invoke lock on
     * it.
     */
    Object MUTEX = new Object();
    Session session = null;
    Queue<Session> sessions = null;
    Semaphore semaphore = null;
    /**
     * Raw body text, used by getSQL when the routine has no compiled statement.
     */
    String rpl = null;

    /**
     * Holds the suspect/invalid state and the last execution error. It is replaced with a fresh
     * holder on a successful recompile.
     */
    private DataspaceStateHolder stateHolder = new DataspaceStateHolder();

    public Actor(DataspaceStore store, ObjectName name) {

        this.store = store;
        this.name = name;
        // The owning dataspace is the schema named in the object name, looked up through the
        // store's schema manager.
        this.dataspace = (AbstractDataspace) store.schemaManager.findSchema(name.schema.name);
    }

    public void setEventSetType(EventSetType eventSetType) {

        this.eventSetType = eventSetType;
    }

    public void setActorEntries(List<ActorEntry> entries) {

        this.events = entries;

        // Starts at -1 and is pre-incremented, so entries [A, B, C] map to 0, 1 and 2. Existing
        // map entries are not cleared first.
        int index = -1;

        for (ActorEntry entry: events) {

            eventIdToIndex.put(entry.getEventId(), ++index);
        }
    }

    public void setRoutine(RplScript routine) {
        // Installing a non-null routine while the actor is suspect resets the state holder, which
        // clears the suspect state.
        if (routine != null && isInvalid())
            stateHolder = new DataspaceStateHolder();

        this.routine = routine;
    }

    public void setStatement(StatementRplExec stat) {

        this.stat = stat;
    }

    public StatementRplExec getStatement() {

        return stat;
    }

    public void setArguments(Expression[] arguments) {

        this.arguments = arguments;
    }

    public Map<String, EventQueueCollection> getEventQueues() {

        return eventQueues;
    }

    public void setAutoEnable(boolean value) { isAutoEnable = value;}

    public boolean isAutoEnable() { return isAutoEnable;}

    public EventScope getEventScope() {

        return eventScope;
    }

    public void setEventScope(EventScope eventScope) {

        this.eventScope = eventScope;
    }

    public void setWindow(WindowType type, long size, TimeUnit timeWindowUnit) {

        windowType = type;
        windowSize = size;
        this.timeWindowUnit = timeWindowUnit;
    }

    public void setParallelWorkers(ThreadPoolType poolType, int poolSize, int threshold) {

        workerPoolType = poolType;
        workerPoolSize = poolSize;
        workerNotifyThreshold = threshold;
    }

    public void setAsync(boolean value) { async = value; }

    public boolean isAsync() { return async; }

    public void setEventQueues(Map<String, EventQueueCollection> queues) {

        eventQueues = queues;
    }

    public boolean isEnabled() {

        return enabled;
    }

    public boolean isInvalid() {

        return stateHolder.isSuspectState();
    }

    public List<ActorEntry> getActorEntries() {

        return events;
    }

    public StatementRplExec getRoutineStatement() {

        return stat;
    }

    public Expression[] getArguments() {

        return arguments;
    }

    public EventSetType getEventSetType() {

        return eventSetType;
    }

    public RplScript getRoutine() {

        return routine;
    }

    public void setRpl(String rpl) {

        this.rpl = rpl;
    }

    /**
     * Destroys each event queue collection, drops its base table through the schema manager using
     * the given session, then empties the map.
     */
    public void dropTempStructures(Session session) {

        if (eventQueues != null && eventQueues != null) {

            for (EventQueueCollection eventQueue : eventQueues.values()) {
                eventQueue.destroy(null);
                session.dataspaceStore.schemaManager.dropTableOrView(session, eventQueue.getBaseTable(), false,
                        false);
            }

            eventQueues.clear();
        }

    }

    public void recompileActor(Session session) {

        recompileActorInternal(session);

        // After recompiling, the previous enabled state is restored. An already enabled actor just
        // opens the new routine against itself, while one that was only requested goes through the
        // full enable.
        if (shouldBeEnabled || enabled) {

            if (enabled) {

                if (routine != null) {

                    routine.open(session, this);
                }
            } else {

                enableInternal(session);
            }
        }
    }

    /**
     * Reloads the stored definition, parses it in the actor's own schema, and reads the routine,
     * exec statement, argument expressions and queue map from positions 4 to 7 of the parsed
     * statement's arguments. A null parse result leaves everything unchanged. Any exception is
     * logged and marks the actor suspect with a syntax cause.
     */
    public void recompileActorInternal(Session session) {

        try {
            String sql = session.dataspaceStore.schemaManager.loadObjectDefinition(session, this);

            Statement newActor = (Statement) RoutineSchema.executeInDataspace(session, getObjectName().schema, s -> {
                ParserCommand parser = new ParserCommand(s, new Scanner(sql));
                return parser.compileStatement(0);
            });

            if (newActor == null) return;

            Object[] arguments = ((StatementSchema) newActor).arguments;
            RplScript newRoutine = (RplScript) arguments[4];
            StatementRplExec stat = (StatementRplExec) arguments[5];
            Expression[] actorArguments = (Expression[]) arguments[6];
            Map<String, EventQueueCollection> eventQueues = (Map<String, EventQueueCollection>) arguments[7];

            // The old routine is closed before the new one resolves its references and is
            // installed.
            if (routine != null) routine.close();
            if (newRoutine != null) newRoutine.resolveReferences(session);
            setRoutine(newRoutine);
            setStatement(stat);
            setArguments(actorArguments);
            // Queues are replaced only when the parse produced them; otherwise the existing
            // collections are kept.
            if (eventQueues != null) setEventQueues(eventQueues);

            session.dataspaceStore.schemaManager.replaceReferences(this, this);
            // Suspect state is cleared only after every preceding step has succeeded.
            stateHolder = new DataspaceStateHolder(); /* Clean status info */

        } catch (Exception error) {
            Trace.logError(this, "Unable to recompile object. " + Utils.formatExceptionWithUnrepeatedCauses(error));

            stateHolder.setSuspectState(
                    DataspaceStateHolder.syntax, error
            );
        }
    }

    /**
     * The request is recorded first. A suspect actor is recompiled, and enabling stops if it is
     * still suspect. A valid actor that is already enabled returns early, so consumers are not
     * created twice.
     */
    public void enable(Session session) {

        shouldBeEnabled = true;

        if (isInvalid()) {
            recompileActorInternal(session);
            if (stateHolder.isSuspectState())
                return;
        }
        else {
            if (enabled) return;
        }

        enableInternal(session);
    }
    /**
     * The routine is opened and pools and sessions are prepared before initEventSet, because
     * initSession needs the semaphore and session queue. The event set exists before any consumer
     * is created, because onEvent dereferences eventSet. A null routine returns and leaves enabled
     * false.
     */
    private void enableInternal(Session session) {

        if (routine == null) return;

        routine.open(session, this);

        if (workerPoolSize > 0) {

            threadPool = FabricThreadManager.getInstance().createThreadPool(workerPoolType,
                    "DSYS:Event.Actor:EventSetProcessor", "Process completed event sets.", workerPoolSize);


            // One permit per pooled session created below.
            semaphore = new Semaphore(workerPoolSize);

            sessions = new LinkedList<>();

            for (int i = 0; i < workerPoolSize; ++i) {

                Session tempSession = dataspace.createSession();
                sessions.add(tempSession);
            }
        }
        else if (workerPoolSize == 0) {

            executors = new ArrayList<>();
        }

        initEventSet();

        // Numbers the consumer names from 1. For example, an actor named X with two entries gets
        // X_LISTENER_1 and X_LISTENER_2.
        int counter = 0;

        for (ActorEntry entry: events) {

            try {

                EventConsumer consumer;

                // Async consumers get the depth limit and must be started explicitly; sync
                // consumers are created without either.
                if (async) {
                    consumer = dataspace.createEventAsyncConsumer(
                            name.name + "_LISTENER_" + ++counter, this, entry.eventId, entry.selector, eventScope, false);
                    ((EventAsyncConsumer) consumer).setMaxDepth(maxQueueDepth);
                    ((EventAsyncConsumer) consumer).start();
                }
                else {
                    consumer = dataspace.createEventConsumer(
                            name.name + "_LISTENER_" + ++counter, this, entry.eventId, entry.selector, eventScope, false);
                }

                // Registers the consumer as a sink of the event flow for this actor entity.
                dataspace.addSinkEventFlow(
                        this.getEntity(),
                        this.getEntityName(),
                        consumer
                );

                eventConsumers.add(consumer);
            } catch (Exception error) {

                // A failure on any entry is logged and rethrown. Consumers created for earlier
                // entries stay in eventConsumers, and enabled stays false.
                Trace.logError(this, "Unable to initialize consumer for '" + entry.eventId + "' event ID. "
                        + error.getMessage());

                throw new DataspaceException("Unable to initialize consumer for '" + entry.eventId + "' event ID. "
                        + error.getMessage());
            }
        }

        // Set only after every entry has a consumer.
        enabled = true;
    }

    public void disable() {

        // The request flag is cleared even when the actor is not enabled, so a later recompile
        // will not re-enable it.
        shouldBeEnabled = false;

        if (!enabled) return;

        disableInternal();
    }

    /**
     * Consumers are torn down first so no new events arrive. Then come the timer, the pool and its
     * sessions, the executor threads, the current set's session and the shared session, and
     * finally the routine is closed.
     */
    private void disableInternal() {

        for (EventConsumer consumer: eventConsumers) {

            try {
                // Only async consumers are closed before being dropped. An error on one consumer
                // is logged and the loop continues with the next.
                if (consumer instanceof EventAsyncConsumer)
                    consumer.close();

                dataspace.dropConsumer(consumer.getName());
            } catch (Exception error) {

                Trace.logError(this, "Unable to drop consumer " + consumer.getName() + ". "
                        + error.getMessage());
            }
        }

        if (timer != null) {
            FabricTimerManager manager = FabricTimerManager.getInstance();
            try {
                // Only a started timer is cancelled, but the timer is dropped in every case.
                if (timer.getState() == FabricTimerState.STARTED)
                    timer.cancel();
                manager.dropTimer(timer.getGroup(), timer.getName());
            } catch (Exception ex) {
                Trace.logError(this, ex.getMessage());
            }
        }

        if (workerPoolSize > 0) {

            if (threadPool != null) threadPool.stop();

            if (sessions != null) {

                sessions.stream().filter(s -> s != null).forEach(s -> s.close());
                sessions.clear();
            }

        }

        if (executors != null) {

            executors.forEach(e -> e.interrupt());

            executors.clear();
        }

        if (eventSet != null) {

            if (eventSet.eventSetSession != null) {

                // The processor holds this same session's lock while it runs the statement, so
                // closing here waits for a running statement to finish.
                synchronized (eventSet.eventSetSession) {
                    eventSet.eventSetSession.close();
                    eventSet.eventSetSession = null;
                }
            }

            eventSet = null;
        }

        if (session != null) {

            synchronized (session) {
                session.close();
                session = null;
            }
        }

        if (routine != null) routine.close(this);

        eventConsumers.clear();

        enabled = false;
    }






    @Override
    public void compile(Session session, SchemaObject parentObject) {

        //do nothing
    }

    /**
     * Builds the set that matches eventSetType, or an AnyEventSet when the type is null, then
     * acquires its session. With a positive pool size, this can block until a worker returns a
     * session.
     */
    private void initEventSet() {

        if (eventSetType != null) {

            switch (eventSetType) {

                case MRE:

                    eventSet = new MreEventSet();
                    break;

                case LRE:

                    eventSet = new LreEventSet();
                    break;

                case COMPLETE:

                    eventSet = new CompleteEventSet();
                    break;
            }


        } else {


            eventSet = new AnyEventSet();
        }

        eventSet.initSession();
    }

    /**
     * Decides under MUTEX whether the current set should fire. If so, it installs a fresh set so
     * that later events go there, and runs the statement for the filled set. A suspect actor
     * throws before any of this.
     */
    private void invoke(boolean timeout) {

        if (isInvalid())
            throw new DataspaceException("Actor '" + getObjectName().getSchemaQualifiedStatementName()
                    + "' is invalid.");

        // Captured before the swap, so the processor uses the filled set and its session even
        // after eventSet points at the new one.
        final EventSet current = eventSet;

        synchronized (MUTEX) {

            if (windowType == null) {

                if (!eventSet.isComplete()) return;
            }
            else if (windowType == WindowType.BATCH) {

                // Example: with windowSize 3, events one and two return here and the third falls
                // through to fire.
                if (eventSet.getSize() < windowSize) return;
            }
            else if (windowType == WindowType.TIME) {

                // Event-driven calls never fire a time window. The first event of a set, when size
                // is 1, starts a timer for windowSize in the given unit, and later events just
                // accumulate. The timer's invoke(true) skips this block and fires whatever the set
                // holds. With windowSize 0 no timer is created.
                if (!timeout) {

                    if (current.getSize() == 1) {

                        FabricTimerManager manager = FabricTimerManager.getInstance();

                        if (windowSize > 0) {
                            try {

                                // Any earlier timer with the same name is dropped before a new one
                                // is created.
                                if (manager.existsTimer(ACTOR_TIMER, name.name + "TimeWindow"))
                                    manager.dropTimer(ACTOR_TIMER, name.name + "TimeWindow");

                                timer = manager.createTimer(ACTOR_TIMER, name.name + "TimeWindow",
                                        new TimeWindowTimerTask(),
                                        SqlUtils.getTimeIntervalInMillis(windowSize, timeWindowUnit),
                                        1);

                                timer.start();
                            } catch (Exception error) {

                                throw new DataspaceException("Unable to initialize timer for time window. "
                                        + error.getMessage());
                            }
                        }
                    }

                    return;

                }
            }

            // Installs the next set. The old set keeps its session for the processor below.
            initEventSet();
        }


        // Binds each entry's event to the argument at the same index, or null if the set has none.
        // currentEvent ends as the last non-null event in entry order. Example: with entries A and
        // B and only B present, arguments[0] is null, arguments[1] wraps B, and currentEvent is B.
        Runnable eventSetProcessor = new Runnable() {

            public void run() {

                Session eventSetSession = current.eventSetSession;

                try {

                    // Locking the session serializes statement runs on the shared session when
                    // workerPoolSize is negative, and coordinates with disable closing the
                    // session.
                    synchronized (eventSetSession) {

                        ImmutableEventDatagram currentEvent = null;

                        for (int i = 0; i < events.size(); ++i) {

                            ActorEntry entry = events.get(i);

                            ImmutableEventDatagram temp = current.get(entry.eventId);

                            if (temp != null) {

                                currentEvent = temp;
                                arguments[i].valueData = new OtherTypeWrapper(temp);
                            } else {

                                arguments[i].valueData = null;
                            }
                        }

                        // Gives the statement access to this actor, the event scope and the
                        // current event. These values are cleared again in finally.
                        eventSetSession.sessionContext.rplObject = Actor.this;
                        eventSetSession.sessionContext.eventScope = eventScope;
                        eventSetSession.sessionContext.rplBlockCurrentEvent = currentEvent;

                        Result result = eventSetSession.executeCompiledStatement(stat, new Object[0]);

                        // An error result records its exception message. A successful run resets
                        // the last error to an empty string.
                        if (result.isError()) {

                            if (result.getException() != null)
                                stateHolder.setLastError(result.getException().getMessage());
                        } else
                            stateHolder.setLastError("");
                    }
                }

                catch (Throwable error) {

                    stateHolder.setLastError(error.getMessage());
                    Trace.logException(this, error, true);
                }
                finally {

                    // The context is cleared before closeSession, which closes or returns the
                    // session according to the pool mode.
                    eventSetSession.sessionContext.rplObject = null;
                    eventSetSession.sessionContext.rplBlockCurrentEvent = null;
                    eventSetSession.sessionContext.eventScope = null;

                    current.closeSession();
                }
            }
        };

        // Negative runs inline on the caller's thread, zero starts a dedicated thread, and
        // positive queues the task on the pool.
        if (workerPoolSize < 0) {

            eventSetProcessor.run();
        }
        else {

            if (workerPoolSize == 0) {

                FabricThread<?> executor = FabricThreadManager.getInstance().createThread(
                        "DSYS:Event.Actor:EventSetProcessor", "Process completed event sets.", eventSetProcessor);

                executor.start();
            }
            else {

                // Once the pool's current thread count reaches the threshold, a warning is logged;
                // the task is still queued.
                if (workerNotifyThreshold != -1 && threadPool.getCurrentThreadsNumber() >= workerNotifyThreshold) {

                    Trace.logInfo(this, "WARNING: parallel workers amount for '" + name.name + "' event "
                            + "actor reached threshold.");
                }

                threadPool.addTask(eventSetProcessor);
            }
        }

    }

    /**
     * MUTEX is held across add and invoke, and the nested lock in invoke re-enters it. With a
     * negative pool size, the statement also runs on this thread while MUTEX is held, so events
     * are handled one at a time.
     */
    public void onEvent(ImmutableEventDatagram event)
            throws FabricEventException {

        synchronized (MUTEX) {

            eventSet.add(event);

            invoke(false);
        }
    }


    @Override
    public int getObjectType() {

        return 32;
    }

    @Override
    public ObjectName getObjectName() {

        return name;
    }

    @Override
    public ObjectName getSchemaName() {

        return name.schema;
    }

    @Override
    public ObjectName getCatalogName() {

        return store.getCatalogName();
    }

    @Override
    public Grantee getOwner() {

        return name.schema.owner;
    }

    /**
     * Combines the routine's references, or an empty set when there is no routine, with the event
     * prototype names from the entries.
     */
    @Override
    public OrderedHashSet getReferences() {

        OrderedHashSet references;

        if (routine != null) {

            references = routine.getReferences();
        } else {

            references = new OrderedHashSet();
        }

        references.addAll(getReferencesOnlyActor());

        return references;
    }

    public OrderedHashSet getReferencesOnlyActor() {

        OrderedHashSet references = new OrderedHashSet();

        for (ActorEntry event: events) {

            // One prototype object name per entry's event ID, created or fetched from the cache.
            references.add(SemanticTypeAndPrototypeSchemaObjectsCache.createOrGetEventPrototypeObjectName(event.eventId));
        }

        return references;
    }

    @Override
    public OrderedHashSet getComponents() {

        return new OrderedHashSet();
    }

    @Override
    public long getChangeTimestamp() {

        return 0;
    }

    @Override
    public String getSQLInSchema(String schemaName) {

        return getSQL(name.getSchemaQualifiedStatementName(schemaName));
    }

    @Override
    public String getSQL() {

        return getSQL(name.getSchemaQualifiedStatementName());
    }

    /**
     * Rebuilds the definition clause by clause. Example: an async actor S.A with one entry E
     * aliased X and no set type gives "CREATE ACTOR S.A ON [E] AS [X] FOR ANY EVENT AS body".
     * SCOPE, WORKERS, DEPTH and ENABLE are added only when they differ from their defaults or are
     * requested.
     */
    @Override
    public String getSQL(String name) {

        StringBuilder buffer = new StringBuilder();

        buffer.append("CREATE").append(' ');

        if (!async) {

            buffer.append("SYNC").append(' ');
        }

        buffer.append("ACTOR").append(' ');
        buffer.append(name).append(' ');
        buffer.append("ON").append(' ');

        boolean  first = true;

        for (ActorEntry entry: events) {

            if (!first) {

                buffer.append(",");
            } else {

                first = false;
            }

            buffer.append("[").append(entry.eventId).append("]");
            buffer.append(' ').append("AS").append(' ');
            buffer.append("[").append(entry.alias.name).append("]");

            if (entry.selector != null) {

                buffer.append(' ').append("WHEN").append("(");
                buffer.append(entry.selector).append(")");
            }
        }

        buffer.append(' ');

        if (eventSetType != null) {
            buffer.append("FOR").append(' ').append(eventSetType.name()).append(' ');
            buffer.append("EVENT").append(' ').append("SET");
            buffer.append(' ');

            if (windowType != null) {

                buffer.append(windowType.name()).append(' ').append("WINDOW").append(' ');
                buffer.append(windowSize);

                // A time unit is written only for TIME windows.
                if (windowType == WindowType.TIME && timeWindowUnit != null) {

                    buffer.append(' ');
                    SqlUtils.timeUnitToString(buffer, timeWindowUnit);

                }

                buffer.append(' ');
            }
        } else {

            buffer.append("FOR").append(' ').append("ANY").append(' ').append("EVENT");
            buffer.append(' ');
        }

        if (eventScope != EventScope.INHERITED) {

            buffer.append("EVENT").append(' ').append("SCOPE").append(' ').append(eventScope.name());
            buffer.append(' ');
        }

        if (workerPoolSize >= 0) {

            if (workerPoolType != null) buffer.append(workerPoolType.name()).append(' ');

            buffer.append("PARALLEL").append(' ').append("WORKERS").append(' ');
            buffer.append(workerPoolSize).append(' ');

            // The threshold is written only when it is positive; -1 and 0 are left out.
            if (workerNotifyThreshold > 0) {

                buffer.append("NOTIFY").append(' ').append("THRESHOLD").append(' ');
                buffer.append(workerNotifyThreshold).append(' ');
            }
        }
        
        if (maxQueueDepth != DEFAULT_ASYNC_QUEUE_DEPTH) {
        	buffer.append("DEPTH").append(' ').append(maxQueueDepth).append(' ');
        }

        // Uses the compiled routine's SQL when available, otherwise the stored rpl text.
        if (routine != null && routine.statement != null) {
            buffer.append("AS").append(' ');

            buffer.append(routine.statement.getSQL());
        } else {
            buffer.append("AS").append(' ');

            buffer.append(rpl);
        }

        if (isAutoEnable() || shouldBeEnabled) { buffer.append(" ").append("ENABLE"); }

        return buffer.toString();
    }

    /**
     * A readable form with some keywords lower-cased, one entry per indented line and aliases
     * without brackets. The workers clause appears whenever workerPoolType is set. It includes no
     * DEPTH or ENABLE clause, and the body always comes from the routine's statement.
     */
    public String getPrettyPrintedSQL() {
        StringBuilder buffer = new StringBuilder();

        buffer.append("CREATE".toLowerCase()).append(' ');

        if (!async) {

            buffer.append("SYNC".toLowerCase()).append(' ');
        }

        buffer.append("ACTOR".toLowerCase()).append(' ');
        buffer.append(name.getSchemaQualifiedStatementName()).append(' ');
        buffer.append("ON".toLowerCase()).append(' ');

        buffer.append('\n');

        boolean  first = true;

        for (ActorEntry entry: events) {
            buffer.append("   ");
            if (!first) {

                buffer.append(",");
            } else {

                first = false;
            }

            buffer.append("[").append(entry.eventId).append("]");
            buffer.append(' ').append("AS".toLowerCase()).append(' ').append(entry.alias.name);

            if (entry.selector != null) {

                buffer.append(' ').append("WHEN".toLowerCase()).append("(");
                buffer.append(entry.selector).append(")");
            }

            buffer.append('\n');
        }

        buffer.append('\n');

        if (eventSetType != null) {
            buffer.append("      ");
            buffer.append("FOR".toLowerCase()).append(' ').append(eventSetType.name()).append(' ');
            buffer.append("EVENT".toLowerCase()).append(' ').append("SET".toLowerCase());
            buffer.append(' ');

            if (windowType != null) {

                buffer.append(windowType.name()).append(' ').append("WINDOW").append(' ');
                buffer.append(windowSize);

                if (timeWindowUnit != null) {

                    SqlUtils.timeUnitToString(buffer, timeWindowUnit);
                }

                buffer.append(' ');
            }
        } else {

            buffer.append("FOR").append(' ').append("ANY").append(' ').append("EVENT");
            buffer.append(' ');
        }

        buffer.append('\n');

        if (eventScope != EventScope.INHERITED) {
            buffer.append("         ");
            buffer.append("EVENT").append(' ').append("SCOPE").append(' ').append(eventScope.name());

            buffer.append('\n');
        }

        if (workerPoolType != null) {
            buffer.append("         ");
            buffer.append("PARALLEL").append(' ').append("WORKERS").append(' ');
            buffer.append(workerPoolSize).append(' ');

            if (workerNotifyThreshold > 0) {

                buffer.append("NOTIFY").append(' ').append("THRESHOLD").append(' ');
                buffer.append(workerNotifyThreshold).append(' ');
            }
            buffer.append('\n');
        }

        buffer.append("AS").append('\n');

        buffer.append(routine.statement.getSQL());

        return buffer.toString();
    }

    /**
     * Returns a two-column Property/Value result. The "Events" label appears only on the first
     * entry row, and later entry rows use a blank label.
     */
    public Result getActorProperties(Session session) {

        ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(
                new Type[] {Type.STRING, Type.STRING}, new String[] {"Property", "Value"});
        RowSetNavigatorClient   navigator = new RowSetNavigatorClient();
        Result result = Result.newDataResult(metaData);
        result.setNavigator(navigator);

        navigator.add(new Object[] {"Name", name.name});
        navigator.add(new Object[] {"Event Scope", eventScope.name()});

        String header = "Events";
        for (ActorEntry entry : events) {
            String eventInfo = StringUtils.wrapEventId(entry.eventId);
            if (entry.selector != null) { eventInfo += " when (" + entry.selector + ")"; }
            navigator.add(new Object[] {header, eventInfo});
            header = "";
        }

        if (eventSetType != null) {
            navigator.add(new Object[] {"Event Set Type", eventSetType });
        }
        else
            navigator.add(new Object[] {"Event Set Type", "-" });
        if (windowType != null) {
            navigator.add(new Object[] {"Window Type", windowType});
            String windowSizeDef = Long.valueOf(windowSize).toString();
            if (windowType == WindowType.TIME && timeWindowUnit != null) {
                windowSizeDef += " " + timeWindowUnit.name();
            }
            navigator.add(new Object[] {"Window Size", windowSizeDef});
        }

        if (workerPoolSize >= 0) {
            navigator.add(new Object[]{"Worker Pool Type", workerPoolType.name()});
            navigator.add(new Object[]{"Worker Pool Size", workerPoolSize});
            // Counts the pool's current threads, otherwise the size of the executors list.
            int activeWorkers = 0;
            if (threadPool != null)
                activeWorkers = threadPool.getCurrentThreadsNumber();
            else if (executors != null)
                activeWorkers = executors.size();
            navigator.add(new Object[]{"Active Workers", activeWorkers});
        }

        navigator.add(new Object[]{"Consumer Max Depth", getMaxQueueDepth() });
        navigator.add(new Object[]{"Enabled", enabled });

        navigator.add(new Object[]{"Comment", name.comment != null ? name.comment :  "---"});

        // Appends State rows taken from the aggregated state, which includes the state of
        // referenced objects.
        aggregateStateHolder().exposeState(navigator, false, true, "State");

        return result;
    }

    /**
     * One Sink ActiveEvent per entry, using the dataspace's event scope rather than this actor's
     * eventScope, followed by the events the routine reports.
     */
    public List<ActiveEvent> getEvents() {

        List<ActiveEvent> result = new ArrayList<ActiveEvent>();

        for (ActorEntry entry : events) {
            ActiveEvent event = new ActiveEvent(entry.eventId);
            event.setType(ActiveEvent.ActiveEventType.Sink);
            if (entry.selector != null)
                event.setSelector(entry.selector);
            event.setEventScope(dataspace.getEventScope());
            event.setEventModel(SqlUtils.resolveEventModel(DataspaceStoreManager.getRuntimeContext(), entry.eventId));
            result.add(event);
        }
        if (routine != null) {
            result.addAll(routine.getEvents(getObjectName().name, dataspace.getEventScope()));
        }

        return result;
    }

    /**
     * Marks the actor suspect with an invalid cause. invoke then throws until a recompile or
     * setRoutine resets the holder.
     */
    public void invalidate(String lastError) {
        stateHolder.setSuspectState( DataspaceStateHolder.invalid, lastError);
    }

    public DataspaceStateHolder getStateHolder() {
        return stateHolder;
    }

    /**
     * Aggregates on a clone so this actor's own holder is not altered. Without a dataspace, the
     * result is marked recovery-failed instead.
     */
    public DataspaceStateHolder aggregateStateHolder() {
        DataspaceStateHolder state = (DataspaceStateHolder)getStateHolder().clone();
        if (dataspace != null) {
            DataspaceStateHolder.aggregateState(state, getReferences(),
                    dataspace.getStore().schemaManager);
        } else
            state.setRecoveryFailedState();

        return state;
    }

    /**
     * SUSPECT is reported as given; otherwise the name comes from the enabled flag alone.
     */
    public String getStateName(DataspaceStoreState state)  {
        if (state == DataspaceStoreState.SUSPECT) return state.toString();
        if (isEnabled()) return "ENABLED";
        return "DISABLED";
    }

    class TimeWindowTimerTask extends AbstractFabricTimerTask
    {
        @Override
        public void execute(FabricTimer timer)
        {
            // Passing true fires the time window regardless of how many events the set holds.
            invoke(true);
        }
    }

    @Override
    public EventFlowEntity getEntity() {
        return EventFlowEntity.DATASPACE_ACTOR;
    }

    @Override
    public String getEntityName() {
        return getObjectName().name;
    }

    @Override
    public EventScope getEntityScope() {
        return eventScope;
    }

    @Override
    public HashMap<String, String> getEntityParameters() {
        return null;
    }

	public int getMaxQueueDepth() {
		return maxQueueDepth;
	}

	/**
	 * Takes effect only for async consumers created at the next enable.
	 */
	public void setMaxQueueDepth(int maxQueueDepth) {
		this.maxQueueDepth = maxQueueDepth;
	}
}
