/*
 * Implements an event trigger attached to a collection. The constructor builds a compiled
 * event-trigger definition from the collection's trigger event id and the routine's raised events,
 * and the trigger starts disabled. Enable, disable and recompile switch the enabled flag and open
 * or close the routine, and a suspect state in the state holder blocks all of them. At run time,
 * executeTriggerLogic puts the event, arguments and definition into the session context, tests the
 * WHEN condition and calls the superclass, then restores the context. Two builders regenerate the
 * CREATE EVENT TRIGGER text from the same fields.
 */
package com.alvitra.ds.trigger;

import com.alvitra.Trace;
import com.alvitra.ds.AbstractDataspace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.core.DataspaceStoreState;
import org.hsqldb.lib.OrderedHashSet;
import com.alvitra.ds.parser.ParserCommand;
import com.alvitra.ds.parser.Scanner;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.parser.statement.RejectException;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.RplSchemaObject;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.schema.procedure.RoutineSchema;
import com.alvitra.ds.schema.procedure.RplScript;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.state.DataspaceStateHolder;
import com.alvitra.ds.types.OtherTypeWrapper;
import com.alvitra.ds.utils.EventPropertiesMapper;
import com.alvitra.ds.utils.SourceEventFlowData;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.lib.utils.Utils;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.event.SystemEvents;
import com.alvitra.sdo.mf.admin.PrototypeFactory;
import com.alvitra.sef.EventTriggerState;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.evtrigger.EventTriggerCompiledDefinition;
import com.alvitra.sef.evtrigger.EventTriggerDefinition;
import com.alvitra.sef.moderator.EventFlowEntity;
import com.alvitra.service.osf.config.ActiveEvent;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps two flags apart: enabled is the live state, while shouldBeEnabled records what was last
 * requested so a recompile can bring the trigger back.
 */
public class EventTriggerDefSQL extends TriggerDefSQL implements RplSchemaObject, SourceEventFlowData, RecompiledTrigger {
	
	public static final int EVENT_ID_COLUMN = 0;
	public static final int CORRELATION_ID_COLUMN = 1;
	public static final int EVENT_GROUP_ID_COLUMN = 2;
	public static final int EVENT_KEY_ID_COLUMN = 3;
	
	/**
	 * Supplies the base table, the trigger event id and the per-row event, and it names the
	 * collection in the generated SQL.
	 */
	protected Collection collection = null;
	protected AbstractDataspace dataspace = null; 
	
	protected EventTriggerCompiledDefinition triggerDefinition = null;
	
	/**
	 * Recompile and resetState replace this holder with a new instance rather than clearing it, so
	 * a reference kept from an earlier getStateHolder call stops reflecting the current state.
	 */
	protected DataspaceStateHolder stateHolder = new DataspaceStateHolder();
	/**
	 * Raw routine source given through setRpl; recompileTriggerInternal parses it, and the SQL
	 * builders print it when no compiled statement exists.
	 */
	protected String rpl = null;	
	
	public EventTriggerDefSQL(){}
	
