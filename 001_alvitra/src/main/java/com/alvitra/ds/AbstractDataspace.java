/*
 * Gives a dataspace its runtime behavior on top of its schema. It creates sessions bound to the
 * dataspace and routes log output. It opens and closes the dataspace's schema objects in a fixed
 * order, and it answers trigger, collection, timer and state queries. Most methods read the
 * store's schemaManager through dataspaceObjectIterator, pass a kind code, and filter what comes
 * back with instanceof before acting. The lifecycle runs doInit first (replication manager,
 * session manager, lexicon processor), then doOpen, with doClose undoing the open. Public query
 * methods that take no session borrow a system session through executeWithSysSession and close it
 * in a finally block.
 */
package com.alvitra.ds;

import com.alvitra.Logger;
import com.alvitra.Trace;
import com.alvitra.cli.ds.CollectionFactory;
import com.alvitra.cli.ds.CollectionType;
import com.alvitra.cli.ds.DataCollection;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.ds.advisory.DataspaceStateAdvisoriesFactory;
import com.alvitra.ds.advisory.StateAdvisories;
import org.hsqldb.lib.Iterator;
import org.hsqldb.lib.WrapperIterator;
import com.alvitra.ds.mf.DataspaceLexiconProcessor;
import com.alvitra.ds.mf.DataspaceMFSession;
import com.alvitra.ds.navigator.RowSetNavigatorClient;
import com.alvitra.ds.persist.TableTypesValidator;
import com.alvitra.ds.replication.ReplicationManager;
import com.alvitra.ds.replication.ReplicationTarget;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.rights.Grantee;
import com.alvitra.ds.schema.DataspaceSchema;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.SchemaObjectSet;
import com.alvitra.ds.schema.collection.AbstractCollection;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.schema.collection.CollectionMetaData;
import com.alvitra.ds.schema.collection.CollectionMetaDataImpl;
import com.alvitra.ds.schema.collection.qspace.pqueue.ProcessQueueCollection;
import com.alvitra.ds.schema.collection.stream.SourceStreamCollection;
import com.alvitra.ds.schema.event.Actor;
import com.alvitra.ds.schema.procedure.RoutineSchema;
import com.alvitra.ds.schema.procedure.RplScript;
import com.alvitra.ds.schema.server.ServerObject;
import com.alvitra.ds.schema.timer.TimerMetaData;
import com.alvitra.ds.schema.timer.TimerObject;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.state.DataspaceStateHolder;
import com.alvitra.ds.trigger.AbstractReplicationEventTrigger;
import com.alvitra.ds.trigger.EventTriggerDefSQL;
import com.alvitra.ds.trigger.ReplicationModifyTrigger;
import com.alvitra.ds.trigger.ReplicationValidateTrigger;
import com.alvitra.ds.trigger.SystemEventTrigger;
import com.alvitra.ds.trigger.SystemEventTriggerType;
import com.alvitra.ds.trigger.TriggerDef;
import com.alvitra.sdo.excp.DatabaseSQLException;
import com.alvitra.sdo.operation.SLCallable;
import com.alvitra.sef.EventTriggerCompileException;
import com.alvitra.sef.EventTriggerState;
import com.alvitra.sef.FabricNamingException;
import com.alvitra.sef.IllegalTriggerStateException;
import com.alvitra.sef.advisories.StateAdvisoryDefinition;
import com.alvitra.sef.dataspace.DataspaceComponentException;
import com.alvitra.sef.dispatcher.SLOperationLogger;
import com.alvitra.sef.enums.ComponentState;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.evtrigger.EventTriggerDefinition;
import com.alvitra.sef.evtrigger.TriggerActionTime;
import com.alvitra.sef.moderator.Moderator;
import com.alvitra.sef.security.User;
import com.alvitra.service.osf.config.EventTriggerData;
import com.alvitra.service.osf.config.ServiceConfigurationException;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.SemanticLexiconProcessor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Base for concrete dataspace kinds. As a Logger it lets callers log through the dataspace with a
 * type/name prefix, and as an SLCallable it runs SQL handed in through a DataspaceMFSession.
 */
