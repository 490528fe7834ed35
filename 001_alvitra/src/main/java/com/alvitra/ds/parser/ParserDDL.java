package com.alvitra.ds.parser;

import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.SqlInvariants;
import com.alvitra.ds.core.CollectionWindowType;
import com.alvitra.ds.core.MemoryModel;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.parser.expression.QueryExpression;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.parser.statement.StatementCommand;
import com.alvitra.ds.parser.statement.StatementSchema;
import com.alvitra.ds.persist.fulltext.IndexColumn;
import com.alvitra.ds.persist.index.Index;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.rights.Grantee;
import com.alvitra.ds.schema.DataspaceSchema;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.schema.collection.SemagraphCollection;
import com.alvitra.ds.schema.collection.cspace.CSpace;
import com.alvitra.ds.schema.collection.cspace.definitions.KAssertionTypeSchemaObject;
import com.alvitra.ds.schema.collection.cspace.definitions.KGraphTypeOccurrency;
import com.alvitra.ds.schema.collection.cspace.definitions.KGraphTypeSchemaObject;
import com.alvitra.ds.schema.collection.cspace.definitions.KLinkTypeSchemaObject;
import com.alvitra.ds.schema.collection.cspace.definitions.KNodeTypeSchemaObject;
import com.alvitra.ds.schema.collection.fspace.FSpace;
import com.alvitra.ds.schema.collection.fspace.directory.DirectoryTableCollection;
import com.alvitra.ds.schema.collection.fspace.table.FileTableCollection;
import com.alvitra.ds.schema.collection.fspace.table.JournalFileTableCollection;
import com.alvitra.ds.schema.collection.fspace.table.LogFileTableCollection;
import com.alvitra.ds.schema.collection.function.FunctionTableCollection;
import com.alvitra.ds.schema.collection.qspace.QSpace;
import com.alvitra.ds.schema.collection.qspace.aqueue.AuditQueueCollection;
import com.alvitra.ds.schema.collection.qspace.equeue.EventQueueCollection;
import com.alvitra.ds.schema.collection.qspace.pqueue.ProcessQueueCollection;
import com.alvitra.ds.schema.collection.qspace.pqueue.ProcessState;
import com.alvitra.ds.schema.collection.qspace.queue.BlockingQueueCollection;
import com.alvitra.ds.schema.collection.stream.SourceStreamCollection;
import com.alvitra.ds.schema.collection.tspace.TSpace;
import com.alvitra.ds.schema.collection.tspace.etable.EventTableCollection;
import com.alvitra.ds.schema.collection.tspace.map.MapCollection;
import com.alvitra.ds.schema.collection.tspace.table.SnapshotCollection;
import com.alvitra.ds.schema.collection.tspace.table.TableCollection;
import com.alvitra.ds.schema.collection.tspace.vtable.VirtualTableCollection;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.schema.constraint.Constraint;
import com.alvitra.ds.schema.constraint.ReferenceLink;
import com.alvitra.ds.schema.job.HadoopJobObject;
import com.alvitra.ds.schema.procedure.RoutineSchema;
import com.alvitra.ds.schema.sequence.NumberSequence;
import com.alvitra.ds.schema.server.AbstractVirtualClientServerObject;
import com.alvitra.ds.schema.server.DynamoDBServerObject;
import com.alvitra.ds.schema.server.FileServerObject;
import com.alvitra.ds.schema.server.MessageServerObject;
import com.alvitra.ds.schema.server.NoSqlServerObject;
import com.alvitra.ds.schema.server.ServerObject;
import com.alvitra.ds.schema.server.ServerRole;
import com.alvitra.ds.schema.server.VirtualServerObject;
import com.alvitra.ds.schema.server.web.WebServerObject;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.schema.table.View;
import com.alvitra.ds.schema.timer.TimerObject;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.AspectsSchemaObject;
import com.alvitra.ds.types.FacetsSchemaObject;
import com.alvitra.ds.types.Type;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.trace.record.LogRecordMatcher;
import com.alvitra.sef.trace.record.LogRecordMatcherPattern;
import com.alvitra.sef.trace.record.LogRecordMatcherRegexp;
import org.hsqldb.lib.HsqlArrayList;
import org.hsqldb.lib.OrderedHashSet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * Parser of the statements that define objects: CREATE, ALTER and DROP of dataspaces, tables
 * and collections, views, indexes and sequences, and of the engine's own objects (actors,
 * triggers, routines, knowledge graphs), which the RPL parser compiles; LINK and UNLINK of file
 * tables and snapshots.
 */
public class ParserDDL extends ParserRPL {

    /** Statement type codes of the definitions this parser makes (StatementSchema runs them). */
    static final int CREATE_SCHEMA   = 64;
    /**
     * CREATE_TABLE is the type of every collection created here, from plain tables to maps,
     * queues, file tables, streams, function tables and semagraph collections. Its argument array
     * is always {collection, constraint list or null, ifNotExists}.
     */
    static final int CREATE_TABLE    = 77;
    /**
     * CREATE_TYPE carries the engine's own objects (timers, servers, jobs, facets, aspects, knode
     * and klink types, reference links) as {object, ifNotExists}, and also a new graph definition.
     * A redefinition of a graph uses ALTER_TYPE instead.
     */
    static final int CREATE_TYPE     = 83;
    static final int CREATE_VIEW     = 84;
    static final int CREATE_SEQUENCE = 133;
    /**
     * CREATE_INDEX serves both kinds of index, with different arrays. CREATE [UNIQUE] INDEX passes
     * {table, column indexes, name, unique}, and CREATE TEXT INDEX passes {name, map of tables to
     * columns, ifNotExists}.
     */
    static final int CREATE_INDEX    = 1073;
    static final int ALTER_TYPE      = 60;
    static final int ALTER_SEQUENCE  = 134;
    static final int ADD_COLUMN      = 1081;
    static final int DROP_SCHEMA     = 31;
    static final int DROP_TABLE      = 32;
    static final int DROP_VIEW       = 36;
    /**
     * DROP_ROUTINE is shared by drops of routines, actors, servers, timers, jobs, text indexes,
     * reference links and graph instances. The object type that compileDrop carries in the name
     * tells these apart.
     */
    static final int DROP_ROUTINE    = 30;
    static final int DROP_TRIGGER    = 34;
    /**
     * DROP_TYPE is shared in the same way by types, facets, aspects, knode and klink types and
     * graph definitions.
     */
    static final int DROP_TYPE       = 35;
    static final int DROP_DOMAIN     = 27;
    static final int DROP_SEQUENCE   = 135;
    static final int DROP_INDEX      = 1077;
    static final int DROP_CONSTRAINT = 1078;
    static final int DROP_COLUMN     = 1076;

    /**
     * The parent parser receives the session and the scanner; every compile method here then reads
     * through the parent's token cursor and uses its store.
     */
    public ParserDDL(Session session, Scanner scanner) {
        super(session, scanner);
    }

    /** A constraint of a table being defined, kept until the table's columns are known. */
    static final class TempConstraint {

        /**
         * Null when the definition gave no CONSTRAINT name; addTableConstraintDefinitions then
         * makes an automatic name with a PK, CT or FK prefix.
         */
        final NameManager.ObjectName name;
        final int                    type;
        /**
         * Column names in the order written. They are turned into column indexes only once the
         * whole table is read, so a table constraint may name a column that is defined after it in
         * the list.
         */
        final OrderedHashSet         columns;
        /**
         * Set only for CHECK constraints, by readCheckCondition.
         */
        Expression                   check;
        /**
         * refTable and refColumns are set only for FOREIGN KEY, by readReferences. refColumns
         * stays empty when REFERENCES is written without a column list.
         */
        NameManager.ObjectName       refTable;
        OrderedHashSet               refColumns;
        /**
         * Both actions stay NO_ACTION unless an ON DELETE or ON UPDATE clause sets them.
         */
        int                          deleteAction = Constraint.NO_ACTION;
        int                          updateAction = Constraint.NO_ACTION;

        TempConstraint(NameManager.ObjectName name, int type, OrderedHashSet columns) {

            this.name    = name;
            this.type    = type;
            this.columns = columns;
        }
    }

    // ----------------------------------------------------------------------------------------
    // CREATE

    /**
     * Compiles a CREATE statement; the current token is CREATE.
     */
    Statement compileCreate() {

        readThis(Tokens.CREATE);

        // The memory model is read before the kind. For example, CREATE LOGGED TABLE t reaches
        // compileCreateTable with LOGGED. Only the collection kinds in the first switch accept a
        // model.
        MemoryModel memoryModel = readMemoryModelOrNull();

        // The first switch holds the kinds that may take a memory model. A case that does not
        // match breaks out, so the second switch can try the same token.
        switch (token.tokenType) {

            case Tokens.TABLE :
                read();

                return compileCreateTable(memoryModel);

            case Tokens.MAP :
                read();

                return compileCreateMap(memoryModel);

            case Tokens.QUEUE :
                read();

                return compileCreateQueue(memoryModel);

            case Tokens.EVENT :
                // EVENT is checked one token ahead. EVENT QUEUE and EVENT TABLE are collections.
                // Any other EVENT falls through to the second switch, where it starts an event
                // trigger, and only when no memory model was written.
                if (peekNext().token.tokenType == Tokens.QUEUE) {
                    read();
                    read();

                    return compileCreateEventQueue(memoryModel);
                }

                if (peekNext().token.tokenType == Tokens.TABLE) {
                    read();
                    read();

                    return compileCreateEventTable(memoryModel);
                }
                break;

            case Tokens.PROCESS :
                read();
                readThis(Tokens.QUEUE);

                return compileCreateProcessQueue(memoryModel);

            case Tokens.SNAPSHOT :
                read();
                readThis(Tokens.TABLE);

                return compileCreateSnapshotTable(memoryModel);

            default :
                // AUDIT is matched as a word and must be followed by QUEUE. Otherwise the token is
                // left unread for the second switch.
                if (isWord("AUDIT") && peekNext().token.tokenType == Tokens.QUEUE) {
                    read();
                    read();

                    return compileCreateAuditQueue(memoryModel);
                }
                break;
        }

        // A memory model followed by a kind from the second switch is rejected here. For example,
        // CREATE MEMORY VIEW v fails before VIEW is read.
        if (memoryModel != null) {
            throw unexpectedToken();
        }

        switch (token.tokenType) {

            case Tokens.DATASPACE :
            // DATASPACE and SCHEMA are synonyms.
            case Tokens.SCHEMA :
                read();

                return compileCreateDataspace();

            case Tokens.VIEW :
                read();

                return compileCreateView();

            case Tokens.UNIQUE :
                read();
                readThis(Tokens.INDEX);

                return compileCreateIndex(true);

            case Tokens.INDEX :
                read();

                return compileCreateIndex(false);

            case Tokens.TEXT :
                read();
                readThis(Tokens.INDEX);

                return compileCreateTextIndex();

            case Tokens.SEQUENCE :
                read();

                return compileCreateSequence();

            case Tokens.FUNCTION :
            case Tokens.PROCEDURE :
            case Tokens.AGGREGATE :
                // The FUNCTION, PROCEDURE or AGGREGATE token is not consumed, because
                // compileCreateFunction reads it itself.
                return compileCreateFunction();

            case Tokens.SYNC :
                read();

                // The first argument is false for SYNC and true for ASYNC and ACTOR. For ACTOR the
                // token is left unread for the called method.
                return compileCreateAlterActor(false, false);

            case Tokens.ASYNC :
                read();

                return compileCreateAlterActor(true, false);

            case Tokens.ACTOR :
                return compileCreateAlterActor(true, false);

            case Tokens.EVENT :
                read();

                return compileCreateAlterEventTrigger(false);

            case Tokens.WINDOW :
                read();
                readThisTokenOrComplete(Tokens.TRIGGER, true, true);

                return compileAlterCreateWindowTrigger(false);

            case Tokens.REPLICATION :
                read();

                return compileReplicationTrigger(false);

            case Tokens.KGRAPH :
                read();

                return compileCreateKGraphInstance();

            case Tokens.FILE :
                read();

                // After FILE, the next token chooses between two kinds. A file server leaves
                // SERVER for compileCreateServer to read. A file table requires TABLE.
                if (token.tokenType == Tokens.SERVER) {
                    return compileCreateServer(true);
                }

                readThis(Tokens.TABLE);

                return compileCreateFileTable();

            case Tokens.JOURNAL :
                read();
                readThis(Tokens.FILE);
                readThis(Tokens.TABLE);

                return compileCreateJournalFileTable();

            case Tokens.LOG :
                read();
                readThis(Tokens.FILE);
                readThis(Tokens.TABLE);

                return compileCreateLogFileTable();

            case Tokens.SOURCE :
                read();

                if (!isWord("STREAM")) {
                    throw unexpectedToken();
                }

                read();

                return compileCreateSourceStream();

            case Tokens.TIMER :
                read();

                return compileCreateTimer();

            default :
                // The remaining kinds are matched as words rather than by token type. DIRECTORY
                // may be followed by an optional TABLE.
                if (isWord("DIRECTORY")) {
                    read();
                    readIfThis(Tokens.TABLE);

                    return compileCreateDirectoryTable();
                }

                if (isWord("VTABLE")) {
                    read();

                    return compileCreateVirtualTable();
                }

                // After VIRTUAL, TABLE selects a virtual table. Any other token is left as the
                // role word, such as SQL or WEB, which compileCreateServer reads before SERVER.
                if (isWord("VIRTUAL")) {
                    read();

                    if (readIfThis(Tokens.TABLE)) {
                        return compileCreateVirtualTable();
                    }

                    return compileCreateServer(false);
                }

                if (isWord("FACETS") || isWord("ASPECTS")) {
                    // The flag is taken before read() moves past the word; after the read, isWord
                    // would test the next token instead.
                    boolean facets = isWord("FACETS");

                    read();

                    return compileCreateFacetsAspects(facets);
                }

                if (isWord("KNODE") || isWord("KLINK")) {
                    // As with FACETS and ASPECTS, the flag is taken before the word is consumed.
                    boolean knode = isWord("KNODE");

                    read();

                    return compileCreateKNodeKLink(knode);
                }

                if (isWord("HADOOP")) {
                    read();
                    readThis(Tokens.JOB);

                    return compileCreateHadoopJob();
                }

                if (isWord("REFERENCE")) {
                    read();

                    if (!isWord("LINK")) {
                        throw unexpectedToken();
                    }

                    read();

                    return compileCreateReferenceLink();
                }

                // No kind matched, so the statement is not a known CREATE.
                throw unexpectedToken();
        }
    }

    /** Reads MEMORY, LOGGED, PERSISTENT or CACHED, or returns null. */
    private MemoryModel readMemoryModelOrNull() {

        // TEMP and TEMPORARY map to MEMORY, and CACHED maps to PERSISTENT. A null return means no
        // model was written, and the current token is left in place for the kind.
        switch (token.tokenType) {

            case Tokens.MEMORY :
            case Tokens.TEMP :
            case Tokens.TEMPORARY :
                read();

                return MemoryModel.MEMORY;

            case Tokens.LOGGED :
                read();

                return MemoryModel.LOGGED;

            case Tokens.PERSISTENT :
            case Tokens.CACHED :
                read();

                return MemoryModel.PERSISTENT;

            default :
                return null;
        }
    }

    /** Returns the memory model to use when the statement names none. */
    private MemoryModel getDefaultMemoryModel(MemoryModel memoryModel) {

        // The model is chosen in this order: the one written in the statement, then the schema
        // manager's default, then MEMORY when the manager has none.
        if (memoryModel != null) {
            return memoryModel;
        }

        MemoryModel model = store.schemaManager.getDefaultMemoryModel();

        return model == null ? MemoryModel.MEMORY
                             : model;
    }

    /** Reads the name of a new collection and puts it in the current dataspace if unqualified. */
    private NameManager.ObjectName readNewCollectionName() {

        NameManager.ObjectName name = readNewSchemaObjectName(SchemaObject.COLLECTION, true);

        // The current dataspace is filled in before the authorisation check. An unqualified name
        // is therefore checked against, and created in, the dataspace the session is using.
        name.setSchemaIfNull(session.getCurrentDataspaceName());
        checkSchemaUpdateAuthorisation(name.schema);

        return name;
    }

