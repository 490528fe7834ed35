/*
 * Runs a compiled validation script against an incoming replicated row before it is applied, and
 * reports whether the row passes. execute first checks that the row's operation type matches the
 * trigger's INSERT, UPDATE or DELETE kind. It then points the session's replication object,
 * trigger definition and current dataspace at this trigger, binds the old and new row arrays as
 * range-variable arguments and runs the statement, restoring the session in a finally block. The
 * result's error code decides the boolean answer, while failures are logged, stored as the last
 * error and rethrown. getSQL and updateRangeVariables rebuild the defining statement and refresh
 * the OLD/NEW range variables.
 */
package com.alvitra.ds.trigger;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.parser.statement.StatementRplExec;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.replication.ReplicationData;
import com.alvitra.ds.replication.ReplicationOperationType;
import com.alvitra.ds.replication.ReplicationSourceInfo;
import com.alvitra.ds.replication.ReplicationTarget;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.procedure.RplScript;
import com.alvitra.ds.session.Session;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.EventFlowEntity;
import com.alvitra.sef.utils.Utils;

/**
 * A validation trigger bound to one replication target; the dataspace field is read from that
 * target, while execute runs in the schema of the trigger name.
 */
public class ReplicationValidateTrigger extends AbstractReplicationEventTrigger {
    
    /**
     * Operation kinds a trigger can be declared for; execute compares each constant against the
     * matching ReplicationOperationType in its own switch branch.
     */
    public enum Type {
        INSERT, UPDATE, DELETE
    }

    /**
     * Fixed at construction; it selects both the operation filter in execute and the BEFORE clause
     * in getSQL.
     */
    protected Type type;
    protected ReplicationTarget replicationTarget;


    public ReplicationValidateTrigger(NameManager.ObjectName name, Type triggerType, ReplicationTarget replicationTarget, RplScript routine, RangeVariable[] rangeVars, 
        StatementRplExec stat, EventScope eventScope) {
        
        super(name, routine, rangeVars, stat, eventScope);
        
        this.type           = triggerType;
        this.replicationTarget = replicationTarget;
        // replicationTarget must be non-null here because its dataspace is read at once.
        dataspace           = replicationTarget.getDataspace();
    }
    
    
    
