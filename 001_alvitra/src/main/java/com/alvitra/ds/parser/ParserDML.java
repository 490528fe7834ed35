/*
 * Compiles the statements that change data, plus CALL, GET, PUT and EXEC IMMEDIATE, by reading
 * tokens through the scanner state inherited from ParserDQL and building StatementDML,
 * StatementCommand or StatementProcedure objects. Each compile method reads its keywords in a
 * fixed order and builds range variables for the target table, and for MERGE also the source. It
 * resolves conditions and values against those ranges followed by the outer ranges joined by
 * concat, then hands column maps, value expressions and checkColumns flags to the statement
 * constructor. compileInsertTail is shared by INSERT and PUT. readSetClauseList, readTarget and
 * findTargetIndex serve UPDATE and MERGE alike.
 */
package com.alvitra.ds.parser;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.parser.expression.ExecImmediateExpression;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.parser.expression.ExpressionColumn;
import com.alvitra.ds.parser.expression.QueryExpression;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.parser.statement.StatementCommand;
import com.alvitra.ds.parser.statement.StatementCompound;
import com.alvitra.ds.parser.statement.StatementDML;
import com.alvitra.ds.parser.statement.StatementProcedure;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.range.RangeVariableResolver;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.schema.procedure.RoutineSchema;
import com.alvitra.ds.schema.procedure.RplScript;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.Type;
import org.hsqldb.lib.ArrayUtil;
import org.hsqldb.lib.HsqlArrayList;
import org.hsqldb.lib.HsqlList;
import org.hsqldb.lib.LongDeque;
import org.hsqldb.lib.OrderedHashSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Parser of the statements that change data: INSERT, UPDATE, DELETE, MERGE and TRUNCATE, and of
 * CALL, EXEC IMMEDIATE and the assignment lists that SET and SELECT INTO share with them.
 */
public class ParserDML extends ParserDQL {

    public ParserDML(Session session, Scanner scanner) {
        super(session, scanner);
    }

    /** Returns the range variables followed by the outer ones. */
    protected static RangeVariable[] concat(RangeVariable[] ranges, RangeVariable[] outerRanges) {

        // With no outer ranges the inner array itself is returned, not a new one, so the result
        // may be the same object as ranges.
        if (outerRanges == null || outerRanges.length == 0) {
            return ranges;
        }

        // Inner ranges fill the first positions: one update range and two outer ranges give an
        // array of three with the update range at index 0.
        RangeVariable[] all = new RangeVariable[ranges.length + outerRanges.length];

        System.arraycopy(ranges, 0, all, 0, ranges.length);
        System.arraycopy(outerRanges, 0, all, ranges.length, outerRanges.length);

        return all;
    }

    /** Resolves a condition against the ranges and checks that it is a boolean. */
    protected void resolveCondition(Expression condition, RangeVariable[] ranges) {

        // Column references are bound first; the list of references that no range could bind goes
        // to checkColumnsResolved, and types are resolved only after that.
        HsqlList unresolved = condition.resolveColumnReferences(session, ranges, null);

        ExpressionColumn.checkColumnsResolved(unresolved);
        condition.resolveTypes(session, null);

        // Any other result type raises error 5568, for example a condition such as WHERE a + 1 on
        // a numeric column.
        if (condition.getDataType() != Type.SQL_BOOLEAN) {
            throw com.alvitra.ds.error.Error.error(5568);
        }
    }

    // ----------------------------------------------------------------------------------------
    // INSERT

    /**
     * Compiles INSERT INTO table [(columns)] VALUES (...), ... | query | DEFAULT VALUES.
     */
    public Statement compileInsertStatement(RangeVariable[] outerRanges) {

        // Both keywords are required; the table name read next goes to compileInsertTail, which
        // PUT also uses.
        readThis(Tokens.INSERT);
        readThis(Tokens.INTO);

        return compileInsertTail(readTableName(), outerRanges);
    }

