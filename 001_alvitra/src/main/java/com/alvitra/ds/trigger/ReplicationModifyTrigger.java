/*
 * Changes each replicated row before it reaches the replica, in one of two modes chosen by whether
 * a mapper name is set. In mapper mode it looks up a semantic map by name, checks that the map's
 * single ROW source and ROW target line up column by column with the replication source and the
 * replica collection, and converts rows through that mapper. In script mode it puts the old and
 * new source rows and the old and new replica buffers into the session context, runs a compiled
 * replication statement, and returns whatever the script wrote into the replica buffers. The
 * enable, disable and recompile methods build or discard the mapper in mapper mode and defer to
 * the superclass in script mode. getSQL turns the definition back into a CREATE REPLICATION MODIFY
 * TRIGGER statement.
 */
package com.alvitra.ds.trigger;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.NameManager;
import org.hsqldb.lib.HashMappedList;
import com.alvitra.ds.parser.statement.StatementRplExec;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.replication.ReplicationData;
import com.alvitra.ds.replication.ReplicationOperationType;
import com.alvitra.ds.replication.ReplicationSourceInfo;
import com.alvitra.ds.replication.ReplicationTarget;
import com.alvitra.ds.replication.SimpleColumnDescriptor;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.schema.procedure.RplScript;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.state.DataspaceStateHolder;
import com.alvitra.omf.java.Utils;
import com.alvitra.omf.mapper.MappingObject;
import com.alvitra.omf.mapper.SemanticMap;
import com.alvitra.omf.mapper.SemanticMapRepositoryUtils;
import com.alvitra.omf.mapper.SemanticMapperImpl;
import com.alvitra.omf.mapper.parser.LocalSemanticMapperContext;
import com.alvitra.omf.mapper.parser.SemanticMapperContext;
import com.alvitra.sdo.rowset.ColumnDescriptor;
import com.alvitra.sdo.rowset.Row;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.EventFlowEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * A null mapperName selects script mode in enable, disable, recompileTriggerInternal, execute,
 * getSQL and getOperationTypeString; any other value selects mapper mode.
 */
public class ReplicationModifyTrigger extends AbstractReplicationEventTrigger {
    /**
     * Supplies the dataspace, the source column list, the replica collection and the target entity
     * name that the validation, execution and SQL rendering use.
     */
    protected ReplicationTarget replicationTarget;
    private String mapperName;
    /**
     * Built by initSemanticMap. It stays null until enable or a recompile succeeds, and it is set
     * back to null by disable or by a failed build; execute refuses to run in mapper mode while it
     * is null.
     */
    private SemanticMapperImpl mapper;
    
    /**
     * Script-mode constructor. rangeVars is indexed as 0 old source, 1 new source, 2 old replica,
     * 3 new replica, and execute, getSQL and updateRangeVariables all rely on that order.
     */
    public ReplicationModifyTrigger(NameManager.ObjectName name, ReplicationTarget replicationTarget,
            RplScript routine,
            RangeVariable[] rangeVars,
            StatementRplExec stat, 
            EventScope eventScope) {
        super(name, routine, rangeVars, stat, eventScope);
        this.replicationTarget = replicationTarget;
        this.dataspace = replicationTarget.getDataspace();
    }
    
    /**
     * Mapper-mode constructor. It passes null for the routine, range variables, statement and
     * event scope, and it does not build the mapper; enable or recompileTriggerInternal does that
     * later.
     */
    public ReplicationModifyTrigger(NameManager.ObjectName name, ReplicationTarget replicationTarget, String mapperName) {
        super(name, null, null, null, null);
        this.replicationTarget = replicationTarget;
        this.dataspace = replicationTarget.getDataspace();
        this.mapperName = mapperName;
    }

    @Override
    public void enable(Session session) {
        if (this.mapperName != null) {
            // The mapper is built only when it is missing, so calling enable again reuses the
            // existing mapper instead of looking the map up again.
            if (mapper == null) {
                try {
                    this.initSemanticMap();
                } catch (Exception error) {
                    stateHolder.setSuspectState(DataspaceStateHolder.syntax, Utils.formatExceptionWithUnrepeatedCauses(error));
                    return;
                }
                resetState();
            }
            
            this.enabled = true;
        } else {
            super.enable(session);
        }
    }