    /**
     * Returns true only when the script ran and its result carries error code 3247. Returns false
     * when the trigger is disabled, when the operation type does not match, or for any other
     * result code. Throws when the trigger is in suspect state or the script fails.
     */
    public boolean execute(Session session, ReplicationData replicationData) {
        if(!isEnabled())
            return false;
        
        // For example, an UPDATE trigger given INSERT data returns false here without touching the
        // session.
        switch(type){
            case INSERT:
                if( replicationData.getOperationType() != ReplicationOperationType.INSERT )
                    return false;
                break;
            case UPDATE:
                if( replicationData.getOperationType() != ReplicationOperationType.UPDATE )
                    return false;
                break;
            case DELETE:
                if( replicationData.getOperationType() != ReplicationOperationType.DELETE )
                    return false;
                break;
        }
        
        
        // A suspect validate trigger is an error here rather than a skip, so the caller gets an
        // exception instead of a false result.
        if(stateHolder.isSuspectState()){
            Trace.logError(this, "Replication validate trigger '"+ name.name +"' is in suspect state.");
            throw new DataspaceException("Replication validate trigger '"+ name.name +"' is in suspect state.");
        }

        // Set just before a failure is rethrown from the try block, so the catch block does not
        // log the same failure a second time.
        boolean exceptionLogged = false;

        // Saved so the finally block can restore the caller's dataspace after the script runs in
        // the trigger's own schema.
        NameManager.ObjectName currentDataspace = session.currentDataspace;
        try {
            session.sessionContext.rplObject = this;
            session.sessionContext.triggerDefinition = triggerDefinition;
            session.currentDataspace = name.schema;
            
            // A fresh variable array sized from the routine is allocated on every call, so values
            // from an earlier run are not carried over.
            int variableCount = routine.getVariableCount();
            session.sessionContext.routineVariables = new Object[variableCount];
            
            // Five argument slots are created, all null; only slots 0 (old row) and 1 (new row)
            // are filled below, and each only when its range variable was declared.
            session.sessionContext.triggerArguments = new Object[][] {
                null,
                null,
                null,
                null,
                null,
            };
            
            // RANGE VARIABLES:
            Object[] oldData = null;
            Object[] newData = null;
            
            // An UPDATE row is a two-element array holding the old row at index 0 and the new row
            // at index 1; INSERT carries only a new row and DELETE only an old one.
            switch(replicationData.getOperationType()){
                case INSERT:
                    newData = (Object[]) replicationData.getRow();
                    break;
                case DELETE:
                    oldData = (Object[]) replicationData.getRow();
                    break;
                case UPDATE:
                    Object[] rows = (Object[]) replicationData.getRow();
                    oldData = (Object[])rows[0];
                    newData = (Object[])rows[1];
                    break;
                default:
                    return false;
            }

            // Keeps the original array so an identity check after the run can tell whether
            // fillDataColumns returned a different array; only the old row goes through this step.
            Object[] oldDataTmp = oldData;
            oldData = fillDataColumns(oldData, replicationData);
            
            if( rangeVars[0] != null )
                session.sessionContext.triggerArguments[0] = oldData;
            if( rangeVars[1] != null )
                session.sessionContext.triggerArguments[1] = newData;
            
            // RUN TRIGGER:
            Result result = session.executeCompiledStatement(stat, new Object[]{});

            // When a different array was used, primary key values are copied back into the
            // caller's original old-row array after the script has run.
            if( oldDataTmp != oldData ){
                fillDataColumnsBack(oldDataTmp, oldData, replicationData);
            }
            
            session.sessionContext.closeRoutineVariables();
            
            // An error result that carries an exception rethrows that exception, logging the full
            // stack trace only when debug tracing is on for this class; without one, a
            // DataspaceException naming the trigger is thrown.
            if(result.isError()) {
                if (result.getException() != null) {
                    Trace.logError(this, "Replication validate trigger '{}' execution failure. Cause: {}", 
                            name.name, 
                            Utils.formatExceptionWithUnrepeatedCauses(result.getException()));
                    stateHolder.setLastError(Utils.formatExceptionWithUnrepeatedCauses(result.getException()));
                    if(Trace.isDebugEnabled(getClass())) {
                        Trace.logException(this, result.getException(), true);
                    }
                    exceptionLogged = true;
                    throw result.getException();
                } else {
                    Trace.logError(this, "Replication validate trigger '{}' execution failure.", 
                            name.name);
                    stateHolder.setLastError("Replication validate trigger '" + getObjectName().getStatementName() + "' execution error.");
                    exceptionLogged = true;
                    throw new DataspaceException("Replication validate trigger '" + getObjectName().getStatementName() + "' execution error.");
                }
            }

            // A successful run clears any error recorded by an earlier call.
            stateHolder.setLastError("");
            
            if( result.getErrorCode() != 3247 )
                return false;
            
            return true;
        }
        catch(Throwable exception){
            if(exceptionLogged) {
                throw exception;
            }
            Trace.logError(this, "Replication validate trigger '"+ name.name +"' execution failure.");
            Trace.logException(this, exception, true);
            stateHolder.setLastError(Utils.formatExceptionWithUnrepeatedCauses(exception));
            
            throw exception;
        }
        finally {
            // The finally block runs on every exit, including the early false return for an
            // unknown operation type, so the session does not keep this trigger's context.
            session.sessionContext.rplObject = null;
            session.sessionContext.triggerDefinition = null;
            session.currentDataspace = currentDataspace;
        }
    }
    
    
    /**
     * Copies primary key values from the filled row back into the original row, but only when a
     * primary key is known, a range variable gives the column count, the original row exists and
     * its width differs from that count. With primary key indexes [2, 5], data[0] receives
     * dataUpdated[2] and data[1] receives dataUpdated[5], so the original row's leading slots hold
     * the key values in key order.
     */
    private void fillDataColumnsBack(Object[] data, Object[] dataUpdated, ReplicationData replicationData){
        // -1 means no range variable was declared; the old-data variable's column count takes
        // precedence over the new-data one.
        int columnsCount = -1;
        if( rangeVars[0] != null ){
            columnsCount = rangeVars[0].getVariables().size();
        } else if( rangeVars[1] != null ){
            columnsCount = rangeVars[1].getVariables().size();
        }
        
        if(     replicationData.getPrimaryKey() != null &&     
                replicationData.getPrimaryKey().size() > 0 &&  
                columnsCount != -1 &&
                data != null &&
                data.length != columnsCount ){
            
            for( int i=0; i < replicationData.getPrimaryKey().size(); ++i ){
                data[i] = dataUpdated[replicationData.getPrimaryKey().get(i)];
            }
        }
    }
    
    
    