    /**
     * Compiles CREATE [model] TABLE name [IF NOT EXISTS] (columns and constraints) | AS query:
     * a table collection with its base table.
     */
    private Statement compileCreateTable(MemoryModel memoryModel) {

        // IF NOT EXISTS is accepted before the name and after it; either position sets the flag,
        // as the OR with the second read shows.
        boolean                ifNotExists = readIfNotExists(false);
        NameManager.ObjectName name        = readNewCollectionName();

        ifNotExists = readIfNotExists(true) || ifNotExists;

        TableCollection collection = new TableCollection(store, name,
            getDefaultMemoryModel(memoryModel));
        // The columns go into the base table that the collection builds. The collection, not the
        // table, is what the statement carries.
        Table         table           = collection.getBaseTable();
        HsqlArrayList tempConstraints = new HsqlArrayList();

        // In the AS query form there is one column per result column of the query, each nullable
        // and without key or default. No constraints are read in this form, so tempConstraints
        // stays empty.
        if (token.tokenType == Tokens.AS) {
            read();

            // The query may be bracketed; the closing bracket is required only when an opening one
            // was read.
            boolean bracket = readIfThis(Tokens.OPENBRACKET);
            QueryExpression queryExpression = XreadQueryExpression();

            if (bracket) {
                readThis(Tokens.CLOSEBRACKET);
            }

            // The query is resolved at once, because its column types and result names are needed
            // to build the columns.
            queryExpression.setReturningResult();
            queryExpression.resolve(session);

            Type[] types = queryExpression.getColumnTypes();
            NameManager.ObjectName[] columnNames = queryExpression.getResultColumnNames();

            for (int i = 0; i < types.length; i++) {
                // Each column takes the result column's name and quoting, with the new
                // collection's name as parent and its dataspace as schema. For example, AS SELECT
                // a, b + 1 AS c FROM t gives columns a and c, with the types of a and b + 1.
                NameManager.ObjectName columnName = store.nameManager.newObjectName(
                    columnNames[i].name, columnNames[i].isNameQuoted, SchemaObject.COLUMN);

                columnName.parent = name;
                columnName.schema = name.schema;

                table.addColumn(new ColumnSchema(columnName, types[i], true, false, null));
            }

            // WITH, NO and DATA are each optional and read independently. They add nothing to the
            // statement's arguments.
            readIfThis(Tokens.WITH);
            readIfThis(Tokens.NO);
            readIfThis(Tokens.DATA);
        } else {
            // The column list form leaves its constraints in tempConstraints, which the statement
            // receives as its second argument.
            readTableElements(table, tempConstraints);
        }

        // The text is taken after every clause is read, so the statement keeps the whole CREATE
        // text.
        String sql = getLastPart();

        return new StatementSchema(sql, CREATE_TABLE, new Object[] {
            collection, tempConstraints, Boolean.valueOf(ifNotExists)
        }, null, store.schemaManager.getCatalogNameArray());
    }

    /**
     * Reads the bracketed list of column definitions and table constraints into the table and
     * the list of constraints.
     */
    protected void readTableElements(Table table, HsqlArrayList tempConstraints) {

        readThis(Tokens.OPENBRACKET);

        // Elements are separated by commas and may mix columns and constraints in any order. A
        // token that starts a constraint goes to readTableConstraint; anything else is read as a
        // column name.
        while (true) {
            switch (token.tokenType) {

                case Tokens.CONSTRAINT :
                case Tokens.PRIMARY :
                case Tokens.UNIQUE :
                case Tokens.FOREIGN :
                case Tokens.CHECK :
                    readTableConstraint(table, tempConstraints);
                    break;

                default :
                    readColumnDefinition(table, tempConstraints);
            }

            // A missing comma ends the list, and the closing bracket is then required.
            if (!readIfThis(Tokens.COMMA)) {
                break;
            }
        }

        readThis(Tokens.CLOSEBRACKET);
    }

    /**
     * Reads one column definition: name type [DEFAULT value] [GENERATED ... AS IDENTITY |
     * IDENTITY] [NOT NULL | NULL] [PRIMARY KEY | UNIQUE] [CHECK (condition)] [REFERENCES ...].
     */
    protected ColumnSchema readColumnDefinition(Table table,
            HsqlArrayList tempConstraints) {

        NameManager.ObjectName columnName = readNewColumnName(table.getObjectName());
        Type                   type       = readTypeDefinition(true, true);
        Expression             defaultValue = null;
        boolean                nullable   = true;
        boolean                primaryKey = false;
        NumberSequence         identity   = null;

        // The clauses after the type may come in any order and may repeat; a later DEFAULT or
        // IDENTITY replaces an earlier one. The loop ends at the first token that starts none of
        // them, for example the comma before the next element.
        while (true) {
            if (token.tokenType == Tokens.DEFAULT) {
                read();

                defaultValue = readDefaultClause(type);

                continue;
            }

            if (token.tokenType == Tokens.GENERATED) {
                read();

                // GENERATED ALWAYS and GENERATED BY DEFAULT are both accepted and build the same
                // identity sequence.
                if (!readIfThis(Tokens.ALWAYS)) {
                    readThis(Tokens.BY);
                    readThis(Tokens.DEFAULT);
                }

                readThis(Tokens.AS);
                readThis(Tokens.IDENTITY);

                identity = readIdentityOptions(type);

                continue;
            }

            if (token.tokenType == Tokens.IDENTITY) {
                read();

                identity = readIdentityOptions(type);

                continue;
            }

            if (token.tokenType == Tokens.NOT) {
                read();
                readThis(Tokens.NULL);

                nullable = false;

                continue;
            }

            // A plain NULL is accepted and changes nothing, because nullable starts true. A NOT
            // NULL written before it still holds.
            if (token.tokenType == Tokens.NULL) {
                read();

                continue;
            }

            if (token.tokenType == Tokens.PRIMARY) {
                read();
                readThis(Tokens.KEY);

                // PRIMARY KEY also makes the column NOT NULL and records a one-column primary key
                // constraint. A second primary key anywhere in the same table is rejected later,
                // by addTableConstraintDefinitions.
                primaryKey = true;
                nullable   = false;

                OrderedHashSet set = new OrderedHashSet();

                set.add(columnName.name);
                tempConstraints.add(new TempConstraint(null, Constraint.PRIMARY_KEY, set));

                continue;
            }

            // Column-level UNIQUE, CHECK and REFERENCES each become an unnamed constraint on this
            // column alone, applied together with the table constraints.
            if (token.tokenType == Tokens.UNIQUE) {
                read();

                OrderedHashSet set = new OrderedHashSet();

                set.add(columnName.name);
                tempConstraints.add(new TempConstraint(null, Constraint.UNIQUE, set));

                continue;
            }

            if (token.tokenType == Tokens.CHECK) {
                read();

                OrderedHashSet set = new OrderedHashSet();

                set.add(columnName.name);

                TempConstraint c = new TempConstraint(null, Constraint.CHECK, set);

                c.check = readCheckCondition();

                tempConstraints.add(c);

                continue;
            }

            if (token.tokenType == Tokens.REFERENCES) {
                // REFERENCES is left as the current token, because readReferences reads it itself.
                OrderedHashSet set = new OrderedHashSet();

                set.add(columnName.name);

                TempConstraint c = new TempConstraint(null, Constraint.FOREIGN_KEY, set);

                readReferences(c);
                tempConstraints.add(c);

                continue;
            }

            break;
        }

        // The column is built only after all clauses are read, so nullable and the key flag
        // reflect every clause.
        ColumnSchema column = new ColumnSchema(columnName, type, nullable, primaryKey,
                                               defaultValue);

        if (identity != null) {
            column.setIdentity(identity);
        }

        // The column goes into the table passed in. compileAlterTable passes a copy of its table
        // here, so the live table is not changed when the statement is compiled.
        table.addColumn(column);

        return column;
    }

    /** Reads the optional (START WITH n INCREMENT BY m) of an identity column. */
    private NumberSequence readIdentityOptions(Type type) {

        // With no options, or with empty brackets, the sequence starts at 0 with an increment of
        // 1.
        long start     = 0;
        long increment = 1;

        if (readIfThis(Tokens.OPENBRACKET)) {
            // Options come in any order, and a repeated option overwrites the earlier one. For
            // example, (START WITH 10 INCREMENT BY 5) sets start 10 and increment 5. Any other
            // token inside the brackets is an error.
            while (token.tokenType != Tokens.CLOSEBRACKET) {
                if (readIfThis(Tokens.START)) {
                    readThis(Tokens.WITH);

                    start = readLong();
                } else if (readIfThis(Tokens.INCREMENT)) {
                    readThis(Tokens.BY);

                    increment = readLong();
                } else {
                    throw unexpectedToken();
                }
            }

            // Consumes the closing bracket that ended the loop.
            read();
        }

        // The identity sequence has no name of its own and takes the column's type.
        return new NumberSequence(null, start, increment, type);
    }

    /** Reads (condition) of a CHECK constraint. */
    private Expression readCheckCondition() {

        readThis(Tokens.OPENBRACKET);

        // The flag is cleared in finally, so a syntax error inside the condition does not leave
        // later parsing in check mode.
        isCheckOrTriggerCondition = true;

        Expression condition;

        try {
            condition = XreadBooleanValueExpression();
        } finally {
            isCheckOrTriggerCondition = false;
        }

        readThis(Tokens.CLOSEBRACKET);

        return condition;
    }

    /** Reads REFERENCES table [(columns)] [ON DELETE action] [ON UPDATE action]. */
    private void readReferences(TempConstraint c) {

        readThis(Tokens.REFERENCES);

        String[] name = readQualifiedName();

        // The referenced table is only named here, not looked up. An unqualified name gets the
        // current dataspace, and a qualified one gets the schema that getSchemaName returns.
        c.refTable = store.nameManager.newObjectName(name[1], false, SchemaObject.TABLE);
        c.refTable.schema = name[0] == null ? session.getCurrentDataspaceName()
                                            : getSchemaName(name[0]);
        c.refColumns = new OrderedHashSet();

        // Without a column list, refColumns stays empty.
        if (readIfThis(Tokens.OPENBRACKET)) {
            readColumnNameList(c.refColumns, null, false);
        }

        // ON DELETE and ON UPDATE may both appear, in any order, and a repeated one overwrites the
        // earlier action. For example, ON DELETE SET NULL ON UPDATE CASCADE sets deleteAction to
        // SET_NULL and updateAction to CASCADE.
        while (token.tokenType == Tokens.ON) {
            read();

            boolean isDelete = token.tokenType == Tokens.DELETE;

            // An ON that is not followed by DELETE must be followed by UPDATE, or readThis fails.
            if (!isDelete) {
                readThis(Tokens.UPDATE);
            } else {
                read();
            }

            int action;

            if (readIfThis(Tokens.CASCADE)) {
                action = Constraint.CASCADE;
            } else if (readIfThis(Tokens.RESTRICT)) {
                action = Constraint.RESTRICT;
            } else if (readIfThis(Tokens.NO)) {
                readThis(Tokens.ACTION);

                action = Constraint.NO_ACTION;
            } else {
                // When the action is not CASCADE, RESTRICT or NO ACTION, it must be SET NULL or
                // SET DEFAULT.
                readThis(Tokens.SET);

                if (readIfThis(Tokens.NULL)) {
                    action = Constraint.SET_NULL;
                } else {
                    readThis(Tokens.DEFAULT);

                    action = Constraint.SET_DEFAULT;
                }
            }

            if (isDelete) {
                c.deleteAction = action;
            } else {
                c.updateAction = action;
            }
        }
    }

    /**
     * Reads a table constraint: [CONSTRAINT name] PRIMARY KEY (columns) | UNIQUE (columns) |
     * FOREIGN KEY (columns) REFERENCES ... | CHECK (condition).
     */
    private void readTableConstraint(Table table, HsqlArrayList tempConstraints) {

        NameManager.ObjectName name = null;

        // An explicit CONSTRAINT name is made dependent on the table's name. Without one, the name
        // stays null until an automatic name is made.
        if (readIfThis(Tokens.CONSTRAINT)) {
            name = readNewDependentSchemaObjectName(table.getObjectName(),
                                                    SchemaObject.CONSTRAINT);
        }

        switch (token.tokenType) {

            case Tokens.PRIMARY : {
                read();
                readThis(Tokens.KEY);
                readThis(Tokens.OPENBRACKET);

                OrderedHashSet set = new OrderedHashSet();

                readColumnNameList(set, null, false);
                tempConstraints.add(new TempConstraint(name, Constraint.PRIMARY_KEY, set));

                break;
            }
            case Tokens.UNIQUE : {
                read();
                readThis(Tokens.OPENBRACKET);

                OrderedHashSet set = new OrderedHashSet();

                readColumnNameList(set, null, false);
                tempConstraints.add(new TempConstraint(name, Constraint.UNIQUE, set));

                break;
            }
            case Tokens.FOREIGN : {
                read();
                readThis(Tokens.KEY);
                readThis(Tokens.OPENBRACKET);

                OrderedHashSet set = new OrderedHashSet();

                readColumnNameList(set, null, false);

                TempConstraint c = new TempConstraint(name, Constraint.FOREIGN_KEY, set);

                readReferences(c);
                tempConstraints.add(c);

                break;
            }
            case Tokens.CHECK : {
                read();

                // A table CHECK has an empty column set; only its condition defines it.
                TempConstraint c = new TempConstraint(name, Constraint.CHECK,
                                                      new OrderedHashSet());

                c.check = readCheckCondition();

                tempConstraints.add(c);

                break;
            }
            default :
                throw unexpectedToken();
        }
    }

    /**
     * Creates the constraints read with a table definition on the table: its primary key (or a
     * hidden one), unique and check constraints; foreign keys, which need the table in its
     * dataspace first, go into constraintList for the statement to add. Returns the table.
     */
    public static Table addTableConstraintDefinitions(Session session, Table table,
            HsqlArrayList tempConstraints, HsqlArrayList constraintList,
            boolean addToSchema) {

        // The first pass finds the primary key before any other constraint is made, so the primary
        // key is created on the table before any unique index.
        TempConstraint primaryKey = null;

        for (int i = 0; i < tempConstraints.size(); i++) {
            TempConstraint c = (TempConstraint) tempConstraints.get(i);

            if (c.type == Constraint.PRIMARY_KEY) {
                // A second PRIMARY KEY is an error, whether it comes from a column clause or a
                // table clause.
                if (primaryKey != null) {
                    throw com.alvitra.ds.error.Error.error(5532);
                }

                primaryKey = c;
            }
        }

        // Without a written primary key, the table gets one from createPrimaryKey, which takes no
        // columns.
        if (primaryKey == null) {
            table.createPrimaryKey();
        } else {
            // Column names are turned into indexes only now. A name that is not in the table comes
            // back negative, and checkColumns reports it.
            int[] columns = table.getColumnIndexes(primaryKey.columns);

            checkColumns(columns, primaryKey.columns);

            NameManager.ObjectName indexName = primaryKey.name;

            if (indexName == null) {
                // An unnamed primary key gets an automatic index name with the PK prefix, in the
                // table's dataspace.
                indexName = session.dataspaceStore.nameManager.newAutoName("PK",
                    table.getSchemaName(), table.getObjectName(), SchemaObject.INDEX);
            }

            table.createPrimaryKeyConstraint(indexName, columns, true);
        }

        // The second pass goes in declaration order. Primary keys fall to the empty default
        // branch, because they were handled above.
        for (int i = 0; i < tempConstraints.size(); i++) {
            TempConstraint c = (TempConstraint) tempConstraints.get(i);

            switch (c.type) {

                case Constraint.UNIQUE : {
                    int[] columns = table.getColumnIndexes(c.columns);

                    checkColumns(columns, c.columns);

                    NameManager.ObjectName name = c.name;

                    if (name == null) {
                        name = session.dataspaceStore.nameManager.newAutoName("CT",
                            table.getSchemaName(), table.getObjectName(),
                            SchemaObject.CONSTRAINT);
                    }

                    // Every unique constraint gets a new, automatically named IDX index, whether
                    // or not the constraint itself was named. The constraint then wraps that
                    // index.
                    NameManager.ObjectName indexName =
                        session.dataspaceStore.nameManager.newAutoName("IDX",
                            table.getSchemaName(), table.getObjectName(), SchemaObject.INDEX);
                    Index index = table.createIndex(session, indexName, columns, true, true,
                                                    null);

                    table.addConstraint(new Constraint(name, table, index, Constraint.UNIQUE));

                    break;
                }
                case Constraint.CHECK : {
                    NameManager.ObjectName name = c.name;

                    if (name == null) {
                        name = session.dataspaceStore.nameManager.newAutoName("CT",
                            table.getSchemaName(), table.getObjectName(),
                            SchemaObject.CONSTRAINT);
                    }

                    // The CHECK condition is compiled against this table now, so its column
                    // references resolve to this table's columns.
                    Constraint check = new Constraint(name, table, c.check, -1);

                    check.compile(session, table);
                    table.addConstraint(check);

                    break;
                }
                case Constraint.FOREIGN_KEY : {
                    NameManager.ObjectName name = c.name;

                    if (name == null) {
                        name = session.dataspaceStore.nameManager.newAutoName("FK",
                            table.getSchemaName(), table.getObjectName(),
                            SchemaObject.CONSTRAINT);
                    }

                    // Foreign keys are only collected, because they refer to another table by
                    // name; they are returned through constraintList. When the caller passes null,
                    // they are not made at all.
                    if (constraintList != null) {
                        constraintList.add(new Constraint(name, table.getObjectName(), c.columns,
                                                          c.refTable, c.refColumns,
                                                          Constraint.FOREIGN_KEY,
                                                          c.deleteAction, c.updateAction, 0));
                    }

                    break;
                }
                default :
            }
        }

        return table;
    }