	public EventTriggerDefSQL(NameManager.ObjectName name, int actionTiming, int operationType,
			boolean forEachRow, Collection collection, Table[] transitions,
			RangeVariable[] rangeVars, Expression condition,
			String conditionSQL, int[] updateColumns,
			RplScript routine, EventScope eventScope) {
		// The superclass receives the collection's base table, so table stays null for a null
		// collection and the dataspace lookup below is skipped.
		super(name, actionTiming, operationType, forEachRow, collection == null? null : collection.getBaseTable(), transitions, 
				rangeVars, condition, conditionSQL, updateColumns, routine);
		//not enabled initially
		this.enabled = false;
		this.collection = collection;
		if (this.table != null){
		    // The parent dataspace is found by looking up the trigger's schema name in the schema
		    // manager of the table's database.
		    this.dataspace = (AbstractDataspace) this.table.database.schemaManager.findSchema(name.schema.name);
		    if (dataspace == null){
		    	throw new DataspaceException("Unable to complete event trigger initialization. Can not get reference to the parent dataspace.");
		    }
		}
		
		// If building the definition fails, the object is marked suspect and the early return also
		// skips binding the producer.
		try {
			EventTriggerDefinition eventTrigger = new EventTriggerDefinition();
			eventTrigger.setName(name.name);
			eventTrigger.setEventScope(eventScope);
			// The actionable event id depends on both timing and operation; when it is null the
			// definition is left without one.
			String actionableEventId = collection.getTriggerEventId(actionTiming, operationType);
			if (actionableEventId != null){
			    eventTrigger.setActionableEventId(actionableEventId);
			}
			
			this.triggerDefinition = new EventTriggerCompiledDefinition(eventTrigger);
			
			// Raised event ids are copied only when the routine declares at least one.
			if (routine != null && routine.eventIds != null && routine.eventIds.size() > 0){
				this.triggerDefinition.setRaisedEventIds(routine.eventIds);
			}

		}catch(Exception ex){
			Trace.logException(this, ex, true);
			this.stateHolder.setSuspectState(DataspaceStateHolder.syntax, ex, "Try to alter trigger.");
			return;
		}

		// A binding failure is logged and marks the trigger suspect without being rethrown, so
		// construction still completes.
		try {
			this.dataspace.bindProducerForSystem("advisory.exec.EventTrigger");
		} catch (FabricEventDispatcherException e) {
			Trace.logException(EventTriggerDefSQL.class, e, false);
			this.stateHolder.setSuspectState(DataspaceStateHolder.syntax, e, "Try to alter trigger.");
		}
	}

	public Collection getCollection(){
		return this.collection;
	}
	
	public EventTriggerDefinition getTriggerDefinition(){
		return this.triggerDefinition;
	}

	/**
	 * Drops the cached prototype for the trigger event id so that the next getTriggerEventId call
	 * rebuilds it; any failure is only logged.
	 */
	public void validateActionableEventPrototype(){
		if (this.collection != null){
			String triggerEventPrototype = collection.getTriggerEventId(actionTiming, operationType);
			try {
				//system and predefined event prototypes are never removed
				if (!SystemEvents.isSystem(triggerEventPrototype) && !SystemEvents.isPredefined(triggerEventPrototype)){
					PrototypeFactory.removeEventPrototype(triggerEventPrototype);
					//now we can compute it with the right value
					collection.getTriggerEventId(actionTiming, operationType);
				}
			} catch (Exception e) {
				logError(null, "Unable to update event prototype " + StringUtils.wrapEventId(triggerEventPrototype) + " for " + collection.getObjectName().name + " collection. " + e.getMessage());
			}
		}
	}
	
	/**
	 * Records the request first, so a suspect trigger that fails to recompile stays disabled but
	 * is still flagged to be enabled at the next successful recompile; a healthy trigger that is
	 * already enabled is left alone.
	 */
	public void enable(Session session) {
		shouldBeEnabled = true;
		
		if (this.stateHolder.isSuspectState()) {
			recompileTriggerInternal(session); //not recompileTrigger;, there's no need to disable, since it's already disabled.
			if (this.stateHolder.isSuspectState()){
				return; //still not compiled
			}
		}
		else if (enabled) {
			return;
		}
		
		enableInternal(session);
	}

	/**
	 * Opens the routine with this trigger as owner, then marks it enabled and sets auto-enable on
	 * the compiled definition.
	 */
	protected void enableInternal(Session session) {
		if (routine != null) {
			routine.open(session, this);
		}
		enabled = true;
		this.triggerDefinition.setAutoEnable(true);
	}
			
	/**
	 * Clears the request and the definition's auto-enable flag even when the trigger is already
	 * disabled; only closing the routine is skipped then.
	 */
	public void disable() {
		shouldBeEnabled = false;
		this.triggerDefinition.setAutoEnable(false);
		if (!enabled) {
			return;
		}
		
		disableInternal();
	}

