/*
 * Implements a window trigger on a collection that runs a compiled RPL routine whenever the
 * collection's window data changes, passing the old and new window data as the routine's two
 * arguments. The constructor binds the trigger to its collection's dataspace and builds an
 * event-trigger definition, and enable, disable and the recompile methods open or close the
 * routine and keep `enabled`, `shouldBeEnabled` and the definition's auto-enable flag consistent.
 * A `DataspaceStateHolder` shared by all methods records suspect (invalid) state and the last
 * error; while it is suspect, execution throws and enabling first tries a recompile. `getSQL` and
 * `getPrettyPrintedSQL` rebuild the CREATE WINDOW TRIGGER statement from the same fields.
 */
package com.alvitra.ds.trigger;

import com.alvitra.Trace;
import com.alvitra.ds.AbstractDataspace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.core.DataspaceStoreState;
import com.alvitra.ds.parser.ParserCommand;
import com.alvitra.ds.parser.Scanner;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.schema.procedure.RoutineSchema;
import com.alvitra.ds.schema.procedure.RplScript;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.state.DataspaceStateHolder;
import com.alvitra.ds.types.OtherTypeWrapper;
import com.alvitra.ds.utils.SourceEventFlowData;
import com.alvitra.lib.utils.Utils;
import com.alvitra.sef.EventTriggerState;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.evtrigger.EventTriggerCompiledDefinition;
import com.alvitra.sef.evtrigger.EventTriggerDefinition;
import com.alvitra.sef.moderator.EventFlowEntity;

import java.util.HashMap;

public class WindowTriggerDefSQL extends TriggerDefSQL implements SourceEventFlowData, RecompiledTrigger
{
    public static final String DEFAULT_OLD_DATA_NAME = "oldWindowData";
    public static final String DEFAULT_NEW_DATA_NAME = "newWindowData";

    /**
     * Collection the trigger is attached to; it supplies the base table, the schema used to find
     * the dataspace, and the "collection" event-flow parameter.
     */
    protected Collection collection = null;
    protected AbstractDataspace dataspace = null;
    /**
     * May stay null; the event definition then uses INHERITED, but `getEventScope` and
     * `getEntityScope` still return null.
     */
    protected EventScope eventScope = null;
    protected NameManager.ObjectName oldDataName = null;
    protected NameManager.ObjectName newDataName = null;
    protected EventTriggerCompiledDefinition triggerDefinition = null;
    /**
     * Replaced by a fresh holder on successful recompile or `resetState`, so callers holding the
     * old reference from `getStateHolder` will not see later changes.
     */
    protected DataspaceStateHolder stateHolder = new DataspaceStateHolder();

    /**
     * Both times are wall-clock milliseconds from `System.currentTimeMillis`, with -1 until the
     * first creation or recompile.
     */
    private long triggerRecompileTime = -1;
    private long triggerCreationTime = -1;
    
    /**
     * Routine source text, used by recompile and the SQL builders only when no compiled statement
     * is available; set through `setRpl`.
     */
    private String rpl;

    public WindowTriggerDefSQL(NameManager.ObjectName name, Collection collection, RplScript rpl, EventScope eventScope, NameManager.ObjectName oldDataName, NameManager.ObjectName newDataName)
    {
        // The operation type 3143 passed here is the one `getOperationTypeString` reports as
        // "WINDOW CHANGE".
        super(name, 8, 3143, false, collection.getBaseTable(), new Table[5], new RangeVariable[5], null,
                null, null, rpl);
        this.collection = collection;
        this.eventScope = eventScope;
        this.oldDataName = oldDataName;
        this.newDataName = newDataName;

        // Looks up the parent dataspace by the collection's schema name through the schema manager
        // of the base table's database; construction fails outright if it cannot be found.
        dataspace = (AbstractDataspace) table.database.schemaManager.findSchema(collection.getObjectName().schema.name);
        if (dataspace == null)
            throw new DataspaceException("Unable to bind trigger. Can't get reference to parent dataspace.");

        triggerCreationTime = System.currentTimeMillis();

        // A failure while building the event definition does not abort construction: the trigger
        // is created in a suspect syntax state and must be altered or recompiled before it can
        // run.
        try
        {
            EventTriggerDefinition def = new EventTriggerDefinition();
            def.setName(name.name);
            def.setEventScope(eventScope != null ? eventScope : EventScope.INHERITED);
            triggerDefinition = new EventTriggerCompiledDefinition(def);

            // Raised event ids are copied only when the script declares at least one.
            if (rpl != null && rpl.eventIds != null && rpl.eventIds.size() > 0)
                triggerDefinition.setRaisedEventIds(rpl.eventIds);
        }
        catch (Exception e)
        {
            Trace.logException(this, e, true);
            stateHolder.setSuspectState(DataspaceStateHolder.syntax, e, "Try to alter the trigger.");
        }
    }