    private static void checkColumns(int[] columns, OrderedHashSet names) {

        // Entry i of columns matches element i of names, so the name reported is the one that was
        // not found. For example, names (a, zz) on a table without zz give a negative second
        // entry, and zz is reported.
        for (int i = 0; i < columns.length; i++) {
            if (columns[i] < 0) {
                throw com.alvitra.ds.error.Error.error(5544, (String) names.get(i));
            }
        }
    }

    /** Compiles CREATE [model] MAP name [IF NOT EXISTS] (key type, value type). */
    private Statement compileCreateMap(MemoryModel memoryModel) {

        boolean                ifNotExists = readIfNotExists(false);
        NameManager.ObjectName name        = readNewCollectionName();

        ifNotExists = readIfNotExists(true) || ifNotExists;

        MapCollection map = new MapCollection(store, name, getDefaultMemoryModel(memoryModel));

        readThis(Tokens.OPENBRACKET);

        // A map takes exactly two bracketed types, key then value, separated by one comma.
        Type keyType = readTypeDefinition(true, true);

        readThis(Tokens.COMMA);

        Type valueType = readTypeDefinition(true, true);

        readThis(Tokens.CLOSEBRACKET);
        // Each of the two columns is named by its type's name string.
        map.defineKeyColumn(keyType, keyType.getNameString());
        map.defineValueColumn(valueType, valueType.getNameString());

        return new StatementSchema(getLastPart(), CREATE_TABLE, new Object[] {
            map, null, Boolean.valueOf(ifNotExists)
        }, null, store.schemaManager.getCatalogNameArray());
    }

    /** Compiles CREATE [model] QUEUE name [IF NOT EXISTS] CONSTRAINED BY type. */
    private Statement compileCreateQueue(MemoryModel memoryModel) {

        boolean                ifNotExists = readIfNotExists(false);
        NameManager.ObjectName name        = readNewCollectionName();

        ifNotExists = readIfNotExists(true) || ifNotExists;

        BlockingQueueCollection queue = new BlockingQueueCollection(store, name,
            getDefaultMemoryModel(memoryModel));

        // Without CONSTRAINED BY, the queue is created with no type constraint.
        if (readIfThis(Tokens.CONSTRAINED)) {
            readThis(Tokens.BY);
            queue.setConstraint(readTypeDefinition(true, true));
        }

        return new StatementSchema(getLastPart(), CREATE_TABLE, new Object[] {
            queue, null, Boolean.valueOf(ifNotExists)
        }, null, store.schemaManager.getCatalogNameArray());
    }

    /**
     * The clauses of the definition of a collection constrained by an event (event queue,
     * process queue, audit queue, event table), as the collections write them back.
     */
    private static final class EventClauses {

        /**
         * The only field that every caller passes on; readEventClauses always reads it.
         */
        String               eventId;
        List<String>         include;
        List<String>         exclude;
        List<String>         primaryKey;
        boolean              withSource;
        boolean              sourceAsBlob;
        boolean              consumer;
        boolean              consumerAsync;
        /**
         * 0 unless CONSUMER was followed by (n) or by DEPTH n.
         */
        int                  depth;
        /**
         * Null when no EVENT SCOPE was read; callers then do not set a scope, and the collection
         * keeps its own.
         */
        EventScope           scope;
        String               selector;
        CollectionWindowType windowType;
        long                 windowSize;
        /**
         * Null for a SIZE window written without a unit. A TIME window gets MILLISECONDS unless
         * another unit is written.
         */
        TimeUnit             windowUnit;
        long                 checkInterval;
        /**
         * Stays null unless CHECK INTERVAL was read. Callers use this null test to decide whether
         * to set the check interval.
         */
        TimeUnit             checkIntervalUnit;
        ProcessState         initialState;
        String               metaset;
        /**
         * Made on first use by getPoller, so it stays null unless a poller clause was written.
         */
        ProcessQueueCollection.PollerConfiguration poller;
        List<EventTableCollection.AdditionalColumn> addedColumns;
    }

    /**
     * Reads CONSTRAINED BY event and the clauses that follow it in any order:
     * <pre>
     * [INCLUDE PROPERTIES (names)] [EXCLUDE PROPERTIES (names)] [PRIMARY KEY (columns)]
     * [WITH SOURCE EVENT [AS BLOB]] [[ASYNC] CONSUMER [(depth) | DEPTH n] [EVENT SCOPE scope]
     * [WHEN (selector)]] [{BATCH | SLIDING} {TIME | SIZE} WINDOW n [unit] [CHECK INTERVAL n
     * [unit]]] [INITIAL PROCESS STATE state] [WITH METASET table] [MAX ATTEMPTS n]
     * [OFFER INTERVAL n] [RECIPIENT TIMEOUT n] [SUSPEND ON FAIL TRUE | FALSE]
     * [PARALLEL DEGREE n] [ADD COLUMNS ([name] type [DEFAULT value], ...)]
     * </pre>
     */
    private EventClauses readEventClauses() {

        EventClauses clauses = new EventClauses();

        readThisTokenOrComplete(Tokens.CONSTRAINED, true, true);
        readThis(Tokens.BY);
        completeEventId(null);

        // The event id is read as a single word.
        clauses.eventId = readWord();

        // Clauses come in any order and may repeat, with a later one overwriting. The first token
        // that starts none of them ends the loop and is left for the caller. Each create method
        // passes on only the fields it takes.
        while (true) {
            // INCLUDE is matched as a word and EXCLUDE as a token. Both must be followed by
            // PROPERTIES and a bracketed name list.
            if (isWord("INCLUDE") || token.tokenType == Tokens.EXCLUDE) {
                boolean isInclude = isWord("INCLUDE");

                read();
                readThis(Tokens.PROPERTIES);

                List<String> list = readNameList();

                if (isInclude) {
                    clauses.include = list;
                } else {
                    clauses.exclude = list;
                }
            } else if (token.tokenType == Tokens.PRIMARY) {
                read();
                readThis(Tokens.KEY);

                clauses.primaryKey = readNameList();
            } else if (token.tokenType == Tokens.WITH) {
                read();

                // WITH introduces either METASET table or SOURCE EVENT [AS BLOB]. Any other word
                // after WITH fails on readThis(SOURCE).
                if (isWord("METASET")) {
                    read();

                    clauses.metaset = readWord();

                    continue;
                }

                readThis(Tokens.SOURCE);
                readThis(Tokens.EVENT);

                clauses.withSource = true;

                if (readIfThis(Tokens.AS)) {
                    readThis(Tokens.BLOB);

                    clauses.sourceAsBlob = true;
                }
            } else if (token.tokenType == Tokens.ASYNC || isWord("CONSUMER")) {
                // ASYNC is valid only directly before CONSUMER.
                if (readIfThis(Tokens.ASYNC)) {
                    clauses.consumerAsync = true;
                }

                if (!isWord("CONSUMER")) {
                    throw unexpectedToken();
                }

                read();

                clauses.consumer = true;

                // The depth is written either as (n) or as DEPTH n. For example, CONSUMER (4) and
                // CONSUMER DEPTH 4 both set depth 4.
                if (readIfThis(Tokens.OPENBRACKET)) {
                    clauses.depth = readInteger();

                    readThis(Tokens.CLOSEBRACKET);
                } else if (readIfThis(Tokens.DEPTH)) {
                    clauses.depth = readInteger();
                }

                // In this method, EVENT SCOPE and WHEN are read only directly after CONSUMER and
                // its depth.
                if (token.tokenType == Tokens.EVENT) {
                    clauses.scope = readEventScope();
                }

                if (token.tokenType == Tokens.WHEN) {
                    clauses.selector = readWhenClause();
                }
            } else if (isWord("BATCH") || isWord("SLIDING")) {
                readWindow(clauses);
            } else if (token.tokenType == Tokens.INITIAL) {
                read();
                readThis(Tokens.PROCESS);
                readThis(Tokens.STATE);

                clauses.initialState = readEnum(ProcessState.class);
            } else if (readIfThis(Tokens.MAX)) {
                if (!isWord("ATTEMPTS")) {
                    throw unexpectedToken();
                }

                read();

                // MAX ATTEMPTS, OFFER INTERVAL, RECIPIENT TIMEOUT, SUSPEND ON FAIL and PARALLEL
                // DEGREE all fill the same poller configuration, which the first of them creates.
                getPoller(clauses).maxAttempts = readInteger();
            } else if (isWord("OFFER")) {
                read();
                readThis(Tokens.INTERVAL);

                getPoller(clauses).offerInterval = readLong();
            } else if (isWord("RECIPIENT")) {
                read();

                if (!isWord("TIMEOUT")) {
                    throw unexpectedToken();
                }

                read();

                getPoller(clauses).recipientTimeout = readLong();
            } else if (token.tokenType == Tokens.SUSPEND) {
                read();
                readThis(Tokens.ON);
                readThis(Tokens.FAIL);

                getPoller(clauses).suspendOnFailure = readBoolean();
            } else if (token.tokenType == Tokens.PARALLEL) {
                read();

                if (!isWord("DEGREE")) {
                    throw unexpectedToken();
                }

                read();

                getPoller(clauses).parallelDegree = readInteger();
            } else if (token.tokenType == Tokens.ADD) {
                read();
                readThis(Tokens.COLUMNS);
                readThis(Tokens.OPENBRACKET);

                // A second ADD COLUMNS clause replaces the list of the first one.
                clauses.addedColumns = new ArrayList<>();

                while (true) {
                    String     name         = readWord();
                    Type       type         = readTypeDefinition(true, true);
                    Expression defaultValue = null;

                    if (readIfThis(Tokens.DEFAULT)) {
                        // The default is resolved against an empty array of range variables.
                        defaultValue = XreadValueExpression();

                        resolveOuterReferencesAndTypes(RangeVariable.emptyArray, defaultValue);
                    }

                    clauses.addedColumns.add(new EventTableCollection.AdditionalColumn(name,
                            type, defaultValue));

                    if (!readIfThis(Tokens.COMMA)) {
                        break;
                    }
                }

                readThis(Tokens.CLOSEBRACKET);
            } else {
                break;
            }
        }

        return clauses;
    }

    private static ProcessQueueCollection.PollerConfiguration getPoller(EventClauses clauses) {

        // Lazy creation keeps poller null when no poller clause was written;
        // compileCreateProcessQueue tests exactly that.
        if (clauses.poller == null) {
            clauses.poller = new ProcessQueueCollection.PollerConfiguration();
        }

        return clauses.poller;
    }

    /** Reads a bracketed list of names, as (a, b). */
    private List<String> readNameList() {

        List<String> list = new ArrayList<>();

        readThis(Tokens.OPENBRACKET);

        // At least one name is required; empty brackets fail in readWord.
        while (true) {
            list.add(readWord());

            if (!readIfThis(Tokens.COMMA)) {
                break;
            }
        }

        readThis(Tokens.CLOSEBRACKET);

        return list;
    }

    /**
     * Reads the window of a collection: {BATCH | SLIDING} {TIME | SIZE} WINDOW n [unit] [CHECK
     * INTERVAL n [unit]].
     */
    private void readWindow(EventClauses clauses) {

        // The kind word chooses between BATCH and SLIDING. For example, SLIDING TIME WINDOW 5
        // gives SLIDING_TIME_WINDOW, size 5, and the unit that readTimeUnit reads, or
        // milliseconds.
        boolean batch = isWord("BATCH");

        read();

        // After the kind, TIME or SIZE must follow; anything other than TIME must be SIZE.
        boolean time = token.tokenType == Tokens.TIME;

        if (!time) {
            readThis(Tokens.SIZE);
        } else {
            read();
        }

        readThis(Tokens.WINDOW);

        clauses.windowType = batch ? (time ? CollectionWindowType.BATCH_TIME_WINDOW
                                           : CollectionWindowType.BATCH_SIZE_WINDOW)
                                   : (time ? CollectionWindowType.SLIDING_TIME_WINDOW
                                           : CollectionWindowType.SLIDING_SIZE_WINDOW);
        clauses.windowSize = readLong();
        // A TIME window passes MILLISECONDS as the unit default. A SIZE window passes null, so it
        // gets no unit unless one is written.
        clauses.windowUnit = readTimeUnit(time ? TimeUnit.MILLISECONDS
                                               : null);

        // CHECK INTERVAL is optional, and its unit defaults to milliseconds.
        if (token.tokenType == Tokens.CHECK) {
            read();
            readThis(Tokens.INTERVAL);

            clauses.checkInterval     = readLong();
            clauses.checkIntervalUnit = readTimeUnit(TimeUnit.MILLISECONDS);
        }
    }

    /** Sets the clauses read on an event, process or audit queue. */
    private void applyQueueClauses(EventQueueCollection queue, EventClauses clauses) {

        // The event id is always set. Selector, scope and window are set only when their clause
        // was written, so otherwise the queue keeps its own values.
        queue.setConstraintEventId(clauses.eventId);

        if (clauses.selector != null) {
            queue.setSelector(clauses.selector);
        }

        if (clauses.scope != null) {
            queue.setEventScope(clauses.scope);
        }

        if (clauses.windowType != null) {
            queue.setWindowType(clauses.windowType);
            queue.setWindowSize(clauses.windowSize);

            if (clauses.windowUnit != null) {
                queue.setTimeWindowUnit(clauses.windowUnit);
            }

            // The check interval is applied only when CHECK INTERVAL was read, which a non-null
            // checkIntervalUnit marks.
            if (clauses.checkIntervalUnit != null) {
                queue.setWindowCheckInterval(clauses.checkInterval);
                queue.setWindowCheckIntervalUnit(clauses.checkIntervalUnit);
            }
        }
    }

    /**
     * Compiles CREATE [model] EVENT QUEUE name [IF NOT EXISTS] CONSTRAINED BY event [clauses].
     */
    private Statement compileCreateEventQueue(MemoryModel memoryModel) {

        boolean                ifNotExists = readIfNotExists(false);
        NameManager.ObjectName name        = readNewCollectionName();

        ifNotExists = readIfNotExists(true) || ifNotExists;

        EventClauses         clauses = readEventClauses();
        // The constructor receives the event, selector, properties, source and consumer settings.
        // applyQueueClauses then sets the event id, selector, scope and window.
        EventQueueCollection queue   = new EventQueueCollection(store, name,
            getDefaultMemoryModel(memoryModel), clauses.eventId, clauses.selector,
            clauses.include, clauses.exclude, clauses.withSource, clauses.sourceAsBlob,
            clauses.consumer, clauses.consumerAsync, clauses.depth);

        applyQueueClauses(queue, clauses);

        return newCreateCollection(queue, ifNotExists);
    }

    /**
     * Compiles CREATE [model] PROCESS QUEUE name [IF NOT EXISTS] CONSTRAINED BY event [WITH
     * SOURCE EVENT [AS BLOB]] [consumer] [INITIAL PROCESS STATE state] [WITH METASET table]
     * [window] [MAX ATTEMPTS n] [OFFER INTERVAL n] [RECIPIENT TIMEOUT n] [SUSPEND ON FAIL b]
     * [PARALLEL DEGREE n].
     */
    private Statement compileCreateProcessQueue(MemoryModel memoryModel) {

        boolean                ifNotExists = readIfNotExists(false);
        NameManager.ObjectName name        = readNewCollectionName();

        ifNotExists = readIfNotExists(true) || ifNotExists;

        EventClauses           clauses = readEventClauses();
        // The process queue's constructor takes the AS BLOB flag and the consumer flags. The event
        // id, selector, scope and window come through applyQueueClauses.
        ProcessQueueCollection queue   = new ProcessQueueCollection(store, name,
            getDefaultMemoryModel(memoryModel), clauses.sourceAsBlob, clauses.consumer,
            clauses.consumerAsync);

        applyQueueClauses(queue, clauses);

        if (clauses.initialState != null) {
            queue.setInitialProcessState(clauses.initialState);
        }

        if (clauses.metaset != null) {
            // The metaset is named as an unquoted table in the queue's own dataspace. It is not
            // looked up here.
            NameManager.ObjectName metaset = store.nameManager.newObjectName(clauses.metaset,
                false, SchemaObject.TABLE);

            metaset.schema = name.schema;

            queue.setMetasetTableName(metaset);
        }

        // Poller settings are set only when at least one poller clause was written.
        if (clauses.poller != null) {
            queue.setPollerConfiguration(clauses.poller);
        }

        return newCreateCollection(queue, ifNotExists);
    }

    /**
     * Compiles CREATE [model] AUDIT QUEUE name [IF NOT EXISTS] CONSTRAINED BY event [consumer]
     * [window].
     */
    private Statement compileCreateAuditQueue(MemoryModel memoryModel) {

        boolean                ifNotExists = readIfNotExists(false);
        NameManager.ObjectName name        = readNewCollectionName();

        ifNotExists = readIfNotExists(true) || ifNotExists;

        EventClauses         clauses = readEventClauses();
        // The audit queue's constructor takes only the consumer flags. The event id, selector,
        // scope and window come through applyQueueClauses.
        AuditQueueCollection queue   = new AuditQueueCollection(store, name,
            getDefaultMemoryModel(memoryModel), clauses.consumer, clauses.consumerAsync);

        applyQueueClauses(queue, clauses);

        return newCreateCollection(queue, ifNotExists);
    }

