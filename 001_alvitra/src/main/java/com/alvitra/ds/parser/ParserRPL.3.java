package com.alvitra.ds.parser;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.parser.statement.StatementRplExec;
import com.alvitra.ds.parser.statement.StatementSchema;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.replication.ReplicationEntityName;
import com.alvitra.ds.replication.ReplicationSourceInfo;
import com.alvitra.ds.replication.ReplicationTarget;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.schema.procedure.RplScript;
import com.alvitra.ds.state.DataspaceStateHolder;
import com.alvitra.ds.trigger.ReplicationModifyTrigger;
import com.alvitra.ds.trigger.ReplicationValidateTrigger;
import com.alvitra.lib.utils.Utils;
import com.alvitra.omf.mapper.SemanticMapRepositoryUtils;
import com.alvitra.runtime.mf.admin.obj.ObjectConfigurationException;
import com.alvitra.sef.enums.EventScope;

/**
 * Adds parsing of replication trigger definitions on top of the DML parser.
 */
public abstract class ParserRPL extends ParserDML {



    /**
     * Compiles a create or alter statement for a replication validate trigger
     * on a local replica.
     */
    final StatementSchema compileCreateAlterReplicationValidateTrigger(boolean alter) {
        read();

        readThis(291);

        boolean ifNotExists = false;
        NameManager.ObjectName name;
        ReplicationValidateTrigger td = null;
        if (alter) {
            completeSchemaObject(
                    o -> o instanceof ReplicationValidateTrigger,
                    new Integer[]{9});
            td = (ReplicationValidateTrigger) readSchemaObjectName(9);
            name = td.getObjectName();
        } else {
            ifNotExists = readIfNotExists(false);
            name = readNewSchemaObjectName(9, true);
            // The if-not-exists clause is accepted either before or after the new name.
            ifNotExists = readIfNotExists(true) || ifNotExists;
        }
        checkThatRuntimeOperationIsNotInSDS(name, (alter ? "alter" : "create") + " replication validate trigger");
        ReplicationEntityName replicaEntityName = null;
        readThisTokenOrComplete(194, true, true);
        // Completion lists only replication entries whose names start with this context's name
        // followed by "://". This matches the local-only rule checked below.
        completeReplicationSourceNameGlobal(
                false,
                e -> e.getName().startsWith(DataspaceStore.getContext().getName() + "://"));

        replicaEntityName = readReplicationEntityName();
        // Only a replica on the local node may carry this trigger.
        if (!replicaEntityName.isLocalNode()) {
            throw new DataspaceException(
                    "Creation of replication validate trigger is allowed on local replica only.");
        }
        // The replica is looked up by its source-or-replica name within its dataspace. A missing
        // replica is an error.
        ReplicationTarget replicationTarget = (ReplicationTarget) store.schemaManager
                .findSchemaObject(
                        replicaEntityName.getSourceOrReplicaName(),
                        replicaEntityName.getDataspaceName(),
                        29);
        if (replicationTarget == null) {
            throw new DataspaceException("Specified replica does not exist.");
        }
        Collection replicationCollection = replicationTarget.getCollection();
        if (replicationCollection == null) {
            ReplicationEntityName targetInfo =
                    replicationTarget.getTargetEntityName();
            replicationCollection =
                    store.schemaManager.getCollection(
                            session,
                            targetInfo.getCollectionName(),
                            targetInfo.getDataspaceName());
        }
        // A name without a schema takes the replica's schema. An explicit schema must be the
        // replica's own, or error 5505 is raised.
        name.setSchemaIfNull(replicationTarget.getObjectName().schema);
        checkSchemaUpdateAuthorisation(name.schema);

        // Compared by reference, so the name's schema and the replica's schema must be the same
        // object.
        if (name.schema != replicationTarget.getSchemaName()) {
            throw com.alvitra.ds.error.Error.error(5505, name.schema.name);
        }
        name.parent = null;
        // A create without if-not-exists fails on an existing object of that name. With
        // if-not-exists the check is skipped here, and the flag is passed on in the statement
        // arguments.
        if (!alter && !ifNotExists) {
            store.schemaManager.checkSchemaObjectNotExists(name);
        }
        readThisTokenOrComplete(343, true, true);
        completeSimpleTree(135, 303, 79);
        ReplicationValidateTrigger.Type type;
        // The completed token selects the event that the trigger validates. The read that follows
        // consumes it.
        switch (token.tokenType) {
            case 79:
                type = ReplicationValidateTrigger.Type.DELETE;
                break;
            case 135:
                type = ReplicationValidateTrigger.Type.INSERT;
                break;
            case 303:
                type = ReplicationValidateTrigger.Type.UPDATE;
                break;
            default:
                throw unexpectedToken();
        }
        read();
        // The event scope defaults to inherited unless an explicit event-scope clause follows.
        EventScope eventScope = EventScope.INHERITED;
        if(token.tokenType == 586){
            eventScope = readEventScope();
        }

        NameManager.SimpleName oldRowName = null;
        NameManager.SimpleName newRowName = null;
        // Slot 0 receives the old row's range variable and slot 1 the new row's. A slot stays null
        // when its name is not given.
        RangeVariable[] rangeVars = new RangeVariable[2];
        boolean end = false;
        // Each pass reads one row-name clause. A token that starts neither clause ends the loop,
        // and the checks after the loop decide whether the names given suit the trigger type.
        while (!end) {
            // Completion offers only the clauses that the trigger type needs.
            if(type == ReplicationValidateTrigger.Type.INSERT){
                completeSimpleTree(179);
            }else if(type == ReplicationValidateTrigger.Type.DELETE){
                completeSimpleTree(193);
            }else if(type == ReplicationValidateTrigger.Type.UPDATE){
                completeSimpleTree(193, 179);
            }
            switch (token.tokenType) {
                case 179: {
                    read();
                    readThisTokenOrComplete(378, true, true);
                    readThisTokenOrComplete(10, true, true);
                    checkIsSimpleName();
                    newRowName = NameManager.getSimpleName(
                            token.tokenString, token.isDelimitedIdentifier);
                    read();

                    String n = newRowName.name;
                    // The old and new row names must differ. A repeated name is rejected as an
                    // unexpected token.
                    if (oldRowName != null && n.equals(oldRowName.name)) {
                        throw unexpectedToken();
                    }
                    ReplicationModifyTrigger.fillSourceRangeVariable(
                            session,
                            replicationTarget.getReplicationSourceInfo(),
                            newRowName, 1, rangeVars);
                    // An INSERT trigger needs only the new row name, so the loop stops after it.
                    // An UPDATE trigger stops only once both names are read, in either order.
                    if(oldRowName != null || type == ReplicationValidateTrigger.Type.INSERT){
                        end = true;
                    }
                    continue;
                }
                case 193: {
                    read();
                    readThisTokenOrComplete(378, true, true);
                    readThisTokenOrComplete(10, true, true);
                    checkIsSimpleName();
                    oldRowName = NameManager.getSimpleName(
                            token.tokenString, token.isDelimitedIdentifier);
                    read();

                    String n = oldRowName.name;
                    if (newRowName != null && n.equals(newRowName.name)) {
                        throw unexpectedToken();
                    }
                    ReplicationModifyTrigger.fillSourceRangeVariable(
                            session,
                            replicationTarget.getReplicationSourceInfo(),
                            oldRowName, 0, rangeVars);
                    // The same rule applies to the old row name: DELETE stops after it, and UPDATE
                    // stops after both names.
                    if(newRowName != null || type == ReplicationValidateTrigger.Type.DELETE){
                        end = true;
                    }
                    continue;
                }
            }
            end = true;

        }
        // DELETE and UPDATE triggers require an old row name, and INSERT and UPDATE triggers
        // require a new one.
        if(oldRowName == null && (type == ReplicationValidateTrigger.Type.DELETE || type == ReplicationValidateTrigger.Type.UPDATE) ) {
            throw new DataspaceException("Old data name should be specified for 'before " + type.toString().toLowerCase() + "' trigger.");
        }
        if(newRowName == null &&  (type == ReplicationValidateTrigger.Type.INSERT || type == ReplicationValidateTrigger.Type.UPDATE)){
            throw new DataspaceException("New data name should be specified for 'before " + type.toString().toLowerCase() + "' trigger.");
        }
        // The token that precedes each row name also precedes the body.
        completeSimpleTree(10);
        readThisTokenOrComplete(10, true, true);
        completeSimpleTree(792);
        Exception lastParsingException = null;
        String rpl = null;


        RplScript routine = null;
        // The scanner position is taken before the body is compiled so that the body text can be
        // cut from the statement string afterwards. The cut runs from the body's start to the end
        // of the statement text.
        int currentPosition = scanner.getPosition();
        try{
            routine = compileRplRoutine(name, rangeVars);
            rpl = scanner.sqlString.substring(currentPosition);
        }catch (DataspaceException error){
            if(session.isProcessingLog() || session.isProcessingRecoveryLog()){
                lastParsingException = error;
                rpl = getRplAndRewind(currentPosition);
            }else {
                throw error;
            }
        }
        // The body runs with no arguments. The statement text is made from the trigger name, not
        // taken from the source.
        Expression[] arguments = new Expression[0];
        StatementRplExec stat =
                new StatementRplExec(session, routine, arguments, compileContext);
        stat.sql = "execute replication trigger " + name.name;
        stat.setSchemaHsqlName(name.schema);

        completeSimpleTree(948);
        // The optional trailing token marks the trigger for automatic enabling. Without it, the
        // trigger's default is left unchanged.
        boolean isAutoEnable = false;
        if(token.tokenType == 948) {
            read();
            isAutoEnable = true;
        }

        td = new ReplicationValidateTrigger(
                name, type, replicationTarget, routine, rangeVars, stat, eventScope);
        if(isAutoEnable){
            td.setAutoEnable(isAutoEnable);
        }
        // Set only after a body error during log replay. The trigger is then stored in the syntax
        // suspect state, carrying that error.
        if(lastParsingException != null){
            td.getStateHolder().setSuspectState(DataspaceStateHolder.syntax, lastParsingException);
        }
        if(rpl != null){
            td.setRpl(rpl);
        }
        String sql = getLastPart();
        // The statement carries the trigger and the if-not-exists flag, and names the replica as
        // the object it refers to. The statement code differs between alter and create.
        Object[] args = new Object[]{td, Boolean.valueOf(ifNotExists)};
        return new StatementSchema(
                sql, alter ? 3246 : 3245, args, null,
                new NameManager.ObjectName[]{replicationTarget.getObjectName()});
    }