	/**
	 * Leaves shouldBeEnabled and auto-enable untouched, so recompile can cycle the routine without
	 * losing the user's intent.
	 */
	protected void disableInternal() {
		enabled = false;
		if (routine != null) {
			routine.close(this);
		}
	}
	
	/**
	 * Outcomes: still suspect afterwards means disabled; suspect before and clean now with
	 * shouldBeEnabled means re-enabled; auto-enable outside log replay means a disable-then-enable
	 * cycle; anything else leaves enabled as it was. Example: a suspect trigger with
	 * shouldBeEnabled true that now compiles ends with disableInternal then enableInternal, so
	 * enabled is true.
	 */
	public void recompileTrigger(Session session){
		boolean isInvalidOriginally = this.stateHolder.isSuspectState();
		
		if (isInvalidOriginally){
			//disable the trigger first
			disableInternal();
		}
		
		recompileTriggerInternal(session);
		
		if (this.stateHolder.isSuspectState()){
			disableInternal();  
		}
		else if (isInvalidOriginally && shouldBeEnabled){
			disableInternal(); 
			enableInternal(session);
		}
		else if (isAutoEnable && !session.isProcessingLog() && !session.isProcessingRecoveryLog()){
			//re-enable from a clean disabled state
			disableInternal();
			enableInternal(session);
		}
	}
	
	/**
	 * Compiles the stored rpl inside the trigger's own dataspace and swaps in the new routine;
	 * returns false and marks the trigger suspect on any exception.
	 */
	protected boolean recompileTriggerInternal(Session session){
		try {
			
			RplScript newRoutine = (RplScript)RoutineSchema.executeInDataspace(session, this.getObjectName().schema, p -> {
				  	// Computed before parsing so the same id can be put into the session context
				  	// while the routine compiles.
				  	String triggerEventPrototype = collection != null? collection.getTriggerEventId(actionTiming, operationType) : null;
					
			  		String routineSql = rpl; 
					ParserCommand resolvedCommand= new ParserCommand(session, new Scanner(routineSql));
					// skip the leading block token before compiling
					if (resolvedCommand.token.tokenType == 849) {
						resolvedCommand.read();
					}
					RplScript trigRoutine = null;
					if (collection != null){
						// The event id lives in the session context only for the compile call, and
						// is cleared again right after it.
						session.sessionContext.triggerEventId = triggerEventPrototype;
					    // A collection trigger compiles against the collection's base table with
					    // the range variables; without a collection the text compiles as a plain
					    // routine.
					    trigRoutine = resolvedCommand.compileTriggerRoutine(name, collection.getBaseTable(), rangeVars, true);
					    session.sessionContext.triggerEventId = null;
					}else{
						trigRoutine = resolvedCommand.compileRplRoutine(name, rangeVars);
					}
					return trigRoutine;
			  }
		   );
			
			if (newRoutine != null){
				// The old routine is closed before it is replaced.
				if (this.routine != null){
					this.routine.close();
				}
				if (newRoutine != null){
					newRoutine.resolveReferences(session);
				}
				this.routine = newRoutine;
				// Re-registers this object's references with the session's schema manager now that
				// the routine has changed.
				session.dataspaceStore.schemaManager.replaceReferences(this, this);
				this.stateHolder = new DataspaceStateHolder(); //this will clear off the earlier tagged suspect state
			}
					
					
			// Runs even when the compile returned null, so a null routine also clears any suspect
			// state.
			resetState();
		}
		catch(Exception ex){
			logError(session, "Unable to recompile object. " + Utils.formatExceptionWithUnrepeatedCauses(ex));
			this.stateHolder.setSuspectState(DataspaceStateHolder.syntax, ex, "Try to alter or check the trigger.");
			return false;
		}
		
		return true;
	}
		