    @Override
    public void disable() {
        if (this.mapperName != null) {
            // Closing and dropping the mapper means the next enable looks the map up again by name
            // and builds a fresh mapper.
            if (mapper != null) {
                mapper.close();
            }
            mapper = null;
            this.enabled = false;
        } else {
            super.disable();
        }
    }

    @Override
    protected boolean recompileTriggerInternal(Session session) {
        if (this.mapperName != null) {
            // Unlike enable, a recompile always throws away the existing mapper and rebuilds it,
            // so changes to the named map are picked up.
            if (mapper != null) {
                mapper.close();
            }
            mapper = null;
            
            try {
                this.initSemanticMap();
            } catch (Exception error) {
                stateHolder.setSuspectState(DataspaceStateHolder.syntax, Utils.formatExceptionWithUnrepeatedCauses(error));
                return false;
            }
            
            resetState();

            // The enabled flag is set only when auto-enable is on; otherwise the flag keeps
            // whatever value it already had.
            if (isAutoEnable) {
                this.enabled = true;
            }
            return true;
        } else {
            return super.recompileTriggerInternal(session);
        }
    }

    /**
     * Looks the map up by name, validates it, and then binds a new mapper to this trigger's
     * dataspace and initializes it. Any failure clears the mapper, records the formatted cause as
     * the last error and throws a DataspaceException, which both callers turn into the suspect
     * state.
     */
    private void initSemanticMap() {
        try {
            SemanticMap semanticMap = SemanticMapRepositoryUtils.lookupSemanticMap(mapperName);
            
            validateSemanticMap(semanticMap);
            
            SemanticMapperContext semanticMapperContext = new LocalSemanticMapperContext(null, this.dataspace);
            mapper = new SemanticMapperImpl(semanticMapperContext);
            mapper.setSemanticMap(semanticMap);
            mapper.init();
        } catch (Exception exception) {
            this.mapper = null;
            stateHolder.setLastError(com.alvitra.sef.utils.Utils.formatExceptionWithUnrepeatedCauses(exception));

            throw new DataspaceException(
            "Failed to initialize semantic mapper. " + Utils.formatExceptionWithUnrepeatedCauses(exception));
        }
    }
    