    /**
     * Synchronized so concurrent window changes run the routine one at a time against this
     * trigger's single routine instance.
     */
    public synchronized void processWindowChange(Session session, Object oldData, Object newData)
    {
        if (!enabled)
            return;

        if (stateHolder.isSuspectState())
            throw new DataspaceException("Event trigger is invalid. Execution failed.");

        Result result = Result.updateZeroResult;

        // Pushes a new session context so the routine's variables and arguments do not overwrite
        // the caller's; the finally block pops it even when execution throws.
        session.sessionContext.push();

        try
        {
            int count = routine.getVariableCount();

            session.sessionContext.routineVariables = new Object[count];
            // Argument 0 carries the old window data and argument 1 the new; a null side is left
            // as a null argument instead of a wrapped null.
            session.sessionContext.rplArguments = new Object[2];

            if (oldData != null)
                session.sessionContext.rplArguments[0] = new OtherTypeWrapper(oldData);

            if (newData != null)
                session.sessionContext.rplArguments[1] = new OtherTypeWrapper(newData);

            result = routine.statement.execute(session);

            session.sessionContext.closeRoutineVariables();
        }
        finally
        {
            session.sessionContext.pop();
        }

        // Errors returned in the result are recorded as the last error and rethrown, so the
        // session is committed only after a successful run.
        if (result.isError())
        {
            stateHolder.setLastError(result.getException().getMessage());
            throw result.getException();
        }

        session.commit(false);

        // An empty message marks that the last run succeeded.
        stateHolder.setLastError("");
    }

    @Override
    public void enable(Session session)
    {
        // `shouldBeEnabled` is set before any checks so that, if recompilation fails here, a later
        // successful `recompileTrigger` can still enable the trigger.
        shouldBeEnabled = true;

        if (stateHolder.isSuspectState())
        {
            recompileTriggerInternal(session);

            // if trigger is still invalid, return
            if (stateHolder.isSuspectState())
                return;
        }
        else if (enabled)
        {
            // Already enabled and valid: returning avoids opening the routine a second time.
            return;
        }

        enableInternal(session);
    }

    @Override
    public void disable()
    {
        shouldBeEnabled = false;
        // Auto-enable is cleared even when the trigger is already disabled, so it will not be
        // turned back on after a later recompile.
        triggerDefinition.setAutoEnable(false);

        if (!enabled)
            return;

        disableInternal();
    }

    protected void disableInternal()
    {
        enabled = false;

        if (routine != null)
            routine.close(this);
    }

    /**
     * The routine is opened before `enabled` is set, so if `open` throws, the trigger stays marked
     * disabled.
     */
    protected void enableInternal(Session session)
    {
        if (routine != null)
            routine.open(session, this);

        enabled = true;
        triggerDefinition.setAutoEnable(true);
    }

    @Override
    public void recompileTrigger(Session session)
    {
        // Worked cases: invalid before and valid after with `shouldBeEnabled` leads to the routine
        // being reopened; still invalid leaves it closed; valid before with auto-enable reopens it
        // unless the session is replaying a log.
        boolean isInvalidOriginally = stateHolder.isSuspectState();

        // this is to turn off this temporarily. If 'isAutoEnable' == true, it will be enabled.
        if (isInvalidOriginally)
            disableInternal();

        recompileTriggerInternal(session);

        if (stateHolder.isSuspectState())
        {
            // this is to turn off this temporarily. If 'shouldBeEnabled' == true, it will be enabled.
            disableInternal();
        }
        else if (isInvalidOriginally && shouldBeEnabled)
        {
            // Closes and reopens the routine so it picks up the newly compiled statement.
            disableInternal();
            enableInternal(session);
        }
        else if (isAutoEnable && !session.isProcessingLog() && !session.isProcessingRecoveryLog())
        {
            // we can see triggers that were auto-enabled while processing
            // log here. We don't want to enable them.
            disableInternal();
            enableInternal(session);
        }
    }