	/**
	 * A suspect state wins over the enabled flag.
	 */
	public EventTriggerState getTriggerState(){
		if (this.stateHolder.isSuspectState()){
			return EventTriggerState.INVALID;
		}
		else if (this.enabled){
			return EventTriggerState.ENABLED;
		}
		else{
			return EventTriggerState.DISABLED;
		}
	}
	
	/**
	 * Goes through disable, so the request flag and auto-enable are cleared as well as the routine
	 * being closed.
	 */
	public void destroy() {
		disable();
	}	
	
	/**
	 * An invalid trigger gives back an error result instead of throwing, so the firing statement
	 * receives the failure as its result.
	 */
	@Override
	protected Result executeTriggerLogic(Session session, Object[] oldData, Object[] newData) {
		if (this.stateHolder.isSuspectState()){
			return Result.newErrorResult(new IllegalStateException("Event trigger is invalid. Execution failed."));
		}

		//save the session context so it can be restored afterwards
		ImmutableEventDatagram currentRplEvent = session.sessionContext.rplBlockCurrentEvent;
		ImmutableEventDatagram currentTriggerEvent = session.sessionContext.currentCollectionEventForTrigger;
		RplSchemaObject rplObject = session.sessionContext.rplObject;
		Object[] rplArgs = session.sessionContext.rplArguments;
		
		try {
			// A TRUNCATE trigger builds no event, so the current event can stay null for it.
			if (session.sessionContext.currentCollectionEventForTrigger == null && this.triggerType != Trigger.Type.TRUNCATE){ //in case it's still set due to chained trigger executions
				session.sessionContext.currentCollectionEventForTrigger = this.collection.getEventForTrigger(session, oldData, newData, this.actionTiming, this.operationType);
			}
			session.sessionContext.rplBlockCurrentEvent = session.sessionContext.currentCollectionEventForTrigger; 
			// Index 4 holds the actionable-event range; when it is present, the event is passed as
			// the routine's only argument, wrapped as an OTHER value.
			if (this.rangeVars[4] != null){
				session.sessionContext.rplArguments = new Object[] {new OtherTypeWrapper(session.sessionContext.currentCollectionEventForTrigger)};
			}
			
			//The WHEN clause condition can use the whole OTHER wrapper response
			if (this.condition != null && this.condition.testCondition(session) == false) {
				return Result.updateZeroResult;
			}

			session.sessionContext.rplObject = this; 
			session.sessionContext.triggerDefinition = this.triggerDefinition;
			
			Result result = super.executeTriggerLogic(session, oldData, newData);
			// The last error is overwritten by any non-reject error, left as it was by a
			// RejectException, and reset to an empty string on success.
			if (result.isError() && result.getException() != null && !(result.getException() instanceof RejectException)) {
				this.stateHolder.setLastError(result.getException().getMessage());
			} else if (!result.isError()) {
				this.stateHolder.setLastError("");
			}
			
			return result;
		} catch (Throwable t) {
			Trace.logException(this, t, true);
			this.stateHolder.setLastError(t.getMessage());
			throw new DataspaceException(t);
		}
		finally{
			// The definition is cleared to null instead of being restored to the value saved
			// before the call.
			session.sessionContext.triggerDefinition = null;
			session.sessionContext.currentCollectionEventForTrigger = currentTriggerEvent;
			session.sessionContext.rplBlockCurrentEvent = currentRplEvent;
			session.sessionContext.rplObject = rplObject;
			session.sessionContext.rplArguments = rplArgs;
		}
	}
	
	/**
	 * Builds a property mapper for the datagram's event id, compiles it and fills an array sized
	 * to its column count, passing row index -1; an SQLException is rethrown as
	 * DataspaceException.
	 */
	public static Object[] extractEventPropertiesForEventTrigger(Session session, EventDatagram sdo){
		EventPropertiesMapper epMapper = new EventPropertiesMapper(sdo.getEventId(), null, null, null);
		epMapper.compile(null);
		Object[] eventProperties = new Object[epMapper.getColumnsCount()];
		int rowIndex = -1;
		try {
			epMapper.setColumnValues(session, sdo, eventProperties, rowIndex, null);
		} catch (SQLException e) {
			throw new DataspaceException(e);
		}
		return eventProperties;
	}
	