    /** Compiles the part of an INSERT after the name of the table. */
    protected Statement compileInsertTail(Table table, RangeVariable[] outerRanges) {

        // columnMap starts as the identity, so for a table of three columns it is {0, 1, 2} and
        // values without a column list go to the columns in table order.
        int     columnCount  = table.getColumnCount();
        int[]   columnMap    = new int[columnCount];
        boolean[] checkColumns = new boolean[columnCount];

        for (int i = 0; i < columnCount; i++) {
            columnMap[i] = i;
        }

        // A bracket here may open either a column list or a query such as INSERT INTO t (SELECT
        // ...); isQueryAfterBracket peeks at the next token to tell them apart without consuming
        // it.
        if (token.tokenType == Tokens.OPENBRACKET && !isQueryAfterBracket()) {
            read();

            OrderedHashSet names = new OrderedHashSet();

            readColumnNameList(names, null, false);

            // The map takes the listed order: for a table (a, b, c) and the list (c, a), columnMap
            // becomes {2, 0}.
            columnMap = new int[names.size()];

            for (int i = 0; i < columnMap.length; i++) {
                int index = table.getColumnIndex((String) names.get(i));

                // A listed name that the table lacks raises error 5501 with that name.
                if (index < 0) {
                    throw com.alvitra.ds.error.Error.error(5501, (String) names.get(i));
                }

                columnMap[i] = index;
            }
        }

        // checkColumns flags the table columns that receive a value; the map {2, 0} on three
        // columns gives {true, false, true}.
        for (int i = 0; i < columnMap.length; i++) {
            checkColumns[columnMap[i]] = true;
        }

        // DEFAULT VALUES passes an empty column map, a row of no nodes and a fresh all-false flag
        // array, so any column list read above is not used.
        if (token.tokenType == Tokens.DEFAULT) {
            read();
            readThis(Tokens.VALUES);

            Expression row = new Expression(25, Expression.emptyArray);

            return new StatementDML(session, table, new int[0], row, new boolean[columnCount],
                                    compileContext);
        }

        if (token.tokenType == Tokens.VALUES) {
            read();

            HsqlArrayList rows = new HsqlArrayList();

            // Each bracketed row is read in turn; a comma after the closing bracket starts another
            // row.
            while (true) {
                readThis(Tokens.OPENBRACKET);

                HsqlArrayList values = new HsqlArrayList();

                while (true) {
                    values.add(XreadValueExpression());

                    if (!readIfThis(Tokens.COMMA)) {
                        break;
                    }
                }

                readThis(Tokens.CLOSEBRACKET);

                // Every row must hold exactly one value per columnMap entry: with the list (c, a),
                // VALUES (1, 2, 3) raises error 5546.
                if (values.size() != columnMap.length) {
                    throw com.alvitra.ds.error.Error.error(5546);
                }

                Expression[] nodes = new Expression[values.size()];

                values.toArray(nodes);

                for (int i = 0; i < nodes.length; i++) {
                    // Nodes of type 4, the kind readUpdateValue builds for DEFAULT, are left
                    // unresolved here, as resolveUpdateExpressions also leaves them.
                    if (nodes[i].getType() == 4) {
                        continue;
                    }

                    // Only the outer ranges are given because INSERT has no range of its own, so a
                    // value can refer to outer variables but not to columns of the target table.
                    resolveOuterReferencesAndTypes(outerRanges, nodes[i]);

                    // a parameter takes the type of its column
                    if (nodes[i].isUnresolvedParam()) {
                        // Value i belongs to table column columnMap[i], so with the list (c, a) a
                        // parameter in the second position takes the type of a.
                        nodes[i].setDataType(session, table.getColumn(columnMap[i]).getDataType());
                    }
                }

                // Each row becomes an Expression of type 25 over its nodes; after the loop all
                // rows are gathered under one Expression of type 30 for the statement.
                rows.add(new Expression(25, nodes));

                if (!readIfThis(Tokens.COMMA)) {
                    break;
                }
            }

            Expression[] nodes = new Expression[rows.size()];

            rows.toArray(nodes);

            Expression insertExpression = new Expression(30, nodes);

            return new StatementDML(session, table, columnMap, insertExpression, checkColumns,
                                    compileContext);
        }

        // A query source may begin with SELECT, WITH, TABLE or a bracket; a bracket still present
        // here is one that isQueryAfterBracket classed as a query, or one that follows a column
        // list.
        if (token.tokenType == Tokens.SELECT || token.tokenType == Tokens.WITH
                || token.tokenType == Tokens.OPENBRACKET || token.tokenType == Tokens.TABLE) {
            QueryExpression queryExpression = XreadQueryExpression();
            // The target types come from the mapped columns in list order and are passed to
            // resolve together with the outer ranges.
            Type[]          targetTypes     = new Type[columnMap.length];

            for (int i = 0; i < columnMap.length; i++) {
                targetTypes[i] = table.getColumn(columnMap[i]).getDataType();
            }

            queryExpression.setReturningResult();
            queryExpression.resolve(session, outerRanges, targetTypes);

            // The width is checked only after resolution: a query giving two columns into a
            // three-entry columnMap raises error 5546.
            if (queryExpression.getColumnCount() != columnMap.length) {
                throw com.alvitra.ds.error.Error.error(5546);
            }

            return new StatementDML(session, table, columnMap, queryExpression, checkColumns,
                                    compileContext);
        }

        // Anything other than DEFAULT VALUES, VALUES or a query start ends the parse with an
        // unexpected-token error.
        throw unexpectedToken();
    }