    private void validateSemanticMap(SemanticMap semanticMap) throws Exception {
        // The size check runs first, so get(0) is never reached on an empty source list.
        if (semanticMap.getSources().size() != 1 ||
                !"ROW".equalsIgnoreCase(((MappingObject) semanticMap.getSources().get(0)).getSemanticType())) {
            throw new Exception("Replication modify trigger semantic map should have one source of ROW type.");
        }
        if (semanticMap.getTarget() == null || !"ROW".equalsIgnoreCase(semanticMap.getTarget().getSemanticType())) {
            throw new Exception("Replication modify trigger semantic map should have one target of ROW type.");
        }

        ReplicationSourceInfo replicationSourceInfo = replicationTarget.getReplicationSourceInfo();
        // When the target has no source info, the source-side column checks are skipped and only
        // the replica side is checked.
        if (replicationSourceInfo != null) {
            List<SimpleColumnDescriptor> sourceColumns = replicationSourceInfo.getColumnList();

            List<ColumnDescriptor> mapColumns = ((MappingObject) semanticMap.getSources().get(0)).getColumns();
            
            // Columns are matched by position, not by name lookup. For example, source [ID
            // INTEGER, NAME VARCHAR] against map [ID INTEGER, NAME VARCHAR] passes, while map
            // [NAME, ID] fails at index 0 on the name check.
            if (sourceColumns.size() != mapColumns.size()) {
                throw new Exception("Semantic mapper source row columns count(" + mapColumns.size() +
                        ") doesn't match to replication source columns count(" + sourceColumns.size() + ").");
            }
            
            for (int i = 0; i < mapColumns.size(); i++) {
                // Objects.equals compares names case-sensitively and treats two null names as
                // equal.
                if (!Objects.equals(sourceColumns.get(i).getColumnName(), mapColumns.get(i).getName())) {
                    throw new Exception("Semantic mapper source row column name(" + mapColumns.get(i).getName() +
                            ") doesn't match to replication source column name(" +
                            sourceColumns.get(i).getColumnName() + ").");
                }
                
                // Types are compared by JDBC type code, so two columns with the same name but
                // different codes, such as INTEGER and BIGINT, are rejected.
                if (sourceColumns.get(i).getJdbcType() != mapColumns.get(i).getSQLType()) {
                    throw new Exception("Semantic mapper source row column '" + mapColumns.get(i).getName() + "' type(" +
                            mapColumns.get(i).getTypeName() +
                            ") doesn't match to replication source column type(" +
                            sourceColumns.get(i).getTypeName() + ").");
                }
            }
        }
        
        Collection targetCollection = replicationTarget.getCollection();
        
        if (targetCollection != null) {
            // Replica columns are taken in the order of the base table's column list, and each one
            // must match the map target column at the same index.
            HashMappedList targetColumns = targetCollection.getBaseTable().columnList;
            List<ColumnDescriptor> mapColumns = semanticMap.getTarget().getColumns();
            
            if (targetColumns.size() != mapColumns.size()) {
                throw new Exception("Semantic mapper target row columns count(" + mapColumns.size() +
                        ") doesn't match to replica columns count(" + targetColumns.size() + ").");
            }
            
            for (int i = 0; i < mapColumns.size(); i++) {
                // The list is untyped, so each entry is cast to ColumnSchema to get its name and
                // data type.
                ColumnSchema targetColumn = (ColumnSchema) targetColumns.get(i);
                if (!Objects.equals(targetColumn.getNameString(), mapColumns.get(i).getName())) {
                    throw new Exception("Semantic mapper target row column name(" + mapColumns.get(i).getName() +
                            ") doesn't match to replica column name(" +
                            targetColumn.getNameString() + ").");
                }
                
                if (targetColumn.getDataType().getJDBCTypeCode() != mapColumns.get(i).getSQLType()) {
                    throw new Exception("Semantic mapper target row column '" + mapColumns.get(i).getName() + "' type(" +
                            mapColumns.get(i).getTypeName() +
                            ") doesn't match to replica column type(" +
                            targetColumn.getDataType().getNameString() + ").");
                }
            }
        }
    }