    /**
     * Returns true on success and false after marking the trigger suspect; `enable` checks the
     * state holder, not this return value.
     */
    protected boolean recompileTriggerInternal(Session session)
    {
        try
        {
            triggerRecompileTime = System.currentTimeMillis();

            // Compilation runs in the context of the trigger's own schema, and the lambda's result
            // becomes the candidate routine.
            RplScript newRoutine = (RplScript) RoutineSchema.executeInDataspace(session, getObjectName().schema, s ->
            {
                // Prefers the SQL of the currently compiled statement and falls back to the stored
                // `rpl` text when none exists.
                String routineSql = rpl;
                // use the existing statement to recompile
                if (routine != null && routine.statement != null)
                    routineSql = routine.statement.getSQL();

                // parser command and compile rpl
                ParserCommand pc = new ParserCommand(session, new Scanner(routineSql));

                // skip the leading token if present
                if (pc.token.tokenType == 849)
                    pc.read();

                // Compiles against the trigger's own name and range variables.
                return pc.compileRplRoutine(name, rangeVars);
            });

            if (newRoutine != null)
            {
                // The old routine is closed before its replacement is resolved and installed, so
                // the two are never open together.
                if (routine != null)
                    routine.close();

                newRoutine.resolveReferences(session);

                this.routine = newRoutine;

                // replace references
                session.dataspaceStore.schemaManager.replaceReferences(this, this);

                // if we did not throw exception before here, we succeeded
                // reset dataspace state only if we were able to compile
                stateHolder = new DataspaceStateHolder();
            }

            // The state is reset here even when compilation returned no routine.
            resetState();

            return true;
        }
        catch (Exception e)
        {
            // On any failure, the error is logged with its distinct causes, the trigger is marked
            // suspect with a syntax category, and the current routine is left in place.
            logError(session, "Unable to recompile object. " + Utils.formatExceptionWithUnrepeatedCauses(e));
            stateHolder.setSuspectState(DataspaceStateHolder.syntax, e, "Try to alter the trigger.");
            return false;
        }
    }

    public EventTriggerState getTriggerState()
    {
        // Suspect state takes precedence, so an enabled but invalid trigger reports INVALID.
        if (stateHolder.isSuspectState())
            return EventTriggerState.INVALID;

        if (enabled)
            return EventTriggerState.ENABLED;

        return EventTriggerState.DISABLED;
    }

    /**
     * Destroying goes through `disable`, so auto-enable and `shouldBeEnabled` are cleared as well
     * as the routine being closed.
     */
    public void destroy()
    {
        disable();
    }

    @Override
    public String getPrettyPrintedSQL()
    {
        // Multi-line form of `getSQL`: the EVENT SCOPE line is tab-indented, the REFERENCING
        // clause takes its own line, and AS sits on a separate line before the body.
        StringBuffer sb = new StringBuffer(256);

        // CREATE WINDOW TRIGGER <name> ON <collection name> <NL>
        // EVENT SCOPE <event scope> <NL>
        // [REFERENCING [OLD AS <old data reference>] [NEW AS <new data reference>]] <NL>
        // AS <RPL body> [ENABLE]

        sb.append("CREATE").append(' ');
        sb.append("WINDOW").append(' ');
        sb.append("TRIGGER").append(' ');
        sb.append(name.getSchemaQualifiedStatementName()).append(' ');
        sb.append("ON").append(' ');
        sb.append(collection.getObjectName().getSchemaQualifiedStatementName());
        sb.append(' ');

        sb.append("\n");
        sb.append("\t");

        // EVENT SCOPE
        sb.append("EVENT").append(' ');
        sb.append("SCOPE").append(' ');
        sb.append(eventScope.name()).append(' ');

        sb.append("\n");

        // A data reference is printed only when it differs from its default; for example, old data
        // named "prev" with the default new name gives just "REFERENCING OLD AS prev ".
        boolean oldDataNameSpecified = !oldDataName.name.equals(DEFAULT_OLD_DATA_NAME);
        boolean newDataNameSpecified = !newDataName.name.equals(DEFAULT_NEW_DATA_NAME);

        if (oldDataNameSpecified || newDataNameSpecified)
        {
            sb.append("\t");

            sb.append("REFERENCING").append(' ');

            if (oldDataNameSpecified)
            {
                sb.append("OLD").append(' ');
                sb.append("AS").append(' ');
                sb.append(oldDataName.name);
                sb.append(' ');
            }

            if (newDataNameSpecified)
            {
                sb.append("NEW").append(' ');
                sb.append("AS").append(' ');
                sb.append(newDataName.name);
                sb.append(' ');
            }

            sb.append("\n");
        }

        // The body comes from the compiled statement when available, so the output reflects the
        // routine actually installed.
        if (routine != null && routine.statement != null)
        {
            sb.append('\n').append("AS").append('\n');
            sb.append(routine.statement.getSQL());
        }
        else
        {
            sb.append('\n').append("AS").append('\n');
            sb.append(rpl);
        }

        // ENABLE is written if either auto-enable or the requested state is on, so re-running the
        // statement restores an enabled trigger.
        if (isAutoEnable() || shouldBeEnabled)
            sb.append(" ").append("ENABLE");

        return sb.toString();
    }