public abstract class AbstractDataspace extends DataspaceSchema
        implements Logger, SLCallable {

    /**
     * Gives each session its connection through connect() and, through schemaManager, lists this
     * dataspace's objects by kind code; it is assigned in the constructor via setStore before any
     * other step that needs it.
     */
    protected DataspaceStore store = null;
    
    /**
     * Created in doInit only when still null, so repeated init keeps the same instance. doClose
     * calls close and close2 on it without a null check, so doInit must have run before doClose.
     */
    protected ReplicationManager replicationManager = null;
    
    /**
     * Produces collection factories for a given CollectionType and lists the supported types for
     * getCollectionTypes.
     */
    protected CollectionFactoryFactory collectionFactoryFactories = null;

    /**
     * Name-keyed registry filled only by storeCollectionFactory. Being a HashMap, a second store
     * under the same name replaces the first, and lookups of unknown names return null.
     */
    protected Map<String, CollectionFactory> collectionFactories = null;

    /**
     * Epoch milliseconds of the last validate() run. A value of 0 means validate never ran, and
     * exposeDataspaceState shows it as "---".
     */
    protected long lastCheckTime = 0; 

    /**
     * The super call sets name first, because both the isComponent test and assignDescription read
     * it.
     */
    public AbstractDataspace(NameManager.ObjectName name, DataspaceType type,
            EventScope eventScope, Grantee owner, DataspaceStore store) 
                    throws FabricNamingException {
        super(name, type, owner);

        // A dataspace whose name is in systemSchemas is not a component, so doInit skips the
        // session manager and lexicon processor, and doOpen skips advisory binding and replication
        // opening.
        this.isComponent = !systemSchemas.contains(name.name);
        
        setStore(store);
        this.eventScope = eventScope;
        // Each instance starts with its own empty trigger map and an empty factory registry, so
        // nothing is shared between dataspaces.
        this.eventTriggers = new HashMap<>();
        this.collectionFactoryFactories = new CollectionFactoryFactory();
        this.collectionFactories = new HashMap<String, CollectionFactory>();
        this.assignDescription(type);
    }
    
    @Override
    public String getFullName() {
        return super.getFullName();
    }
    
    /**
     * The owner name is taken from the owner recorded on this dataspace's ObjectName, not from any
     * session user.
     */
    @Override
    protected String findCurrentOwnerName() {
        return name.owner.getObjectName().name;
    }

    public SchemaObjectSet getTypeLookup() {
        return this.typeLookup;
    }

    public SchemaObjectSet getCharsetLookup() {
        return this.charsetLookup;
    }

    /**
     * Looks up the user named by the deployment descriptor's security principal. If the lookup
     * throws, only the message is logged and connect still receives a null user, so a session is
     * created either way.
     */
    public Session createSession() {
        String ddxUserName = context.getDeploymentDescriptor()
                .getSecurityPrincipal();

        User user = null;
        try {
            // Initialize DD user.
            user = context.getSecurityManager().lookupUser(ddxUserName);
        } catch (Exception error) {
            Trace.logError(this, error.getMessage());
        } 

        return createSession(user);
    }

    /**
     * Uses the same principal lookup as createSession, but a failure logs the full exception, and
     * the session is flagged with isProcessingRecoveryLog = true.
     */
    public Session createSystemSession() {
        User user = null;
        try {
            // Initialize DD user.
            user = context.getSecurityManager().lookupUser(
                    context.getDeploymentDescriptor().getSecurityPrincipal());
        } catch (Exception error) {
            Trace.logException(this, error, true);
        }

        return createSession(user, true);
    }
    
    public Session createSession(User user) {
        return createSession(user, false);
    }

    /**
     * Both public variants end here: connect to the store, set the recovery-log flag from forLog,
     * and bind the session to this dataspace by name so later statements resolve against it.
     */
    private Session createSession(User user, boolean forLog) {
        Session session = this.store.connect(user);
        session.isProcessingRecoveryLog = forLog;
        session.setDataspace(this.getName());

        return session;
    }

    /**
     * Accepts only a DataspaceMFSession, whose wrapped Session runs the SQL through
     * executeDirectStatement. Any other MFSession, including one that isNativeContext rejects,
     * raises IllegalStateException.
     */
    public void execute(String sql, MFSession mfSession) throws DatabaseSQLException {
        if (mfSession instanceof DataspaceMFSession) {
            Session session = ((DataspaceMFSession)mfSession).getSession();
            session.executeDirectStatement(sql);
        }else {
            throw new IllegalStateException(
                    "Wrong session has been passed during operation execution.");
        }
    }

    /**
     * Compiles triggers in the order listEventTriggers returns them. The first compile failure
     * prints its stack trace and is rethrown as DataspaceException, so the triggers after it stay
     * uncompiled.
     */
    protected void loadEventTriggers() throws DataspaceException {
        Trace.logDebug(this, "Initializing event triggers...");
        try {
            List<String> triggerNames = this.listEventTriggers();
            for (String triggerName : triggerNames) {
                this.compileEventTrigger(triggerName);
            }
        } catch (EventTriggerCompileException error) {
            error.printStackTrace();
            throw new DataspaceException(error);
        }
        Trace.logDebug(this, "Initialized event triggers.");
    }
    
    /**
     * A DataspaceLogger receives the bare message. Any other logger, or Trace when no logger is
     * set, receives it with the [type/name] prefix from buildTraceMessage.
     */
    @Override
    public void logDebug(String message) {
        if (logger != null) {           
            logger.logDebug((logger instanceof DataspaceLogger) ? message : buildTraceMessage(message));
        } else {
            Trace.logDebug(this, buildTraceMessage(message));            
        }
    }

    /**
     * A DataspaceLogger receives entity and message as separate arguments. Otherwise both are
     * folded into one prefixed string.
     */
    @Override
    public void logDebug(String entity, String message) {
        if (logger != null) {
            if (logger instanceof DataspaceLogger) {
                ((DataspaceLogger)logger).logDebug(entity, message);
            } else {
                logger.logDebug(buildTraceMessage(entity, message));
            }
        } else {
            Trace.logDebug(this, buildTraceMessage(entity, message));            
        }
    }

    /**
     * Same routing as logDebug(String), at error level.
     */
    @Override
    public void logError(String message) {
        if (logger != null) {           
            logger.logError((logger instanceof DataspaceLogger) ? message : buildTraceMessage(message));
        } else {
            Trace.logError(this, buildTraceMessage(message));            
        }
    }

    /**
     * Same routing as logDebug(String, String), at error level.
     */
    @Override
    public void logError(String entity, String message) {
        if (logger != null) {
            if (logger instanceof DataspaceLogger) {
                ((DataspaceLogger)logger).logError(entity, message);
            } else {
                logger.logError(buildTraceMessage(entity, message));
            }
        } else {
            Trace.logError(this, buildTraceMessage(entity, message));            
        }
    }

    /**
     * Same routing as logDebug(String), at info level.
     */
    @Override
    public void logInfo(String message) {
        if (logger != null) {           
            logger.logInfo((logger instanceof DataspaceLogger) ? message : buildTraceMessage(message));
        } else {
            Trace.logInfo(this, buildTraceMessage(message));            
        }
    }

    /**
     * Same routing as logDebug(String, String), at info level.
     */
    @Override
    public void logInfo(String entity, String message) {
        if (logger != null) {
            if (logger instanceof DataspaceLogger) {
                ((DataspaceLogger)logger).logInfo(entity, message);
            } else {
                logger.logInfo(buildTraceMessage(entity, message));
            }
        } else {
            Trace.logInfo(this, buildTraceMessage(entity, message));            
        }
    }
    
    /**
     * Example: type T, name N and message m produce "[T/N] m".
     */
    private String buildTraceMessage(String message) {
        return "[" + this.getType() + "/" + this.getName() + "] " + message;
    }
    
    /**
     * The entity goes inside the outer prefix: entity E and message m on dataspace T/N give "[T/N]
     * [E] m".
     */
    private String buildTraceMessage(String entity, String message) {
        return this.buildTraceMessage("[" + entity + "] " + message);
    }
    
    public SemanticLexiconProcessor getLexiconProcessor() {
        return this.lexiconProcessor;
    }

    public Moderator getModerator() {
        return this.moderator;
    }
    
    /**
     * Runs the parent init before anything here. Components with an event scope other than LOCAL
     * also get a session manager, and every component gets a lexicon processor, with progress
     * written to the operation log around its creation.
     */
    @Override
    protected void doInit(Session session) {
        super.doInit(session);
        
        if (this.replicationManager == null) {
            this.replicationManager = new ReplicationManager(this);
        }
        
        if (this.isComponent) {
            if (this.eventScope != EventScope.LOCAL) {
                createSessionManager();
            }
    
            SLOperationLogger.log("  Initializing Lexicon Processor...");
            this.lexiconProcessor = new DataspaceLexiconProcessor(this, context);
            SLOperationLogger.log(" done.\n");
        }
    }

    /**
     * The session manager is torn down before the parent destroy runs.
     */
    @Override
    protected void doDestroy(Session session) {
        destroySessionManager();
        super.doDestroy(session);
    }

    /**
     * Works in a fixed order: collections (with their replication sources and queue pollers),
     * servers, replication targets, routines, then materialize triggers, actors and event
     * triggers. Replication targets therefore attach only after collections have opened their
     * replication sources, and triggers are enabled only after materialization has run.
     */
    @Override
    protected void doOpen(Session session) {
        try {
            // The advisories factory is rebuilt on every open. A DataspaceComponentException from
            // advisory binding or from opening replication aborts the open as DataspaceException
            // before any schema object is opened.
            advisoriesFactory = new DataspaceStateAdvisoriesFactory(this);

            if (this.isComponent) {
                bindAdvisories();
                
                replicationManager.open(session);
            }
        } catch (DataspaceComponentException error) {
            throw new DataspaceException("Dataspace opening failed.", error);
        }

        
        Iterator iter;

        // Open collections.
        iter = this.store.schemaManager.dataspaceObjectIterator(this.getName(),
                4);
        // In every loop below, the objects under one kind code are filtered with instanceof and
        // handled in iterator order. An exception inside a wrapped step leaves its progress line
        // without "done" and stops the rest of the open.
        while (iter.hasNext()) {
            Object object = iter.next();

            if (object instanceof Collection) {
            	 // The collection, its replication source if one exists, and the poller of a
            	 // process queue are all handled inside one logged step, so a failure in any of
            	 // them aborts that step.
            	 wrapInLoggedOpening("collection", object, () ->  {
	            	((Collection) object).open(session);
	            	if (((Collection)object).getReplicationSource() != null) {
	                    ((Collection)object).getReplicationSource().open(session);	            		
	            	}
	            	
	            	if (object instanceof ProcessQueueCollection) {
	            		((ProcessQueueCollection)object).startPoller();
	            	}
	            });
   
            }
        }

        // Open Servers.
        iter = this.store.schemaManager.dataspaceObjectIterator(this.getName(),
                27);
        while (iter.hasNext()) {
            Object object = iter.next();

            if (object instanceof ServerObject) {
                wrapInLoggedOpening("server", object, () -> ((ServerObject) object).open(session));   
            }
        }
        
        // Open Replication Targets
        iter = this.store.schemaManager.dataspaceObjectIterator(this.getName(),
                29);
        while (iter.hasNext()) {
            Object object = iter.next();

            // Each target is opened before it attaches to its source.
            if (object instanceof ReplicationTarget) {
                wrapInLoggedOpening("replication target", object, () -> {
                    ((ReplicationTarget) object).open(session);
                    ((ReplicationTarget) object).attachToSource(session);
                });   
            }
        }
              
        // Open Functions.
        iter = this.store.schemaManager.dataspaceObjectIterator(this.getName(),
                17);
        while (iter.hasNext()) {
            Object object = iter.next();

            if (object instanceof RoutineSchema) {
                wrapInLoggedOpening("function", object, () -> {
                    // A routine schema whose routines list is null is skipped without error.
                    if (((RoutineSchema) object).routines != null) {
                        for (RplScript routine : ((RoutineSchema) object).routines) {
                            routine.open(session);
                        }
                    }    
                });   
           }
        }
        
        // Execute system materialize triggers.
        session.disableReplication(true);
        // Replication stays disabled for this whole pass and is re-enabled in finally even if a
        // trigger throws. Each trigger's work is committed or rolled back on its own, so one
        // failing materialize trigger is logged and the loop goes on to the next.
        try {            
            iter = this.store.schemaManager.dataspaceObjectIterator(this.getName(),
                    9);
            while (iter.hasNext()) {
                Object object = iter.next();
    
                if (object instanceof SystemEventTrigger) {
                    SystemEventTrigger trigger = (SystemEventTrigger) object;
    
                    // Auto-enable is applied before the type check, so system triggers of any type
                    // are enabled here, not only materialize ones. The enable call sits outside
                    // the inner try, so a failure there ends the pass.
                    if (trigger.isAutoEnable()) {
                        trigger.enable(session);
                    }
    
                    try {                                        
                        if (trigger.getSystemTriggerType() == SystemEventTriggerType.MATERIALIZE) {
                            wrapInLogged("  Executing materialize trigger " + trigger.getObjectName().name + "..." , () -> 
                                trigger.execute(session));
                        }
                        // Commit runs for every system trigger, even when nothing was executed
                        // because its type is not MATERIALIZE.
                        session.commit(false);
                    } catch (Throwable error) {
                        Trace.logError(this, "Execution of the system trigger '"
                                + trigger.getObjectName().name + "' failed. "
                                + error.getMessage());    
                        session.rollback(false);
                    } 
                }
            }            
        } finally {            
            session.disableReplication(false);
        }
        
        // Enable actors.
        iter = this.store.schemaManager.dataspaceObjectIterator(this.getName(),
                32);
        while (iter.hasNext()) {
            Object object = iter.next();
            // Only actors marked auto-enable are enabled; the rest are left as they are.
            if (object instanceof Actor && ((Actor)object).isAutoEnable()) {
                  wrapInLoggedEnabling("actor", object, () -> 
                      ((Actor)object).enable(session));
            }
        }

        // Enable event triggers.
        iter = this.store.schemaManager.dataspaceObjectIterator(this.getName(),
                9);
        while (iter.hasNext()) {
            Object object = iter.next();

            if (object instanceof EventTriggerDefSQL) {
                EventTriggerDefSQL trigger = (EventTriggerDefSQL) object;
                // Replication validate and modify triggers of this class are never enabled here,
                // even with auto-enable set.
                if (trigger.isAutoEnable() &&
                        !(trigger instanceof ReplicationValidateTrigger) &&
                        !(trigger instanceof ReplicationModifyTrigger)) {
                      wrapInLoggedEnabling("trigger", object, () -> 
                        trigger.enable(session));
                }    
            } else if (object instanceof AbstractReplicationEventTrigger) {
                // Replication event triggers that are not EventTriggerDefSQL are enabled based on
                // their own auto-enable flag alone.
                AbstractReplicationEventTrigger trigger = (AbstractReplicationEventTrigger)object;
                if (trigger.isAutoEnable()) {
                    wrapInLoggedEnabling("trigger", object, () -> 
                      trigger.enable(session));
                }                
            }
        }   
    }
    
    /**
     * The object must be a SchemaObject, because its name is read for the progress message before
     * the runnable runs.
     */
    protected void wrapInLoggedEnabling(String name, Object object, Runnable runnable) {
        wrapInLogged("  Enabling " + name + " " + ((SchemaObject)object).getObjectName().name + "...", runnable);
    }
    
    protected void wrapInLoggedDisabling(String name, Object object, Runnable runnable) {
        wrapInLogged("  Disabling " + name + " " + ((SchemaObject)object).getObjectName().name + "...", runnable);
    }
    
    protected void wrapInLoggedOpening(String name, Object object, Runnable runnable) {
        wrapInLogged("  Opening " + name + " " + ((SchemaObject)object).getObjectName().name + "...", runnable);
    }
    
    protected void wrapInLoggedClosing(String name, Object object, Runnable runnable) {
        wrapInLogged("  Closing " + name + " " + ((SchemaObject)object).getObjectName().name + "...", runnable);
    }
    
    /**
     * Writes the message, runs the work, then appends " done." and a newline. If the runnable
     * throws, no done marker is written and the exception propagates to the caller.
     */
    protected void wrapInLogged(String message, Runnable runnable) {
        SLOperationLogger.log(message);
        runnable.run();
        SLOperationLogger.log(" done.\n");
    }
    
    /**
     * Runs only system triggers of type PERSIST, in iterator order, on the caller's session. No
     * commit or rollback happens here, and an exception stops the remaining triggers.
     */
    @Override
    public void persist(Session session) {
        Iterator iter = this.store.schemaManager.dataspaceObjectIterator(this.getName(),
                9);
        while (iter.hasNext()) {
            Object object = iter.next();

            if (object instanceof SystemEventTrigger) {
                SystemEventTrigger trigger = (SystemEventTrigger) object;

                if (trigger.getSystemTriggerType() == SystemEventTriggerType.PERSIST) {
                    trigger.execute(session);
                }
            }
        }
    }
    
    /**
     * Works in this order: replication manager close, collections, target detach, close2, actors,
     * routines, servers, then SQL event triggers.
     */
    @Override
    protected void doClose(Session session) {
        replicationManager.close(session);
        
        // Close collections.
        Iterator iter = this.store.schemaManager.dataspaceObjectIterator(this.getName(),
                4);
        while (iter.hasNext()) {
            Object object = iter.next();

            // A source stream is stopped, with a null argument, before its collection is closed;
            // the close below still runs for it.
            if (object instanceof SourceStreamCollection) {
                wrapInLogged("  Stopping source stream " + ((SourceStreamCollection) object).getObjectName().name, () -> 
                    ((SourceStreamCollection) object).stop(null));   
            }
            
            Collection collection = (Collection)object;
            // The replication source is closed with the session before the collection itself
            // closes.
            if (collection.getReplicationSource() != null) {
                collection.getReplicationSource().close(session);
            }
            wrapInLoggedClosing("collection", collection, () -> {
                collection.close();
            });
        }

        // Detach replication targets.
        iter = this.store.schemaManager.dataspaceObjectIterator(this.getName(),
                29);
        while (iter.hasNext()) {
            Object object = iter.next();

            // Targets are detached with the flag true rather than closed.
            if (object instanceof ReplicationTarget) {
                ((ReplicationTarget)object).detachFromSource(session, true);
            }
        }
                
        // close2 runs after the targets have detached, whereas close ran before the collections
        // were touched.
        replicationManager.close2(session);

        // Disable actors.
        iter = this.store.schemaManager.dataspaceObjectIterator(this.getName(),
                32);
        while (iter.hasNext()) {
            Object object = iter.next();
            // Every actor found is disabled, whether or not it is marked auto-enable.
            if (object instanceof Actor) {
                 wrapInLoggedClosing("actor", object, () -> 
                      ((Actor)object).disable());
            }
        }
        
        // Close functions.
        iter = this.store.schemaManager.dataspaceObjectIterator(this.getName(),
                17);
        while (iter.hasNext()) {
            Object object = iter.next();
            if (object instanceof RoutineSchema) {
                if (((RoutineSchema) object).routines != null) {
                    for (RplScript routine : ((RoutineSchema) object).routines) {
                        wrapInLoggedClosing("function", routine, () -> 
                            routine.close());                        
                    }
                }    
            }
        }

        iter = this.store.schemaManager.dataspaceObjectIterator(this.getName(),
                27);
        while (iter.hasNext()) {
            Object object = iter.next();

            if (object instanceof ServerObject) {
                // Servers are stopped through stopServerWithoutStateUpdate using the closing
                // session.
                wrapInLoggedClosing("server", object, () -> ((ServerObject) object).stopServerWithoutStateUpdate(session));   
            }
        }

        // Disable triggers.
        iter = this.store.schemaManager.dataspaceObjectIterator(this.getName(),
                9);
        while (iter.hasNext()) {
            Object object = iter.next();

            // Only EventTriggerDefSQL triggers are disabled here; other trigger objects under this
            // kind code are not touched.
            if (object instanceof EventTriggerDefSQL) {
                EventTriggerDefSQL trigger = (EventTriggerDefSQL) object;
                wrapInLoggedDisabling("trigger", object, () -> trigger.disable());                
            }
        }
        
    }

    /**
     * Runs the session variant on a borrowed system session that is closed afterwards.
     */
    @Override
    public List<String> listEventTriggers() {
        return this.executeWithSysSession(session -> this.listEventTriggers(session));
    }
    
    /**
     * Returns the name of every object under the trigger kind code, in iterator order, or an empty
     * list when there are none.
     */
    public List<String> listEventTriggers(Session session) {
        ArrayList<String> result = new ArrayList<String>();

        Iterator iter = this.store.schemaManager.dataspaceObjectIterator(
                this.name.name, 9);

        while (iter.hasNext()) {
            TriggerDef trigger = (TriggerDef) iter.next();
            result.add(trigger.getObjectName().name);
        }

        return result;
    }

    /**
     * The helper returns the result boxed, and it is cast back to Boolean.
     */
    @Override
    public boolean existsEventTrigger(String triggerName) {
        return (Boolean)this.executeWithSysSession(session -> this.existsEventTrigger(session, triggerName));
    }
    
    /**
     * True only when the name resolves to an EventTriggerDefSQL. Any other object, or null, gives
     * false.
     */
    public boolean existsEventTrigger(Session session, String triggerName) {
        SchemaObject object = this.store.schemaManager.getSchemaObject(triggerName,
                this.name.name, 9);
        return (object instanceof EventTriggerDefSQL);
    }

    @Override
    public List<StateAdvisoryDefinition> getStateAdvisoryDefinitions() {
        return StateAdvisories.getStateAdvisoryDefinitions();
    }

    /**
     * Stops at the first EventTriggerDefSQL it meets. Other objects under the trigger kind code do
     * not count toward the answer.
     */
    public boolean hasEventTriggers(Session session) {
        Iterator iter = this.store.schemaManager.dataspaceObjectIterator(this.name.name,
                9);

        while (iter.hasNext()) {
            Object object = iter.next();
            if (object instanceof EventTriggerDefSQL) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean hasEventTriggers() {
        return (Boolean)this.executeWithSysSession(session -> this.hasEventTriggers(session));
    }

    /**
     * Delegates to the store, scoped to this dataspace's name.
     */
    public boolean existsActionableEvent(Session session, String eventId) {
        return this.store.existsActionableEvent(session, this.getName(), eventId);
    }
    
    @Override
    public boolean existsActionableEvent(String eventId) {
        return (Boolean)this.executeWithSysSession(session -> this.existsActionableEvent(session, eventId));
    }

    @Override
    public boolean hasActionableEvents() {
        return false;
    }

    public List<String> listActionableEvents(Session session) {
        return this.store.listActionableEvents(session, this.getName());
    }
    
    @Override
    public List<String> listActionableEvents() {
        return this.executeWithSysSession(session -> this.listActionableEvents(session));
    }

    /**
     * Returns null both for an unknown name and for a trigger that is not an EventTriggerDefSQL.
     */
    public EventTriggerDefinition getEventTriggerDefinition(Session session, String triggerName) {
        SchemaObject trigger = this.store.schemaManager.getSchemaObject(triggerName,
                this.name.name, 9);
        
        if (trigger instanceof EventTriggerDefSQL) {        
            return ((EventTriggerDefSQL)trigger).getTriggerDefinition();
        }
        
        return null;
    }
    
    @Override
    public EventTriggerDefinition getEventTriggerDefinition(String triggerName)
            throws ServiceConfigurationException {
        return this.executeWithSysSession(session -> this.getEventTriggerDefinition(session, triggerName));
    }

    /**
     * Holds the definitions of EventTriggerDefSQL triggers only, in iterator order; the list is
     * empty when there are none.
     */
    public List<EventTriggerDefinition> getEventTriggerDefinitions(Session session) {
        List<EventTriggerDefinition> result = new ArrayList<EventTriggerDefinition>();

        Iterator iter = this.store.schemaManager.dataspaceObjectIterator(this.name.name,
                9);
        while (iter.hasNext()) {
            Object trigger = iter.next();
            
            if (trigger instanceof EventTriggerDefSQL) {
                result.add(((EventTriggerDefSQL)trigger).getTriggerDefinition());
            }
        }
        
        return result;
    }

    @Override
    public List<EventTriggerDefinition> getEventTriggerDefinitions() {
        return this.executeWithSysSession(session -> this.getEventTriggerDefinitions(session));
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

    // state advisories

    @Override
    public boolean existsAdvisory(String eventId) {
        return false;
    }

    /**
     * The store answers per dataspace name.
     */
    public boolean hasAdvisories(Session session) {
        return this.store.hasAdvisories(session, this.getName());
    }
    
    @Override
    public boolean hasAdvisories() {
        return (Boolean)this.executeWithSysSession(session -> this.hasAdvisories(session));
    }

    @Override
    public List<String> listAdvisories() {
        return null;
    }

    public void disable(Session session, String triggerName) {
    }
    
    @Override
    public void disableEventTrigger(String triggerName) {
        this.executeWithSysSessionNoReturn(session -> this.disable(session, triggerName));
    }
    
    public void enable(Session session, String triggerName) {
    }

    @Override
    public void enableEventTrigger(String triggerName) {
        this.executeWithSysSessionNoReturn(session -> this.enable(session, triggerName));
    }

    public void removeAllEventTriggers(Session session) {
    }
    
    @Override
    public void removeAllEventTriggers() throws ServiceConfigurationException,
            IllegalTriggerStateException {
        this.executeWithSysSessionNoReturn(session -> this.removeAllEventTriggers(session));
    }
  
    public void removeEventTrigger(Session session, String triggerName) {
    }

    @Override
    public void removeEventTrigger(String triggerName)
            throws ServiceConfigurationException {
        this.executeWithSysSessionNoReturn(session -> this.removeEventTrigger(session, triggerName));
    }

    @Override
    public List<String> listSinkEvents() {
        return null;
    }

    @Override
    public boolean hasSinkEvents() {
        return false;
    }

    /**
     * Reads the error from the trigger's aggregated state holder. Names that do not resolve to an
     * EventTriggerDefSQL return null.
     */
    @Override
    public String getLastError(String triggerName) {
        SchemaObject trigger = this.store.schemaManager.getSchemaObject(triggerName,
                this.name.name, 9);
        
        if (trigger instanceof EventTriggerDefSQL) {        
            return ((EventTriggerDefSQL)trigger).aggregateStateHolder().getLastError();
        }
        
        return null;
    }

    @Override
    public TriggerActionTime getTriggerActionTime(String triggerName) {
        return null;
    }

    /**
     * Returns null unless the name resolves to an EventTriggerDefSQL.
     */
    @Override
    public EventTriggerState getTriggerState(String triggerName) {
        SchemaObject trigger = this.store.schemaManager.getSchemaObject(triggerName,
                this.name.name, 9);
        if (trigger instanceof EventTriggerDefSQL) {
            return ((EventTriggerDefSQL)trigger).getTriggerState();
        }
        return null;
    }

    @Override
    protected void doEnableEventTrigger(String triggerName) {

    }

    @Override
    protected void doDisableEventTrigger(String triggerName) {

    }

    @Override
    protected String getTriggerActionableEventId(String triggerName) {
        return null;
    }
    
    /**
     * The returned factory is not registered. storeCollectionFactory must be called before
     * lookupCollectionFactory can find it by name.
     */
    public CollectionFactory createCollectionFactory(Session session, CollectionType type)
        throws DataspaceComponentException {
        return collectionFactoryFactories.instantiateCollectionFactory(type, this);
    }

    public void storeCollectionFactory(Session session, String name,
            CollectionFactory factory) throws DataspaceComponentException {
        this.collectionFactories.put(name, factory);
    }

    public void dropCollectionFactory(Session session, String name)
            throws DataspaceComponentException {
        this.collectionFactories.remove(name);
    }

    public CollectionFactory lookupCollectionFactory(Session session,
            String name) throws DataspaceComponentException {
        return this.collectionFactories.get(name);
    }

    /**
     * Returns the names of all objects under the collection kind code, in iterator order.
     */
    public List<String> listCollections(Session session)
            throws DataspaceComponentException {
        List<String> result = new ArrayList<String>();

        Iterator iter = this.store.schemaManager.dataspaceObjectIterator(
                this.getName(), 4);

        while (iter.hasNext()) {
            SchemaObject object = (SchemaObject) iter.next();
            result.add(object.getObjectName().name);
        }

        return result;
    }
    
    /**
     * The name is unquoted through NameManager before the lookup. A miss, or a match that is not a
     * DataCollection, returns null.
     */
    public DataCollection lookupCollection(String unqualifiedName) {
        SchemaObject object = this.store.schemaManager.findSchemaObject(
                NameManager.unquoteString(unqualifiedName), 
                this.getName(),
                4);
        if (object instanceof DataCollection) {
            return (DataCollection)object;
        }
        
        return null;
    }
    
    /**
     * Builds the DROP COLLECTION statement from qualifiedName as given, so it must already be in
     * statement form. An error result becomes DataspaceComponentException code 2002, carrying the
     * underlying exception.
     */
    public void dropCollection(Session session, String qualifiedName) 
            throws DataspaceComponentException {
        Result result = session.executeDirectStatement("DROP COLLECTION " + qualifiedName);
        if (result.isError()) {
            throw new DataspaceComponentException(2002,
                    "Dropping of collection '" + qualifiedName + "' failed.",
                    result.getException());
        }
    }

	@Override
	public List<CollectionType> getCollectionTypes() {
		// Copies the types into a new ArrayList, so adding to or removing from the returned list
		// leaves the factory's own collection unchanged.
		return new ArrayList<CollectionType>(this.collectionFactoryFactories.listCollectionTypes());
	}

	@Override
	public List<String> listCollectionsByType(CollectionType type) {
        List<String> result = new ArrayList<String>();
        
        Iterator iter = this.store.schemaManager.dataspaceObjectIterator(
                this.getName(), 4);

        while (iter.hasNext()) {
            Collection collection = (Collection) iter.next();
            // Types are matched with ==, and matching names keep iterator order.
            if (collection.getCollectionType() == type) {
                result.add(collection.getObjectName().name);
            }
        }

        return result;
	}

	@Override
	public List<String> listCollectionsAll() {
        List<String> result = new ArrayList<String>();

        Iterator iter = this.store.schemaManager.dataspaceObjectIterator(
                this.getName(), 4);

        while (iter.hasNext()) {
            Collection collection = (Collection) iter.next();
            result.add(collection.getObjectName().name);
        }

        return result;
	}

	/**
	 * Each matching collection gets a CollectionMetaDataImpl built with its own session from
	 * createSystemSession.
	 */
	@Override
	public List<CollectionMetaData> getCollectionsByType(CollectionType type) {
        List<CollectionMetaData> result = new ArrayList<CollectionMetaData>();
        
        Iterator iter = this.store.schemaManager.dataspaceObjectIterator(
                this.getName(), 4);

        while (iter.hasNext()) {
            Collection collection = (Collection) iter.next();
            if (collection.getCollectionType() == type) {
                result.add(new CollectionMetaDataImpl(collection, this.createSystemSession()));
            }
        }

        return result;
	}

	/**
	 * Like getCollectionsByType without the type filter: one metadata object, with its own system
	 * session, for each collection.
	 */
	@Override
	public List<CollectionMetaData> getCollectionsAll() {
        List<CollectionMetaData> result = new ArrayList<CollectionMetaData>();
        
        Iterator iter = this.store.schemaManager.dataspaceObjectIterator(
                this.getName(), 4);

        while (iter.hasNext()) {
            Collection collection = (Collection) iter.next();
            result.add(new CollectionMetaDataImpl(collection, this.createSystemSession()));
        }

        return result;
	}

	/**
	 * A null from lookupCollection, for a missing name or a non-collection, gives null here.
	 */
	@Override
	public CollectionMetaData lookupCollectionMetaData(String unqualifiedName) {
        AbstractCollection collection = (AbstractCollection)this.lookupCollection(unqualifiedName);
        if (collection != null) {
            return new CollectionMetaDataImpl(collection, this.createSystemSession());
        }else {
            return null;
        }
	}

    /**
     * Returns the names of all objects under the timer kind code.
     */
    @Override
    public List<String> listTimers() {
        List<String> result = new ArrayList<String>();
        
        Iterator iter = this.store.schemaManager.dataspaceObjectIterator(
                this.getName(), 30);

        while (iter.hasNext()) {
            TimerObject timerObject = (TimerObject) iter.next();
            result.add(timerObject.getObjectName().name);
        }

        return result;
    }

    /**
     * Wraps each timer object in a new TimerMetaData, in iterator order.
     */
    @Override
    public List<TimerMetaData> getTimers() {
        List<TimerMetaData> result = new ArrayList<TimerMetaData>();
        
        Iterator iter = this.store.schemaManager.dataspaceObjectIterator(
                this.getName(), 30);

        while (iter.hasNext()) {
            TimerObject timerObject = (TimerObject) iter.next();
            result.add(new TimerMetaData(timerObject));
        }

        return result;
    }

    /**
     * Unlike lookupCollection, the name is passed on without unquoting. A miss, or a non-timer
     * object, gives null.
     */
    @Override
    public TimerMetaData lookupTimer(String unqualifiedName) {
        SchemaObject timerObject = this.store.schemaManager.
                findSchemaObject(unqualifiedName, this.getName(), 30);
        
        if (timerObject instanceof TimerObject) {
            return new TimerMetaData((TimerObject)timerObject);
        } else {
            return null;
        }
    }
    
    /**
     * The three fixed names take precedence over the type. For example, a dataspace named SCH of
     * type TSPACE gets "Scheduler Dataspace", not "Table Space". Types outside the six listed
     * leave description unchanged.
     */
    private void assignDescription(DataspaceType dataspaceType)
    {
        if (name.getNameString().equals("SYS"))
        {
            this.description = "Catalog Dataspace";
        }
        else if (name.getNameString().equals("SDS"))
        {
            this.description = "System Dataspace";
        }
        else if (name.getNameString().equals("SCH"))
        {
            this.description = "Scheduler Dataspace";
        }
        else {
            switch (dataspaceType)
            {
                case TSPACE : this.description = "Table Space"; break;
                case QSPACE : this.description = "Queue Space"; break;
                case FSPACE : this.description = "File Space"; break;
                case CSPACE : this.description = "Concept Space"; break;
                case HSPACE : this.description = "Hierarchical Space"; break;
                case USPACE : this.description = "Tuple Space"; break;
                default:
                    break;    
            }
        }
    }

    public ReplicationManager getReplicationManager() {
        return replicationManager;
    }    
    
    /**
     * Validates each collection in collectionLookup with the given LOB flag and second argument 1,
     * then stamps lastCheckTime. If any collection throws, the time is not updated.
     */
    public void validate(boolean withLobs) {
        Iterator iterator = collectionLookup.map.values().iterator();
        while (iterator.hasNext()) {
            ((AbstractCollection)iterator.next()).validate(withLobs, 1);
        }
        lastCheckTime = System.currentTimeMillis();
    }
    
    /**
     * This method iterate over all objects in dataspace and refreshing all reference links.
     *
     */
    public boolean validateReferences(Session session) {
        // Becomes true when at least one suspect object is no longer suspect after recompiling.
        // For example, two suspect objects where only one clears give true, and none clearing
        // leave it false.
        boolean result = false;
        
        // Chains collections, procedures, functions, actors, triggers and reference links into a
        // single pass with HSQLDB's WrapperIterator. Types and sequences are left out, unlike in
        // aggregateDataspaceState.
        Iterator objectIterator = this.collectionLookup.map.values().iterator();
        objectIterator = new WrapperIterator(objectIterator,
                this.procedureLookup.map.values().iterator());
        objectIterator = new WrapperIterator(objectIterator,
                this.functionLookup.map.values().iterator());
        objectIterator = new WrapperIterator(objectIterator,
                this.actorLookup.map.values().iterator());
        objectIterator = new WrapperIterator(objectIterator,
                this.triggerLookup.map.values().iterator());
        objectIterator = new WrapperIterator(objectIterator,
                this.referenceLinkLookup.map.values().iterator());
        
        while (objectIterator.hasNext()) {
            SchemaObject object = (SchemaObject)objectIterator.next();
            DataspaceStateHolder stateHolder = object.aggregateObjectStateHolder();
            
            if (stateHolder.isSuspectState()) {
                object.recompileObject(session);
                
                // The state is aggregated again after the recompile, so the check reflects the
                // object's new state rather than the holder read before it.
                stateHolder = object.aggregateObjectStateHolder();
                if (!stateHolder.isSuspectState()) {
                    result = true;
                }                
            }
        }
                
        return result;        
    }
    
    public long getLastCheckTime() {
        return lastCheckTime;
    }
    
    /**
     * Merges the invalid types found in each collection, each checked with argument 1 and
     * NormalizeScope.NONE.
     */
    public TableTypesValidator.InvalidTypes validateTypes() {
        TableTypesValidator.InvalidTypes invalidType = new TableTypesValidator.InvalidTypes();
        Iterator iterator = this.collectionLookup.map.values().iterator();
        while (iterator.hasNext())
            invalidType.add(((AbstractCollection)iterator.next()).validateTypes(1, TableTypesValidator.NormalizeScope.NONE));
        return invalidType;
    }
    
    /**
     * Folds each object's state into one holder, then marks recovery failed when recovery-log rows
     * exist for this dataspace.
     */
    public DataspaceStateHolder aggregateDataspaceState() {
        DataspaceStateHolder stateHolder = new DataspaceStateHolder();
        
        // Same chain as validateReferences, with types and sequences added.
        Iterator objectIterator = this.collectionLookup.map.values().iterator();
        objectIterator = new WrapperIterator(objectIterator,
                this.typeLookup.map.values().iterator());
        objectIterator = new WrapperIterator(objectIterator,
                this.procedureLookup.map.values().iterator());
        objectIterator = new WrapperIterator(objectIterator,
                this.functionLookup.map.values().iterator());
        objectIterator = new WrapperIterator(objectIterator,
                this.actorLookup.map.values().iterator());
        objectIterator = new WrapperIterator(objectIterator,
                this.triggerLookup.map.values().iterator());
        objectIterator = new WrapperIterator(objectIterator,
                this.sequenceLookup.map.values().iterator());
        objectIterator = new WrapperIterator(objectIterator,
                this.referenceLinkLookup.map.values().iterator());

        while (objectIterator.hasNext()) {
            SchemaObject object = (SchemaObject)objectIterator.next();
            DataspaceStateHolder.aggregateState(stateHolder, object, this.store.schemaManager);
        }
        
        Session session = null;
        try {
            // The session comes from collectionSessionManager, not from getSessionManager as in
            // the executeWithSys helpers. It is closed in finally even if the query throws.
            session = this.store.collectionSessionManager.newSysSession();
            // Quotes in the name are doubled to keep the SQL literal intact.
            Result result = session.executeDirectStatement("select count(*) from SDS.RECOVERY_LOG where DATASPACE = '"+this.getObjectName().name.replace("'", "''")+"'");
            // An error, a non-data result or an empty row set leaves the state unchanged. Any
            // nonzero count, such as 3 rows, sets recovery-failed.
            if (!result.isError() && result.isData() && result.navigator.next()) {
                long count = ((Number)result.navigator.getCurrent(0)).longValue();
                if (count != 0) {
                   stateHolder.setRecoveryFailedState();
                }
            }
        } finally {
            if (session != null) {
                session.close();
            }
        }
        
        return stateHolder;
    }
    
    /**
     * Recomputes the state on each call and exposes it through the listed suspect-state
     * originators. A Last Check Time row is appended afterwards.
     */
    public void exposeDataspaceState(RowSetNavigatorClient navigator, boolean detailed, ComponentState targetState) {
        DataspaceStateHolder stateHolder = aggregateDataspaceState();
        stateHolder.exposeState(navigator, detailed, false, "Dataspace State", targetState, 
                DataspaceStateHolder.DomainSuspectStateOriginator.class,
                DataspaceStateHolder.TypeSuspectStateOriginator.class,
                DataspaceStateHolder.SemanticTypeSuspectStateOriginator.class,
                DataspaceStateHolder.PrototypeSuspectStateOriginator.class,
                DataspaceStateHolder.LobDataspaceSuspectStateOriginator.class,
                DataspaceStateHolder.FlobDataspaceSuspectStateOriginator.class,
                DataspaceStateHolder.CollectionDataspaceSuspectStateOriginator.class,
                DataspaceStateHolder.FunctionSuspectStateOriginator.class,
                DataspaceStateHolder.ActorSuspectStateOriginator.class,
                DataspaceStateHolder.TriggerSuspectStateOriginator.class,
                DataspaceStateHolder.IndexSuspectStateOriginator.class);
        
        // A lastCheckTime of 0 shows "---"; otherwise it is rendered with Date.toString in the
        // default time zone.
        navigator.add(new Object[] { "Last Check Time", lastCheckTime != 0 ? new Date(lastCheckTime).toString() : "---" });
    }

    public DataspaceStore getStore() {
        return this.store;
    }

    public void setStore(DataspaceStore store) {
        this.store = store;
    }
    
    
    /**
     * With a dataspace given, the message goes to its entity-aware log method under the object's
     * name string. Without one, it is prefixed with the schema-qualified name (Q and m give "[ Q ]
     * : m") and logged through Trace under cls. Levels other than INFO, ERROR and DEBUG log
     * nothing.
     */
    public static void log(Class<?> cls, Trace.Level level, AbstractDataspace dataSpaceImpl, NameManager.ObjectName objectName, String message) {
        if (dataSpaceImpl != null) {
            if (level == Trace.Level.INFO) {
                dataSpaceImpl.logInfo(objectName.getNameString(), message);
            } else if (level == Trace.Level.ERROR) {
                dataSpaceImpl.logError(objectName.getNameString(), message);
            } else if (level == Trace.Level.DEBUG) {
                dataSpaceImpl.logDebug(objectName.getNameString(), message);
            }
        } else  {
            message = "[ " + objectName.getSchemaQualifiedStatementName() + " ] : " + message;
            if (level == Trace.Level.INFO) {                
                Trace.logInfo(cls, message);
            } else  if (level == Trace.Level.ERROR) {
                Trace.logError(cls, message);
            } else if (level == Trace.Level.DEBUG) {
                Trace.logDebug(cls, message);
            }
        }
    }

    /**
     * Native only for DataspaceMFSession, the same session type that execute accepts.
     */
    @Override
    public boolean isNativeContext(MFSession session) {
        return session instanceof DataspaceMFSession;
    }

    @Override
    public String getStartupDir() {
        return context.getStartupDir();
    }

    /**
     * Borrows a system session from the store's session manager and closes it in finally, whether
     * the consumer returns or throws.
     */
    private void executeWithSysSessionNoReturn(Consumer<Session> runnable) {
        Session session = this.store.getSessionManager().newSysSession();
        try {
            runnable.accept(session);
        } finally {
            session.close();
        }
    }

    /**
     * Same borrowing and closing as executeWithSysSessionNoReturn, but returns the function's
     * result to the caller.
     */
    private <T> T executeWithSysSession(Function<Session, T> function) {
        Session session = this.store.getSessionManager().newSysSession();
        try {
            return function.apply(session);
        } finally {
            session.close();
        }
    }

}