    /**
     * Rebuilds the defining statement, for example CREATE REPLICATION VALIDATE TRIGGER s.t ON
     * [target] BEFORE UPDATE EVENT SCOPE <scope> OLD DATA AS o NEW DATA AS n  AS <body> ENABLE;
     * the double space before AS comes from each clause ending with a space.
     */
    @Override
    public String getSQL() {
        StringBuilder builder = new StringBuilder();
        
        builder.append("CREATE").append(' ');
        builder.append("REPLICATION").append(' ');
        builder.append("VALIDATE").append(' ');
        builder.append("TRIGGER").append(' ');
        builder.append(name.getSchemaQualifiedStatementName()).append(' ');
        builder.append("ON").append(' ');
        builder.append("[").append(replicationTarget.getTargetEntityName().getFullNameNoDataspaceTypeNoNodeName()).append("]");
        builder.append(' ');
        builder.append("BEFORE").append(' ');
        if( type == Type.INSERT ){
            builder.append("INSERT").append(' ');
        } else if( type == Type.UPDATE ){
            builder.append("UPDATE").append(' ');
        } else if( type == Type.DELETE ){
            builder.append("DELETE").append(' ');
        }
        builder.append("EVENT").append(' ');
        builder.append("SCOPE").append(' ');
        builder.append(triggerDefinition.getEventScope().name()).append(' ');
        
        if( rangeVars != null && rangeVars[0] != null ){
            builder.append("OLD").append(' ').append("DATA");
            builder.append(' ').append("AS").append(' ');
            // The range variable is named by its table alias when present, otherwise by the name
            // of its first column.
            if( rangeVars[0].getTableAlias() != null )
                builder.append(rangeVars[0].getTableAlias().getNameString());
            else
                builder.append(rangeVars[0].getColumn(0).getNameString());
            builder.append(' ');
        }
        if( rangeVars != null && rangeVars[1] != null ){
            builder.append("NEW").append(' ').append("DATA");
            builder.append(' ').append("AS").append(' ');
            if( rangeVars[1].getTableAlias() != null )
                builder.append(rangeVars[1].getTableAlias().getNameString());
            else
                builder.append(rangeVars[1].getColumn(0).getNameString());
            builder.append(' ');
        }
        
        // The compiled statement's SQL is preferred; the stored rpl source text is used when no
        // compiled statement exists.
        if(routine != null && routine.statement != null) {
            builder.append(' ').append("AS").append(' ');
            builder.append(routine.statement.getSQL());

        } else {
            builder.append(' ').append("AS").append(' ');
            builder.append(rpl);
        }
        
        if(isAutoEnable()) {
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
        return "BEFORE";
    }

    
    public ReplicationTarget getReplicationTarget() {
        return replicationTarget;
    }

    
    public Type getReplicationTriggerType() {
        return type;
    }
    
    
    @Override
    public String getOperationTypeString() {
        return type.name();
    }
    
    
    @Override
    public EventFlowEntity getEntity() {
        return EventFlowEntity.DATASPACE_REPLICATION_VALIDATE_TRIGGER;
    }
    
    
    /**
     * Refreshes the old-data range variable at position 0 and the new-data one at position 1 from
     * the replication source; a position with no declared variable is left untouched.
     */
    @Override
    public void updateRangeVariables(Session session, ReplicationSourceInfo replicationSourceInfo) {
        updateSourceRangeVariables(session, replicationSourceInfo, 0);
        updateSourceRangeVariables(session, replicationSourceInfo, 1);
    }
    
    private void updateSourceRangeVariables(Session session, ReplicationSourceInfo replicationSourceInfo, int position) {
        
        if( rangeVars[position] != null ) {
            
            // The name passed is the table alias, or the first column's object name when no alias
            // was declared, matching the name getSQL prints.
            fillSourceRangeVariable(session, replicationSourceInfo, 
                    rangeVars[position].getTableAlias() != null ? rangeVars[position].getTableAlias() : rangeVars[position].getColumn(0).getObjectName(), 
                    position,
                    rangeVars);
        }
    }
}