    /**
     * Compiles CREATE [model] EVENT TABLE name [IF NOT EXISTS] CONSTRAINED BY event [INCLUDE |
     * EXCLUDE PROPERTIES (names)] [PRIMARY KEY (columns)] [WITH SOURCE EVENT [AS BLOB]]
     * [consumer] [window] [ADD COLUMNS (columns)].
     */
    private Statement compileCreateEventTable(MemoryModel memoryModel) {

        boolean                ifNotExists = readIfNotExists(false);
        NameManager.ObjectName name        = readNewCollectionName();

        ifNotExists = readIfNotExists(true) || ifNotExists;

        EventClauses         clauses = readEventClauses();
        // Unlike the queues, the event table's constructor also receives the PRIMARY KEY column
        // names.
        EventTableCollection table   = new EventTableCollection(store, name,
            getDefaultMemoryModel(memoryModel), clauses.eventId, clauses.selector,
            clauses.include, clauses.exclude, clauses.withSource, clauses.sourceAsBlob,
            clauses.consumer, clauses.consumerAsync, clauses.depth, clauses.primaryKey);

        // Scope and window follow the same rules as in applyQueueClauses. The check interval is
        // set only when CHECK INTERVAL was read.
        if (clauses.scope != null) {
            table.setEventScope(clauses.scope);
        }

        if (clauses.windowType != null) {
            table.setWindowType(clauses.windowType);
            table.setWindowSize(clauses.windowSize);

            if (clauses.windowUnit != null) {
                table.setTimeWindowUnit(clauses.windowUnit);
            }

            if (clauses.checkIntervalUnit != null) {
                table.setWindowCheckInterval(clauses.checkInterval);
                table.setWindowCheckIntervalUnit(clauses.checkIntervalUnit);
            }
        }

        // ADD COLUMNS is applied only when it was written.
        if (clauses.addedColumns != null) {
            table.setAdditionalColumns(clauses.addedColumns);
        }

        return newCreateCollection(table, ifNotExists);
    }

    /** Returns the statement that adds a collection. */
    private Statement newCreateCollection(Collection collection, boolean ifNotExists) {
        // Collections without a table constraint list pass null as the second argument.
        return newCreateCollection(collection, null, ifNotExists);
    }

    private Statement newCreateCollection(Collection collection, HsqlArrayList constraints,
                                          boolean ifNotExists) {

        // Every collection becomes a CREATE_TABLE statement that carries the text read so far.
        return new StatementSchema(getLastPart(), CREATE_TABLE, new Object[] {
            collection, constraints, Boolean.valueOf(ifNotExists)
        }, null, store.schemaManager.getCatalogNameArray());
    }

    /**
     * Compiles CREATE [model] SNAPSHOT TABLE name [IF NOT EXISTS] (columns) [SNAPSHOT AT
     * 'directory' [AUTOSAVE n unit GENERATION n]] [CONSTRAINED BY event [ASYNC CONSUMER]
     * [EVENT SCOPE scope] [WHEN (selector)] [START]], or CREATE SNAPSHOT TABLE name FROM FILE
     * DESCRIPTOR 'descriptor' | FROM [COLLECTION] table.
     */
    private Statement compileCreateSnapshotTable(MemoryModel memoryModel) {

        boolean                ifNotExists = readIfNotExists(false);
        NameManager.ObjectName name        = readNewCollectionName();

        ifNotExists = readIfNotExists(true) || ifNotExists;

        SnapshotCollection snapshot = new SnapshotCollection(store, name,
            getDefaultMemoryModel(memoryModel));
        HsqlArrayList      constraints = new HsqlArrayList();

        // The columns come from one of three places: a file descriptor, a copy of an existing
        // table's columns, or a written column list.
        if (readIfThis(Tokens.FROM)) {
            if (readIfThis(Tokens.FILE)) {
                readThis(Tokens.DESCRIPTOR);

                snapshot.setFileDescriptorName(readStringOrWord());

                // The descriptor form returns at once, so no trailing clause is read after it.
                return newCreateCollection(snapshot, ifNotExists);
            }

            readIfThis(Tokens.COLLECTION);
            readIfThis(Tokens.TABLE);

            // The source table must exist. Its columns are copied by name, quoting and type, all
            // nullable and without keys or defaults. For example, a source with id INTEGER PRIMARY
            // KEY gives a nullable id INTEGER column.
            Table source = readTableName();
            Table table  = snapshot.getBaseTable();

            for (int i = 0; i < source.getColumnCount(); i++) {
                ColumnSchema column     = source.getColumn(i);
                NameManager.ObjectName columnName = store.nameManager.newObjectName(
                    column.getNameString(), column.getObjectName().isNameQuoted,
                    SchemaObject.COLUMN);

                columnName.parent = table.getObjectName();
                columnName.schema = name.schema;

                table.addColumn(new ColumnSchema(columnName, column.getDataType(), true, false,
                                                 null));
            }

            // Marks that the columns came from an existing table; the constraint list stays empty
            // in this form.
            snapshot.setFromExistingTable(true);
        } else {
            readTableElements(snapshot.getBaseTable(), constraints);
        }

        // The trailing clauses come in any order, and a repeated clause overwrites the earlier
        // setting. The loop stops at the first token that starts none of them.
        while (true) {
            if (token.tokenType == Tokens.SNAPSHOT) {
                read();
                readThis(Tokens.AT);

                snapshot.setSnapshotDirectory(readQuotedString());
            } else if (isWord("AUTOSAVE")) {
                read();

                // AUTOSAVE n [unit] [GENERATION n]; the unit defaults to milliseconds.
                snapshot.setAutosaveInterval(readLong());
                snapshot.setAutosaveIntervalTimeUnit(readTimeUnit(TimeUnit.MILLISECONDS));

                if (isWord("GENERATION")) {
                    read();

                    snapshot.setAutosaveGeneration(readInteger());
                }
            } else if (token.tokenType == Tokens.CONSTRAINED) {
                read();
                readThis(Tokens.BY);
                completeEventId(null);

                snapshot.setConstrainedEventId(readWord());
            } else if (token.tokenType == Tokens.ASYNC) {
                read();

                if (!isWord("CONSUMER")) {
                    throw unexpectedToken();
                }

                read();

                snapshot.setAsyncConsumer(true);
            } else if (token.tokenType == Tokens.EVENT) {
                // Here EVENT is taken as the start of an event scope wherever it appears among the
                // clauses.
                snapshot.setEventScope(readEventScope());
            } else if (token.tokenType == Tokens.WHEN) {
                snapshot.setEventWhenClause(readWhenClause());
            } else if (token.tokenType == Tokens.PRIMARY) {
                read();
                readThis(Tokens.KEY);

                snapshot.setPrimaryKeyColumns(readNameList());
            } else if (token.tokenType == Tokens.START) {
                read();

                snapshot.setStarted(true);
            } else {
                break;
            }
        }

        // The constraints are those of a written column list; the list is empty in the FROM table
        // form.
        return newCreateCollection(snapshot, constraints, ifNotExists);
    }

    /**
     * Compiles CREATE FILE TABLE name [IF NOT EXISTS] [AT server] (columns) or CREATE FILE TABLE
     * name [AT server] [TYPES ONLY] [FOR RECORD TYPES ('type', ...)] CONSTRAINED BY descriptor.
     */
    private Statement compileCreateFileTable() {

        boolean                ifNotExists = readIfNotExists(false);
        NameManager.ObjectName name        = readNewCollectionName();

        ifNotExists = readIfNotExists(true) || ifNotExists;

        FileTableCollection table       = new FileTableCollection(store, name);
        HsqlArrayList       constraints = new HsqlArrayList();

        // The named server must be a FileServerObject; any other server object fails the cast.
        if (readIfThis(Tokens.AT)) {
            table.setFileServer((FileServerObject) readSchemaObjectName(SchemaObject.SERVER));
        }

        // With a column list, the file table is defined by its columns and is returned at once.
        // TYPES ONLY, FOR RECORD TYPES and CONSTRAINED BY are not read in this form.
        if (token.tokenType == Tokens.OPENBRACKET) {
            readTableElements(table.getBaseTable(), constraints);

            return newCreateCollection(table, constraints, ifNotExists);
        }

        // In the descriptor form the optional clauses come first, in any order, and CONSTRAINED BY
        // descriptor must follow them.
        while (true) {
            if (readIfThis(Tokens.TYPES)) {
                readThis(Tokens.ONLY);
                table.setTypesOnly(true);
            } else if (token.tokenType == Tokens.FOR) {
                read();

                if (!isWord("RECORD")) {
                    throw unexpectedToken();
                }

                read();
                readThis(Tokens.TYPES);

                List<String> types = new ArrayList<>();

                readThis(Tokens.OPENBRACKET);

                // At least one record type is required; each is a string literal or a word.
                while (true) {
                    types.add(readStringOrWord());

                    if (!readIfThis(Tokens.COMMA)) {
                        break;
                    }
                }

                readThis(Tokens.CLOSEBRACKET);
                table.setRecordTypes(types);
            } else {
                break;
            }
        }

        readThis(Tokens.CONSTRAINED);
        readThis(Tokens.BY);
        table.setFileDescriptorName(readStringOrWord());

        return newCreateCollection(table, ifNotExists);
    }

    /**
     * Compiles CREATE JOURNAL FILE TABLE name [IF NOT EXISTS] FROM FILE DESCRIPTOR 'descriptor' |
     * (columns) [SOURCE FILE 'file'] [NO CREATE] [JOURNAL READ INTERVAL n] [IGNORE MALFORMED
     * SEQID ON DELETE | INSERT | UPDATE]; the journal columns come first.
     */
    private Statement compileCreateJournalFileTable() {

        boolean                ifNotExists = readIfNotExists(false);
        NameManager.ObjectName name        = readNewCollectionName();

        ifNotExists = readIfNotExists(true) || ifNotExists;

        JournalFileTableCollection table       = new JournalFileTableCollection(store, name);
        HsqlArrayList              constraints = new HsqlArrayList();

        // Both forms add the journal columns: in the bracket form before the written columns, and
        // in the descriptor form after the descriptor name is set.
        if (token.tokenType == Tokens.OPENBRACKET) {
            table.addJftSpecificColumns();
            readTableElements(table.getBaseTable(), constraints);
        } else {
            readThis(Tokens.FROM);
            readThis(Tokens.FILE);
            readThis(Tokens.DESCRIPTOR);
            table.setFileDescriptorName(readStringOrWord());
            table.addJftSpecificColumns();
        }

        String  source   = null;
        boolean noCreate = false;

        // SOURCE FILE and NO CREATE may come in either order, because both are applied only after
        // the loop.
        while (true) {
            if (token.tokenType == Tokens.SOURCE) {
                read();
                readThis(Tokens.FILE);

                source = readQuotedString();
            } else if (token.tokenType == Tokens.NO) {
                read();
                readThis(Tokens.CREATE);

                noCreate = true;
            } else if (token.tokenType == Tokens.JOURNAL) {
                read();
                readThis(Tokens.READ);
                readThis(Tokens.INTERVAL);
                table.setCheckInterval(session, Long.valueOf(readLong()));
            } else if (token.tokenType == Tokens.IGNORE) {
                read();
                readThis(Tokens.MALFORMED);

                if (!isWord("SEQID")) {
                    throw unexpectedToken();
                }

                read();
                readThis(Tokens.ON);

                // Each IGNORE MALFORMED SEQID ON clause names one operation, DELETE, INSERT or
                // UPDATE; the clause can be repeated to cover several.
                if (readIfThis(Tokens.DELETE)) {
                    table.setIgnoreMalformedSeqIdOnDelete(true);
                } else if (readIfThis(Tokens.INSERT)) {
                    table.setIgnoreMalformedSeqIdOnInsert(true);
                } else {
                    readThis(Tokens.UPDATE);
                    table.setIgnoreMalformedSeqIdOnUpdate(true);
                }
            } else {
                break;
            }
        }

        // The no-create flag is set before the data source, which receives the inverse of that
        // flag as its third argument.
        table.setNoCreateFile(noCreate);

        if (source != null) {
            table.setDataSource(session, source, !noCreate, false);
        }

        return newCreateCollection(table, constraints, ifNotExists);
    }

    /**
     * Compiles CREATE DIRECTORY [TABLE] name [IF NOT EXISTS] [AT server] [PATH 'path']
     * [RECURSIVE].
     */
    private Statement compileCreateDirectoryTable() {

        boolean                ifNotExists = readIfNotExists(false);
        NameManager.ObjectName name        = readNewCollectionName();

        ifNotExists = readIfNotExists(true) || ifNotExists;

        DirectoryTableCollection table = new DirectoryTableCollection(store, name);

        while (true) {
            if (readIfThis(Tokens.AT)) {
                table.setServer((FileServerObject) readSchemaObjectName(SchemaObject.SERVER));
            } else if (readIfThis(Tokens.PATH)) {
                table.setPath(readQuotedString());
            } else if (isWord("RECURSIVE") || token.tokenType == Tokens.RECURSIVE) {
                read();
                table.setRecursive(true);
            } else {
                break;
            }
        }

        return newCreateCollection(table, ifNotExists);
    }

    /**
     * Compiles CREATE VTABLE | VIRTUAL TABLE name [IF NOT EXISTS] [(columns)] AT server
     * [COLUMNS (name [AS remote name] [type], ...)] [EXTERNAL NAME 'name'] [SCHEMA 'schema']
     * [AS 'query'] [VALUES (values)] [WITH model CACHE].
     */
    private Statement compileCreateVirtualTable() {

        boolean                ifNotExists = readIfNotExists(false);
        NameManager.ObjectName name        = readNewCollectionName();

        ifNotExists = readIfNotExists(true) || ifNotExists;

        VirtualTableCollection table       = new VirtualTableCollection(store, name);
        HsqlArrayList          constraints = new HsqlArrayList();

        // The column list is optional, but AT server is required after it.
        if (token.tokenType == Tokens.OPENBRACKET) {
            readTableElements(table.getBaseTable(), constraints);
        }

        readThis(Tokens.AT);
        // The named server must be a VirtualServerObject; any other server object fails the cast.
        table.setServer((VirtualServerObject) readSchemaObjectName(SchemaObject.SERVER));

        while (true) {
            if (readIfThis(Tokens.COLUMNS)) {
                // COLUMNS maps local names to remote ones. For example, COLUMNS (id AS remote_id
                // INTEGER, name) gives id with remote name remote_id and type INTEGER, and name
                // with neither.
                List<VirtualTableCollection.VColumnInfo> columns = new ArrayList<>();

                readThis(Tokens.OPENBRACKET);

                while (true) {
                    VirtualTableCollection.VColumnInfo column =
                        new VirtualTableCollection.VColumnInfo();

                    column.vColumnName = readWord();

                    if (readIfThis(Tokens.AS)) {
                        column.remoteColumnName = readWord();
                    }

                    // A type is read only when something other than a comma or the closing bracket
                    // follows the name.
                    if (token.tokenType != Tokens.COMMA
                            && token.tokenType != Tokens.CLOSEBRACKET) {
                        column.type = readTypeDefinition(true, true);
                    }

                    columns.add(column);

                    if (!readIfThis(Tokens.COMMA)) {
                        break;
                    }
                }

                readThis(Tokens.CLOSEBRACKET);
                table.setVtableColumns(columns);
            } else if (token.tokenType == Tokens.EXTERNAL) {
                read();
                readThis(Tokens.NAME);
                table.setExternalName(readQuotedString());
            } else if (readIfThis(Tokens.SCHEMA)) {
                table.setExternalSchema(readQuotedString());
            } else if (readIfThis(Tokens.AS)) {
                table.setExternalQuery(readQuotedString());
            } else if (readIfThis(Tokens.VALUES)) {
                table.setInitExpressions(readValueList());
            } else if (token.tokenType == Tokens.WITH) {
                read();
                // WITH model CACHE: the model is read as the name of a MemoryModel constant, and
                // CACHE must follow it.
                table.setDataCacheModel(readEnum(MemoryModel.class));
                readThis(Tokens.CACHE);
            } else {
                break;
            }
        }

        return newCreateCollection(table, constraints, ifNotExists);
    }