    /** Returns true when a query, not a column list, is in the brackets at the current token. */
    private boolean isQueryAfterBracket() {

        // Only the single token after the bracket is examined: "(SELECT", "(WITH" and "((" count
        // as a query, while "(a" counts as a column list.
        int type = peekNext().token.tokenType;

        return type == Tokens.SELECT || type == Tokens.WITH || type == Tokens.OPENBRACKET;
    }

    // ----------------------------------------------------------------------------------------
    // UPDATE

    /** Compiles UPDATE table [alias] SET assignments [WHERE condition]. */
    public Statement compileUpdateStatement(RangeVariable[] outerRanges) {

        // The single range built from the table and its optional alias serves the SET targets, the
        // values and the WHERE condition.
        readThis(Tokens.UPDATE);

        Table                  table = readTableName();
        NameManager.SimpleName alias = readAliasOrNull();
        RangeVariable          range = new RangeVariable(table, alias, null, null,
                                                         compileContext);
        RangeVariable[] rangeVars = new RangeVariable[] {
            range
        };

        readThis(Tokens.SET);

        OrderedHashSet targetSet    = new OrderedHashSet();
        LongDeque      colIndexList = new LongDeque();
        HsqlArrayList  exprList     = new HsqlArrayList();

        // Afterwards targetSet holds one column expression per target and colIndexList the
        // matching column indexes, while exprList holds one entry per value read, which is a
        // single entry for several targets when a bracketed target list is set from one
        // expression.
        readSetClauseList(rangeVars, targetSet, colIndexList, exprList, false);

        int[] columnMap = new int[colIndexList.size()];

        colIndexList.toArray(columnMap);

        Expression[] targets = new Expression[targetSet.size()];

        targetSet.toArray(targets);

        // Targets are resolved against the update range alone, so each must name a column of the
        // updated table.
        for (int i = 0; i < targets.length; i++) {
            resolveOuterReferencesAndTypes(rangeVars, targets[i]);
        }

        Expression[] updateExpressions = new Expression[exprList.size()];

        exprList.toArray(updateExpressions);

        Expression condition = null;

        if (readIfThis(Tokens.WHERE)) {
            condition = XreadBooleanValueExpression();

            // The condition sees the update range first and then the outer ranges; without WHERE
            // the condition stays null.
            resolveCondition(condition, concat(rangeVars, outerRanges));
        }

        // SET values are resolved after the condition, against the same range followed by the
        // outer ranges.
        resolveUpdateExpressions(table, rangeVars, columnMap, updateExpressions, outerRanges);

        RangeVariableResolver resolver = new RangeVariableResolver(rangeVars, condition,
            compileContext);

        // processConditions may change the range variables, so the statement is built from
        // resolver.rangeVariables rather than the array made above.
        resolver.processConditions(session);

        rangeVars = resolver.rangeVariables;

        // Only assigned columns are flagged: SET c = 1, a = 2 on a table (a, b, c) gives {true,
        // false, true}.
        boolean[] checkColumns = new boolean[table.getColumnCount()];

        for (int i = 0; i < columnMap.length; i++) {
            checkColumns[columnMap[i]] = true;
        }

        return new StatementDML(session, targets, table, rangeVars, columnMap, updateExpressions,
                                checkColumns, compileContext);
    }

