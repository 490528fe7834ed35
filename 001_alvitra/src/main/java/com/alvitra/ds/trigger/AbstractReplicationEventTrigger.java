/*
 * Base class for SQL event triggers fired by replication. The constructor records the trigger's
 * name, script, range variables and exec statement, and builds a compiled event-trigger
 * definition. Any failure there marks the inherited state holder suspect instead of throwing.
 * Recompilation re-parses the script inside the trigger's dataspace and swaps in the new routine.
 * The static helpers build the range variables the script can refer to. Creation and recompile
 * timestamps decide needsRecompile.
 */
package com.alvitra.ds.trigger;

import com.alvitra.Trace;
import com.alvitra.ds.NameManager;
import org.hsqldb.lib.HashMappedList;
import com.alvitra.ds.parser.ParserCommand;
import com.alvitra.ds.parser.Scanner;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.parser.statement.StatementRplExec;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.replication.ReplicationData;
import com.alvitra.ds.replication.ReplicationSourceInfo;
import com.alvitra.ds.replication.SimpleColumnDescriptor;
import com.alvitra.ds.schema.RplSchemaObject;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.schema.procedure.RoutineSchema;
import com.alvitra.ds.schema.procedure.RplScript;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.state.DataspaceStateHolder;
import com.alvitra.ds.types.OtherType;
import com.alvitra.ds.utils.SourceEventFlowData;
import com.alvitra.lib.utils.Utils;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.evtrigger.EventTriggerCompiledDefinition;
import com.alvitra.sef.evtrigger.EventTriggerDefinition;