    /**
     * Compiles CREATE SOURCE STREAM name [IF NOT EXISTS] FROM TABLE | EVENT | FILE DESCRIPTOR AS
     * (query) [RAISE EVENT ON event] [AT INTERVAL n] [RAISE STREAM STATE EVENT ON event] [WITH
     * INDEX] [PARALLEL DEGREE n].
     */
    private Statement compileCreateSourceStream() {

        boolean                ifNotExists = readIfNotExists(false);
        NameManager.ObjectName name        = readNewCollectionName();

        ifNotExists = readIfNotExists(true) || ifNotExists;

        readThis(Tokens.FROM);

        boolean isEvent            = false;
        boolean fromFileDescriptor = false;

        // The source is EVENT, FILE DESCRIPTOR or, when neither is written, TABLE.
        if (readIfThis(Tokens.EVENT)) {
            isEvent = true;
        } else if (readIfThis(Tokens.FILE)) {
            readThis(Tokens.DESCRIPTOR);

            fromFileDescriptor = true;
        } else {
            readThis(Tokens.TABLE);
        }

        readThis(Tokens.AS);
        readThis(Tokens.OPENBRACKET);

        // The query is not parsed; its text is cut from the statement by counting brackets. depth
        // starts at 1 for the bracket already read. For example, (SELECT a FROM t WHERE b IN (1,
        // 2)) rises to 2 and falls back to 1 at the inner pair, and ends at 0 on the last bracket.
        int start = getPosition();
        int depth = 1;

        while (true) {
            // Reaching the end of the statement with brackets still open is an error, so
            // unbalanced input cannot loop forever.
            if (token.tokenType == Tokens.X_ENDPARSE) {
                throw unexpectedToken();
            }

            if (token.tokenType == Tokens.OPENBRACKET) {
                depth++;
            } else if (token.tokenType == Tokens.CLOSEBRACKET && --depth == 0) {
                break;
            }

            read();
        }

        // The text runs from the token after the opening bracket up to, but not including, the
        // closing one, and is trimmed.
        String sql = scanner.sqlString.substring(start, scanner.getTokenPosition()).trim();

        // Consumes the closing bracket that ended the scan.
        read();

        String  eventId      = null;
        long    interval     = 0;
        String  stateEventId = null;
        boolean withIndex    = false;
        // Without PARALLEL DEGREE, the stream gets a degree of 1.
        int     parallel     = 1;

        while (true) {
            // RAISE EVENT ON e sets the event. RAISE STREAM STATE EVENT ON e sets the state event
            // instead.
            if (token.tokenType == Tokens.RAISE) {
                read();

                boolean state = isWord("STREAM");

                if (state) {
                    read();
                    readThis(Tokens.STATE);
                }

                readThis(Tokens.EVENT);
                readThis(Tokens.ON);

                if (state) {
                    stateEventId = readWord();
                } else {
                    eventId = readWord();
                }
            } else if (token.tokenType == Tokens.AT) {
                read();
                readThis(Tokens.INTERVAL);

                interval = readLong();
            } else if (token.tokenType == Tokens.WITH) {
                read();
                readThis(Tokens.INDEX);

                withIndex = true;
            } else if (token.tokenType == Tokens.PARALLEL) {
                read();

                if (!isWord("DEGREE")) {
                    throw unexpectedToken();
                }

                read();

                parallel = readInteger();
            } else {
                break;
            }
        }

        SourceStreamCollection stream = new SourceStreamCollection(store, name, eventId, interval,
            isEvent, stateEventId, withIndex, parallel, fromFileDescriptor);

        // The same query text is kept both on the stream and on its view.
        stream.setSql(sql);
        stream.getView().setStatement(sql);

        return newCreateCollection(stream, ifNotExists);
    }

    /** Reads a string literal or a word and returns its text. */
    protected String readStringOrWord() {

        // X_VALUE marks a literal, which is read as a quoted string; anything else must be a word.
        if (token.tokenType == Tokens.X_VALUE) {
            return readQuotedString();
        }

        return readWord();
    }

    /**
     * Compiles CREATE LOG FILE TABLE name [IF NOT EXISTS] [SOURCE FILE 'file'] [NO CREATE]
     * [READ INTERVAL n] [ROTATION FILE REGEXP 'regexp'] [MAX DEPTH n] [CONSTRAINED BY event]
     * [MAPPER FUNCTION name] USING FILTER RECORD START (pattern) [TIMESTAMP (pattern)]
     * [TIMESTAMP FORMAT (format)] | USING REGEXP RECORD START (regexp) [TIMESTAMP REGEXP GROUP
     * INDEX n] [TIMESTAMP FORMAT (format)].
     */
    private Statement compileCreateLogFileTable() {

        boolean                ifNotExists = readIfNotExists(false);
        NameManager.ObjectName name        = readNewCollectionName();

        ifNotExists = readIfNotExists(true) || ifNotExists;

        LogFileTableCollection table = new LogFileTableCollection(store, name);

        // Clauses come in any order, and a repeated clause overwrites the earlier setting. The
        // loop stops at the first token that starts none of them.
        while (true) {
            if (token.tokenType == Tokens.SOURCE) {
                read();
                readThis(Tokens.FILE);
                table.setDataSource(session, readQuotedString());
            } else if (token.tokenType == Tokens.NO) {
                read();
                readThis(Tokens.CREATE);
                table.setCreateIfNotExist(false);
            } else if (token.tokenType == Tokens.READ) {
                read();
                readThis(Tokens.INTERVAL);
                table.setCheckInterval(session, readLong());
            } else if (isWord("ROTATION")) {
                read();
                readThis(Tokens.FILE);

                if (!isWord("REGEXP")) {
                    throw unexpectedToken();
                }

                read();
                table.setRotationFileRegexp(readQuotedString());
            } else if (token.tokenType == Tokens.MAX) {
                read();
                readThis(Tokens.DEPTH);
                table.setMaxDepth(readLong());
            } else if (token.tokenType == Tokens.CONSTRAINED) {
                read();
                readThis(Tokens.BY);
                completeEventId(null);
                table.setConstrainedByEventId(readWord());
            } else if (token.tokenType == Tokens.MAPPER) {
                read();
                readThis(Tokens.FUNCTION);

                // A routine found by name is stored by its object name. Otherwise only its name
                // and schema are kept, using the table's dataspace when unqualified, so the mapper
                // function need not exist yet.
                String[]     function = readQualifiedName();
                SchemaObject routine  = findSchemaObject(function[1], function[0],
                    SchemaObject.FUNCTION);

                if (routine != null) {
                    table.setMapperFunctionName(routine.getObjectName());
                } else {
                    table.setMapperFunctionNameNameSchema(function[1],
                            function[0] == null ? name.schema.name
                                                : function[0]);
                }
            } else if (token.tokenType == Tokens.USING) {
                read();
                // USING starts the record matcher. readLogRecordMatcher leaves the scanner on the
                // token after its last clause.
                table.setLogRecordMatcher(readLogRecordMatcher());
            } else {
                break;
            }
        }

        return newCreateCollection(table, ifNotExists);
    }

    /**
     * Reads the record matcher of a log file table, after USING. The patterns are taken as
     * written between their brackets, which they may contain themselves: a pattern ends at the
     * last closing bracket before the next clause.
     */
    private LogRecordMatcher readLogRecordMatcher() {

        // FILTER chooses a pattern matcher and REGEXP a regular expression matcher. Either must be
        // followed by RECORD START and a bracketed text.
        boolean filter = isWord("FILTER");

        if (!filter && !isWord("REGEXP")) {
            throw unexpectedToken();
        }

        read();

        if (!isWord("RECORD")) {
            throw unexpectedToken();
        }

        read();
        readThis(Tokens.START);

        String recordStart       = readRawBracketedText();
        String timestampPattern  = null;
        // -1 means no TIMESTAMP REGEXP GROUP INDEX was written.
        int    timestampGroup    = -1;
        String timestampFormat   = null;

        // TIMESTAMP clauses may repeat in any order: TIMESTAMP FORMAT (f), TIMESTAMP REGEXP GROUP
        // INDEX n, or TIMESTAMP (pattern).
        while (token.tokenType == Tokens.TIMESTAMP) {
            read();

            if (readIfThis(Tokens.FORMAT)) {
                timestampFormat = readRawBracketedText();
            } else if (isWord("REGEXP")) {
                read();
                readThis(Tokens.GROUP);
                readThis(Tokens.INDEX);

                timestampGroup = readInteger();
            } else {
                timestampPattern = readRawBracketedText();
            }
        }

        // The filter matcher receives the timestamp pattern and format. The regexp matcher
        // receives the group index and format.
        if (filter) {
            return LogRecordMatcherPattern.builder().pattern(recordStart)
                .timestampPattern(timestampPattern).timestampJavaFormat(timestampFormat).build();
        }

        return LogRecordMatcherRegexp.builder().recordRegexp(recordStart)
            .timestampRegexpGroupIndex(timestampGroup).timestampJavaFormat(timestampFormat)
            .build();
    }

    /**
     * Reads a bracketed text as written, without scanning its content: the text ends at the
     * last ')' before the next " TIMESTAMP " of the statement, or before its end.
     */
    private String readRawBracketedText() {

        if (token.tokenType != Tokens.OPENBRACKET) {
            throw unexpectedToken();
        }

        String sql   = scanner.sqlString;
        // start is the first character after the opening bracket, which is the current token.
        int    start = scanner.getTokenPosition() + 1;
        int    limit = sql.length();
        // The upper-case copy is used only to find TIMESTAMP in any case. The result is cut from
        // the original text, so its case is kept.
        String upper = sql.toUpperCase();
        int    next  = start;

        // The search looks for the first TIMESTAMP that is preceded, at or after start, by a ')'
        // with only whitespace between them. That TIMESTAMP becomes the limit, and other
        // occurrences are stepped over.
        while (true) {
            next = upper.indexOf("TIMESTAMP", next);

            if (next < 0) {
                break;
            }

            int before = upper.lastIndexOf(')', next);

            // For example, in START (a(b)c) TIMESTAMP (x), the ')' after c is the last one before
            // TIMESTAMP, with only a space between, so the limit is set at TIMESTAMP.
            if (before >= start && upper.substring(before + 1, next).trim().isEmpty()) {
                limit = next;

                break;
            }

            next += "TIMESTAMP".length();
        }

        // The text ends at the last ')' before the limit and may include inner brackets; the
        // example gives a(b)c. With no such TIMESTAMP, the limit is the end of the statement.
        int end = sql.lastIndexOf(')', limit - 1);

        if (end < start) {
            throw unexpectedToken();
        }

        // The scanner is moved past that bracket, and read() loads the following token, such as
        // TIMESTAMP.
        scanner.position(end + 1);
        read();

        return sql.substring(start, end);
    }

    /**
     * Compiles CREATE TIMER name FOR INTERVAL n [unit] [REPEAT n TIMES] [GROUP group]
     * [MAP (key = value, ...)].
     */
    private Statement compileCreateTimer() {

        NameManager.ObjectName name = readNewSchemaObjectName(SchemaObject.TIMER, true);

        name.setSchemaIfNull(session.getCurrentDataspaceName());
        checkSchemaUpdateAuthorisation(name.schema);

        // For timers, IF NOT EXISTS is read only after the name.
        boolean     ifNotExists = readIfNotExists(true);
        TimerObject timer       = new TimerObject(store, name);

        readThis(Tokens.FOR);
        readThis(Tokens.INTERVAL);
        // FOR INTERVAL n is required, and its unit defaults to milliseconds.
        timer.setInterval(readLong());
        timer.setTimeUnit(readTimeUnit(TimeUnit.MILLISECONDS));

        while (true) {
            if (token.tokenType == Tokens.REPEAT) {
                read();
                timer.setRepeatCount(readInteger());

                // TIMES after the repeat count is optional.
                if (isWord("TIMES")) {
                    read();
                }
            } else if (token.tokenType == Tokens.GROUP) {
                read();

                String group = readWord();

                // A group written as the word null, compared in lower case, sets no group.
                timer.setTimerGroup("null".equals(group) ? null
                                                         : group);
            } else if (token.tokenType == Tokens.MAP) {
                read();
                timer.setParams(readExpressionMap());
            } else {
                break;
            }
        }

        return newCreateObject(timer, ifNotExists);
    }

    /** Reads (key = value, ...) and returns the values, resolved, by key. */
    private Map<String, Expression> readExpressionMap() {

        // A LinkedHashMap keeps the written order. A key written twice keeps its first position
        // and takes the later value.
        Map<String, Expression> map = new LinkedHashMap<>();

        readThis(Tokens.OPENBRACKET);

        // Empty brackets give an empty map.
        if (token.tokenType != Tokens.CLOSEBRACKET) {
            while (true) {
                String key = readStringOrWord();

                readThis(Tokens.EQUALS);

                Expression value = XreadValueExpression();

                resolveOuterReferencesAndTypes(RangeVariable.emptyArray, value);
                map.put(key, value);

                if (!readIfThis(Tokens.COMMA)) {
                    break;
                }
            }
        }

        readThis(Tokens.CLOSEBRACKET);

        return map;
    }

    /** Returns the statement that adds an object of the engine's own kinds. */
    private Statement newCreateObject(SchemaObject object, boolean ifNotExists) {

        // Objects other than collections use CREATE_TYPE, with {object, ifNotExists} as arguments.
        return new StatementSchema(getLastPart(), CREATE_TYPE, new Object[] {
            object, Boolean.valueOf(ifNotExists)
        }, null, store.schemaManager.getCatalogNameArray());
    }

    /** Reads the name of a new type-like object, which belongs to SDS when unqualified. */
    private NameManager.ObjectName readNewSystemTypeName(int type) {

        NameManager.ObjectName name = readNewSchemaObjectName(type, false);

        // An unqualified name goes into the SDS schema, not into the current dataspace.
        name.setSchemaIfNull(store.schemaManager.getSchemaHsqlName(SqlInvariants.SDS_SCHEMA));

        return name;
    }

    /** Reads bracketed column definitions: (name type, ...). */
    private List<ColumnSchema> readColumnList(NameManager.ObjectName parent) {

        List<ColumnSchema> columns = new ArrayList<>();

        readThis(Tokens.OPENBRACKET);

        while (true) {
            NameManager.ObjectName columnName = readNewColumnName(parent);
            Type                   type       = readTypeDefinition(true, true);

            // Every column is nullable, has no key and has no default.
            columns.add(new ColumnSchema(columnName, type, true, false, null));

            if (!readIfThis(Tokens.COMMA)) {
                break;
            }
        }

        readThis(Tokens.CLOSEBRACKET);

        return columns;
    }

    /**
     * Compiles CREATE FACETS name (key type, ...) [INDEXED] [STATIC] [DESCRIPTION 'text'] or
     * CREATE ASPECTS name (type) [INDEXED] [STATIC] [DESCRIPTION 'text'].
     */
    private Statement compileCreateFacetsAspects(boolean facets) {

        NameManager.ObjectName name = readNewSystemTypeName(facets ? SchemaObject.FACETS
                                                                   : SchemaObject.ASPECTS);
        boolean            ifNotExists = readIfNotExists(true);
        List<ColumnSchema> columns     = null;
        Type               type        = null;

        // FACETS takes a bracketed column list; ASPECTS takes a single bracketed type.
        if (facets) {
            columns = readColumnList(name);
        } else {
            readThis(Tokens.OPENBRACKET);

            type = readTypeDefinition(true, true);

            readThis(Tokens.CLOSEBRACKET);
        }

        boolean indexed     = false;
        boolean isStatic    = false;
        String  description = null;

        // INDEXED, STATIC and DESCRIPTION may come in any order. The loop stops at the first token
        // that is none of them.
        while (true) {
            if (isWord("INDEXED")) {
                read();

                indexed = true;
            } else if (token.tokenType == Tokens.STATIC) {
                read();

                isStatic = true;
            } else if (isWord("DESCRIPTION")) {
                read();

                description = readQuotedString();
            } else {
                break;
            }
        }

        SchemaObject object = facets
                              ? new FacetsSchemaObject(name, columns, indexed, isStatic,
                                  description)
                              : new AspectsSchemaObject(name, type, indexed, isStatic,
                                  description);

        return newCreateObject(object, ifNotExists);
    }

    /**
     * Compiles CREATE KNODE name (key SUBJECT KEY [, column type ...]) [COMMENT 'text'] or
     * CREATE KLINK name [(column type, ...)] [COMMENT 'text'].
     */
    private Statement compileCreateKNodeKLink(boolean knode) {

        NameManager.ObjectName name = readNewSystemTypeName(knode ? SchemaObject.KNODE_TYPE
                                                                  : SchemaObject.KLINK_TYPE);
        boolean            ifNotExists = readIfNotExists(true);
        List<ColumnSchema> columns     = new ArrayList<>();
        String             subjectKey  = null;

        if (readIfThis(Tokens.OPENBRACKET)) {
            while (true) {
                NameManager.ObjectName columnName = readNewColumnName(name);

                // In a KNODE list, a name followed by SUBJECT KEY has no type and is not added to
                // the columns; its name becomes the subject key. When two are written, the last
                // one counts.
                if (knode && isWord("SUBJECT")) {
                    read();
                    readThis(Tokens.KEY);

                    subjectKey = columnName.name;
                } else {
                    columns.add(new ColumnSchema(columnName, readTypeDefinition(true, true),
                                                 true, false, null));
                }

                if (!readIfThis(Tokens.COMMA)) {
                    break;
                }
            }

            readThis(Tokens.CLOSEBRACKET);
        }

        String comment = readIfThis(Tokens.COMMENT) ? readQuotedString()
                                                    : null;

        // A KNODE requires a subject key. A KLINK may omit the brackets entirely and have no
        // columns.
        if (knode) {
            if (subjectKey == null) {
                throw unexpectedTokenRequire("SUBJECT KEY");
            }

            return newCreateObject(new KNodeTypeSchemaObject(name, subjectKey, columns, comment),
                                   ifNotExists);
        }

        return newCreateObject(new KLinkTypeSchemaObject(name, columns, comment), ifNotExists);
    }