    public ReplicationData execute(Session session, ReplicationData replicationData) {
        // A disabled trigger passes the data through unchanged, while a suspect trigger fails the
        // replication with an exception.
        if (!isEnabled()) {
            return replicationData;
        }
        
        if (stateHolder.isSuspectState()) {
            Trace.logError(this, "Replication modify trigger '" + name.name + "' is in suspect state.");
            throw new DataspaceException("Replication modify trigger '" + name.name + "' is in suspect state.");
        }

        // Mapper mode converts each row through the semantic mapper; no routine or session context
        // is involved.
        if (this.mapperName != null) {
            if (mapper == null) {
                throw new DataspaceException("Mapper in replication modify trigger '" + name.name + "' is not initialized.");
            }

            Object[] oldData = null;
            Object[] newData = null;
            try {
                switch (replicationData.getOperationType()) {
                // For INSERT and DELETE, getRow is the single row to convert, and the result keeps
                // the original group id.
                case INSERT:
                    newData = ((Row) mapper.convert(replicationData.getRow())).getRawData();
                    return new ReplicationData(ReplicationOperationType.INSERT, newData, replicationData.getGroupId());
                case DELETE:
                    oldData = ((Row) mapper.convert(replicationData.getRow())).getRawData();
                    return new ReplicationData(ReplicationOperationType.DELETE, oldData, replicationData.getGroupId());
                case UPDATE:
                    // For UPDATE, getRow holds two rows: the old row at index 0 and the new row at
                    // index 1, each converted separately.
                    Object[] rows = replicationData.getRow();
                    oldData = ((Row) mapper.convert(rows[0])).getRawData();
                    newData = ((Row) mapper.convert(rows[1])).getRawData();
                    return new ReplicationData(ReplicationOperationType.UPDATE, oldData, newData, replicationData.getGroupId(), null);
                default:
                    // Operation types other than insert, delete and update pass through unchanged.
                    return replicationData;
                }
            } catch (Exception exception) {
                Trace.logError(this, "Replication modify trigger '" + name.name + "' execution failure.");
                Trace.logException(this, exception, true);
                stateHolder.setLastError(com.alvitra.sef.utils.Utils.formatExceptionWithUnrepeatedCauses(exception));
                throw new DataspaceException("Replication modify trigger '" + getObjectName().getStatementName() +
                    "' execution failure.", exception);
            }
        } else {
            // Set just before throwing for an error result, so the catch block below rethrows that
            // exception without logging it a second time.
            boolean exceptionLogged = false;
            
            Object[] oldReplicaData;
            Object[] newReplicaData;
    
            // Saved here so the finally block can restore the session's dataspace after the
            // routine has run in the trigger's own schema.
            NameManager.ObjectName currentDataspace = session.currentDataspace;
            try {
                // The running statement reaches this trigger and its definition through the
                // session context; the finally block clears both, even on failure.
                session.sessionContext.rplObject = this;
                session.sessionContext.triggerDefinition = triggerDefinition;
    
                session.currentDataspace = name.schema; // store the home dataspace for the routine
                int variableCount = routine.getVariableCount();
    
                // Fresh variable storage is created on every call, sized from the routine, so
                // values never carry over between rows.
                session.sessionContext.routineVariables = new Object[variableCount];
                // Four argument slots, one for each rangeVars position; a slot stays null when the
                // script declares no alias for it.
                session.sessionContext.triggerArguments = new Object[][]{ null, null, null, null };
    
                Object[] oldData = null;
                Object[] newData = null;
                // Splits the incoming data into old and new source rows: INSERT has only new,
                // DELETE has only old, and UPDATE has both.
                switch (replicationData.getOperationType()) {
                case INSERT:
                    newData = replicationData.getRow();
                    break;
                case DELETE:
                    oldData = replicationData.getRow();
                    break;
                case UPDATE:
                    Object[] rows = replicationData.getRow();
                    oldData = (Object[]) rows[0];
                    newData = (Object[]) rows[1];
                    break;
                default:
                    return replicationData;
                }

                oldReplicaData = null;
                newReplicaData = null;
    
                // When the script declares an old-source alias for an INSERT, there is no old row,
                // so it gets an all-null array as wide as the new row. For example, a 3-column
                // insert puts Object[3] of nulls in slot 0; slot 1 is handled the same way for a
                // DELETE.
                if (rangeVars[0] != null) {
                    session.sessionContext.triggerArguments[0] = oldData;
                    if (session.sessionContext.triggerArguments[0] == null) {
                        session.sessionContext.triggerArguments[0] = new Object[newData.length];
                    }
                }
                if (rangeVars[1] != null) {
                    session.sessionContext.triggerArguments[1] = newData;
                    if (session.sessionContext.triggerArguments[1] == null) {
                        session.sessionContext.triggerArguments[1] = new Object[oldData.length];
                    }
                }
                // A declared replica alias gets an empty array as wide as the replica base table
                // for the script to fill, and that array becomes the output. Without an alias the
                // source row is passed through as the replica row, so a DELETE with no NEW REPLICA
                // alias returns null new data.
                if (rangeVars[2] != null) {
                    oldReplicaData = new Object[replicationTarget.getCollection().getBaseTable().getColumnCount()];
                    session.sessionContext.triggerArguments[2] = oldReplicaData;
                } else {
                    oldReplicaData = oldData;
                }
                if (rangeVars[3] != null) {
                    newReplicaData = new Object[replicationTarget.getCollection().getBaseTable().getColumnCount()];
                    session.sessionContext.triggerArguments[3] = newReplicaData;
                } else {
                    newReplicaData = newData;
                }

                // The statement runs with no parameters; it reads and writes the row data only
                // through the trigger arguments set above.
                Result result = session.executeCompiledStatement(stat, new Object[]{ });
                // Routine variables are closed before the result is checked, so they are released
                // whether the statement succeeded or failed.
                session.sessionContext.closeRoutineVariables();
                // An error result is logged, recorded as the last error and thrown with its cause
                // when there is one; otherwise a generic execution-error message is used.
                if (result.isError()) {
                    if (result.getException() != null) {
                        Trace.logError(this, "Replication modify trigger '{}' execution failure. Cause: {}", name.name,
                                com.alvitra.sef.utils.Utils.formatExceptionWithUnrepeatedCauses(result.getException()));
                        stateHolder.setLastError(com.alvitra.sef.utils.Utils.formatExceptionWithUnrepeatedCauses(result.getException()));
        
                        if (Trace.isDebugEnabled(getClass())) {
                            Trace.logException(this, result.getException(), true);
                        }
        
                        exceptionLogged = true;
                        throw new DataspaceException("Replication modify trigger '" + getObjectName().getStatementName() +
                                "' execution failure.", result.getException());
                    } else {
                        Trace.logError(this, "Replication modify trigger '{}' execution failure.", name.name);
                        stateHolder.setLastError("Replication modify trigger '" +
                                getObjectName().getStatementName() + "' execution error.");
        
                        exceptionLogged = true;
                        throw new DataspaceException("Replication modify trigger '" + getObjectName().getStatementName() +
                                "' execution error.");
                    }
                }
                // A successful run clears any earlier error message.
                stateHolder.setLastError("");
                
                // The result keeps the incoming operation type, group id and primary key, and
                // carries only the replica arrays chosen above.
                return new ReplicationData(replicationData.getOperationType(),
                        oldReplicaData, newReplicaData,
                        replicationData.getGroupId(), replicationData.getPrimaryKey());
            } catch (Throwable exception) {
                // Failures not yet logged, such as a cast error on malformed UPDATE rows, are
                // logged and recorded here before being rethrown unchanged.
                if (exceptionLogged) {
                    throw exception;
                }
                
                Trace.logError(this, "Replication modify trigger '" + name.name + "' execution failure.");
                Trace.logException(this, exception, true);
                stateHolder.setLastError(com.alvitra.sef.utils.Utils.formatExceptionWithUnrepeatedCauses(exception));
                
                throw exception;
            } finally {
                // The session context is restored whether the routine succeeded or failed.
                session.sessionContext.rplObject = null;
                session.sessionContext.triggerDefinition = null;
                session.currentDataspace = currentDataspace;
            }
        }
    }