    /**
     * Reads the assignments of SET: target = value, or (targets) = (values | query). The
     * targets are resolved against the range variables; each target's column index in its range
     * goes into colIndexList. For a declaration, a target without '=' reads no value.
     */
    public void readSetClauseList(RangeVariable[] rangeVars, OrderedHashSet targetSet,
                                  LongDeque colIndexList, HsqlArrayList exprList,
                                  boolean isDeclaration) {

        // Each pass reads one assignment; a comma after the value starts the next one.
        while (true) {
            int degree;

            // A bracket opens a target list whose size becomes the degree, so (a, b) = ... gives a
            // degree of 2.
            if (token.tokenType == Tokens.OPENBRACKET) {
                read();

                int count = 0;

                while (true) {
                    readTarget(rangeVars, targetSet, colIndexList);

                    count++;

                    if (!readIfThis(Tokens.COMMA)) {
                        break;
                    }
                }

                readThis(Tokens.CLOSEBRACKET);

                degree = count;
            } else {
                readTarget(rangeVars, targetSet, colIndexList);

                degree = 1;
            }

            // In declaration mode a target without '=' gets no value: "x, y = 1" records both
            // targets and both indexes but adds one value to exprList.
            if (isDeclaration && token.tokenType != Tokens.EQUALS) {
                if (readIfThis(Tokens.COMMA)) {
                    continue;
                }

                return;
            }

            readThis(Tokens.EQUALS);

            // A bracketed value list must hold exactly degree values: (a, b) = (1) fails on the
            // expected comma and (a, b) = (1, 2, 3) fails on the expected closing bracket.
            if (degree > 1 && token.tokenType == Tokens.OPENBRACKET && !isQueryAfterBracket()) {
                read();

                for (int i = 0; i < degree; i++) {
                    exprList.add(readUpdateValue());

                    if (i < degree - 1) {
                        readThis(Tokens.COMMA);
                    }
                }

                readThis(Tokens.CLOSEBRACKET);
            } else {
                // Otherwise one expression is read; only the single-target case goes through
                // readUpdateValue and so accepts DEFAULT, while (a, b) = (SELECT x, y FROM t) is
                // read as one value expression.
                exprList.add(degree > 1 ? XreadValueExpressionWithContext()
                                        : readUpdateValue());
            }

            if (!readIfThis(Tokens.COMMA)) {
                break;
            }
        }
    }

    /** Reads the value of an assignment: DEFAULT, a query giving rows, or a value. */
    private Expression readUpdateValue() {

        // DEFAULT becomes an ExpressionColumn of type 4, which resolveUpdateExpressions skips and
        // leaves for the statement to replace.
        if (token.tokenType == Tokens.DEFAULT) {
            read();

            return new ExpressionColumn(4);
        }

        return XreadValueExpressionWithContext();
    }

    /** Reads a target of an assignment and records its column index. */
    private void readTarget(RangeVariable[] rangeVars, OrderedHashSet targetSet,
                            LongDeque colIndexList) {

        // A target is either name or qualifier.name, and each part must be a simple name.
        checkIsSimpleName();

        String first  = token.tokenString;
        String second = null;

        read();

        if (token.tokenType == Tokens.PERIOD) {
            read();
            checkIsSimpleName();

            second = token.tokenString;

            read();
        }

        // For "t.a" the qualifier is t and the name a; for a bare "a" the qualifier is null.
        String qualifier = second == null ? null
                                          : first;
        String name      = second == null ? first
                                          : second;

        Expression target = new ExpressionColumn(null, qualifier, name);

        // OrderedHashSet.add returns false when an equal target is already present, so a target
        // that repeats an earlier one, as in SET a = 1, a = 2, raises error 5579.
        if (!targetSet.add(target)) {
            throw com.alvitra.ds.error.Error.error(5579, name);
        }

        // The index recorded is the column's position within the range that holds it, found by
        // findTargetIndex.
        colIndexList.add(findTargetIndex(rangeVars, qualifier, name));
    }

    /** Returns the index of the named column in the range variable that holds it, or throws. */
    private int findTargetIndex(RangeVariable[] rangeVars, String qualifier, String name) {

        // Ranges are searched in array order and the first one holding the column wins; null
        // entries are skipped.
        for (int i = 0; i < rangeVars.length; i++) {
            RangeVariable range = rangeVars[i];

            if (range == null) {
                continue;
            }

            if (qualifier != null) {
                NameManager.SimpleName alias = range.getTableAlias();
                // The qualifier is compared with the alias when there is one, otherwise with the
                // table name, so in UPDATE t x SET t.a = 1 the qualifier t matches no range and
                // the search fails.
                String tableName = alias != null ? alias.name
                                                 : range.rangeTable == null ? null
                                                                            : range.rangeTable
                                                                                .getObjectName()
                                                                                .name;

                if (!qualifier.equals(tableName)) {
                    continue;
                }
            }

            // A negative result means this range lacks the column, and the search moves to the
            // next range.
            int index = range.findColumn(name);

            if (index >= 0) {
                return index;
            }
        }

        // The error text carries the name as written, for example "x.zz" for a qualified target.
        throw com.alvitra.ds.error.Error.error(5501, qualifier == null ? name
                                                                       : qualifier + "."
                                                                         + name);
    }