    /**
     * Compiles, after CREATE: FILE SERVER name TYPE (type) [USING factory], or VIRTUAL SQL |
     * NOSQL | WEB | MESSAGE SERVER name [TYPE (type)] USING factory [PROPERTIES (key = value,
     * ...)] [CONNECTIONS POOL SIZE n]. The factory is written type.name, or in brackets.
     */
    private Statement compileCreateServer(boolean file) {

        ServerRole role = ServerRole.FILE;

        // The role word is upper-cased and converted by ServerRole.valueOf. A word that is not a
        // role constant throws IllegalArgumentException.
        if (!file) {
            role = ServerRole.valueOf(readWord().toUpperCase());
        }

        readThis(Tokens.SERVER);

        NameManager.ObjectName name = readNewSchemaObjectName(SchemaObject.SERVER, true);

        name.setSchemaIfNull(session.getCurrentDataspaceName());
        checkSchemaUpdateAuthorisation(name.schema);

        boolean ifNotExists = readIfNotExists(true);
        String  serverType  = null;

        // TYPE (type) is optional here; serverType stays null without it.
        if (readIfThis(Tokens.TYPE)) {
            readThis(Tokens.OPENBRACKET);

            serverType = readWord();

            readThis(Tokens.CLOSEBRACKET);
        }

        String[]                factory    = null;
        Map<String, Expression> properties = null;
        // -1 means no CONNECTIONS POOL SIZE was written.
        int                     poolSize   = -1;

        while (true) {
            if (readIfThis(Tokens.USING)) {
                factory = readFactoryName();
            } else if (readIfThis(Tokens.PROPERTIES)) {
                properties = readExpressionMap();
            } else if (isWord("CONNECTIONS")) {
                read();

                if (!isWord("POOL")) {
                    throw unexpectedToken();
                }

                read();
                readThis(Tokens.SIZE);

                poolSize = readInteger();
            } else {
                break;
            }
        }

        ServerObject server;

        // The role chooses the server class, and serverType chooses its subtype where the class
        // has one.
        switch (role) {

            case FILE :
                server = new FileServerObject(store, name,
                    FileServerObject.FileServerType.valueOf(serverType.toUpperCase()));
                break;

            case SQL :
                server = new VirtualServerObject(store, name);

                if (properties != null) {
                    ((VirtualServerObject) server).setProperties(properties);
                }

                // The pool size is set only when it was written.
                if (poolSize >= 0) {
                    ((VirtualServerObject) server).setConnectionsPoolSize(poolSize);
                }
                break;

            case WEB :
                server = new WebServerObject(store, name, serverType);
                break;

            case MESSAGE :
                // A MESSAGE server written without TYPE gets a fixed default type.
                server = new MessageServerObject(store, name,
                    serverType == null ? MessageServerObject.MessageServerType.KAFKA
                                       : MessageServerObject.MessageServerType.fromName(
                                           serverType));
                break;

            default :
                // Other roles resolve the written type with fromName, and one NoSQL type gets its
                // own subclass. Without TYPE, the type stays null.
                NoSqlServerObject.NoSqlServerType noSqlType = serverType == null ? null
                    : NoSqlServerObject.NoSqlServerType.fromName(serverType);

                server = noSqlType == NoSqlServerObject.NoSqlServerType.DYNAMODB
                         ? new DynamoDBServerObject(store, name, noSqlType)
                         : new NoSqlServerObject(store, name, noSqlType);
        }

        // Properties are applied to every AbstractVirtualClientServerObject, when they were
        // written.
        if (server instanceof AbstractVirtualClientServerObject && properties != null) {
            ((AbstractVirtualClientServerObject) server).setProperties(properties);
        }

        // The factory's type and name are set only when USING was written.
        if (factory != null) {
            server.setFactoryType(factory[0]);
            server.setFactoryName(factory[1]);
        }

        return newCreateObject(server, ifNotExists);
    }

    /** Reads the name of a factory: type.name or [type.name]. */
    private String[] readFactoryName() {

        // A delimited identifier with a dot after its first character is split at its first dot.
        // For example, the delimited text a.b.C gives type a and name b.C.
        if (token.isDelimitedIdentifier && token.tokenString.indexOf('.') > 0) {
            String text  = token.tokenString;
            int    index = text.indexOf('.');

            read();

            return new String[] {
                text.substring(0, index), text.substring(index + 1)
            };
        }

        // Otherwise the type and the name are two words joined by a period token.
        String type = readWord();

        readThis(Tokens.PERIOD);

        return new String[] {
            type, readWord()
        };
    }

    /**
     * Compiles CREATE HADOOP JOB name AT server INPUT COLLECTION directory OUTPUT COLLECTION
     * directory FILE DESCRIPTOR descriptor TLP CLIENT FACTORY type.name [INPUT FILE MATCH
     * 'pattern'] [RUNTIME PATH 'path'] [PROPERTIES (key = 'value', ...)] [RAISE JOB EVENT].
     */
    private Statement compileCreateHadoopJob() {

        NameManager.ObjectName name = readNewSchemaObjectName(SchemaObject.JOB, true);

        name.setSchemaIfNull(session.getCurrentDataspaceName());
        checkSchemaUpdateAuthorisation(name.schema);

        boolean         ifNotExists = readIfNotExists(true);
        HadoopJobObject job         = new HadoopJobObject(store, name);

        // Clauses come in any order, and a repeated clause overwrites the earlier setting. The
        // loop stops at the first token that starts none of them.
        while (true) {
            if (readIfThis(Tokens.AT)) {
                job.setFileServerObject(
                    (FileServerObject) readSchemaObjectName(SchemaObject.SERVER));
            } else if (isWord("INPUT") || isWord("OUTPUT")) {
                boolean input = isWord("INPUT");

                read();

                // INPUT FILE MATCH 'pattern' sets the input file pattern. INPUT COLLECTION and
                // OUTPUT COLLECTION must name directory tables, or the cast fails.
                if (input && readIfThis(Tokens.FILE)) {
                    readThis(Tokens.MATCH);
                    job.setInputFilesPattern(readQuotedString());

                    continue;
                }

                readThis(Tokens.COLLECTION);

                DirectoryTableCollection directory =
                    (DirectoryTableCollection) readSchemaObjectName(SchemaObject.COLLECTION);

                if (input) {
                    job.setInputDirectory(directory);
                } else {
                    job.setOutputDirectory(directory);
                }
            } else if (readIfThis(Tokens.FILE)) {
                readThis(Tokens.DESCRIPTOR);
                job.setFileDescriptorName(readStringOrWord());
            } else if (isWord("TLP")) {
                read();

                if (!isWord("CLIENT")) {
                    throw unexpectedToken();
                }

                read();

                if (!isWord("FACTORY")) {
                    throw unexpectedToken();
                }

                read();

                String[] factory = readFactoryName();

                job.setTlpClientFactoryType(factory[0]);
                job.setTlpClientFactoryName(factory[1]);
            } else if (isWord("RUNTIME")) {
                read();
                readThis(Tokens.PATH);
                job.setRuntimePath(readQuotedString());
            } else if (readIfThis(Tokens.PROPERTIES)) {
                // Keys and values are both strings or words, and they are stored as text in
                // java.util.Properties.
                Properties properties = new Properties();

                readThis(Tokens.OPENBRACKET);

                while (true) {
                    String key = readStringOrWord();

                    readThis(Tokens.EQUALS);
                    properties.setProperty(key, readStringOrWord());

                    if (!readIfThis(Tokens.COMMA)) {
                        break;
                    }
                }

                readThis(Tokens.CLOSEBRACKET);
                job.setProperties(properties);
            } else if (token.tokenType == Tokens.RAISE) {
                read();
                readThis(Tokens.JOB);
                readThis(Tokens.EVENT);
                job.setRaiseJobEvent(true);
            } else {
                break;
            }
        }

        return newCreateObject(job, ifNotExists);
    }

    /**
     * Compiles CREATE REFERENCE LINK name SOURCE [collection.]column [SPATH 'path'] TARGET
     * [collection.]column [SPATH 'path'] [NULLABLE] [DESCRIPTION 'text'].
     */
    private Statement compileCreateReferenceLink() {

        NameManager.ObjectName name = readNewSchemaObjectName(SchemaObject.REFERENCE_LINK, true);

        name.setSchemaIfNull(session.getCurrentDataspaceName());
        checkSchemaUpdateAuthorisation(name.schema);

        boolean ifNotExists = readIfNotExists(true);

        // SOURCE and TARGET are both required, in that order, and each may be followed by SPATH.
        readThis(Tokens.SOURCE);

        ColumnSchema source      = readCollectionColumn();
        String       sourceSpath = null;

        if (isWord("SPATH")) {
            read();

            sourceSpath = readQuotedString();
        }

        if (!isWord("TARGET")) {
            throw unexpectedToken();
        }

        read();

        ColumnSchema target      = readCollectionColumn();
        String       targetSpath = null;

        if (isWord("SPATH")) {
            read();

            targetSpath = readQuotedString();
        }

        boolean nullable = false;

        if (isWord("NULLABLE")) {
            read();

            nullable = true;
        }

        String description = null;

        if (isWord("DESCRIPTION")) {
            read();

            description = readQuotedString();
        }

        // The link receives the source column itself and the object names of both columns.
        ReferenceLink link = new ReferenceLink(store, name, source, source.getObjectName(),
                                               sourceSpath, target.getObjectName(), targetSpath,
                                               description);

        link.setNullable(nullable);

        return newCreateObject(link, ifNotExists);
    }

    /** Reads collection.column and returns the column of the collection's table. */
    private ColumnSchema readCollectionColumn() {

        // For c.col, the table is c and the schema is unset. For s.c.col, the parts move along to
        // schema s, table c and column col. A bare column with no collection is rejected.
        String[] name  = readQualifiedName();
        String   table = name[0];
        String   schema = null;

        if (readIfThis(Tokens.PERIOD)) {
            schema = name[0];
            table  = name[1];
            name   = new String[] {
                table, readWord()
            };
        }

        if (table == null) {
            throw unexpectedToken();
        }

        Table t     = findTable(table, schema);
        int   index = t == null ? -1
                                : t.findColumn(name[1]);

        // An unknown table and an unknown column give the same error, which names the column.
        if (index < 0) {
            throw com.alvitra.ds.error.Error.error(5501, name[1]);
        }

        return t.getColumn(index);
    }

    /**
     * Compiles CREATE DATASPACE name TYPE type [EVENT SCOPE scope] [LOG LEVEL level]
     * [AUTHORIZATION owner] [START | STOP] [ONLINE | OFFLINE] [METASET name] [CREATED TIMESTAMP n]
     * [IF NOT EXISTS] [schema element ...], where the elements are CREATE statements that the
     * statement runs in the new dataspace.
     */
    private Statement compileCreateDataspace() {

        boolean                ifNotExists = readIfNotExists(false);
        NameManager.ObjectName name        = readNewSchemaName();

        ifNotExists = readIfNotExists(true) || ifNotExists;

        // The defaults are a TSPACE type, GLOBAL scope, the session's grantee as owner, started,
        // online, and created at the current time.
        DataspaceType type      = DataspaceType.TSPACE;
        EventScope    scope     = EventScope.GLOBAL;
        String        logLevel  = null;
        Grantee       owner     = session.getGrantee();
        boolean       started   = true;
        boolean       online    = true;
        String        metaset   = null;
        long          createdAt = System.currentTimeMillis();

        // Options come in any order; a repeated option, or START and STOP together, leaves the
        // last one written in force.
        while (true) {
            if (readIfThis(Tokens.TYPE)) {
                type = readEnum(DataspaceType.class);
            } else if (token.tokenType == Tokens.EVENT) {
                scope = readEventScope();
            } else if (isWord("LOG")) {
                read();
                readThis(Tokens.LEVEL);

                logLevel = readWord();
            } else if (readIfThis(Tokens.AUTHORIZATION)) {
                String ownerName = readWord();

                // The AUTHORIZATION owner is looked up by name in the grantee manager.
                owner = store.getGranteeManager().get(ownerName);
            } else if (readIfThis(Tokens.START)) {
                started = true;
            } else if (readIfThis(Tokens.STOP)) {
                started = false;
            } else if (isWord("ONLINE")) {
                read();

                online = true;
            } else if (isWord("OFFLINE")) {
                read();

                online = false;
            } else if (isWord("METASET")) {
                read();

                metaset = readWord();
            } else if (isWord("CREATED")) {
                read();
                readThis(Tokens.TIMESTAMP);

                createdAt = readLong();
            } else {
                break;
            }
        }

        DataspaceSchema dataspace;

        // A constructor failure is wrapped as a DataspaceException that names the dataspace and
        // keeps the cause.
        try {
            switch (type) {

                case QSPACE :
                    dataspace = new QSpace(name, scope, owner, store);
                    break;

                case FSPACE :
                    dataspace = new FSpace(name, scope, owner, store);
                    break;

                case CSPACE :
                    dataspace = new CSpace(name, scope, owner, store);
                    break;

                // TSPACE, and any other type not listed, builds a TSpace.
                default :
                    dataspace = new TSpace(name, scope, owner, store);
            }
        } catch (Exception e) {
            throw new DataspaceException("Dataspace '" + name.name + "' cannot be created.", e);
        }

        dataspace.setStarted(started);
        dataspace.setOnline(online);
        dataspace.setCreatedAt(createdAt);

        if (metaset != null) {
            dataspace.setMetasetName(metaset);
        }

        // The log level is applied only when the dataspace has a logger; it is upper-cased into a
        // Trace.Level constant.
        if (logLevel != null && dataspace.getLogger() != null) {
            dataspace.getLogger().setLogLevel(com.alvitra.Trace.Level.valueOf(
                logLevel.toUpperCase()));
        }

        // The statement text is taken before the schema elements, so it ends after the options.
        // The elements are passed separately, as text.
        String   sql      = getLastPart();
        String[] elements = readSchemaElements();

        return new StatementSchema(sql, CREATE_SCHEMA, new Object[] {
            dataspace, Boolean.valueOf(ifNotExists), elements
        }, null, store.schemaManager.getCatalogNameArray());
    }

    /**
     * Reads the schema elements after CREATE DATASPACE and returns their text: each runs from
     * its CREATE to the next one outside brackets and braces, to a ';' or to the end.
     * They are compiled when the dataspace exists.
     */
    private String[] readSchemaElements() {

        List<String> elements = new ArrayList<>();

        // Each element starts with CREATE. The loop stops at the first token that is not CREATE,
        // for example the semicolon that ended the last element.
        while (token.tokenType == Tokens.CREATE) {
            int start = scanner.getTokenPosition();
            int depth = 0;

            read();

            while (token.tokenType != Tokens.X_ENDPARSE) {
                // Only at depth 0 do CREATE and ';' end an element, so a CREATE inside brackets or
                // braces stays part of it. For example, CREATE TABLE a (x INT) CREATE VIEW v AS
                // SELECT x FROM a gives two elements.
                if (depth == 0 && (token.tokenType == Tokens.CREATE
                        || token.tokenType == Tokens.SEMICOLON)) {
                    break;
                }

                if (token.tokenType == Tokens.OPENBRACKET || token.tokenType == Tokens.OPENBRACE) {
                    depth++;
                } else if (token.tokenType == Tokens.CLOSEBRACKET
                           || token.tokenType == Tokens.CLOSEBRACE) {
                    depth--;
                }

                read();
            }

            // The element's text runs from its CREATE to the current token.
            elements.add(getLastPart(start));
        }

        return elements.toArray(new String[elements.size()]);
    }