    @Override
    public String getSQL() {
        StringBuilder builder = new StringBuilder();
        
        builder.append("CREATE").append(' ');
        builder.append("REPLICATION").append(' ');
        builder.append("MODIFY").append(' ');
        builder.append("TRIGGER").append(' ');
        builder.append(name.getSchemaQualifiedStatementName()).append(' ');
        builder.append("ON").append(' ');
        builder.append("[").append(replicationTarget.getTargetEntityName().getFullNameNoDataspaceTypeNoNodeName()).append("]");
        builder.append(' ');
        if (mapperName != null) {
            builder.append("USING").append(' ').append("MAPPER").append(" '").append(mapperName).append("'");
        } else {
            builder.append("EVENT").append(' ');
            builder.append("SCOPE").append(' ');
            builder.append(triggerDefinition.getEventScope().name()).append(' ');
            if (rangeVars != null && rangeVars[0] != null) {
                builder.append("OLD").append(' ').append("SOURCE").append(' ').append("DATA");
                builder.append(' ').append("AS").append(' ');
                // When a range variable has no table alias, the name of its first column is
                // written as the alias; updateSourceRangeVariables and updateReplicaRangeVariables
                // use the same fallback.
                if (rangeVars[0].getTableAlias() != null) {
                    builder.append(rangeVars[0].getTableAlias().getNameString());
                } else {
                    builder.append(rangeVars[0].getColumn(0).getNameString());
                }
                builder.append(' ');
            }
            if (rangeVars != null && rangeVars[2] != null) {
                builder.append("OLD").append(' ').append("REPLICA").append(' ').append("DATA");
                builder.append(' ').append("AS").append(' ');
                if (rangeVars[2].getTableAlias() != null) {
                    builder.append(rangeVars[2].getTableAlias().getNameString());
                } else {
                    builder.append(rangeVars[2].getColumn(0).getNameString());
                }
                builder.append(' ');
            }
            if (rangeVars != null && rangeVars[1] != null) {
                builder.append("NEW").append(' ').append("SOURCE").append(' ').append("DATA");
                builder.append(' ').append("AS").append(' ');
                if (rangeVars[1].getTableAlias() != null) {
                    builder.append(rangeVars[1].getTableAlias().getNameString());
                } else {
                    builder.append(rangeVars[1].getColumn(0).getNameString());
                }
                builder.append(' ');
            }
            if (rangeVars != null && rangeVars[3] != null) {
                builder.append("NEW").append(' ').append("REPLICA").append(' ').append("DATA");
                builder.append(' ').append("AS").append(' ');
                if (rangeVars[3].getTableAlias() != null) {
                    builder.append(rangeVars[3].getTableAlias().getNameString());
                } else {
                    builder.append(rangeVars[3].getColumn(0).getNameString());
                }
                builder.append(' ');
            }
            
            // The compiled routine's SQL is preferred; the stored rpl text is used only when there
            // is no compiled statement.
            if (routine != null && routine.statement != null) {
                builder.append(' ').append("AS").append(' ');
                builder.append(routine.statement.getSQL());
            } else {
                builder.append(' ').append("AS").append(' ');
                builder.append(rpl);
            }
        }

        // ENABLE is appended in both modes whenever auto-enable is set.
        if (isAutoEnable()) {
            builder.append(" ").append("ENABLE");
        }
        return builder.toString();
    }