    /**
     * Reads the variables after INTO of SELECT ... INTO, resolved against the range variables,
     * with their column indexes.
     */
    public void readTargetSpecificationList(OrderedHashSet targets, RangeVariable[] rangeVars,
                                            LongDeque colIndexList) {

        // Each variable goes through readTarget, so a repeated variable is rejected with the same
        // error as a repeated SET target.
        while (true) {
            readTarget(rangeVars, targets, colIndexList);

            if (!readIfThis(Tokens.COMMA)) {
                break;
            }
        }
    }

    /**
     * Resolves the values of an UPDATE or SET against the range variables and the outer ones.
     * DEFAULT stays for the statement to replace with the column default.
     */
    public void resolveUpdateExpressions(Table targetTable, RangeVariable[] rangeVars,
                                         int[] updateColumnMap, Expression[] colExpressionList,
                                         RangeVariable[] outerRanges) {

        // Values may refer to the statement's own ranges and, after them, to the outer ranges.
        RangeVariable[] ranges = concat(rangeVars, outerRanges);

        for (int i = 0; i < colExpressionList.length; i++) {
            Expression e = colExpressionList[i];

            // Null entries and DEFAULT entries of type 4 are passed over and keep no resolved
            // type.
            if (e == null || e.getType() == 4) {
                continue;
            }

            HsqlList unresolved = e.resolveColumnReferences(session, ranges, null);

            ExpressionColumn.checkColumnsResolved(unresolved);
            e.resolveTypes(session, null);

            // Expression i is paired with updateColumnMap[i], so in SET a = 1, b = ? the parameter
            // takes the type of column b.
            if (e.isUnresolvedParam()) {
                e.setDataType(session, targetTable.getColumn(updateColumnMap[i]).getDataType());
            }
        }
    }

    // ----------------------------------------------------------------------------------------
    // DELETE, TRUNCATE

    /** Compiles DELETE FROM table [alias] [WHERE condition]. */
    public Statement compileDeleteStatement(RangeVariable[] outerRanges) {

        readThis(Tokens.DELETE);
        readThis(Tokens.FROM);

        // As in UPDATE, one range over the table and its optional alias serves the WHERE
        // condition.
        Table                  table = readTableName();
        NameManager.SimpleName alias = readAliasOrNull();
        RangeVariable          range = new RangeVariable(table, alias, null, null,
                                                         compileContext);
        RangeVariable[] rangeVars = new RangeVariable[] {
            range
        };
        Expression condition = null;

        if (readIfThis(Tokens.WHERE)) {
            condition = XreadBooleanValueExpression();

            // The condition sees the table range first, then the outer ranges; a DELETE without
            // WHERE passes a null condition to the resolver.
            resolveCondition(condition, concat(rangeVars, outerRanges));
        }

        RangeVariableResolver resolver = new RangeVariableResolver(rangeVars, condition,
            compileContext);

        // The statement receives resolver.rangeVariables, the ranges as left after
        // processConditions.
        resolver.processConditions(session);

        return new StatementDML(session, table, resolver.rangeVariables, compileContext, false,
                                19);
    }

    /**
     * Compiles TRUNCATE [TABLE | COLLECTION] name | TRUNCATE DATASPACE name [RESTART IDENTITY |
     * CONTINUE IDENTITY] [AND COMMIT NO CHECK] [FORCE]: all rows of the table, of the
     * collection's table or of every table of the dataspace are deleted.
     */
    public Statement compileTruncateStatement() {

        readThis(Tokens.TRUNCATE);

        boolean                  isSchema = false;
        NameManager.ObjectName   name;
        Table                    table    = null;
        NameManager.ObjectName[] names;

        // TABLE and COLLECTION are optional and both lead to readTableName, while DATASPACE and
        // SCHEMA switch to reading a schema name.
        if (token.tokenType == Tokens.TABLE || token.tokenType == Tokens.COLLECTION) {
            read();
        } else if (token.tokenType == Tokens.DATASPACE || token.tokenType == Tokens.SCHEMA) {
            read();

            isSchema = true;
        }

        if (isSchema) {
            name  = readSchemaName();
            // For a dataspace, name is the schema read, but names takes the catalog name array
            // from the schema manager rather than that single name.
            names = store.schemaManager.getCatalogNameArray();
        } else {
            table = readTableName();
            name  = table.getObjectName();
            names = new NameManager.ObjectName[] {
                name
            };
        }

        // RESTART IDENTITY sets the flag; CONTINUE IDENTITY is read and leaves it false, the same
        // as writing neither.
        boolean restartIdentity = false;

        if (token.tokenType == Tokens.RESTART) {
            read();
            readThis(Tokens.IDENTITY);

            restartIdentity = true;
        } else if (token.tokenType == Tokens.CONTINUE) {
            read();
            readThis(Tokens.IDENTITY);
        }

        boolean noCheck = false;

        // After AND the words COMMIT NO CHECK must follow in that order.
        if (readIfThis(Tokens.AND)) {
            readThis(Tokens.COMMIT);
            readThis(Tokens.NO);
            readThis(Tokens.CHECK);

            noCheck = true;
        }

        boolean force = false;

        // FORCE is matched as a plain word through isWord, not as a token type.
        if (isWord("FORCE")) {
            read();

            force = true;
        }

        // The arguments are, in order, the name read, the table (null for a dataspace) and the
        // three flags restartIdentity, noCheck and force.
        return new StatementCommand(1205, new Object[] {
            name, table, Boolean.valueOf(restartIdentity), Boolean.valueOf(noCheck),
            Boolean.valueOf(force)
        }, null, names);
    }