	/**
	 * Names are qualified against the schema the caller passes in, not against the trigger's own
	 * schema.
	 */
	public String getSQLInSchema(String currentTargetSchema){
		return getSQLInternal(currentTargetSchema);
	}
	
	/**
	 * Qualifies names against the trigger's own schema.
	 */
	public String getSQL(){
		return getSQLInternal(name.schema.getStatementName());
	}
	
	/**
	 * Clause order: CREATE EVENT TRIGGER name ON collection EVENT SCOPE scope, timing, operation,
	 * optional OF columns, FOR EACH STATEMENT, transition aliases, WHEN, ORDER, then AS body and
	 * an optional ENABLE.
	 */
	public String getSQLInternal(String currentTargetSchema){
		StringBuffer sb = new StringBuffer(256);
        
        sb.append("CREATE").append(' ');
		sb.append("EVENT").append(' ');
		sb.append("TRIGGER").append(' ');
		sb.append(this.name.getSchemaQualifiedStatementName(currentTargetSchema)).append(' ');

		sb.append("ON").append(' ');
		sb.append(collection.getObjectName().getSchemaQualifiedStatementName(currentTargetSchema));
		sb.append(' ');
		
		sb.append("EVENT").append(' ');
		sb.append("SCOPE").append(' ');
		sb.append(this.triggerDefinition.getEventScope().name()).append(' ');
		
		sb.append(getActionTimingString()).append(' ');
		sb.append(getOperationTypeString()).append(' ');
		
		// Update column indexes are resolved to names through the base table and joined with
		// commas, without spaces.
		if (updateColumns != null && table != null) {
			sb.append("OF").append(' ');
			for (int i = 0; i < updateColumns.length; i++) {
				if (i != 0) {
					sb.append(',');
				}
				NameManager.ObjectName columnName = table.getColumn(updateColumns[i]).getObjectName();
				sb.append(columnName.statementName);
			}
			sb.append(' ');
		}

		if (!forEachRow) {
			sb.append("FOR").append(' ');
			sb.append("EACH").append(' ');
			sb.append("STATEMENT").append(' ');
		}

		// Slots: range 0 is old data, range 1 is new data, transitions 2 and 3 are the old and new
		// collections, and range 4 is the actionable event, named by its first column alias.
		if (hasTransitionRanges || hasTransitionTables || hasActionableEventRange) {
			if (rangeVars[0] != null) {
				sb.append("OLD").append(' ').append("DATA");
				sb.append(' ').append("AS").append(' ');
				sb.append(rangeVars[0].getTableAlias().getStatementName());
				sb.append(' ');
			}

			if (rangeVars[1] != null) {
				sb.append("NEW").append(' ').append("DATA");
				sb.append(' ').append("AS").append(' ');
				sb.append(rangeVars[1].getTableAlias().getStatementName());
				sb.append(' ');
			}

			if (transitions[2] != null) {
				sb.append("OLD").append(' ').append("COLLECTION");
				sb.append(' ').append("AS").append(' ');
				sb.append(transitions[2].getObjectName().statementName);
				sb.append(' ');
			}

			if (transitions[3] != null) {
				sb.append("NEW").append(' ').append("COLLECTION");
				sb.append(' ').append("AS").append(' ');
				sb.append(transitions[3].getObjectName().statementName);
				sb.append(' ');
			}
			
			if (rangeVars[4] != null){
				sb.append("ACTIONABLE").append(' ').append("EVENT");
				sb.append(' ').append("AS").append(' ');
				sb.append(rangeVars[4].getColumnAlias(0).getStatementName());
				sb.append(' ');
			}
		}

		// Do not output the default WHEN condition
		if (condition != Expression.EXPR_TRUE) {
			sb.append("WHEN").append(' ');
			sb.append("(").append(conditionSQL);
			sb.append(")").append(' ');
		}

		// do not output default of "ORDER 0"
		if (!getTriggerOrderString().equals("0")) {
			sb.append("ORDER").append(' ').append(getTriggerOrderString()).append(' ');
		}
		
		// The compiled statement's SQL is used when it exists; otherwise the stored rpl text is
		// printed.
		if (routine != null && routine.statement != null) {
			sb.append(' ').append("AS").append(' '); 
			sb.append(routine.statement.getSQL());
		}
		else{
			sb.append(' ').append("AS").append(' ');
			sb.append(this.rpl);
		}
		
		// ENABLE is added if either auto-enable or the stored request is set, so recreating the
		// trigger from this text keeps it enabled.
		if (isAutoEnable() || shouldBeEnabled) sb.append(" ").append("ENABLE");
		
		return sb.toString();	
	}