    /**
     * Compiles a create or alter statement for a replication modify trigger
     * on a local replica, either with a semantic mapper or with an RPL body.
     */
    final StatementSchema compileCreateAlterReplicationModifyTrigger(boolean alter) {
        read();

        readThis(291);

        boolean ifNotExists = false;
        NameManager.ObjectName name;
        ReplicationModifyTrigger td = null;
        if (alter) {
            completeSchemaObject(
                    o -> o instanceof ReplicationModifyTrigger,
                    new Integer[]{9});
            td = (ReplicationModifyTrigger) readSchemaObjectName(9);
            name = td.getObjectName();
        } else {
            ifNotExists = readIfNotExists(false);
            name = readNewSchemaObjectName(9, true);
            ifNotExists = readIfNotExists(true) || ifNotExists;
        }
        checkThatRuntimeOperationIsNotInSDS(name, (alter ? "alter" : "create") + " replication modify trigger");
        ReplicationEntityName replicaEntityName;
        readThisTokenOrComplete(194, true, true);
        completeReplicationSourceNameGlobal(
                false,
                e -> e.getName().startsWith(DataspaceStore.getContext().getName() + "://"));
        replicaEntityName = readReplicationEntityName();

        if (!replicaEntityName.isLocalNode()) {
            throw new DataspaceException(
                    "Creation of replication modify trigger is allowed on local replica only.");
        }

        ReplicationTarget replicationTarget = (ReplicationTarget) store.schemaManager
                .findSchemaObject(
                        replicaEntityName.getSourceOrReplicaName(),
                        replicaEntityName.getDataspaceName(),
                        29);
        if (replicationTarget == null) {
            throw new DataspaceException("Specified replica does not exist.");
        }
        // A replica holds at most one modify trigger. Creating a second one fails unless
        // if-not-exists is given.
        if (!alter && replicationTarget.getReplicationModifyTrigger() != null
                && !ifNotExists) {
            throw new DataspaceException(
                    "Replication modify trigger on specified replica already exists. Drop or alter existing trigger.");
        }
        // A replica without its own collection falls back to the collection named by its target
        // entity.
        Collection replicationCollection = replicationTarget.getCollection();
        if (replicationCollection == null) {
            ReplicationEntityName targetInfo =
                    replicationTarget.getTargetEntityName();
            try{
                replicationCollection =
                        store.schemaManager.getCollection(
                                session,
                                targetInfo.getCollectionName(),
                                targetInfo.getDataspaceName());
            }
            catch(Exception e){}
        }
        ReplicationSourceInfo replicationSourceInfo =
                replicationTarget.getReplicationSourceInfo();

        name.setSchemaIfNull(replicationTarget.getObjectName().schema);
        checkSchemaUpdateAuthorisation(name.schema);

        if (name.schema != replicationTarget.getSchemaName()) {
            throw com.alvitra.ds.error.Error.error(5505, name.schema.name);
        }
        name.parent = null;
        if (!alter && !ifNotExists) {
            store.schemaManager.checkSchemaObjectNotExists(name);
        }

        // Two forms follow. One is a semantic mapper, which takes the place of row names and an
        // RPL body. The other is an RPL body with row names.
        completeSimpleTree("using mapper", "event scope", "old", "new");

        if (token.tokenType == 306) {
            readThisTokenOrComplete(306, true, true);
            readThisTokenOrComplete(1138, true, true);
            // Once the two leading tokens are consumed, the current token is the mapper name. It
            // is read past only after the trigger is built.
            String mapperName = token.tokenString;

            try{
                if(!SemanticMapRepositoryUtils.existsSemanticMap(mapperName)){
                    throw new DataspaceException("Semantic mapper '" + mapperName + "' doesn't exist.");
                }

            } catch (ObjectConfigurationException exception){
                throw new DataspaceException("Semantic mapper '" + mapperName + "' doesn't exist. " + Utils.formatExceptionWithUnrepeatedCauses(exception));
            }
            td = new ReplicationModifyTrigger(name, replicationTarget, mapperName);
            read();
        } else {
            EventScope eventScope = EventScope.INHERITED;
            if(token.tokenType == 586){
                eventScope = readEventScope();
            }
            NameManager.SimpleName oldSourceRowName = null;
            NameManager.SimpleName newSourceRowName = null;
            NameManager.SimpleName oldReplicaRowName = null;
            NameManager.SimpleName newReplicaRowName = null;
            // The slots are 0 old source, 1 new source, 2 old replica and 3 new replica. Slots
            // whose names are not given stay null.
            RangeVariable[] rangeVars = new RangeVariable[4];
            completeSimpleTree("old source data as", "old replica data as", "new source data as", "new replica data as");
            // The first clause must be an old or a new row clause. Any other token here is an
            // error, not an empty list.
            if (token.tokenType != 193 && token.tokenType != 179) {
                throw unexpectedToken();
            }
            boolean end = false;
            while (!end) {
                completeSimpleTree("old data as", "old replica data as", "new data as", "new replica data as");
                switch (token.tokenType) {
                    case 179: {
                        read();
                        completeSimpleTree("replica data as", "source data as");
                        boolean replica = false;
                        switch (token.tokenType) {
                            // The unqualified form takes no qualifier token and counts as a source
                            // row name.
                            case 378:
                                break;
                            case 513:
                            case 1081:
                                if (token.tokenType == 1081) {
                                    // Each qualifier may appear only once per row kind, so naming
                                    // the same one twice is rejected.
                                    if (newReplicaRowName != null) {
                                        throw unexpectedToken();
                                    }
                                    replica = true;
                                } else if (token.tokenType == 513) {
                                    if (newSourceRowName != null) {
                                        throw unexpectedToken();
                                    }
                                    replica = false;
                                }
                                // Consumes the qualifier that was just checked.
                                readThisTokenOrComplete(token.tokenType, true, true);
                                break;
                            default:
                                throw unexpectedToken();
                        }
                        readThisTokenOrComplete(378, true, true);
                        readThisTokenOrComplete(10, true, true);
                        checkIsSimpleName();
                        NameManager.SimpleName rowName = NameManager.getSimpleName(
                                token.tokenString, token.isDelimitedIdentifier);
                        read();

                        String n = rowName.name;
                        if (replica) {
                            newReplicaRowName = rowName;
                            // All four row names must differ from one another.
                            if ((newSourceRowName != null && n.equals(newSourceRowName.name)) ||
                                    (oldReplicaRowName != null && n.equals(oldReplicaRowName.name)) ||
                                    (oldSourceRowName != null && n.equals(oldSourceRowName.name))) {
                                throw unexpectedToken();
                            }
                            ReplicationModifyTrigger.fillReplicaRangeVariable(
                                    session,
                                    replicationCollection,
                                    rowName, 3, rangeVars);
                        } else {
                            // Checked again here because the unqualified form skips the qualifier
                            // check above.
                            if (newSourceRowName != null) {
                                throw unexpectedToken();
                            }
                            newSourceRowName = rowName;
                            if ((oldSourceRowName != null && n.equals(oldSourceRowName.name)) ||
                                    (newReplicaRowName != null && n.equals(newReplicaRowName.name)) ||
                                    (oldReplicaRowName != null && n.equals(oldReplicaRowName.name))) {
                                throw unexpectedToken();
                            }
                            ReplicationModifyTrigger.fillSourceRangeVariable(
                                    session,
                                    replicationSourceInfo,
                                    rowName, 1, rangeVars);
                        }
                        continue;
                    }
                    case 193: {
                        read();
                        completeSimpleTree("replica data as", "source data as");
                        boolean replica = false;
                        switch (token.tokenType) {
                            case 378:
                                break;
                            case 513:
                            case 1081:
                                if (token.tokenType == 1081) {
                                    if (oldReplicaRowName != null) {
                                        throw unexpectedToken();
                                    }
                                    replica = true;
                                } else if (token.tokenType == 513) {
                                    if (oldSourceRowName != null) {
                                        throw unexpectedToken();
                                    }
                                    replica = false;
                                }
                                readThisTokenOrComplete(token.tokenType, true, true);
                                break;
                            default:
                                throw unexpectedToken();
                        }
                        readThisTokenOrComplete(378, true, true);
                        readThisTokenOrComplete(10, true, true);
                        checkIsSimpleName();
                        NameManager.SimpleName rowName = NameManager.getSimpleName(
                                token.tokenString, token.isDelimitedIdentifier);
                        read();

                        String n = rowName.name;
                        if (replica) {
                            oldReplicaRowName = rowName;
                            if ((newSourceRowName != null && n.equals(newSourceRowName.name)) ||
                                    (newReplicaRowName != null && n.equals(newReplicaRowName.name)) ||
                                    (oldSourceRowName != null && n.equals(oldSourceRowName.name))) {
                                throw unexpectedToken();
                            }
                            ReplicationModifyTrigger.fillReplicaRangeVariable(
                                    session,
                                    replicationCollection,
                                    rowName, 2, rangeVars);
                        } else {
                            if (oldSourceRowName != null) {
                                throw unexpectedToken();
                            }
                            oldSourceRowName = rowName;
                            if ((newSourceRowName != null && n.equals(newSourceRowName.name)) ||
                                    (newReplicaRowName != null && n.equals(newReplicaRowName.name)) ||
                                    (oldReplicaRowName != null && n.equals(oldReplicaRowName.name))) {
                                throw unexpectedToken();
                            }
                            ReplicationModifyTrigger.fillSourceRangeVariable(
                                    session,
                                    replicationSourceInfo,
                                    rowName, 0, rangeVars);
                        }
                        continue;
                    }
                }
                // Any token that starts no row clause ends the list.
                end = true;
            }
            // Source and replica names come in pairs: old source with old replica, and new source
            // with new replica. At least one pair is required. For example, "old source data as a,
            // old replica data as b" is valid on its own, but adding only "new data as c" fails
            // because no new replica name goes with it.
            if ((oldSourceRowName != null &&
                    oldReplicaRowName == null) ||
                    (oldSourceRowName == null &&
                            oldReplicaRowName != null)) {
                throw new DataspaceException(
                        "Old source data and old replica data should be specified or not specified together.");
            }
            if ((newSourceRowName != null &&
                    newReplicaRowName == null) ||
                    (newSourceRowName == null &&
                            newReplicaRowName != null)) {
                throw new DataspaceException(
                        "New source data and new replica data should be specified or not specified together.");
            }
            if (oldSourceRowName == null && oldReplicaRowName == null &&
                    newSourceRowName == null && newReplicaRowName == null) {
                throw new DataspaceException(
                        "Row data names are not specified.");
            }

            readThisTokenOrComplete(10, true, true);
            completeSimpleTree(792);
            Exception lastParsingException = null;
            String rpl = null;
            RplScript routine = null;
            // Captures the body text and recovers from body errors during log replay in the same
            // way as for validate triggers.
            int currentPosition = scanner.getPosition();
            try{
                routine = compileRplRoutine(name, rangeVars);
                rpl = scanner.sqlString.substring(currentPosition);
            }catch (DataspaceException error){
                if(session.isProcessingLog() || session.isProcessingRecoveryLog()){
                    lastParsingException = error;
                    rpl = getRplAndRewind(currentPosition);
                }else {
                    throw error;
                }
            }
            Expression[] arguments = new Expression[0];
            StatementRplExec stat =
                    new StatementRplExec(session, routine, arguments, compileContext);
            stat.sql = "execute replication trigger " + name.name;
            stat.setSchemaHsqlName(name.schema);

            td = new ReplicationModifyTrigger(
                    name, replicationTarget, routine, rangeVars, stat, eventScope);
            if(lastParsingException != null){
                td.getStateHolder().setSuspectState(DataspaceStateHolder.syntax, lastParsingException);
            }
            if(rpl != null){
                td.setRpl(rpl);
            }
        }
        // Applies to both the mapper form and the RPL form.
        completeSimpleTree(948);
        boolean isAutoEnable = false;
        if(token.tokenType == 948) {
            read();
            isAutoEnable = true;
        }
        if(isAutoEnable){
            td.setAutoEnable(isAutoEnable);
        }

        String sql = getLastPart();
        Object[] args = new Object[]{td, Boolean.valueOf(ifNotExists)};
        return new StatementSchema(
                sql, alter ? 3251 : 3250, args, null,
                new NameManager.ObjectName[]{replicationTarget.getObjectName()});
    }

}