    // ----------------------------------------------------------------------------------------
    // MERGE

    /**
     * Compiles MERGE INTO target [alias] USING source [alias] ON condition
     * WHEN MATCHED THEN UPDATE SET ... WHEN NOT MATCHED THEN INSERT [(columns)] VALUES (...).
     */
    public Statement compileMergeStatement(RangeVariable[] outerRanges) {

        readThis(Tokens.MERGE);
        readThis(Tokens.INTO);

        Table                  targetTable = readTableName();
        NameManager.SimpleName targetAlias = readAliasOrNull();

        readThis(Tokens.USING);

        RangeVariable sourceRange;

        // A bracketed source is a query wrapped in a SubQuery and registered with compileContext;
        // any other source is read as a table range.
        if (token.tokenType == Tokens.OPENBRACKET) {
            read();

            QueryExpression query = XreadQueryExpression();

            readThis(Tokens.CLOSEBRACKET);

            com.alvitra.ds.parser.expression.SubQuery subQuery =
                new com.alvitra.ds.parser.expression.SubQuery(store,
                    compileContext.subqueryDepth, query, 23);

            compileContext.addSubquery(subQuery);

            // The source alias is read after the closing bracket of the query.
            sourceRange = new RangeVariable(subQuery, readAliasOrNull(), null, compileContext);
        } else {
            sourceRange = readTableRangeVariable();
        }

        RangeVariable targetRange = new RangeVariable(targetTable, targetAlias, null, null,
            compileContext);
        // The source range comes first and the target second; this order is kept wherever
        // rangeVars is used below.
        RangeVariable[] rangeVars = new RangeVariable[] {
            sourceRange, targetRange
        };

        readThis(Tokens.ON);

        Expression condition = XreadBooleanValueExpression();

        // The ON condition sees both ranges and then the outer ranges.
        resolveCondition(condition, concat(rangeVars, outerRanges));

        OrderedHashSet targetSet    = new OrderedHashSet();
        LongDeque      updateCols   = new LongDeque();
        HsqlArrayList  updateList   = new HsqlArrayList();
        int[]          insertColMap = null;
        Expression     insertExpr   = null;

        // Every WHEN MATCHED clause adds to the same target and value lists, while a later WHEN
        // NOT MATCHED replaces the insert map and row of an earlier one.
        while (readIfThis(Tokens.WHEN)) {
            if (readIfThis(Tokens.MATCHED)) {
                readThis(Tokens.THEN);
                readThis(Tokens.UPDATE);
                readThis(Tokens.SET);
                // SET targets are resolved against the target range alone, so only target columns
                // can be assigned.
                readSetClauseList(new RangeVariable[] {
                    targetRange
                }, targetSet, updateCols, updateList, false);
            } else {
                readThis(Tokens.NOT);
                readThis(Tokens.MATCHED);
                readThis(Tokens.THEN);
                readThis(Tokens.INSERT);

                // As in INSERT, the column map starts as the identity over all target columns and
                // is replaced by a column list when one is given.
                insertColMap = new int[targetTable.getColumnCount()];

                for (int i = 0; i < insertColMap.length; i++) {
                    insertColMap[i] = i;
                }

                if (token.tokenType == Tokens.OPENBRACKET) {
                    read();

                    OrderedHashSet names = new OrderedHashSet();

                    readColumnNameList(names, null, false);

                    insertColMap = new int[names.size()];

                    for (int i = 0; i < insertColMap.length; i++) {
                        insertColMap[i] = targetTable.getColumnIndex((String) names.get(i));
                    }
                }

                readThis(Tokens.VALUES);
                readThis(Tokens.OPENBRACKET);

                HsqlArrayList values = new HsqlArrayList();

                while (true) {
                    Expression e = XreadValueExpression();

                    // Insert values see the source range and the outer ranges, but not the target
                    // range.
                    resolveOuterReferencesAndTypes(concat(new RangeVariable[] {
                        sourceRange
                    }, outerRanges), e);
                    values.add(e);

                    if (!readIfThis(Tokens.COMMA)) {
                        break;
                    }
                }

                readThis(Tokens.CLOSEBRACKET);

                Expression[] nodes = new Expression[values.size()];

                values.toArray(nodes);

                insertExpr = new Expression(25, nodes);
            }
        }

        int[] updateColMap = new int[updateCols.size()];

        updateCols.toArray(updateColMap);

        Expression[] targets = new Expression[targetSet.size()];

        targetSet.toArray(targets);

        // Targets are resolved against the target range only, matching how readSetClauseList found
        // their indexes.
        for (int i = 0; i < targets.length; i++) {
            resolveOuterReferencesAndTypes(new RangeVariable[] {
                targetRange
            }, targets[i]);
        }

        Expression[] updateExpressions = new Expression[updateList.size()];

        updateList.toArray(updateExpressions);
        // Update values see source, target and outer ranges, so SET a = s.x can take a value from
        // the matched source row.
        resolveUpdateExpressions(targetTable, rangeVars, updateColMap, updateExpressions,
                                 outerRanges);

        // Without a NOT MATCHED clause the insert map is empty and insertExpr stays null.
        if (insertColMap == null) {
            insertColMap = new int[0];
        }

        // Here checkColumns flags the inserted columns, while the updated columns reach the
        // statement through updateColMap.
        boolean[] checkColumns = new boolean[targetTable.getColumnCount()];

        for (int i = 0; i < insertColMap.length; i++) {
            checkColumns[insertColMap[i]] = true;
        }

        // The ON condition is attached to the target range as its join condition before the
        // statement is built.
        targetRange.addJoinCondition(condition);

        return new StatementDML(session, targets, rangeVars, insertColMap, updateColMap,
                                checkColumns, condition, insertExpr, updateExpressions,
                                compileContext);
    }