public abstract class AbstractReplicationEventTrigger extends EventTriggerDefSQL
        implements RplSchemaObject, SourceEventFlowData {
	protected StatementRplExec stat = null;
	/**
	 * Arguments specified in trigger creation.
	 */
	protected Expression[] arguments = null;
	/**
	 * Both start at -1. The creation time is overwritten in the constructor, and the recompile
	 * time on each recompile attempt.
	 */
	private long triggerRecompileTime = -1L;
	private long triggerCreationTime = -1L;

	public AbstractReplicationEventTrigger(NameManager.ObjectName name, RplScript routine,
			RangeVariable[] rangeVars, StatementRplExec stat, EventScope eventScope) {
		this.name = name;
		this.routine = routine;
		this.stat = stat;
		this.rangeVars = rangeVars;
		// Triggers are created disabled.
		this.enabled = false;
        triggerCreationTime = System.currentTimeMillis();

		try {
			EventTriggerDefinition definition = new EventTriggerDefinition();
			definition.setName(name.name);
			// A null scope falls back to EventScope.INHERITED.
			definition.setEventScope(
					(eventScope != null) ? eventScope : EventScope.INHERITED);
			triggerDefinition = new EventTriggerCompiledDefinition(definition);

			// Raised event ids are only set when the routine lists at least one.
			if ((routine != null) && (routine.eventIds != null) && (routine.eventIds.size() > 0)) {
				triggerDefinition.setRaisedEventIds(routine.eventIds);
			}
		} catch (Exception exception) {
			Trace.logException(this, exception, true);
			// A failure leaves the object constructed but suspect under the syntax originator,
			// with a hint appended to the stored error text.
			stateHolder.setSuspectState(DataspaceStateHolder.syntax, exception,
					"Try to alter the trigger.");
		}
	}


	@Override
	protected boolean recompileTriggerInternal(Session session) {
		try {
			// The timestamp is taken before compiling, so even a failed attempt makes
			// needsRecompile return false afterwards.
			triggerRecompileTime = System.currentTimeMillis();
			RplScript newRoutine = (RplScript) RoutineSchema.executeInDataspace(session,
					getObjectName().schema, (s) -> {
						// The SQL to compile comes from the current routine's statement when one
						// exists, otherwise from the stored rpl text.
						String routineSql = rpl;
						if (routine != null && routine.statement != null)
							routineSql = routine.statement.getSQL();

						ParserCommand parser = new ParserCommand(session, new Scanner(routineSql));
						// A leading token of this one type is consumed before compileRplRoutine
						// runs.
						if (parser.token.tokenType == 849)
							parser.read();

						return parser.compileRplRoutine(name, rangeVars);
					});

			// The old routine is closed and the new one resolved before assignment. The exec
			// statement is repointed so it runs the new routine, and the schema manager is asked
			// to replace references to this object with itself. A fresh DataspaceStateHolder then
			// discards any earlier suspect originators.
			if (newRoutine != null) {
				if (routine != null)
					routine.close();

				newRoutine.resolveReferences(session);

				this.routine = newRoutine;
				if (stat != null)
					stat.procedure = routine;
				session.dataspaceStore.schemaManager.replaceReferences(this, this);
				this.stateHolder = new DataspaceStateHolder();
			}
			// resetState runs even when compilation returned null, in which case the old routine
			// stays in place.
			this.resetState();

			return true;
		} catch (Exception error) {
			logError(session, "Unable to recompile object. " + Utils.formatExceptionWithUnrepeatedCauses(error));
			stateHolder.setSuspectState(DataspaceStateHolder.syntax, error,
					"Try to alter the trigger.");
			return false;
		}
	}

	@Override
	public void destroy() {
		super.destroy();
	}

	public StatementRplExec getRoutineStatement() {
		return this.stat;
	}

	public void setArguments(Expression[] arguments) {
		this.arguments = arguments;
	}

	/**
	 * When the primary key list is non-empty and the row is shorter or longer than the range's
	 * column count, the values are spread to the key positions. Example: 4 columns, key positions
	 * [2,0] and data [a,b] give [b,null,a,null]. The column count comes from the first range
	 * variable, else the second. If neither exists, the count is -1 and the data is returned
	 * unchanged.
	 */
	protected Object[] fillDataColumns(Object[] data, ReplicationData replicationData) {
		int columnsCount = (rangeVars[0] != null) ? rangeVars[0].getVariables().size()
				: ((rangeVars[1] != null) ? rangeVars[1].getVariables().size() : -1);

		if ((replicationData.getPrimaryKey() != null) && (replicationData.getPrimaryKey().size() > 0)
				&& (columnsCount != -1) && (data != null) && (data.length != columnsCount)) {
			Object[] newData = new Object[columnsCount];
			for (int i = 0; i < replicationData.getPrimaryKey().size(); i++)
				newData[((Integer) replicationData.getPrimaryKey().get(i)).intValue()] = data[i];

			data = newData;
		}

		return data;
	}

	// Hook for subclasses; does nothing by default.
	public void updateRangeVariables(Session session, ReplicationSourceInfo replicationSourceInfo) {
	}

	/**
	 * Writes into rangeVars[position], so the caller must supply an array long enough for that
	 * index. With source info, each source column becomes a ColumnSchema whose type is derived
	 * from its JDBC type, precision and scale. Without it, the range holds a single object-typed
	 * variable named after the row.
	 */
	public static void fillSourceRangeVariable(Session session, ReplicationSourceInfo replicationSourceInfo, NameManager.SimpleName rowName, int position, RangeVariable[] rangeVars) {
		if (replicationSourceInfo != null) {
			// Creating range variable of source collection for source-table-based trigger
			HashMappedList sourceCollectionColumnList = new HashMappedList();
			for (SimpleColumnDescriptor descriptor : replicationSourceInfo.getColumnList()) {
				NameManager.ObjectName columnName = session.dataspaceStore.nameManager.newObjectName(descriptor.getColumnName(),
						false, 10);
				ColumnSchema columnSchema = new ColumnSchema(columnName, com.alvitra.ds.types.Type.getDefaultType(
						descriptor.getJdbcType(), descriptor.getJdbcPrecision(), descriptor.getJdbcScale()),
						true, false, null);
				sourceCollectionColumnList.put(descriptor.getColumnName(), columnSchema);
			}
			RangeVariable range = new RangeVariable(sourceCollectionColumnList, rowName, false,
					2);
			range.rangePosition = position;
			rangeVars[position] = range;
		} else {
			// Creating special range variable only for the incoming source-object
			ColumnSchema repDataVariable = new ColumnSchema(
					session.dataspaceStore.nameManager.newObjectName(rowName.name, rowName.isNameQuoted, 10),
					new OtherType("object", Object.class), true, false, null);
			repDataVariable.setParameterMode((byte) 1);

			HashMappedList aliases = new HashMappedList();
			aliases.add(rowName.name, repDataVariable);
			rangeVars[position] = new RangeVariable(aliases, null, false, 3);
		}
	}

	/**
	 * With a collection, its base table's column list object is used directly rather than copied.
	 * Without one, the same single object-typed variable as in the source helper is built.
	 */
	public static void fillReplicaRangeVariable(Session session, Collection replicationCollection, NameManager.SimpleName rowName, int position, RangeVariable[] rangeVars) {
		if (replicationCollection != null) {
			// Creating second range variable for target collection, if it exists
			HashMappedList targetCollectionColumnList = replicationCollection.getBaseTable().columnList;
			RangeVariable range = new RangeVariable(targetCollectionColumnList, rowName, false,
					2);
			range.rangePosition = position;
			rangeVars[position] = range;
		} else {
			// adding a dummy range for second operand
			ColumnSchema repDataVariable = new ColumnSchema(
					session.dataspaceStore.nameManager.newObjectName(rowName.name, rowName.isNameQuoted, 10),
					new OtherType("object", Object.class), true, false, null);
			repDataVariable.setParameterMode((byte) 1);

			HashMappedList aliases = new HashMappedList();
			aliases.add(rowName.name, repDataVariable);
			rangeVars[position] = new RangeVariable(aliases, null, false, 3);
		}
	}

	public long getTriggerRecompileTime() {
		return triggerRecompileTime;
	}

	/**
	 * This is true until the first recompile attempt, because -1 is less than the creation time.
	 * Once recompiled, the recompile time is at least the creation time, so it becomes false.
	 */
	public boolean needsRecompile() {
		return triggerRecompileTime < triggerCreationTime;
	}
}