    /** Compiles CREATE VIEW name [(columns)] AS query [WITH CHECK OPTION]. */
    private Statement compileCreateView() {

        boolean                ifNotExists = readIfNotExists(false);
        NameManager.ObjectName name        = readNewSchemaObjectName(SchemaObject.VIEW, true);

        name.setSchemaIfNull(session.getCurrentDataspaceName());
        checkSchemaUpdateAuthorisation(name.schema);

        ifNotExists = readIfNotExists(true) || ifNotExists;

        NameManager.ObjectName[] columns = null;

        // Optional column names take the view's name as parent and its dataspace as schema.
        if (token.tokenType == Tokens.OPENBRACKET) {
            NameManager.SimpleName[] names = readColumnNames();

            columns = new NameManager.ObjectName[names.length];

            for (int i = 0; i < names.length; i++) {
                columns[i] = store.nameManager.newObjectName(names[i].name,
                    names[i].isNameQuoted, SchemaObject.COLUMN);
                columns[i].parent = name;
                columns[i].schema = name.schema;
            }
        }

        readThis(Tokens.AS);

        // The query text is taken from the query's first token to its end, so it does not include
        // WITH CHECK OPTION.
        int             start           = getPosition();
        QueryExpression queryExpression = XreadQueryExpression();
        String          statement       = getLastPart(start);
        int             check           = 0;

        if (token.tokenType == Tokens.WITH) {
            read();

            // WITH LOCAL CHECK OPTION gives 1, WITH [CASCADED] CHECK OPTION gives 2, and no clause
            // gives 0.
            check = readIfThis(Tokens.LOCAL) ? 1
                                             : 2;

            if (readIfThis(Tokens.CASCADED)) {
                check = 2;
            }

            readThis(Tokens.CHECK);
            readThis(Tokens.OPTION);
        }

        View view = new View(store, name, columns, check);

        // The query is bound to the view before it is resolved. The view then keeps the query text
        // and is compiled.
        queryExpression.setView(view);
        queryExpression.resolve(session);
        view.setStatement(statement);
        view.compile(session, null);

        return new StatementSchema(getLastPart(), CREATE_VIEW, new Object[] {
            view, Boolean.valueOf(ifNotExists)
        }, null, store.schemaManager.getCatalogNameArray());
    }

    /** Compiles CREATE [UNIQUE] INDEX name ON table (columns). */
    private Statement compileCreateIndex(boolean unique) {

        NameManager.ObjectName name = readNewSchemaObjectName(SchemaObject.INDEX, true);

        readThis(Tokens.ON);

        Table table = readTableName();

        // An unqualified index name goes into its table's dataspace, and the table is its parent.
        name.setSchemaIfNull(table.getSchemaName());
        name.parent = table.getObjectName();

        readThis(Tokens.OPENBRACKET);

        OrderedHashSet set = new OrderedHashSet();

        readColumnNameList(set, null, true);

        // The column names are resolved now, and an unknown name is reported by checkColumns.
        int[] columns = table.getColumnIndexes(set);

        checkColumns(columns, set);

        // Unlike most statements here, the last argument names only the indexed table.
        return new StatementSchema(getLastPart(), CREATE_INDEX, new Object[] {
            table, columns, name, Boolean.valueOf(unique)
        }, null, new NameManager.ObjectName[] {
            table.getObjectName()
        });
    }

    /**
     * Compiles CREATE TEXT INDEX name ON table [(column[.path], ...)] [, table [(...)] ...], as
     * FullTextIndexImpl.getSQL writes it. A table without columns has all its character, flob
     * and other typed columns indexed.
     */
    private Statement compileCreateTextIndex() {

        boolean                ifNotExists = readIfNotExists(false);
        NameManager.ObjectName name        = readNewSchemaObjectName(SchemaObject.TEXT_INDEX,
            true);

        name.setSchemaIfNull(session.getCurrentDataspaceName());
        checkSchemaUpdateAuthorisation(name.schema);

        ifNotExists = readIfNotExists(true) || ifNotExists;

        readThis(Tokens.ON);

        Map<Table, List<IndexColumn>> columns = new LinkedHashMap<>();
        OrderedHashSet                tables  = new OrderedHashSet();

        // Tables are separated by commas, and each may have a bracketed list of columns.
        while (true) {
            Table             table = readTableName();
            List<IndexColumn> list  = new ArrayList<>();

            if (readIfThis(Tokens.OPENBRACKET)) {
                while (true) {
                    // A column is written as a dotted path; for example, doc.title.text is kept as
                    // one string.
                    StringBuilder path = new StringBuilder(readWord());

                    while (readIfThis(Tokens.PERIOD)) {
                        path.append('.').append(readWord());
                    }

                    list.add(new IndexColumn(table, path.toString()));

                    if (!readIfThis(Tokens.COMMA)) {
                        break;
                    }
                }

                readThis(Tokens.CLOSEBRACKET);
            }

            // When the same table is named twice, the map keeps the later list in the first
            // position, and the name set keeps one entry.
            columns.put(table, list);
            tables.add(table.getObjectName());

            if (!readIfThis(Tokens.COMMA)) {
                break;
            }
        }

        // The statement's last argument lists every table in the index.
        NameManager.ObjectName[] writeNames = new NameManager.ObjectName[tables.size()];

        tables.toArray(writeNames);

        return new StatementSchema(getLastPart(), CREATE_INDEX, new Object[] {
            name, columns, Boolean.valueOf(ifNotExists)
        }, null, writeNames);
    }

    /** Compiles CREATE SEQUENCE name [AS type] [START WITH n] [INCREMENT BY n]. */
    private Statement compileCreateSequence() {

        boolean                ifNotExists = readIfNotExists(false);
        NameManager.ObjectName name        = readNewSchemaObjectName(SchemaObject.SEQUENCE,
            true);

        name.setSchemaIfNull(session.getCurrentDataspaceName());
        checkSchemaUpdateAuthorisation(name.schema);

        ifNotExists = readIfNotExists(true) || ifNotExists;

        // The defaults are an INTEGER type, start 0 and increment 1. The clauses may come in any
        // order.
        Type type      = Type.SQL_INTEGER;
        long start     = 0;
        long increment = 1;

        while (true) {
            if (readIfThis(Tokens.AS)) {
                type = readTypeDefinition(false, false);
            } else if (readIfThis(Tokens.START)) {
                readThis(Tokens.WITH);

                start = readLong();
            } else if (readIfThis(Tokens.INCREMENT)) {
                readThis(Tokens.BY);

                increment = readLong();
            } else {
                break;
            }
        }

        NumberSequence sequence = new NumberSequence(name, start, increment, type);

        return new StatementSchema(getLastPart(), CREATE_SEQUENCE, new Object[] {
            sequence, Boolean.valueOf(ifNotExists)
        }, null, store.schemaManager.getCatalogNameArray());
    }

    /**
     * Compiles the replication triggers after REPLICATION: VALIDATE TRIGGER, MODIFY TRIGGER or
     * TRIGGER.
     */
    private Statement compileReplicationTrigger(boolean alter) {

        completeSimpleTree("validate trigger", "modify trigger", "trigger");

        // The current token decides: TRIGGER, or the words VALIDATE or MODIFY. The token is left
        // for the called method to read.
        if (token.tokenType == Tokens.TRIGGER) {
            return compileCreateAlterReplicationTrigger(alter);
        }

        if (isWord("VALIDATE")) {
            return compileCreateAlterReplicationValidateTrigger(alter);
        }

        if (isWord("MODIFY")) {
            return compileCreateAlterReplicationModifyTrigger(alter);
        }

        throw unexpectedToken();
    }

    // ----------------------------------------------------------------------------------------
    // function tables and semagraph tables

    /**
     * Compiles, after EXPORT FUNCTION: name AS FUNCTION TABLE table [DEFAULT VALUES (values)]
     * [INCLUDE PARAMETERS]: a collection whose rows are the result of the function.
     */
    Statement compileCreateFunctionTable() {

        String[]     functionName = readQualifiedName();
        SchemaObject function     = findSchemaObject(functionName[1], functionName[0],
            SchemaObject.FUNCTION);

        // The function must exist as a routine schema with at least one routine; the first routine
        // defines the collection.
        if (!(function instanceof RoutineSchema)
                || ((RoutineSchema) function).routines.length == 0) {
            throw com.alvitra.ds.error.Error.error(5501, functionName[1]);
        }

        readThis(Tokens.AS);
        readThis(Tokens.FUNCTION);
        readThis(Tokens.TABLE);

        NameManager.ObjectName  name       = readNewCollectionName();
        FunctionTableCollection collection = new FunctionTableCollection(store, name,
            ((RoutineSchema) function).routines[0]);

        // DEFAULT VALUES sets the parameter defaults. INCLUDE PARAMETERS turns on the collection's
        // include-parameters setting.
        if (readIfThis(Tokens.DEFAULT)) {
            readThis(Tokens.VALUES);
            collection.setDefaultParameters(readValueList());
        }

        if (isWord("INCLUDE")) {
            read();
            readThis(Tokens.PARAMETERS);
            collection.includeParameters(true);
        }

        // There is no IF NOT EXISTS form here, so the flag is always false.
        return new StatementSchema(getLastPart(), CREATE_TABLE, new Object[] {
            collection, null, Boolean.FALSE
        }, null, store.schemaManager.getCatalogNameArray());
    }

    /** Reads a bracketed list of value expressions, resolved against the session's variables. */
    protected List<Expression> readValueList() {

        List<Expression> values = new ArrayList<>();

        readThis(Tokens.OPENBRACKET);

        // Empty brackets give an empty list.
        if (token.tokenType != Tokens.CLOSEBRACKET) {
            while (true) {
                Expression e = XreadValueExpression();

                resolveOuterReferencesAndTypes(RangeVariable.emptyArray, e);
                values.add(e);

                if (!readIfThis(Tokens.COMMA)) {
                    break;
                }
            }
        }

        readThis(Tokens.CLOSEBRACKET);

        return values;
    }

    /**
     * Compiles, after EXPORT SEMAGRAPH: FOR service AS table: a collection of the terms of a
     * semagraph service.
     */
    Statement compileCreateSemagraph() {

        readThis(Tokens.FOR);

        String service = readWord();

        // A dotted service name is joined back together; for example, a.b.c becomes the text
        // a.b.c.
        while (readIfThis(Tokens.PERIOD)) {
            service = service + "." + readWord();
        }

        readThis(Tokens.AS);

        NameManager.ObjectName name = readNewCollectionName();

        return new StatementSchema(getLastPart(), CREATE_TABLE, new Object[] {
            new SemagraphCollection(store, name, service), null, Boolean.FALSE
        }, null, store.schemaManager.getCatalogNameArray());
    }

    // ----------------------------------------------------------------------------------------
    // knowledge graph definitions

    /**
     * Compiles DEFINE KGRAPH name [(columns)] KNODES(types) KLINKS(types [(facets)])
     * ASSERTIONS(subject -> :link -> object occurrence, ...) [COMMENT 'text'], after DEFINE
     * KGRAPH.
     */
    Statement compileDefineKGraphDefinition() {
        return compileKGraphDefinition(false);
    }

    /** Compiles REDEFINE KGRAPH, which replaces a definition, after REDEFINE KGRAPH. */
    Statement compileRedefineKGraphDefinition() {
        return compileKGraphDefinition(true);
    }

    private Statement compileKGraphDefinition(boolean redefine) {

        // An unqualified graph name goes into the current dataspace.
        NameManager.ObjectName name = readNewSchemaObjectName(SchemaObject.KGRAPH_TYPE, false);

        name.setSchemaIfNull(session.getCurrentDataspaceName());
        checkSchemaUpdateAuthorisation(name.schema);

        List<ColumnSchema> columns = new ArrayList<>();

        // The bracketed column list is optional.
        if (token.tokenType == Tokens.OPENBRACKET) {
            read();

            while (true) {
                NameManager.ObjectName columnName = readNewColumnName(name);
                Type                   type       = readTypeDefinition(true, true);

                columns.add(new ColumnSchema(columnName, type, true, false, null));

                if (!readIfThis(Tokens.COMMA)) {
                    break;
                }
            }

            readThis(Tokens.CLOSEBRACKET);
        }

        List<KNodeTypeSchemaObject>      knodes     = new ArrayList<>();
        List<KLinkTypeSchemaObject>      klinks     = new ArrayList<>();
        List<KAssertionTypeSchemaObject> assertions = new ArrayList<>();
        String                           comment    = null;

        // Sections come in any order. A repeated section adds to the same list rather than
        // replacing it, and COMMENT keeps the last text.
        while (true) {
            if (isWord("KNODES")) {
                read();
                readThis(Tokens.OPENBRACKET);

                if (token.tokenType != Tokens.CLOSEBRACKET) {
                    while (true) {
                        // Each named type must already exist, and it must be of the kind read.
                        knodes.add((KNodeTypeSchemaObject) readSchemaObjectName(
                            SchemaObject.KNODE_TYPE));

                        if (!readIfThis(Tokens.COMMA)) {
                            break;
                        }
                    }
                }

                readThis(Tokens.CLOSEBRACKET);
            } else if (isWord("KLINKS")) {
                read();
                readThis(Tokens.OPENBRACKET);

                if (token.tokenType != Tokens.CLOSEBRACKET) {
                    while (true) {
                        klinks.add((KLinkTypeSchemaObject) readSchemaObjectName(
                            SchemaObject.KLINK_TYPE));

                        // A link followed by brackets is rejected as an unsupported feature.
                        if (token.tokenType == Tokens.OPENBRACKET) {
                            throw unsupportedFeature("facets of a link in a graph definition");
                        }

                        if (!readIfThis(Tokens.COMMA)) {
                            break;
                        }
                    }
                }

                readThis(Tokens.CLOSEBRACKET);
            } else if (isWord("ASSERTIONS")) {
                read();
                readThis(Tokens.OPENBRACKET);

                if (token.tokenType != Tokens.CLOSEBRACKET) {
                    while (true) {
                        // Each assertion has the form subject -> :link -> object (min: max). For
                        // example, Person -> :knows -> Person (0: N) links two knode types through
                        // one klink type.
                        KNodeTypeSchemaObject subject =
                            (KNodeTypeSchemaObject) readSchemaObjectName(SchemaObject.KNODE_TYPE);

                        readThis(Tokens.RIGHT_ARROW_OP);
                        readThis(Tokens.COLON);

                        KLinkTypeSchemaObject link =
                            (KLinkTypeSchemaObject) readSchemaObjectName(SchemaObject.KLINK_TYPE);

                        readThis(Tokens.RIGHT_ARROW_OP);

                        KNodeTypeSchemaObject object =
                            (KNodeTypeSchemaObject) readSchemaObjectName(SchemaObject.KNODE_TYPE);
                        KGraphTypeOccurrency occurrency = readOccurrency();

                        assertions.add(new KAssertionTypeSchemaObject(subject, link, object,
                                                                      occurrency));

                        if (!readIfThis(Tokens.COMMA)) {
                            break;
                        }
                    }
                }

                readThis(Tokens.CLOSEBRACKET);
            } else if (readIfThis(Tokens.COMMENT)) {
                comment = readQuotedString();
            } else {
                break;
            }
        }

        // no link has facets of its own here; the describe and value code reads the map
        KGraphTypeSchemaObject kgraph = new KGraphTypeSchemaObject(name, columns, knodes, klinks,
            new LinkedHashMap<>(), assertions, comment);

        // DEFINE gives CREATE_TYPE and REDEFINE gives ALTER_TYPE. The IF NOT EXISTS flag is always
        // false.
        return new StatementSchema(getLastPart(), redefine ? ALTER_TYPE
                                                           : CREATE_TYPE, new Object[] {
            kgraph, Boolean.FALSE
        }, null, store.schemaManager.getCatalogNameArray());
    }

    /** Reads the occurrence of an assertion: (min: max) or (min: N). */
    private KGraphTypeOccurrency readOccurrency() {

        readThis(Tokens.OPENBRACKET);

        int min = readInteger();

        readThis(Tokens.COLON);

        int max;

        // N stands for KGraphTypeOccurrency.MAX; for example, (1: N) gives min 1 and max MAX.
        if (isWord("N")) {
            read();

            max = KGraphTypeOccurrency.MAX;
        } else {
            max = readInteger();
        }

        readThis(Tokens.CLOSEBRACKET);

        return new KGraphTypeOccurrency(min, max);
    }

    // ----------------------------------------------------------------------------------------
    // ALTER

    /**
     * Compiles an ALTER statement; the current token is ALTER.
     */
    Statement compileAlter() {

        readThis(Tokens.ALTER);

        switch (token.tokenType) {

            // TABLE and COLLECTION are synonyms here.
            case Tokens.TABLE :
            case Tokens.COLLECTION :
                read();

                return compileAlterTable();

            case Tokens.SYNC :
                read();

                return compileCreateAlterActor(false, true, true);

            case Tokens.ASYNC :
                read();

                return compileCreateAlterActor(true, true, true);

            case Tokens.ACTOR :
                return compileCreateAlterActor(true, true, false);

            case Tokens.EVENT :
                read();

                return compileCreateAlterEventTrigger(true);

            case Tokens.WINDOW :
                read();
                readThisTokenOrComplete(Tokens.TRIGGER, true, true);

                return compileAlterCreateWindowTrigger(true);

            case Tokens.REPLICATION :
                read();

                return compileReplicationTrigger(true);

            case Tokens.FUNCTION :
                // The FUNCTION token is left for compileAlterSpecificRoutine to read.
                return compileAlterSpecificRoutine();

            case Tokens.SEQUENCE :
                read();

                return compileAlterSequence();

            default :
                throw unexpectedToken();
        }
    }