    @Override
    public String getSQL()
    {
        // Single-line form: every clause is separated by one space, for example "CREATE WINDOW
        // TRIGGER <name> ON <collection> EVENT SCOPE <scope> AS <body> ENABLE".
        StringBuffer sb = new StringBuffer(256);

        // CREATE WINDOW TRIGGER <name> ON <collection name>
        // EVENT SCOPE <event scope>
        // [ REFERENCING [OLD AS <old data reference>] [NEW AS <new data reference>]]
        // AS <RPL body> [ENABLE]

        sb.append("CREATE").append(' ');
        sb.append("WINDOW").append(' ');
        sb.append("TRIGGER").append(' ');
        sb.append(name.getSchemaQualifiedStatementName()).append(' ');
        sb.append("ON").append(' ');
        sb.append(collection.getObjectName().getSchemaQualifiedStatementName());
        sb.append(' ');

        // EVENT SCOPE
        sb.append("EVENT").append(' ');
        sb.append("SCOPE").append(' ');
        sb.append(eventScope.name());

        boolean oldDataNameSpecified = !oldDataName.name.equals(DEFAULT_OLD_DATA_NAME);
        boolean newDataNameSpecified = !newDataName.name.equals(DEFAULT_NEW_DATA_NAME);

        // The leading space is added only when a REFERENCING clause follows, so the default names
        // produce no extra spaces.
        if (oldDataNameSpecified || newDataNameSpecified)
        {
            sb.append(' ');

            sb.append("REFERENCING");

            if (oldDataNameSpecified)
            {
                sb.append(' ');
                sb.append("OLD").append(' ');
                sb.append("AS").append(' ');
                sb.append(oldDataName.name);
            }

            if (newDataNameSpecified)
            {
                sb.append(' ');
                sb.append("NEW").append(' ');
                sb.append("AS").append(' ');
                sb.append(newDataName.name);
            }
            
        }

        if (routine != null && routine.statement != null)
        {
            sb.append(' ').append("AS").append(' ');
            sb.append(routine.statement.getSQL());
        }
        else
        {
            sb.append(' ').append("AS").append(' ');
            sb.append(rpl);
        }
        
        if (isAutoEnable() || shouldBeEnabled)
            sb.append(" ").append("ENABLE");

        return sb.toString();
    }

    /**
     * Identifies this trigger to the event-flow model as a dataspace window trigger, named by its
     * own object name, scoped by `eventScope`, with the collection name as its only parameter.
     */
    @Override
    public EventFlowEntity getEntity()
    {
        return EventFlowEntity.DATASPACE_WINDOW_TRIGGER;
    }

    @Override
    public String getEntityName()
    {
        return getObjectName().name;
    }

    @Override
    public EventScope getEntityScope()
    {
        return eventScope;
    }

    @Override
    public HashMap<String, String> getEntityParameters()
    {
        return Utils.createMap("collection", collection.getCollectionName());
    }
    
    public void setRpl(String rpl)
    {
        this.rpl = rpl;
    }

    /**
     * Marks the trigger suspect with the invalid category; `processWindowChange` then throws until
     * a recompile succeeds.
     */
    @Override
    public void invalidate(String lastError)
    {
        stateHolder.setSuspectState(DataspaceStateHolder.invalid, lastError);
    }

    @Override
    public DataspaceStateHolder getStateHolder()
    {
        return stateHolder;
    }

    @Override
    public DataspaceStateHolder aggregateStateHolder()
    {
        // Works on a clone so that merging in the state of referenced objects does not change this
        // trigger's own holder.
        DataspaceStateHolder state = (DataspaceStateHolder) getStateHolder().clone();

        // Without a dataspace reference, the referenced objects cannot be checked, so the
        // aggregate is marked as recovery-failed instead.
        if (dataspace != null)
            DataspaceStateHolder.aggregateState(state, getReferences(), dataspace.getStore().schemaManager);
        else
            state.setRecoveryFailedState();

        return state;
    }

    @Override
    public String getStateName(DataspaceStoreState state)
    {
        // Only SUSPECT is reported by its own name; every other store state is reported as ENABLED
        // or DISABLED from this trigger's current flag.
        if (state == DataspaceStoreState.SUSPECT)
            return state.toString();
        else
        {
            if (isEnabled())
                return "ENABLED";
            else
                return "DISABLED";
        }
    }

    /**
     * Replaces the holder with a fresh one, dropping any recorded suspect state and last error.
     */
    public void resetState()
    {
        stateHolder = new DataspaceStateHolder();
    }

    @Override
    public String getOperationTypeString()
    {
        // Only operation type 3143 has a label; any other value yields "unknown".
        switch (operationType)
        {
            case 3143:
                return "WINDOW CHANGE";
        }

        return "unknown";
    }

    public EventScope getEventScope()
    {
        return eventScope;
    }

    public Collection getCollection()
    {
        return collection;
    }
}