    // ----------------------------------------------------------------------------------------
    // CALL, GET, PUT, EXEC IMMEDIATE

    /**
     * Compiles CALL routine(arguments), or CALL value for a value expression.
     *
     * @param isStrictlyProcedure whether only a procedure may be called
     */
    public Statement compileCallStatement(RangeVariable[] outerRanges,
                                          boolean isStrictlyProcedure) {

        readThis(Tokens.CALL);

        // The position is saved so that, when the name does not lead to a procedure call, the
        // parser can rewind and read the whole text as a value expression.
        if (isSimpleName()) {
            int      position = getPosition();
            String[] name     = readQualifiedName();
            // A procedure of that name is looked up first and a function only when no procedure is
            // found.
            SchemaObject object = findSchemaObject(name[1], name[0], SchemaObject.PROCEDURE);

            if (object == null) {
                object = findSchemaObject(name[1], name[0], SchemaObject.FUNCTION);
            }

            // Arguments are read only for a routine name followed by a bracket; empty brackets
            // give zero arguments.
            if (object instanceof RoutineSchema && token.tokenType == Tokens.OPENBRACKET) {
                RplScript[] routines = ((RoutineSchema) object).routines;

                read();

                HsqlArrayList list = new HsqlArrayList();

                if (token.tokenType != Tokens.CLOSEBRACKET) {
                    while (true) {
                        list.add(XreadValueExpression());

                        if (!readIfThis(Tokens.COMMA)) {
                            break;
                        }
                    }
                }

                readThis(Tokens.CLOSEBRACKET);

                Expression[] arguments = new Expression[list.size()];

                list.toArray(arguments);

                // The overload is chosen by argument count alone, and no match raises error 5609
                // with the routine name.
                RplScript routine = findRoutine(routines, arguments.length);

                if (routine == null) {
                    throw com.alvitra.ds.error.Error.error(5609, name[1]);
                }

                // Only a procedure is compiled here; a function with matching arity falls through
                // to the rewind below.
                if (routine.isProcedure()) {
                    for (int i = 0; i < arguments.length; i++) {
                        resolveOuterReferencesAndTypes(outerRanges, arguments[i]);
                    }

                    compileContext.addRoutine(routine);

                    return new StatementProcedure(session, routine, arguments, compileContext);
                }
            }

            // Rewinding makes the name be read again, so CALL f(1) for a function compiles as a
            // value expression.
            rewind(position);
        }

        Expression expression = XreadValueExpression();

        resolveOuterReferencesAndTypes(outerRanges, expression);

        return new StatementProcedure(session, expression, compileContext);
    }