    /** Compiles ALTER SEQUENCE name RESTART WITH n, which the script writes for a sequence. */
    private Statement compileAlterSequence() {

        // The sequence must exist; its dataspace is checked for update rights.
        NumberSequence sequence = (NumberSequence) readSchemaObjectName(SchemaObject.SEQUENCE);

        checkSchemaUpdateAuthorisation(sequence.getSchemaName());
        readThis(Tokens.RESTART);
        readThis(Tokens.WITH);

        // The RESTART WITH value is passed as a Long.
        return new StatementSchema(getLastPart(), ALTER_SEQUENCE, new Object[] {
            sequence, Long.valueOf(readLong())
        }, null, store.schemaManager.getCatalogNameArray());
    }

    /**
     * Compiles ALTER TABLE | COLLECTION name ADD [COLUMN | TUPLE] definition | DROP [COLUMN |
     * TUPLE] name | DROP CONSTRAINT name.
     */
    private Statement compileAlterTable() {

        Table table = readTableName();

        checkSchemaUpdateAuthorisation(table.getSchemaName());

        if (readIfThis(Tokens.ADD)) {
            // ADD may be followed by the COLUMN token or the TUPLE word; both are optional.
            if (!readIfThis(Tokens.COLUMN) && isWord("TUPLE")) {
                read();
            }

            HsqlArrayList tempConstraints = new HsqlArrayList();
            // The column is read into a copy of the table, so the table in use does not change
            // until the statement runs. Column constraints go into tempConstraints.
            Table         copy            = new Table(table, table.getObjectName());
            ColumnSchema  column          = readColumnDefinition(copy, tempConstraints);

            // The table's column count before the new column is passed on; for example, a table of
            // three columns gives 3.
            return new StatementSchema(getLastPart(), ADD_COLUMN, new Object[] {
                table, column, Integer.valueOf(table.getColumnCount()), tempConstraints
            }, null, new NameManager.ObjectName[] {
                table.getObjectName()
            });
        }

        if (readIfThis(Tokens.DROP)) {
            if (readIfThis(Tokens.CONSTRAINT)) {
                String[]     constraintName = readQualifiedName();
                // The constraint is looked up by the last part of its name, in the table's
                // dataspace.
                SchemaObject constraint     = findSchemaObject(constraintName[1],
                    table.getSchemaName().name, SchemaObject.CONSTRAINT);

                if (constraint == null) {
                    throw com.alvitra.ds.error.Error.error(5501, constraintName[1]);
                }

                // CASCADE sets the flag. RESTRICT is optional and gives the same result as writing
                // neither.
                boolean cascade = readIfThis(Tokens.CASCADE);

                if (!cascade) {
                    readIfThis(Tokens.RESTRICT);
                }

                return new StatementSchema(getLastPart(), DROP_CONSTRAINT, new Object[] {
                    constraint.getObjectName(), Boolean.valueOf(cascade), Boolean.FALSE
                }, null, new NameManager.ObjectName[] {
                    table.getObjectName()
                });
            }

            if (!readIfThis(Tokens.COLUMN) && isWord("TUPLE")) {
                read();
            }

            checkIsSimpleName();

            // The column name is checked against the table before it is consumed, so an unknown
            // name is reported here.
            int index = table.getColumnIndex(token.tokenString);

            if (index < 0) {
                throw com.alvitra.ds.error.Error.error(5544, token.tokenString);
            }

            NameManager.ObjectName name = table.getColumn(index).getObjectName();

            read();

            boolean cascade = readIfThis(Tokens.CASCADE);

            if (!cascade) {
                readIfThis(Tokens.RESTRICT);
            }

            return new StatementSchema(getLastPart(), DROP_COLUMN, new Object[] {
                name, Boolean.valueOf(cascade), Boolean.FALSE
            }, null, new NameManager.ObjectName[] {
                table.getObjectName()
            });
        }

        throw unexpectedToken();
    }

    // ----------------------------------------------------------------------------------------
    // DROP

    /**
     * Compiles DROP kind [IF EXISTS] name [IF EXISTS] [CASCADE | RESTRICT]; the current token is
     * DROP.
     */
    Statement compileDrop() {

        readThis(Tokens.DROP);

        int     type;
        int     objectType;
        boolean isSchema = false;

        // The switch sets both the statement type and the object type that the name is looked up
        // with.
        switch (token.tokenType) {

            case Tokens.TABLE :
            case Tokens.COLLECTION :
            // TABLE, COLLECTION, MAP and QUEUE all drop a collection.
            case Tokens.MAP :
            case Tokens.QUEUE :
                read();

                type       = DROP_TABLE;
                objectType = SchemaObject.COLLECTION;
                break;

            case Tokens.VIEW :
                read();

                type       = DROP_VIEW;
                objectType = SchemaObject.VIEW;
                break;

            case Tokens.INDEX :
                read();

                type       = DROP_INDEX;
                objectType = SchemaObject.INDEX;
                break;

            case Tokens.SEQUENCE :
                read();

                type       = DROP_SEQUENCE;
                objectType = SchemaObject.SEQUENCE;
                break;

            case Tokens.FUNCTION :
            case Tokens.PROCEDURE :
            case Tokens.ROUTINE :
                // PROCEDURE looks up procedures; FUNCTION and ROUTINE look up functions.
                objectType = token.tokenType == Tokens.PROCEDURE ? SchemaObject.PROCEDURE
                                                                 : SchemaObject.FUNCTION;

                read();

                type = DROP_ROUTINE;
                break;

            case Tokens.ACTOR :
                read();

                type       = DROP_ROUTINE;
                objectType = SchemaObject.ACTOR;
                break;

            case Tokens.WINDOW :
                read();
                readThis(Tokens.TRIGGER);

                type       = DROP_TRIGGER;
                objectType = SchemaObject.TRIGGER;
                break;

            case Tokens.REPLICATION :
                read();

                // VALIDATE or MODIFY is optional before TRIGGER.
                if (isWord("VALIDATE") || isWord("MODIFY")) {
                    read();
                }

                readThis(Tokens.TRIGGER);

                type       = DROP_TRIGGER;
                objectType = SchemaObject.TRIGGER;
                break;

            case Tokens.TRIGGER :
                read();

                type       = DROP_TRIGGER;
                objectType = SchemaObject.TRIGGER;
                break;

            case Tokens.TYPE :
                read();

                type       = DROP_TYPE;
                objectType = SchemaObject.TYPE;
                break;

            case Tokens.DOMAIN :
                read();

                type       = DROP_DOMAIN;
                objectType = SchemaObject.DOMAIN;
                break;

            case Tokens.KGRAPH :
                read();

                type       = DROP_ROUTINE;
                objectType = SchemaObject.KGRAPH_INSTANCE;

                // KGRAPH on its own drops an instance; KGRAPH TYPE or KGRAPH DEFINITION drops the
                // definition.
                if (readIfThis(Tokens.TYPE) || readIfThis(Tokens.DEFINITION)) {
                    type       = DROP_TYPE;
                    objectType = SchemaObject.KGRAPH_TYPE;
                }
                break;

            case Tokens.DATASPACE :
            case Tokens.SCHEMA :
                read();

                type       = DROP_SCHEMA;
                objectType = SchemaObject.SCHEMA;
                isSchema   = true;
                break;

            case Tokens.SERVER :
                read();

                type       = DROP_ROUTINE;
                objectType = SchemaObject.SERVER;
                break;

            case Tokens.TIMER :
                read();

                type       = DROP_ROUTINE;
                objectType = SchemaObject.TIMER;
                break;

            case Tokens.JOB :
                read();

                type       = DROP_ROUTINE;
                objectType = SchemaObject.JOB;
                break;

            case Tokens.TEXT :
                read();
                readThis(Tokens.INDEX);

                type       = DROP_ROUTINE;
                objectType = SchemaObject.TEXT_INDEX;
                break;

            case Tokens.EVENT :
                // EVENT QUEUE and EVENT TABLE drop collections; any other EVENT must be EVENT
                // TRIGGER.
                if (peekNext().token.tokenType == Tokens.QUEUE
                        || peekNext().token.tokenType == Tokens.TABLE) {
                    read();
                    read();

                    type       = DROP_TABLE;
                    objectType = SchemaObject.COLLECTION;
                    break;
                }

                read();
                readThis(Tokens.TRIGGER);

                type       = DROP_TRIGGER;
                objectType = SchemaObject.TRIGGER;
                break;

            default :
                if (isWord("FACETS") || isWord("ASPECTS")) {
                    objectType = isWord("FACETS") ? SchemaObject.FACETS
                                                  : SchemaObject.ASPECTS;

                    read();

                    type = DROP_TYPE;
                    break;
                }

                if (isWord("KNODE") || isWord("KLINK")) {
                    objectType = isWord("KNODE") ? SchemaObject.KNODE_TYPE
                                                 : SchemaObject.KLINK_TYPE;

                    read();
                    readIfThis(Tokens.TYPE);

                    type = DROP_TYPE;
                    break;
                }

                if (isWord("REFERENCE")) {
                    read();

                    if (!isWord("LINK")) {
                        throw unexpectedToken();
                    }

                    read();

                    type       = DROP_ROUTINE;
                    objectType = SchemaObject.REFERENCE_LINK;
                    break;
                }

                // Kind words are consumed while more of the name follows them. For example, DROP
                // JOURNAL FILE TABLE j reads JOURNAL, FILE and TABLE and stops at j. In DROP LOG
                // FILE TABLE log, the final log is followed by the end, so isEndOfName keeps it as
                // the name.
                if (isCollectionKindStart()) {
                    while (!isEndOfName() && (token.tokenType == Tokens.PROCESS
                            || token.tokenType == Tokens.QUEUE
                            || token.tokenType == Tokens.TABLE
                            || token.tokenType == Tokens.FILE
                            || token.tokenType == Tokens.JOURNAL
                            || token.tokenType == Tokens.LOG
                            || token.tokenType == Tokens.SNAPSHOT
                            || token.tokenType == Tokens.SOURCE || isWord("AUDIT")
                            || isWord("STREAM") || isWord("DIRECTORY") || isWord("VIRTUAL")
                            || isWord("VTABLE") || isWord("SEMAGRAPH") || isWord("FUNCTION"))) {
                        read();
                    }

                    type       = DROP_TABLE;
                    objectType = SchemaObject.COLLECTION;
                    break;
                }

                throw unexpectedToken();
        }

        // IF EXISTS is accepted before the name and after it.
        boolean ifExists = readIfExists();
        NameManager.ObjectName name;

        // A dataspace name must be simple, and it is not looked up here.
        if (isSchema) {
            checkIsSimpleName();

            name = store.nameManager.newObjectName(token.tokenString,
                                                   token.isDelimitedIdentifier,
                                                   SchemaObject.SCHEMA);

            read();
        } else {
            String[]     parts  = readQualifiedName();
            SchemaObject object = findSchemaObject(parts[1], parts[0], objectType);

            // An object not found as a collection is looked up again as a table.
            if (object == null && objectType == SchemaObject.COLLECTION) {
                object = findSchemaObject(parts[1], parts[0], SchemaObject.TABLE);
            }

            if (object != null) {
                name = object.getObjectName();
            } else {
                // An object that is not found still gets a name, with the current dataspace when
                // unqualified, so the statement always carries a name.
                name = store.nameManager.newObjectName(parts[1], false, objectType);
                name.schema = parts[0] == null ? session.getCurrentDataspaceName()
                                               : store.schemaManager.getSchemaHsqlName(
                                                   parts[0]);
            }
        }

        ifExists = readIfExists() || ifExists;

        // CASCADE sets the flag. RESTRICT is optional and gives the same result as writing
        // neither.
        boolean cascade = readIfThis(Tokens.CASCADE);

        if (!cascade) {
            readIfThis(Tokens.RESTRICT);
        }

        return new StatementSchema(getLastPart(), type, new Object[] {
            name, Boolean.valueOf(cascade), Boolean.valueOf(ifExists)
        }, null, store.schemaManager.getCatalogNameArray());
    }

    /**
     * Returns true when the current token starts the kind of a collection of the engine, such as
     * PROCESS QUEUE or JOURNAL FILE TABLE, in DROP.
     */
    private boolean isCollectionKindStart() {

        // PROCESS, FILE, JOURNAL, LOG, SNAPSHOT and SOURCE are matched as tokens, and the rest as
        // words.
        switch (token.tokenType) {

            case Tokens.PROCESS :
            case Tokens.FILE :
            case Tokens.JOURNAL :
            case Tokens.LOG :
            case Tokens.SNAPSHOT :
            case Tokens.SOURCE :
                return true;

            default :
                return isWord("AUDIT") || isWord("DIRECTORY") || isWord("VIRTUAL")
                       || isWord("VTABLE") || isWord("SEMAGRAPH");
        }
    }

    /** Returns true when the token after the current one ends the statement or is IF. */
    private boolean isEndOfName() {

        // The next token is an end, a ';', IF, CASCADE or RESTRICT; any of these means the current
        // token is the object's name.
        int next = peekNext().token.tokenType;

        return next == Tokens.X_ENDPARSE || next == Tokens.SEMICOLON || next == Tokens.IF
               || next == Tokens.CASCADE || next == Tokens.RESTRICT;
    }

    /** Reads IF EXISTS when it follows; returns whether it did. */
    protected boolean readIfExists() {

        if (token.tokenType != Tokens.IF) {
            return false;
        }

        // The position is saved so that IF followed by something other than EXISTS is rewound and
        // left for the caller.
        int position = getPosition();

        read();

        if (token.tokenType == Tokens.EXISTS) {
            read();

            return true;
        }

        rewind(position);

        return false;
    }

    // ----------------------------------------------------------------------------------------
    // LINK, UNLINK

    /**
     * Compiles LINK FILE [TABLE] name SOURCE 'source' [READ ONLY] [FOR STREAM] [FOR APPEND [WITH
     * CHECK INTERVAL n]] or UNLINK FILE [TABLE] name, after LINK FILE or UNLINK FILE.
     */
    Statement compileFileTableLinkUnlink(boolean isLink) {

        // TABLE is optional.
        readIfThis(Tokens.TABLE);

        Table table = readTableName();

        // UNLINK carries the table's name with a null source, false flags and an interval of 0.
        if (!isLink) {
            return new StatementCommand(3262, new Object[] {
                table.getObjectName(), null, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE,
                Long.valueOf(0)
            }, null, new NameManager.ObjectName[] {
                table.getObjectName()
            });
        }

        // Either TO or SOURCE may introduce the source string.
        if (!readIfThis(Tokens.TO)) {
            readThis(Tokens.SOURCE);
        }

        String  source        = readQuotedString();
        boolean readOnly      = false;
        boolean forStream     = false;
        boolean forAppend     = false;
        long    checkInterval = 0;

        // Clauses come in any order. The loop stops at the first token that is neither READ nor
        // FOR.
        while (true) {
            if (token.tokenType == Tokens.READ) {
                read();
                readThis(Tokens.ONLY);

                readOnly = true;
            } else if (token.tokenType == Tokens.FOR) {
                read();

                if (isWord("STREAM")) {
                    read();

                    forStream = true;
                } else if (isWord("APPEND")) {
                    read();

                    forAppend = true;

                    // A check interval can follow only FOR APPEND; without it the interval stays
                    // 0.
                    if (readIfThis(Tokens.WITH)) {
                        readThis(Tokens.CHECK);
                        readThis(Tokens.INTERVAL);

                        checkInterval = readLong();
                    }
                } else {
                    throw unexpectedToken();
                }
            } else {
                break;
            }
        }

        return new StatementCommand(1195, new Object[] {
            table.getObjectName(), source, Boolean.valueOf(readOnly), Boolean.valueOf(forStream),
            Boolean.valueOf(forAppend), Long.valueOf(checkInterval)
        }, null, new NameManager.ObjectName[] {
            table.getObjectName()
        });
    }

    /**
     * Compiles LINK SNAPSHOT name TO 'path' [READ ONLY] [DELIMITED] or UNLINK SNAPSHOT name,
     * after LINK SNAPSHOT or UNLINK SNAPSHOT.
     */
    Statement compileSnapshotLinkUnlink(boolean isLink) {

        SchemaObject object = readSchemaObjectName(SchemaObject.COLLECTION);

        // The name must resolve to a snapshot collection; the error message uses the last name
        // read.
        if (!(object instanceof SnapshotCollection)) {
            throw new DataspaceException("Snapshot '" + lastReadName + "' does not exist.");
        }

        // UNLINK carries only the snapshot object.
        if (!isLink) {
            return new StatementCommand(3293, new Object[] {
                object
            }, null, new NameManager.ObjectName[] {
                object.getObjectName()
            });
        }

        readThis(Tokens.TO);

        String  path      = readQuotedString();
        boolean readOnly  = false;
        boolean delimited = false;

        // READ ONLY and DELIMITED may come in any order, and each sets its flag.
        while (true) {
            if (token.tokenType == Tokens.READ) {
                read();
                readThis(Tokens.ONLY);

                readOnly = true;
            } else if (isWord("DELIMITED")) {
                read();

                delimited = true;
            } else {
                break;
            }
        }

        return new StatementCommand(3292, new Object[] {
            object, path, Boolean.valueOf(readOnly), Boolean.valueOf(delimited)
        }, null, new NameManager.ObjectName[] {
            object.getObjectName()
        });
    }
}