	/**
	 * Emits the same clauses as getSQLInternal but qualifies names with the no-argument form and
	 * breaks clauses onto tab-indented lines.
	 */
	public String getPrettyPrintedSQL() {
		StringBuffer sb = new StringBuffer(256);
        
        sb.append("CREATE").append(' ');
		sb.append("EVENT").append(' ');
		sb.append("TRIGGER").append(' ');
		sb.append(this.name.getSchemaQualifiedStatementName()).append(' ');

		sb.append("ON").append(' ');
		sb.append(collection.getObjectName().getSchemaQualifiedStatementName());
		sb.append(' ');
		
		sb.append("EVENT").append(' ');
		sb.append("SCOPE").append(' ');
		sb.append(this.triggerDefinition.getEventScope().name()).append(' ');
		
		sb.append(getActionTimingString()).append(' ');
		sb.append(getOperationTypeString()).append(' ');

		if (updateColumns != null && table != null) {
			sb.append("OF").append(' ');
			for (int i = 0; i < updateColumns.length; i++) {
				if (i != 0) {
					sb.append(',');
				}
				NameManager.ObjectName columnName = table.getColumn(updateColumns[i]).getObjectName();
				sb.append(columnName.statementName);
			}
			sb.append(' ');
		}

        // Everything after the operation clause goes on new lines, each optional clause indented
        // with a tab.
        sb.append("\n");
		if (!forEachRow) {
            sb.append("\t");
			sb.append("FOR").append(' ');
			sb.append("EACH").append(' ');
			sb.append("STATEMENT").append(' ');
            sb.append("\n");
		}

		if (hasTransitionRanges || hasTransitionTables || hasActionableEventRange) {
            sb.append("\t");
			if (rangeVars[0] != null) {
				sb.append("OLD").append(' ').append("DATA");
				sb.append(' ').append("AS").append(' ');
				sb.append(rangeVars[0].getTableAlias().getStatementName());
				sb.append(' ');
			}

			if (rangeVars[1] != null) {
				sb.append("NEW").append(' ').append("DATA");
				sb.append(' ').append("AS").append(' ');
				sb.append(rangeVars[1].getTableAlias().getStatementName());
				sb.append(' ');
			}

			if (transitions[2] != null) {
				sb.append("OLD").append(' ').append("COLLECTION");
				sb.append(' ').append("AS").append(' ');
				sb.append(transitions[2].getObjectName().statementName);
				sb.append(' ');
			}

			if (transitions[3] != null) {
				sb.append("NEW").append(' ').append("COLLECTION");
				sb.append(' ').append("AS").append(' ');
				sb.append(transitions[3].getObjectName().statementName);
				sb.append(' ');
			}
			
			if (rangeVars[4] != null){
				sb.append("ACTIONABLE").append(' ').append("EVENT");
				sb.append(' ').append("AS").append(' ');
				sb.append(rangeVars[4].getColumnAlias(0).getStatementName());
				sb.append(' ');
			}
            sb.append("\n");
		}

		// Do not output the default WHEN condition
		if (condition != Expression.EXPR_TRUE) {
            sb.append("\t");
			sb.append("WHEN").append(' ');
			sb.append("(").append(conditionSQL);
			sb.append(")").append(' ');
            sb.append("\n");
		}

		// do not output default of "ORDER 0"
		if (!getTriggerOrderString().equals("0")) {
            // Unlike the other clauses, the ORDER line ends with a newline rather than a space.
            sb.append("\t").append("ORDER").append(' ').append(getTriggerOrderString()).append('\n');
		}
		
		if (routine != null && routine.statement != null) {
			sb.append('\n').append("AS").append('\n'); 
			sb.append(routine.statement.getSQL());
		}
		else{
			sb.append('\n').append("AS").append('\n');
			sb.append(this.rpl);
		}

		if (isAutoEnable() || shouldBeEnabled) sb.append(" ").append("ENABLE");

		return sb.toString();	
	}

