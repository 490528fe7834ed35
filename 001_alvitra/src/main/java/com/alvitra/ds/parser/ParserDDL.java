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
import com.alvitra.ds.schema.collection.function.FunctionTableCollection;
import com.alvitra.ds.schema.collection.qspace.QSpace;
import com.alvitra.ds.schema.collection.qspace.equeue.EventQueueCollection;
import com.alvitra.ds.schema.collection.qspace.queue.BlockingQueueCollection;
import com.alvitra.ds.schema.collection.tspace.TSpace;
import com.alvitra.ds.schema.collection.tspace.map.MapCollection;
import com.alvitra.ds.schema.collection.tspace.table.SnapshotCollection;
import com.alvitra.ds.schema.collection.tspace.table.TableCollection;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.schema.constraint.Constraint;
import com.alvitra.ds.persist.index.Index;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.schema.procedure.RoutineSchema;
import com.alvitra.ds.schema.sequence.NumberSequence;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.schema.table.View;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.Type;
import com.alvitra.sef.enums.EventScope;
import org.hsqldb.lib.HsqlArrayList;
import org.hsqldb.lib.OrderedHashSet;

import java.util.ArrayList;
import java.util.List;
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
    static final int CREATE_TABLE    = 77;
    static final int CREATE_TYPE     = 83;
    static final int CREATE_VIEW     = 84;
    static final int CREATE_SEQUENCE = 133;
    static final int CREATE_INDEX    = 1073;
    static final int ALTER_TYPE      = 60;
    static final int ADD_COLUMN      = 1081;
    static final int DROP_SCHEMA     = 31;
    static final int DROP_TABLE      = 32;
    static final int DROP_VIEW       = 36;
    static final int DROP_ROUTINE    = 30;
    static final int DROP_TRIGGER    = 34;
    static final int DROP_TYPE       = 35;
    static final int DROP_DOMAIN     = 27;
    static final int DROP_SEQUENCE   = 135;
    static final int DROP_INDEX      = 1077;
    static final int DROP_CONSTRAINT = 1078;
    static final int DROP_COLUMN     = 1076;

    public ParserDDL(Session session, Scanner scanner) {
        super(session, scanner);
    }

    /** A constraint of a table being defined, kept until the table's columns are known. */
    static final class TempConstraint {

        final NameManager.ObjectName name;
        final int                    type;
        final OrderedHashSet         columns;
        Expression                   check;
        NameManager.ObjectName       refTable;
        OrderedHashSet               refColumns;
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

        MemoryModel memoryModel = readMemoryModelOrNull();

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
                if (peekNext().token.tokenType == Tokens.QUEUE) {
                    read();
                    read();

                    return compileCreateEventQueue(memoryModel);
                }
                break;

            default :
                break;
        }

        if (memoryModel != null) {
            throw unexpectedToken();
        }

        switch (token.tokenType) {

            case Tokens.DATASPACE :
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

            case Tokens.SEQUENCE :
                read();

                return compileCreateSequence();

            case Tokens.FUNCTION :
            case Tokens.PROCEDURE :
            case Tokens.AGGREGATE :
                return compileCreateFunction();

            case Tokens.SYNC :
                read();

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

            default :
                throw unexpectedToken();
        }
    }

    /** Reads MEMORY, LOGGED, PERSISTENT or CACHED, or returns null. */
    private MemoryModel readMemoryModelOrNull() {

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

        name.setSchemaIfNull(session.getCurrentDataspaceName());
        checkSchemaUpdateAuthorisation(name.schema);

        return name;
    }

    /**
     * Compiles CREATE [model] TABLE name [IF NOT EXISTS] (columns and constraints) | AS query:
     * a table collection with its base table.
     */
    private Statement compileCreateTable(MemoryModel memoryModel) {

        boolean                ifNotExists = readIfNotExists(false);
        NameManager.ObjectName name        = readNewCollectionName();

        ifNotExists = readIfNotExists(true) || ifNotExists;

        TableCollection collection = new TableCollection(store, name,
            getDefaultMemoryModel(memoryModel));
        Table         table           = collection.getBaseTable();
        HsqlArrayList tempConstraints = new HsqlArrayList();

        if (token.tokenType == Tokens.AS) {
            read();

            boolean bracket = readIfThis(Tokens.OPENBRACKET);
            QueryExpression queryExpression = XreadQueryExpression();

            if (bracket) {
                readThis(Tokens.CLOSEBRACKET);
            }

            queryExpression.setReturningResult();
            queryExpression.resolve(session);

            Type[] types = queryExpression.getColumnTypes();
            NameManager.ObjectName[] columnNames = queryExpression.getResultColumnNames();

            for (int i = 0; i < types.length; i++) {
                NameManager.ObjectName columnName = store.nameManager.newObjectName(
                    columnNames[i].name, columnNames[i].isNameQuoted, SchemaObject.COLUMN);

                columnName.parent = name;
                columnName.schema = name.schema;

                table.addColumn(new ColumnSchema(columnName, types[i], true, false, null));
            }

            readIfThis(Tokens.WITH);
            readIfThis(Tokens.NO);
            readIfThis(Tokens.DATA);
        } else {
            readTableElements(table, tempConstraints);
        }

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

        while (true) {
            if (token.tokenType == Tokens.DEFAULT) {
                read();

                defaultValue = readDefaultClause(type);

                continue;
            }

            if (token.tokenType == Tokens.GENERATED) {
                read();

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

            if (token.tokenType == Tokens.NULL) {
                read();

                continue;
            }

            if (token.tokenType == Tokens.PRIMARY) {
                read();
                readThis(Tokens.KEY);

                primaryKey = true;
                nullable   = false;

                OrderedHashSet set = new OrderedHashSet();

                set.add(columnName.name);
                tempConstraints.add(new TempConstraint(null, Constraint.PRIMARY_KEY, set));

                continue;
            }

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
                OrderedHashSet set = new OrderedHashSet();

                set.add(columnName.name);

                TempConstraint c = new TempConstraint(null, Constraint.FOREIGN_KEY, set);

                readReferences(c);
                tempConstraints.add(c);

                continue;
            }

            break;
        }

        ColumnSchema column = new ColumnSchema(columnName, type, nullable, primaryKey,
                                               defaultValue);

        if (identity != null) {
            column.setIdentity(identity);
        }

        table.addColumn(column);

        return column;
    }

    /** Reads the optional (START WITH n INCREMENT BY m) of an identity column. */
    private NumberSequence readIdentityOptions(Type type) {

        long start     = 0;
        long increment = 1;

        if (readIfThis(Tokens.OPENBRACKET)) {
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

            read();
        }

        return new NumberSequence(null, start, increment, type);
    }

    /** Reads (condition) of a CHECK constraint. */
    private Expression readCheckCondition() {

        readThis(Tokens.OPENBRACKET);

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

        c.refTable = store.nameManager.newObjectName(name[1], false, SchemaObject.TABLE);
        c.refTable.schema = name[0] == null ? session.getCurrentDataspaceName()
                                            : getSchemaName(name[0]);
        c.refColumns = new OrderedHashSet();

        if (readIfThis(Tokens.OPENBRACKET)) {
            readColumnNameList(c.refColumns, null, false);
        }

        while (token.tokenType == Tokens.ON) {
            read();

            boolean isDelete = token.tokenType == Tokens.DELETE;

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

        TempConstraint primaryKey = null;

        for (int i = 0; i < tempConstraints.size(); i++) {
            TempConstraint c = (TempConstraint) tempConstraints.get(i);

            if (c.type == Constraint.PRIMARY_KEY) {
                if (primaryKey != null) {
                    throw com.alvitra.ds.error.Error.error(5532);
                }

                primaryKey = c;
            }
        }

        if (primaryKey == null) {
            table.createPrimaryKey();
        } else {
            int[] columns = table.getColumnIndexes(primaryKey.columns);

            checkColumns(columns, primaryKey.columns);

            NameManager.ObjectName indexName = primaryKey.name;

            if (indexName == null) {
                indexName = session.dataspaceStore.nameManager.newAutoName("PK",
                    table.getSchemaName(), table.getObjectName(), SchemaObject.INDEX);
            }

            table.createPrimaryKeyConstraint(indexName, columns, true);
        }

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

                    if (constraintList != null) {
                        constraintList.add(new Constraint(name, c.refTable, c.refColumns,
                                                          table.getObjectName(), c.columns,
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

        Type keyType = readTypeDefinition(true, true);

        readThis(Tokens.COMMA);

        Type valueType = readTypeDefinition(true, true);

        readThis(Tokens.CLOSEBRACKET);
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

        if (readIfThis(Tokens.CONSTRAINED)) {
            readThis(Tokens.BY);
            queue.setConstraint(readTypeDefinition(true, true));
        }

        return new StatementSchema(getLastPart(), CREATE_TABLE, new Object[] {
            queue, null, Boolean.valueOf(ifNotExists)
        }, null, store.schemaManager.getCatalogNameArray());
    }

    /**
     * Compiles CREATE [model] EVENT QUEUE name CONSTRAINED BY event [INCLUDE PROPERTIES (...)]
     * [EXCLUDE PROPERTIES (...)] [WITH SOURCE EVENT [AS BLOB]] [[ASYNC] CONSUMER [DEPTH n]
     * [EVENT SCOPE scope] [WHEN (selector)]] [window].
     */
    private Statement compileCreateEventQueue(MemoryModel memoryModel) {

        boolean                ifNotExists = readIfNotExists(false);
        NameManager.ObjectName name        = readNewCollectionName();

        ifNotExists = readIfNotExists(true) || ifNotExists;

        readThisTokenOrComplete(Tokens.CONSTRAINED, true, true);
        readThis(Tokens.BY);
        completeEventId(null);

        String       eventId         = readWord();
        List<String> include         = null;
        List<String> exclude         = null;
        boolean      withSource      = false;
        boolean      sourceAsBlob    = false;
        boolean      consumer        = false;
        boolean      consumerAsync   = false;
        int          depth           = 0;
        EventScope   scope           = null;
        String       selector        = null;

        while (true) {
            if (isWord("INCLUDE") || isWord("EXCLUDE")) {
                boolean isInclude = isWord("INCLUDE");

                read();
                readThis(Tokens.PROPERTIES);
                readThis(Tokens.OPENBRACKET);

                List<String> list = new ArrayList<>();

                while (true) {
                    list.add(readWord());

                    if (!readIfThis(Tokens.COMMA)) {
                        break;
                    }
                }

                readThis(Tokens.CLOSEBRACKET);

                if (isInclude) {
                    include = list;
                } else {
                    exclude = list;
                }
            } else if (token.tokenType == Tokens.WITH) {
                read();
                readThis(Tokens.SOURCE);
                readThis(Tokens.EVENT);

                withSource = true;

                if (readIfThis(Tokens.AS)) {
                    readThis(Tokens.BLOB);

                    sourceAsBlob = true;
                }
            } else if (token.tokenType == Tokens.ASYNC || isWord("CONSUMER")) {
                if (readIfThis(Tokens.ASYNC)) {
                    consumerAsync = true;
                }

                if (!isWord("CONSUMER")) {
                    throw unexpectedToken();
                }

                read();

                consumer = true;

                if (readIfThis(Tokens.DEPTH)) {
                    depth = readInteger();
                }

                if (token.tokenType == Tokens.EVENT) {
                    scope = readEventScope();
                }

                if (token.tokenType == Tokens.WHEN) {
                    selector = readWhenClause();
                }
            } else {
                break;
            }
        }

        EventQueueCollection queue = new EventQueueCollection(store, name,
            getDefaultMemoryModel(memoryModel), eventId, selector, include, exclude,
            withSource, sourceAsBlob, consumer, consumerAsync, depth);

        if (scope != null) {
            queue.setEventScope(scope);
        }

        readWindow(queue);

        return new StatementSchema(getLastPart(), CREATE_TABLE, new Object[] {
            queue, null, Boolean.valueOf(ifNotExists)
        }, null, store.schemaManager.getCatalogNameArray());
    }

    /**
     * Reads an optional window of an event queue: {BATCH | SLIDING} {TIME | SIZE} WINDOW n
     * [unit] [CHECK INTERVAL n [unit]].
     */
    private void readWindow(EventQueueCollection queue) {

        if (!isWord("BATCH") && !isWord("SLIDING")) {
            return;
        }

        boolean batch = isWord("BATCH");

        read();

        boolean time = token.tokenType == Tokens.TIME;

        if (!time) {
            readThis(Tokens.SIZE);
        } else {
            read();
        }

        readThis(Tokens.WINDOW);

        queue.setWindowType(batch ? (time ? CollectionWindowType.BATCH_TIME_WINDOW
                                          : CollectionWindowType.BATCH_SIZE_WINDOW)
                                  : (time ? CollectionWindowType.SLIDING_TIME_WINDOW
                                          : CollectionWindowType.SLIDING_SIZE_WINDOW));
        queue.setWindowSize(readLong());

        if (time) {
            queue.setTimeWindowUnit(readTimeUnit(TimeUnit.MILLISECONDS));
        }

        if (token.tokenType == Tokens.CHECK) {
            read();
            readThis(Tokens.INTERVAL);
            queue.setWindowCheckInterval(readLong());
            queue.setWindowCheckIntervalUnit(readTimeUnit(TimeUnit.MILLISECONDS));
        }
    }

    /**
     * Compiles CREATE DATASPACE name TYPE type [EVENT SCOPE scope] [LOG LEVEL level]
     * [AUTHORIZATION owner] [START | STOP] [ONLINE | OFFLINE] [METASET name] [CREATED TIMESTAMP n]
     * [IF NOT EXISTS].
     */
    private Statement compileCreateDataspace() {

        boolean                ifNotExists = readIfNotExists(false);
        NameManager.ObjectName name        = readNewSchemaName();

        ifNotExists = readIfNotExists(true) || ifNotExists;

        DataspaceType type      = DataspaceType.TSPACE;
        EventScope    scope     = EventScope.INHERITED;
        String        logLevel  = null;
        Grantee       owner     = session.getGrantee();
        boolean       started   = true;
        boolean       online    = true;
        String        metaset   = null;
        long          createdAt = System.currentTimeMillis();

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

        if (logLevel != null && dataspace.getLogger() != null) {
            dataspace.getLogger().setLogLevel(com.alvitra.Trace.Level.valueOf(
                logLevel.toUpperCase()));
        }

        return new StatementSchema(getLastPart(), CREATE_SCHEMA, new Object[] {
            dataspace, Boolean.valueOf(ifNotExists)
        }, null, store.schemaManager.getCatalogNameArray());
    }

    /** Compiles CREATE VIEW name [(columns)] AS query [WITH CHECK OPTION]. */
    private Statement compileCreateView() {

        boolean                ifNotExists = readIfNotExists(false);
        NameManager.ObjectName name        = readNewSchemaObjectName(SchemaObject.VIEW, true);

        name.setSchemaIfNull(session.getCurrentDataspaceName());
        checkSchemaUpdateAuthorisation(name.schema);

        ifNotExists = readIfNotExists(true) || ifNotExists;

        NameManager.ObjectName[] columns = null;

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

        int             start           = getPosition();
        QueryExpression queryExpression = XreadQueryExpression();
        String          statement       = getLastPart(start);
        int             check           = 0;

        if (token.tokenType == Tokens.WITH) {
            read();

            check = readIfThis(Tokens.LOCAL) ? 1
                                             : 2;

            if (readIfThis(Tokens.CASCADED)) {
                check = 2;
            }

            readThis(Tokens.CHECK);
            readThis(Tokens.OPTION);
        }

        View view = new View(store, name, columns, check);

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

        name.setSchemaIfNull(table.getSchemaName());
        name.parent = table.getObjectName();

        readThis(Tokens.OPENBRACKET);

        OrderedHashSet set = new OrderedHashSet();

        readColumnNameList(set, null, true);

        int[] columns = table.getColumnIndexes(set);

        checkColumns(columns, set);

        return new StatementSchema(getLastPart(), CREATE_INDEX, new Object[] {
            table, columns, name, Boolean.valueOf(unique)
        }, null, new NameManager.ObjectName[] {
            table.getObjectName()
        });
    }

    /** Compiles CREATE SEQUENCE name [AS type] [START WITH n] [INCREMENT BY n]. */
    private Statement compileCreateSequence() {

        boolean                ifNotExists = readIfNotExists(false);
        NameManager.ObjectName name        = readNewSchemaObjectName(SchemaObject.SEQUENCE,
            true);

        name.setSchemaIfNull(session.getCurrentDataspaceName());
        checkSchemaUpdateAuthorisation(name.schema);

        ifNotExists = readIfNotExists(true) || ifNotExists;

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

        if (readIfThis(Tokens.DEFAULT)) {
            readThis(Tokens.VALUES);
            collection.setDefaultParameters(readValueList());
        }

        if (isWord("INCLUDE")) {
            read();
            readThis(Tokens.PARAMETERS);
            collection.includeParameters(true);
        }

        return new StatementSchema(getLastPart(), CREATE_TABLE, new Object[] {
            collection, null, Boolean.FALSE
        }, null, store.schemaManager.getCatalogNameArray());
    }

    /** Reads a bracketed list of value expressions, resolved against the session's variables. */
    protected List<Expression> readValueList() {

        List<Expression> values = new ArrayList<>();

        readThis(Tokens.OPENBRACKET);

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

        NameManager.ObjectName name = readNewSchemaObjectName(SchemaObject.KGRAPH_TYPE, false);

        name.setSchemaIfNull(session.getCurrentDataspaceName());
        checkSchemaUpdateAuthorisation(name.schema);

        List<ColumnSchema> columns = new ArrayList<>();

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

        while (true) {
            if (isWord("KNODES")) {
                read();
                readThis(Tokens.OPENBRACKET);

                if (token.tokenType != Tokens.CLOSEBRACKET) {
                    while (true) {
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

        KGraphTypeSchemaObject kgraph = new KGraphTypeSchemaObject(name, columns, knodes, klinks,
            null, assertions, comment);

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
                return compileAlterSpecificRoutine();

            default :
                throw unexpectedToken();
        }
    }

    /** Compiles ALTER TABLE name ADD [COLUMN] definition | DROP [COLUMN] name. */
    private Statement compileAlterTable() {

        Table table = readTableName();

        checkSchemaUpdateAuthorisation(table.getSchemaName());

        if (readIfThis(Tokens.ADD)) {
            readIfThis(Tokens.COLUMN);

            HsqlArrayList tempConstraints = new HsqlArrayList();
            Table         copy            = new Table(table, table.getObjectName());
            ColumnSchema  column          = readColumnDefinition(copy, tempConstraints);

            return new StatementSchema(getLastPart(), ADD_COLUMN, new Object[] {
                table, column, Integer.valueOf(table.getColumnCount()), tempConstraints
            }, null, new NameManager.ObjectName[] {
                table.getObjectName()
            });
        }

        if (readIfThis(Tokens.DROP)) {
            readIfThis(Tokens.COLUMN);
            checkIsSimpleName();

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

        switch (token.tokenType) {

            case Tokens.TABLE :
            case Tokens.COLLECTION :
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

            case Tokens.EVENT :
            case Tokens.WINDOW :
                read();
                readThis(Tokens.TRIGGER);

                type       = DROP_TRIGGER;
                objectType = SchemaObject.TRIGGER;
                break;

            case Tokens.REPLICATION :
                read();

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
                break;

            case Tokens.DATASPACE :
            case Tokens.SCHEMA :
                read();

                type       = DROP_SCHEMA;
                objectType = SchemaObject.SCHEMA;
                isSchema   = true;
                break;

            default :
                throw unexpectedToken();
        }

        boolean ifExists = readIfExists();
        NameManager.ObjectName name;

        if (isSchema) {
            checkIsSimpleName();

            name = store.nameManager.newObjectName(token.tokenString,
                                                   token.isDelimitedIdentifier,
                                                   SchemaObject.SCHEMA);

            read();
        } else {
            String[]     parts  = readQualifiedName();
            SchemaObject object = findSchemaObject(parts[1], parts[0], objectType);

            if (object == null && objectType == SchemaObject.COLLECTION) {
                object = findSchemaObject(parts[1], parts[0], SchemaObject.TABLE);
            }

            if (object != null) {
                name = object.getObjectName();
            } else {
                name = store.nameManager.newObjectName(parts[1], false, objectType);
                name.schema = parts[0] == null ? session.getCurrentDataspaceName()
                                               : store.schemaManager.getSchemaHsqlName(
                                                   parts[0]);
            }
        }

        ifExists = readIfExists() || ifExists;

        boolean cascade = readIfThis(Tokens.CASCADE);

        if (!cascade) {
            readIfThis(Tokens.RESTRICT);
        }

        return new StatementSchema(getLastPart(), type, new Object[] {
            name, Boolean.valueOf(cascade), Boolean.valueOf(ifExists)
        }, null, store.schemaManager.getCatalogNameArray());
    }

    /** Reads IF EXISTS when it follows; returns whether it did. */
    protected boolean readIfExists() {

        if (token.tokenType != Tokens.IF) {
            return false;
        }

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

        readIfThis(Tokens.TABLE);

        Table table = readTableName();

        if (!isLink) {
            return new StatementCommand(3262, new Object[] {
                table.getObjectName(), null, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE,
                Long.valueOf(0)
            }, null, new NameManager.ObjectName[] {
                table.getObjectName()
            });
        }

        if (!readIfThis(Tokens.TO)) {
            readThis(Tokens.SOURCE);
        }

        String  source        = readQuotedString();
        boolean readOnly      = false;
        boolean forStream     = false;
        boolean forAppend     = false;
        long    checkInterval = 0;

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

        if (!(object instanceof SnapshotCollection)) {
            throw new DataspaceException("Snapshot '" + lastReadName + "' does not exist.");
        }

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