    /** Returns the routine of the list that takes the given number of arguments, or null. */
    private static RplScript findRoutine(RplScript[] routines, int argumentCount) {

        // A null list gives null; otherwise the first routine whose parameter count equals
        // argumentCount is returned, so with overloads of one and two parameters, two arguments
        // select the second.
        if (routines == null) {
            return null;
        }

        for (int i = 0; i < routines.length; i++) {
            if (routines[i].getParameterCount() == argumentCount) {
                return routines[i];
            }
        }

        return null;
    }

    /**
     * Compiles GET DIAGNOSTICS, which the engine does not support, or GET with a value: GET
     * value reads the value and returns it as a result.
     */
    public Statement compileGetStatement(RangeVariable[] outerRanges) {

        readThis(Tokens.GET);

        // GET DIAGNOSTICS is rejected at once with an unsupported-feature error; any other token
        // starts the value expression.
        if (token.tokenType == Tokens.DIAGNOSTICS) {
            throw unsupportedFeature("GET DIAGNOSTICS");
        }

        Expression expression = XreadValueExpression();

        resolveOuterReferencesAndTypes(outerRanges, expression);

        return new StatementProcedure(session, expression, compileContext);
    }

    /**
     * Compiles PUT [INTO] collection [(columns)] VALUES (...) | query: adds the values to the
     * collection as INSERT adds them to its table.
     */
    public Statement compilePutStatement(RangeVariable[] outerRanges) {

        readThis(Tokens.PUT);
        // INTO is optional and is consumed when present.
        readIfThis(Tokens.INTO);

        SchemaObject object = readSchemaObjectName(SchemaObject.COLLECTION);

        // Any object that is not a Collection, including none at all, raises a DataspaceException
        // naming the last name read.
        if (!(object instanceof Collection)) {
            throw new DataspaceException("Collection '" + lastReadName + "' does not exist.");
        }

        Table table = ((Collection) object).getBaseTable();

        // The collection's own name is recorded in compileContext before the insert is compiled
        // against its base table.
        compileContext.addSchemaObjectName(object.getObjectName());

        return compileInsertTail(table, outerRanges);
    }

    /**
     * Compiles EXEC IMMEDIATE text [, argument ...]: the text, a value, is compiled and run
     * when the statement runs, with the arguments as its parameters.
     */
    public Statement compileExecImmediate(RplScript routine, StatementCompound context) {

        // The position is taken before IMMEDIATE so that getLastPart(start) covers the whole text
        // from IMMEDIATE on.
        int start = getPosition();

        readThis(Tokens.IMMEDIATE);

        // The list may be wrapped in brackets, and a closing bracket is then required after the
        // last item.
        boolean          bracket     = readIfThis(Tokens.OPENBRACKET);
        List<Expression> expressions = new ArrayList<>();

        while (true) {
            Expression e = XreadValueExpression();

            // Inside a routine the items are resolved against the routine and its compound
            // context; otherwise against the session variables range.
            if (routine != null) {
                resolveOuterReferencesAndTypes(routine, context, e);
            } else {
                resolveOuterReferencesAndTypes(session.sessionContext.sessionVariablesRange, e);
            }

            expressions.add(e);

            // COMMA and USING both separate items, so "s USING a, b" and "s, a, b" give the same
            // three expressions.
            if (!readIfThis(Tokens.COMMA) && !readIfThis(Tokens.USING)) {
                break;
            }
        }

        if (bracket) {
            readThis(Tokens.CLOSEBRACKET);
        }

        // The saved text is prefixed with "EXEC " and kept with the expressions in one
        // ExecImmediateExpression, the single argument of the StatementCommand of type 43.
        String sql = "EXEC " + getLastPart(start);

        return new StatementCommand(43, new Object[] {
            new ExecImmediateExpression(expressions, sql)
        });
    }
}