	/**
	 * The routine lists its events using the trigger name and the dataspace's event scope.
	 */
	public List<ActiveEvent> getEvents() {
		return routine.getEvents(getObjectName().name, dataspace.getEventScope());
	}

	/**
	 * Only marks the holder invalid; the enabled flag and the routine are not changed.
	 */
	@Override
	public void invalidate(String errorMessage) {
		this.stateHolder.setSuspectState(DataspaceStateHolder.invalid, errorMessage);
		
	}

	/* -------------------- State holder methods ------------------ */


	@Override
	public DataspaceStateHolder getStateHolder() {
		return this.stateHolder;
	}

	/**
	 * Works on a clone so that aggregating referenced objects' states never changes this trigger's
	 * own holder.
	 */
	@Override
	public DataspaceStateHolder aggregateStateHolder() {
		//start with a clone of this object's state
		DataspaceStateHolder resultStateHolder = (DataspaceStateHolder)this.getStateHolder().clone();
		if (this.dataspace != null){
			DataspaceStateHolder.aggregateState(resultStateHolder, this.getReferences(), this.dataspace.getStore().schemaManager);
		}
		else{
			//without a dataspace the references can't be resolved, so this object can't recover
			resultStateHolder.setRecoveryFailedState();
		}
		return resultStateHolder;
	}

	/**
	 * An overall SUSPECT state is reported by name; any other state is reported only from
	 * isEnabled, whatever this trigger's own state is.
	 */
	@Override
	public String getStateName(DataspaceStoreState overallState) {
		if (overallState == DataspaceStoreState.SUSPECT){
			return overallState.toString();
		}
		else {
			if (this.isEnabled()){
			    return "ENABLED";
			}
			else{
			    return "DISABLED";
			}
		}
	}
	
	/**
	 * Adds the collection's name to the superclass references, so dependency tracking and state
	 * aggregation include the collection.
	 */
	public OrderedHashSet getReferences(){
		OrderedHashSet set = super.getReferences();
		
		if (this.collection != null){
			set.add(this.collection.getObjectName());
		}
		
		return set;
	}

	public void resetState() {
		this.stateHolder = new DataspaceStateHolder();
	}

	public void setRpl(String rpl){
		this.rpl = rpl;
	}

	/**
	 * Name and scope for the event flow both come from the compiled definition built in the
	 * constructor.
	 */
	@Override
	public EventFlowEntity getEntity() {
		return EventFlowEntity.DATASPACE_EVENT_TRIGGER;
	}

	@Override
	public String getEntityName() {
		return this.triggerDefinition.getName();
	}

	@Override
	public EventScope getEntityScope() {
		return this.triggerDefinition.getEventScope();
	}
	
	/**
	 * A single entry, keyed "collection", holds the collection's name.
	 */
	@Override
	public HashMap<String, String> getEntityParameters() {
		HashMap<String, String> result = new HashMap<>();
		result.put("collection", this.collection.getCollectionName());
		return result;

	}
}