    @Override
    public int getActionTimingIndex() {
        return 7;
    }

    @Override
    public String getActionTimingString() {
        return "ON";
    }

    /**
     * @return the replicationTarget
     */
    public ReplicationTarget getReplicationTarget() {
        return replicationTarget;
    }

    @Override
    public String getOperationTypeString() {
        // Reports MAP in mapper mode and REPLICATION MODIFY in script mode.
        return mapperName != null ? "MAP" : "REPLICATION MODIFY";
    }

    @Override
    public EventFlowEntity getEntity() {
        return EventFlowEntity.DATASPACE_REPLICATION_MODIFY_TRIGGER;
    }

    @Override
    public void updateRangeVariables(Session session, ReplicationSourceInfo replicationSourceInfo) {
        updateSourceRangeVariables(session, replicationSourceInfo, 0);
        updateSourceRangeVariables(session, replicationSourceInfo, 1);
        updateReplicaRangeVariables(session, 2);
        updateReplicaRangeVariables(session, 3);
    }

    private void updateSourceRangeVariables(
            Session session,
            ReplicationSourceInfo replicationSourceInfo,
            int position) {
        // Slots the script did not declare are skipped; the name used is the table alias, or the
        // first column's name when there is no alias.
        if (rangeVars != null && rangeVars[position] != null) {
            fillSourceRangeVariable(session,
                    replicationSourceInfo,
                    rangeVars[position].getTableAlias() != null ? rangeVars[position].getTableAlias()
                            : rangeVars[position].getColumn(0).getObjectName(),
                    position,
                    rangeVars);
        }
    }
    
    private void updateReplicaRangeVariables(Session session, int position) {
        if (rangeVars != null && rangeVars[position] != null) {
            // Replica slots are filled from the replica collection rather than from source info,
            // so their width follows the replica table.
            fillReplicaRangeVariable(session,
                    replicationTarget.getCollection(),
                    rangeVars[position].getTableAlias() != null ? rangeVars[position].getTableAlias()
                            : rangeVars[position].getColumn(0).getObjectName(),
                    position,
                    rangeVars);
        }
    }

    /**
     * @return the mapperName
     */
    public String getMapperName() {
        return mapperName;
    }

    public List<String> getMapperNames() {
        // Returns a new mutable list on each call: empty in script mode, and holding the one
        // mapper name in mapper mode.
        if (mapperName == null) {
            return new ArrayList<>();
        } else {
            return new ArrayList<>(Arrays.asList(mapperName));
        }
    }
}
