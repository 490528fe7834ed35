/*
 * Turns DSL calls on snapshot collections and on snapshot-table columns into expression trees, and
 * offers completions when the parser runs in completion mode. The public readMethod overloads
 * handle the first path element and then hand off to a private loop that reads chained calls. On a
 * Snapshot parent, relation methods such as summarize, where, select, orderBy, insert and the join
 * variants have their own readers. Other names are read as RPL or plain Java calls. Most readers
 * set a method name, a data type and often a metaResultObject, usually an empty table whose
 * columns drive completion and name checks for the next call in the chain. Tables read as join or
 * insert arguments go into dependedSnapshotCollections, the set handed to every
 * SnapshotCallExpression this instance builds.
 */
package com.alvitra.ds.parser;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceCompleteException;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.parser.completion.MethodCompleter;
import com.alvitra.ds.parser.completion.RPLMethodCompleter;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.parser.expression.ExpressionColumn;
import com.alvitra.ds.parser.expression.ExpressionOp;
import com.alvitra.ds.parser.expression.ExpressionValue;
import com.alvitra.ds.parser.expression.ReferenceExpression;
import com.alvitra.ds.parser.expression.SnapshotCallExpression;
import com.alvitra.ds.schema.collection.tspace.table.SnapshotCollection;
import com.alvitra.ds.schema.table.SnapshotDataspaceTable;
import com.alvitra.ds.stable.aggregate.AggregateFunction;
import com.alvitra.ds.stable.aggregate.AggregateFunctionPair;
import com.alvitra.ds.stable.aggregate.AggregateFunctions;
import com.alvitra.ds.stable.aggregate.Summarizer;
import com.alvitra.ds.stable.columns.CategoryStringColumn;
import com.alvitra.ds.stable.columns.Column;
import com.alvitra.ds.stable.columns.DecimalColumn;
import com.alvitra.ds.stable.columns.StringColumn;
import com.alvitra.ds.stable.rplmethod.ColumnOperation;
import com.alvitra.ds.stable.rplmethod.IsMethod;
import com.alvitra.ds.stable.rplmethod.RPLMethodsCache;
import com.alvitra.ds.stable.rplmethod.SnapshotRPLMethodsCache;
import com.alvitra.ds.stable.table.Snapshot;
import com.alvitra.ds.stable.table.SnapshotJoiner;
import com.alvitra.ds.stable.table.SnapshotSlice;
import com.alvitra.ds.stable.table.SnapshotTable;
import com.alvitra.ds.stable.utils.ContinuousSelection;
import com.alvitra.ds.stable.utils.Order;
import com.alvitra.ds.stable.utils.Selection;
import com.alvitra.ds.types.OtherType;
import com.alvitra.ds.types.OtherTypeWrapper;
import com.alvitra.ds.types.Type;
import com.alvitra.ds.types.Types;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.lib.utils.Pair;
import com.alvitra.sef.dataspace.DataspaceManager;
import com.alvitra.sef.evtrigger.function.TriggerFunctionParserContextImpl;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.PrefixCompleter;
import com.alvitra.slex.lang.completion.SuggestionGroup;
import com.alvitra.slex.lang.completion.SyntaxSuggestion;
import com.alvitra.slex.lang.completion.TypedParameterSuggestion;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Methods for DSL syntax elements related to calls to Snapshot collection objects.
 */
public class ParserSnapshotCollectionCall {

    /**
     * Supplies the current token, the session and the completion helpers. Every reader below
     * advances this shared token stream, so the order of the read calls matters.
     */
    private ParserCommand parser;

    Set<SnapshotCollection> dependedSnapshotCollections = new HashSet<>();

    public ParserSnapshotCollectionCall(ParserCommand parserCommand) {
        this.parser = parserCommand;
    }


    /**
     * In completion mode, when this path is the one being completed, the SnapshotTable RPL methods
     * matching the prefix are added and parsing stops by exception. A one-element path followed by
     * a bracket becomes the first method name; any other path yields only the wrapped table.
     */
    public Expression readMethod(SnapshotCollection collection, List<String> spath) {
        if (parser.isCompleteMode() && parser.isSpathForCompletion(spath)) {
            parser.addCompletion(new RPLMethodCompleter(new SnapshotRPLMethodsCache(), SnapshotTable.class).complete(parser.getPrefixFromSpath(spath)));
            throw new DataspaceCompleteException();
        }
        // Example: spath ["where"] with isNextCharacterOpenBracket true reads "where" as the
        // method. A path of two elements skips this branch.
        if (spath != null && spath.size() == 1 && parser.isNextCharacterOpenBracket()) {
            parser.read();
            // the single path element is the first method name
            return readMethod(collection, spath.get(0));
        }
        // A null method name makes the private overload return the table value without reading any
        // call.
        parser.read();
        return readMethod(collection, (String) null);
    }

    /**
     * Same flow as the collection overload, but for a column expression whose value is a
     * SnapshotTable. Without a following method, the column expression itself is returned.
     */
    public Expression readMethod(ExpressionColumn snapshotTableColumnExpression, List<String> spath) {
        if (parser.isCompleteMode() && parser.isSpathForCompletion(spath)) {
            parser.addCompletion(new RPLMethodCompleter(new SnapshotRPLMethodsCache(), SnapshotTable.class).complete(parser.getPrefixFromSpath(spath)));
            throw new DataspaceCompleteException();
        }
        try {
            // Evaluates the column now, so the real table can serve as metadata for completion and
            // column checks. If evaluation throws, metaResultObject is left untouched.
            snapshotTableColumnExpression.metaResultObject = OtherTypeWrapper.unwrap(snapshotTableColumnExpression.getValue(parser.session));
        } catch (Exception e) {
            // the metadata object is optional
        }
        if (snapshotTableColumnExpression.metaResultObject == null) {
            snapshotTableColumnExpression.dataType = new OtherType(SnapshotTable.class.getSimpleName(), SnapshotTable.class);
        }
        if (spath != null && spath.size() == 1 && parser.isNextCharacterOpenBracket()) {
            parser.read();
            // the single path element is the first method name
            return readMethod(snapshotTableColumnExpression, spath.get(0));
        }
        // just column expression without method suffix
        parser.read();
        return snapshotTableColumnExpression;
    }

    private Expression readMethod(SnapshotCollection collection, String methodName) {
        // The cast requires the collection's base table to be a SnapshotDataspaceTable. The
        // wrapped STable is both the root of the call chain and a separate argument to the
        // SnapshotCallExpression.
        ExpressionValue tableValue = wrapExpressionValue(((SnapshotDataspaceTable) collection.getBaseTable()).getSTable());
        Expression expression = null;
        if (methodName != null) {
            expression = readMethod(tableValue, methodName);
        } else {
            expression = tableValue;
        }
        return new SnapshotCallExpression(expression, tableValue, collection, dependedSnapshotCollections);
    }

    /**
     * Each pass resolves the parent's class, reads one call on it, and loops while token type 1015
     * follows, using the new call as the next parent. For example, t.where(...).select(...) makes
     * two passes and returns the select node, whose first node is the where node.
     */
    private Expression readMethod(Expression parentExpression , String methodName) {
        // chained method calls are read in a loop
        while (true) {
            // Object.class stands for an unknown parent type; readSimpleRPLMethodOn then skips its
            // name check.
            Class<?> parentClass = Object.class;
            Object parentObject = null;
            // Class lookup order: a constant's actual value, then the parent's metaResultObject,
            // then its declared data type.
            if (parentExpression instanceof ExpressionValue) {
                parentObject = (((ExpressionValue) parentExpression).valueData);
                if (parentObject != null) {
                    parentClass = parentObject.getClass();
                }
            } else if (parentExpression.metaResultObject != null) {
                parentObject = parentExpression.metaResultObject;
                if (parentObject != null) {
                    parentClass = parentObject.getClass();
                }
            }
            else if (parentExpression.dataType != null) {
                parentClass = (Class) parentExpression.dataType.getInternalClass(parser.session);
            }
            // Only the first pass gets its name from the caller; later passes take it from the
            // current token after method completion.
            if (methodName == null) {
                completeMethods(parentClass);
                methodName = parser.token.tokenString;
                parser.read();
            }

            Expression expression;
            // parentObject may be null here when the class came from the data type; the relation
            // readers then skip column checks and column completion. A null result from
            // readOnRelation means the name is not a relation method, so it is read as an RPL
            // method declared on the class itself.
            if (Snapshot.class.isAssignableFrom(parentClass)) {
                expression = readOnRelation((Snapshot) parentObject, parentExpression, methodName);
                if (expression == null) {
                    expression = readSimpleRPLMethodOn(parentClass, parentExpression, methodName, false, null);
                }
            } else {
                expression = readSimpleMethodOn(parentExpression, methodName, null);
            }
            // Once a child call is built, the parent drops its metadata, so only the newest
            // expression in the chain carries it.
            parentExpression.metaResultObject = null;
            // Any token other than 1015 ends the chain and is left unread for the caller.
            if (parser.token.tokenType != 1015)
                return expression;
            parser.read();
            methodName = null;
            parentExpression = expression;
        }
    }

    /**
     * When the RPL cache knows methods for the class, only those are offered. Otherwise plain Java
     * methods are offered as well. The completer is set to throw, so parsing stops here in
     * completion mode.
     */
    private void completeMethods(Class<?> parentClass) {
        if (parser.isCompleteMode()) {
            SnapshotRPLMethodsCache cache = new SnapshotRPLMethodsCache();
            if (cache.listMethods(parentClass).size() > 0) {
                parser.newPrefixDataspaceCompleter()
                        .completers(new RPLMethodCompleter(cache, parentClass))
                        .withRead(false).spaceFirst(false).throwException(true)
                        .complete();
            } else {
                parser.newPrefixDataspaceCompleter()
                        .completers(
                                new RPLMethodCompleter(cache, parentClass),
                                new MethodCompleter(parentClass, new TriggerFunctionParserContextImpl(DataspaceManager.getContext()), false)
                        )
                        .withRead(false).spaceFirst(false).throwException(true)
                        .complete();
            }
        }
    }

    /**
     * The RPL methods named methodName are looked up, with or without inherited ones. An unknown
     * name is an error, except when the parent type is Object. The arguments are then read as a
     * plain call, and the candidates are narrowed by argument count or varargs.
     */
    private ExpressionOp readSimpleRPLMethodOn(Class<?> parentClass, Expression parentExpression, String methodName, boolean includeInheritedMethods, Supplier<Expression> argumentReader) {
        List<RPLMethodsCache.RPLMethodInfo> methods = includeInheritedMethods ?
                new SnapshotRPLMethodsCache().lookupMethodWithInherited(parentClass, methodName) :
                new SnapshotRPLMethodsCache().lookupMethod(parentClass, methodName);
        if (parentClass != Object.class && methods.size() == 0) {
            throw new DataspaceException("Invalid method name '" + methodName + "'.");
        }
        // Read as simple Java method
        ExpressionOp expression = readSimpleMethodOn(parentExpression, methodName, argumentReader);
        // But check is it not RPL method, and continue as RPL method, if args count matches
        if (methods.size() > 0) {
            // Example: if the lookup finds overloads with 1 and 2 parameters and the call passed 1
            // argument, only the first stays. Varargs methods always stay.
            methods = methods.stream()
                    .filter(method -> method.method().getParameterCount() == expression.getParameters().size() || method.method().isVarArgs())
                    .collect(Collectors.toList());
            if (methods.size() == 0) {
                throw new DataspaceException("Method '" + methodName + "' arguments count mismatch.");
            }
            // When several candidates remain, the first in lookup order sets the result type. With
            // no RPL candidates, the type set by ExpressionOp stands.
            expression.dataType = Types.getParameterSQLType(parser.session, methods.get(0).method().getReturnType());
        }
        return expression;
    }

    /**
     * Needs token 786, then reads arguments split by token 774 until token 772. With a non-null
     * argumentReader, each argument is parsed by the reader instead of the general expression
     * reader. If 772 comes first, the argument list is empty. A delimiter just before 772 ends the
     * loop without adding an argument.
     */
    private ExpressionOp readSimpleMethodOn(Expression parentExpression, String methodName, Supplier<Expression> argumentReader) {
        parser.readThis(786);
        List<Expression> arguments = new ArrayList<>();
        while (parser.token.tokenType != 772) {
            // read up to all common value operations
            arguments.add(argumentReader == null ? parser.XreadAllTypesCommonValueExpression(false) : argumentReader.get());
            if (parser.token.tokenType == 774) {
                // skip delimiter
                parser.read();
            } else if (parser.token.tokenType == 772) {
                // next
                break;
            } else {
                throw parser.unexpectedToken();
            }
        }
        // The closing token is consumed before the node is built. The method name is attached
        // after construction.
        parser.readThis(772);
        ExpressionOp expression = new ExpressionOp(parentExpression, arguments);
        expression.setMethodName(methodName);
        return expression;
    }

    /**
     * Returns null for any name outside the switch, which tells the caller to fall back to RPL
     * lookup. sortOn and orderBy share one reader, and the four join names share readJoin, which
     * keeps the name given.
     */
    private Expression readOnRelation(Snapshot parentObject, Expression parentExpression, String methodName) {
        Expression expression = null;

        switch (methodName) {
            case Methods.SUMMARIZE:
                expression = readSummarize(parentObject, parentExpression);
                break;
            case Methods.WHERE:
                expression = readWhere(parentObject, parentExpression);
                break;
            case Methods.DELETE_WHERE:
                expression = readDeleteWhere(parentObject, parentExpression);
                break;
            case Methods.SELECT:
                expression = readSelect(parentObject, parentExpression);
                break;
            case Methods.SORT_ON:
            case Methods.ORDER_BY:
                expression = readOrderBy(parentObject, parentExpression);
                break;
            case Methods.INSERT:
                expression = readInsert(parentObject, parentExpression);
                break;
            case Methods.JOIN:
            case Methods.JOIN_LEFT:
            case Methods.JOIN_RIGHT:
            case Methods.JOIN_FULL:
                expression = readJoin(parentObject, parentExpression, methodName);
                break;
            default:
                break;
        }
        return expression;
    }

    /**
     * Reads summarize(fn(col) [as name], ...), an optional .where(...), then a required .by(col,
     * ...). The result is a "by" node whose first node is the "summarize" node, and the aggregate
     * pairs and by-columns are stored as constant arguments.
     */
    private Expression readSummarize(Snapshot parentTable, Expression parentExpression) {
        List<AggregateFunctionPair> functionPairs = new ArrayList<>();
        List<String> byColumnNames = new ArrayList<>();

        parser.readThisTokenOrComplete(786, true, true);
        while (true) {
            completeAggregateFunction();

            // The current token must name a public static AggregateFunction field, or
            // createAggregateFunction throws.
            AggregateFunction function = createAggregateFunction(parser.token.tokenString);
            parser.read();

            parser.readThisTokenOrComplete(786, true, true);

            if (parentTable != null) {
                // Completion offers only the columns this aggregate reports as compatible with
                // their type. The name is then looked up in the parent table, and the result is
                // discarded.
                completeColumn(parentTable, c -> function.isCompatibleWith(c.type()), true);
                parentTable.column(parser.token.tokenString);
            }
            // Binds the function to the column name; an alias read below replaces the pair.
            AggregateFunctionPair functionPair = function.on(parser.token.tokenString);
            parser.read();

            parser.readThisTokenOrComplete(772, true, true);

            parser.completeSimpleTree("as");
            // An alias must follow token 10 and must not be empty.
            if (parser.token.tokenType == 10) {
                parser.read();
                if (parser.token.tokenString == null || parser.token.tokenString.length() == 0) {
                    throw new DataspaceException("Column AS name should be not empty.");
                }
                functionPair = functionPair.as(parser.token.tokenString);
                parser.read();
            }

            functionPairs.add(functionPair);
            parser.completeSimpleTree(",", ")");
            if (parser.token.tokenType == 774) {
                parser.read();
            } else if (parser.token.tokenType == 772) {
                break;
            } else {
                throw parser.unexpectedToken();
            }
        }
        if (parser.token.tokenType == 772) {
            // OK
            parser.readThisTokenOrComplete(772, true, true);
        } else {
            // unexpected
            throw parser.unexpectedToken();
        }
        // Each pair becomes a constant argument typed by its class, or by its SQL type where one
        // is mapped.
        ExpressionOp expression = new ExpressionOp(parentExpression, functionPairs.stream().map(p -> wrapExpressionValue(p)).collect(Collectors.toList()));
        expression.setMethodName(Methods.SUMMARIZE);
        expression.dataType = new OtherType(Summarizer.class.getName(), Summarizer.class);
        parser.completeSimpleTree(".by(", ".where(");
        // A chained call is required after summarize. Completion offers the Summarizer RPL
        // methods.
        parser.readThisTokenOrComplete(1015, true, true);

        if (parser.isCompleteMode()) {
            parser.newPrefixDataspaceCompleter()
                    .completers(new RPLMethodCompleter(new SnapshotRPLMethodsCache(), Summarizer.class))
                    .withRead(false).spaceFirst(false).throwException(true)
                    .complete();
        }
        // For token 316, a where clause on the same parent is read. Its node replaces the
        // summarize node's first node, which was the original parent, so the aggregation runs over
        // the filtered slice.
        if (parser.token.tokenType == 316) {
            parser.readThisTokenOrComplete(316, true, true);
            Expression whereExpression = readWhere(parentTable, parentExpression);
            expression.dataType = new OtherType(SnapshotTable.class.getName(), SnapshotSlice.class);
            parser.completeSimpleTree(".by(");
            parser.readThis(1015);
            expression.nodes[0] = whereExpression;
        }
        // The by call is mandatory. Both tokens must be present, or completion is offered for
        // them.
        parser.readThisTokenOrComplete(24, true, true);
        parser.readThisTokenOrComplete(786, true, true);
        // Column names are checked against the parent table when one is known. An empty by-list
        // passes, because the loop starts at 772.
        while (parser.token.tokenType != 772) {

            if (parentTable != null) {
                completeColumn(parentTable, c -> true, true);
                parentTable.column(parser.token.tokenString);
            }
            byColumnNames.add(parser.token.tokenString);
            parser.read();

            parser.completeSimpleTree(",", ")");
            if (parser.token.tokenType == 774) {
                parser.read();
            } else if (parser.token.tokenType == 772) {
                break;
            } else {
                throw parser.unexpectedToken();
            }
        }
        parser.readThisTokenOrComplete(772, true, true);
        expression = new ExpressionOp(expression, byColumnNames.stream().map(p -> wrapExpressionValue(p)).collect(Collectors.toList()));
        expression.setMethodName("by");
        expression.dataType = new OtherType(SnapshotTable.class.getName(), SnapshotTable.class);

        // The metadata table lists the aggregate columns first, as empty copies renamed to asName,
        // then the by-columns as empty copies. Any failure is logged, and the metadata stays null.
        if (parentTable != null) {
            expression.metaResultObject = null;
            try {
                SnapshotTable resultMetaTable = SnapshotTable.create("resultMetaTable");
                for (AggregateFunctionPair functionPair : functionPairs) {
                    Column column = parentTable.column(functionPair.getColumnName());
                    column = column.emptyCopy();
                    column.setName(functionPair.asName());
                    resultMetaTable.addColumn(column);
                }
                for (String byColumn : byColumnNames) {
                    Column column = parentTable.column(byColumn);
                    column = column.emptyCopy();
                    resultMetaTable.addColumn(column);
                }
                expression.metaResultObject = resultMetaTable;
            } catch (Exception exception) {
                Trace.logException(this, exception, true);
            }
        }
        return expression;
    }

    /**
     * Reads select(col[.op(...)]... [as alias], ...). Each item is a column(name) node, optionally
     * followed by operation calls, and aliases wrap the item in a further call. The select node's
     * metadata is a table built from each item's type and final name.
     */
    private Expression readSelect(Snapshot parentTable, Expression parentExpression) {
        List<Expression> columnExpressions = new ArrayList<>();
        List<String> columnNames = new ArrayList<>();
        List<String> columnAliases = new ArrayList<>();

        parser.readThisTokenOrComplete(786, true, true);
        while (true) {
            // A one-element array works as an out-parameter that reports how many operations the
            // item chained.
            int[] methodsCount = new int[]{0};
            ExpressionOp expression = readColumnOperationExpression(parentTable, parentExpression, columnNames, methodsCount);

            parser.completeSimpleTree("as");
            String alias = null;
            if (parser.token.tokenType == 10) {
                parser.read();
                alias = parser.token.tokenString;
                if (alias == null || alias.length() == 0) {
                    throw new DataspaceException("Column alias name should be not empty.");
                }
                if (methodsCount[0] > 0) {
                    // setName for expression
                    Type type = expression.dataType;
                    expression = new ExpressionOp(expression, Arrays.asList(new Expression[]{wrapExpressionValue(alias)}));
                    expression.setMethodName("setName");
                    expression.dataType = type;
                } else {
                    // withName for column
                    Type type = expression.dataType;
                    expression = new ExpressionOp(expression, Arrays.asList(new Expression[]{wrapExpressionValue(alias)}));
                    expression.setMethodName("withName");
                    expression.dataType = type;
                }
                parser.read();
            }
            columnAliases.add(alias);
            columnExpressions.add(expression);

            parser.completeSimpleTree(",", ")");
            if (parser.token.tokenType == 774) {
                parser.read();
            } else if (parser.token.tokenType == 772) {
                break;
            } else {
                throw parser.unexpectedToken();
            }
        }
        if (parser.token.tokenType == 772) {
            // OK
            parser.readThisTokenOrComplete(772, true, true);
        } else {
            // unexpected
            throw parser.unexpectedToken();
        }

        ExpressionOp expression = new ExpressionOp(parentExpression, columnExpressions);
        expression.setMethodName(Methods.SELECT);
        expression.dataType = new OtherType(SnapshotTable.class.getName(), SnapshotTable.class);
        // If any column cannot be created, the exception is swallowed and the select node keeps no
        // metadata.
        expression.metaResultObject = null;
        try {
            SnapshotTable resultMetaTable = SnapshotTable.create("resultMetaTable");
            for (int i = 0; i < columnExpressions.size(); i++) {
                Type type = columnExpressions.get(i).dataType;
                String name = columnAliases.get(i);
                if (name == null) {
                    name = columnNames.get(i);
                }
                Column column = createColumnByType(type, name);
                resultMetaTable.addColumn(column);
            }
            expression.metaResultObject = resultMetaTable;
        } catch (Exception ignore) {
        }
        // reset the column expression types to plain Column
        columnExpressions.forEach(e -> e.dataType = new OtherType(Column.class.getSimpleName(), Column.class));

        return expression;
    }

    /**
     * The column class comes from the Type's internal class, and CategoryStringColumn is built as
     * StringColumn. DecimalColumn subclasses are made through a static create(String, int) with 2
     * as the second argument. Other classes use create(String). Reflection failures reach the
     * caller.
     */
    private Column createColumnByType(Type type, String name) throws InvocationTargetException, IllegalAccessException {
        Class<?> columnClass = (Class<?>) type.getInternalClass(parser.session);
        if (columnClass == CategoryStringColumn.class) {
            columnClass = StringColumn.class;
        }
        if (!Column.class.isAssignableFrom(columnClass)) {
            throw new DataspaceException("Column type is unknown.");
        }
        if (DecimalColumn.class.isAssignableFrom(columnClass)) {
            Method createMethod = ClassUtils.getStaticMethod(columnClass, "create", new Class[]{String.class, int.class});
            createMethod.setAccessible(true);
            return (Column) createMethod.invoke(null, name, 2);
        } else {
            Method createMethod = ClassUtils.getStaticMethod(columnClass, "create", new Class[]{String.class});
            createMethod.setAccessible(true);
            return (Column) createMethod.invoke(null, name);
        }
    }

    /**
     * Reads a column name, then any operations annotated with ColumnOperation chained by token
     * 1015. The column instance is rebuilt after each step so the next lookup uses the type the
     * previous step returned.
     */
    private ExpressionOp readColumnOperationExpression(Snapshot parentTable, Expression parentExpression, List<String> columnNames, int[] methodsCount) {
        Column column = null;
        if (parentTable != null) {
            completeColumn(parentTable, c -> true, true);
            column = parentTable.column(parser.token.tokenString);
        }

        String columnName = parser.token.tokenString;
        if (columnName == null || columnName.length() == 0) {
            throw new DataspaceException("Empty column name is specified");
        }
        ExpressionOp expression = buildColumnMethodExpression(parentExpression, column, columnName);
        // Nested arguments pass null, so their names never enter the select's name list.
        if (columnNames != null) {
            columnNames.add(columnName);
        }
        parser.read();

        parser.completeSimpleTree(".", "as");
        // column = column.<operation>.<operation>....
        methodsCount[0] = 0;
        while (parser.token.tokenType == 1015) {
            parser.readThisTokenOrComplete(1015, true, true);

            // Inside an argument, a non-empty token with a known table is read as another column
            // expression, as in a.plus(b). If that attempt throws, the argument is read as a
            // general expression instead.
            Supplier<Expression> argumentReader = () -> {
                try {
                    if (parentTable != null) {
                        completeColumn(parentTable, c -> true, false);
                        String columnArgumentName = parser.token.tokenString;
                        if (columnArgumentName != null && columnArgumentName.length() > 0) {
                            // this is column name: table.select(a.plus(b))
                            parentTable.column(parser.token.tokenString);
                            return readColumnOperationExpression(parentTable, parentExpression, null, new int[]{0});
                        }
                    }
                } catch (Exception ignore) {
                    // could continue reading expression
                }
                return parser.XreadAllTypesCommonValueExpression(false);
            };
            expression = readMethodOnColumn(column, expression, ColumnOperation.class, argumentReader);

            // Example: after a step returning a decimal type, column becomes a fresh DecimalColumn
            // with the same name. If creation fails, column becomes null, and later steps look up
            // inherited Column methods instead.
            if (column != null) {
                // update column type for correct name, expression type and next operation lookup if needed
                try {
                    column = createColumnByType(expression.dataType, column.name());
                } catch (Exception ignore) {
                    column = null;
                }
            }
            methodsCount[0]++;
        }
        return expression;
    }

    /**
     * The name/order pairs are split into two parallel arrays passed as constants. The metadata is
     * an empty copy of the parent, since ordering keeps the same columns.
     */
    private Expression readOrderBy(Snapshot parentTable, Expression parentExpression) {
        List<Pair<String, Order>> columns = readColumnNamesWithOrder(parentTable);
        String[] columnNames = columns.stream().map(p -> p.first).collect(Collectors.toList()).toArray(new String[0]);
        Order[] columnOrder = columns.stream().map(p -> p.second).collect(Collectors.toList()).toArray(new Order[0]);
        ExpressionOp expression = new ExpressionOp(parentExpression, Arrays.asList(new Expression[]{wrapExpressionValue(columnNames), wrapExpressionValue(columnOrder)}));
        expression.setMethodName(Methods.ORDER_BY);
        expression.dataType = new OtherType(SnapshotTable.class.getName(), SnapshotTable.class);
        if (parentTable != null) {
            expression.metaResultObject = parentTable.emptyCopy();
        }
        return expression;
    }

    /**
     * Reads one or more table expressions split by token 774 until 772, then requires the on call
     * through tokens 1015 and 194 with a list of column names. The result is an "on" node over the
     * join node.
     */
    private Expression readJoin(Snapshot parentTable, Expression parentExpression, String methodName) {
        List<Snapshot> tableModels = new ArrayList<>();
        List<Expression> tableExpressions = new ArrayList<>();
        parser.readThis(786);
        while (true) {
            Expression tableExpression = parser.XreadAllTypesCommonValueExpression(false);
            // Only arguments that carry Snapshot metadata feed the result table shape. The others
            // are still joined.
            if (tableExpression.metaResultObject instanceof Snapshot) {
                tableModels.add((Snapshot) tableExpression.metaResultObject);
            }
            tableExpressions.add(tableExpression);
            if (tableExpression instanceof SnapshotCallExpression) {
                // Adds the nested call's own dependencies too, so dependencies carry through
                // chains of snapshot calls.
                dependedSnapshotCollections.add(((SnapshotCallExpression) tableExpression).getSnapshotCollection());
                dependedSnapshotCollections.addAll(((SnapshotCallExpression) tableExpression).getDependedSnapshotCollection());
            }
            if (parser.token.tokenType == 772) {
                parser.readThis(772);
                ExpressionOp joinExpression = new ExpressionOp(parentExpression, tableExpressions);
                joinExpression.setMethodName(methodName);
                joinExpression.dataType = new OtherType(SnapshotJoiner.class.getName(), SnapshotJoiner.class);

                parser.completeSimpleTree(".on(");
                parser.readThisTokenOrComplete(1015, true, true);
                parser.readThisTokenOrComplete(194, true, true);

                List<String> columnNames = readColumnNames(parentTable);
                ExpressionOp expression = new ExpressionOp(joinExpression, 
                        columnNames.stream().map(n -> wrapExpressionValue(n)).collect(Collectors.toList()));
                expression.setMethodName("on");
                expression.dataType = new OtherType(SnapshotTable.class.getName(), SnapshotTable.class);
                if (parentTable != null) {
                    // The result metadata comes from SnapshotJoiner using the parent, the
                    // collected models and the on-column names.
                    expression.metaResultObject = SnapshotJoiner.createResultTable(parentTable, tableModels, false, columnNames);
                }
                return expression;
            } else {
                parser.completeSimpleTree(",", ")");
                parser.readThis(774);
            }
        }
    }

    /**
     * Reads exactly one table expression in the brackets and records its dependencies like
     * readJoin. The insert node is typed SQL_NUMERIC.
     */
    private Expression readInsert(Snapshot parentTable, Expression parentExpression) {
        List<String> dropColumnNames = new ArrayList<>();
        parser.readThis(786);
        Expression tableExpression = parser.XreadAllTypesCommonValueExpression(false);
        if (tableExpression instanceof SnapshotCallExpression) {
            dependedSnapshotCollections.add(((SnapshotCallExpression) tableExpression).getSnapshotCollection());
            dependedSnapshotCollections.addAll(((SnapshotCallExpression) tableExpression).getDependedSnapshotCollection());
        }
        parser.readThis(772);
        ExpressionOp insertExpression = new ExpressionOp(parentExpression, Arrays.asList(new Expression[]{tableExpression}));
        insertExpression.setMethodName(Methods.INSERT);
        insertExpression.dataType = Type.SQL_NUMERIC;
        return insertExpression;
    }

    /**
     * At least one name is required, because a name is read before any delimiter check.
     */
    private List<String> readColumnNames(Snapshot parentTable) {
        List<String> columnNames = new ArrayList<>();
        parser.readThisTokenOrComplete(786, true, true);
        while (true) {
            columnNames.add(readColumnName(parentTable));
            parser.completeSimpleTree(",", ")");
            if (parser.token.tokenType == 774) {
                parser.read();
            } else if (parser.token.tokenType == 772) {
                break;
            } else {
                throw parser.unexpectedToken();
            }
        }
        if (parser.token.tokenType == 772) {
            // OK
            parser.readThisTokenOrComplete(772, true, true);
        } else {
            // unexpected
            throw parser.unexpectedToken();
        }
        return columnNames;
    }

    /**
     * Each name defaults to ASC. Token 338 sets ASC and token 389 sets DESC, and both are
     * consumed. Example: a name followed by 389, then a bare name, gives [(first, DESC), (second,
     * ASC)].
     */
    private List<Pair<String, Order>> readColumnNamesWithOrder(Snapshot parentTable) {
        List<Pair<String, Order>> columns = new ArrayList<>();
        parser.readThisTokenOrComplete(786, true, true);
        while (true) {
            String columnName = readColumnName(parentTable);
            Order order = Order.ASC;
            parser.completeSimpleTree("asc", "desc", ",", ")");
            if (parser.token.tokenType == 338) {
                order = Order.ASC;
                parser.read();
            } else if (parser.token.tokenType == 389) {
                order = Order.DESC;
                parser.read();
            }
            columns.add(new Pair<>(columnName, order));

            parser.completeSimpleTree(",", ")");
            if (parser.token.tokenType == 774) {
                parser.read();
            } else if (parser.token.tokenType == 772) {
                break;
            } else {
                throw parser.unexpectedToken();
            }
        }
        if (parser.token.tokenType == 772) {
            // OK
            parser.readThisTokenOrComplete(772, true, true);
        } else {
            // unexpected
            throw parser.unexpectedToken();
        }
        return columns;
    }

    /**
     * With a known table the name is completed and looked up first. In every case an empty or null
     * name is rejected before the token is consumed.
     */
    private String readColumnName(Snapshot parentTable) {
        if (parentTable != null) {
            completeColumn(parentTable, c -> true, true);

            parentTable.column(parser.token.tokenString);
        }

        String columnName = parser.token.tokenString;
        if (columnName == null || columnName.length() == 0) {
            throw new DataspaceException("Empty column name is specified");
        }
        parser.read();
        return columnName;
    }

    /**
     * A parent that is an ExpressionOp is wrapped in a ReferenceExpression rather than used
     * directly as the column(name) node's parent. A known column gives its concrete class as the
     * node type.
     */
    private ExpressionOp buildColumnMethodExpression(Expression parentExpression, Column column, String columnName) {
        Expression parentExpressionForColumn = parentExpression;
        if (parentExpressionForColumn instanceof ExpressionOp) {
            parentExpressionForColumn = new ReferenceExpression((ExpressionOp) parentExpressionForColumn);
        }
        ExpressionOp expression = new ExpressionOp(parentExpressionForColumn, Arrays.asList(new Expression[]{wrapExpressionValue(columnName)}));
        expression.setMethodName("column");

        if (column != null) {
            expression.dataType = new OtherType(column.getClass().getSimpleName(), column.getClass());
        } else {
            expression.dataType = new OtherType(Column.class.getSimpleName(), Column.class.getClass());
        }
        return expression;
    }

    private void completeColumn(Snapshot table, Function<Column, Boolean> filter, boolean throwException) {
        if (parser.isCompleteMode()) {
            parser.newPrefixDataspaceCompleter()
                    .completers(new PrefixCompleter() {
                        @Override
                        public DSLCompletion complete(String prefix) {
                            List<Column> columns = table.columns().stream()
                                    .filter(f -> NameManager.quoteNameIfNeeded(f.name()).startsWith(prefix) && filter.apply(f))
                                    .collect(Collectors.toList());
                            DSLCompletion completion = DSLCompletion.buildPrefixAndCompletion(prefix, columns.stream().map(f -> NameManager.quoteNameIfNeeded(f.name())).collect(Collectors.toList()));
                            if (completion != null) {
                                for (Column column : columns) {
                                    completion.addSuggestion(new TypedParameterSuggestion(NameManager.quoteNameIfNeeded(column.name()), column.type().name(), SuggestionGroup.COLUMN).setOffset(prefix));
                                }
                                completion.checkAndCompress();
                                completion.moveSingleSuggestionToCompletion();
                            }
                            return completion;
                        }
                    })
                    .withRead(false).spaceFirst(false).throwException(throwException)
                    .complete();
        }
    }

    /**
     * Lists every registered aggregate function matching the prefix, with its syntax shown in
     * brackets as the hint.
     */
    private void completeAggregateFunction() {
        if (parser.isCompleteMode()) {
            parser.newPrefixDataspaceCompleter().completers(new PrefixCompleter() {
                @Override
                public DSLCompletion complete(String prefix) {
                    List<AggregateFunctions.AggregateFunctionInfo> functions = AggregateFunctions.listAggregateFunctions();
                    functions = functions.stream().filter(f -> f.name().startsWith(prefix)).collect(Collectors.toList());
                    DSLCompletion completion = DSLCompletion.buildPrefixAndCompletion(prefix, functions.stream().map(f -> f.name()).collect(Collectors.toList()));
                    if (completion != null) {
                        for (AggregateFunctions.AggregateFunctionInfo function : functions) {
                            completion.addSuggestion(new SyntaxSuggestion(function.name(), "(" + function.syntax() + ")", SuggestionGroup.METHOD).setOffset(prefix));
                        }
                        completion.checkAndCompress();
                        completion.moveSingleSuggestionToCompletion();
                    }
                    return completion;
                }
            }).withRead(false).spaceFirst(false).throwException(true).complete();
        }
    }

    // where(<column conditions>)
    private ExpressionOp readWhere(Snapshot parentTable, Expression parentExpression) {
        // The condition is read between the two bracket tokens; the where node is typed
        // SnapshotSlice.
        parser.readThisTokenOrComplete(786, true, true);
        ExpressionOp expression = readColumnsCondition(parentTable, parentExpression);
        parser.readThisTokenOrComplete(772, true, true);

        ExpressionOp select = new ExpressionOp(parentExpression, Arrays.asList(new Expression[]{expression}));
        select.setMethodName("where");
        select.dataType = new OtherType(SnapshotSlice.class.getName(), SnapshotSlice.class);
        if (parentTable != null) {
            // The metadata is a slice over an empty copy of the parent, built with
            // ContinuousSelection(0), so later calls see the parent's columns.
            select.metaResultObject = new SnapshotSlice(parentTable.emptyCopy(), new ContinuousSelection(0));
        }
        return select;
    }

    // deleteWhere(<column conditions>)
    private ExpressionOp readDeleteWhere(Snapshot parentTable, Expression parentExpression) {
        // Parses conditions the same way as readWhere, but the node is typed SQL_INTEGER and
        // carries no metadata.
        parser.readThisTokenOrComplete(786, true, true);
        ExpressionOp expression = readColumnsCondition(parentTable, parentExpression);
        parser.readThisTokenOrComplete(772, true, true);

        ExpressionOp select = new ExpressionOp(parentExpression, Arrays.asList(new Expression[]{expression}));
        select.setMethodName("deleteWhere");
        select.dataType = Type.SQL_INTEGER;

        return select;
    }

    // column.method(...) conditions joined by and / or / and not, with optional brackets
    private ExpressionOp readColumnsCondition(Snapshot parentTable, Expression parentExpression) {
        // Terms are combined left to right, with no priority between the operators. Example: A
        // tok5 B tok197 C gives or(and(A, B), C). A term is either a bracketed sub-condition, read
        // recursively, or column.method using an IsMethod-annotated method.
        ExpressionOp resultExpression = null;
        int lastOperation = -1;
        while (true) {
            boolean not = false;
            if (parser.token.tokenType == 183) {
                not = true;
                parser.read();
            }
            ExpressionOp expression;
            // The recursive call stops at 772 without consuming it, so the closing token is read
            // here.
            if (parser.token.tokenType == 786) {
                // nested condition in brackets
                parser.read();
                expression = readColumnsCondition(parentTable, parentExpression);
                parser.readThisTokenOrComplete(772, true, true);
            } else {
                String columnName = parser.token.tokenString;
                Column column = null;
                if (parentTable != null) {
                    completeColumn(parentTable, c -> true, true);

                    column = parentTable.column(columnName);
                }
                if (columnName == null || columnName.length() == 0) {
                    throw new DataspaceException("Empty column name is specified.");
                }
                parser.read();

                parser.readThisTokenOrComplete(1015, true, true);
                expression = buildColumnMethodExpression(parentExpression, column, columnName);
                expression = readMethodOnColumn(column, expression, IsMethod.class, null);
            }
            String operationMethodName = null;
            // A negated term after token 5 becomes andNot. lastOperation is reset so the plain and
            // branch below does not overwrite the name. A negated first term or one after 197
            // throws.
            if (not && lastOperation == 5) {
                operationMethodName = "andNot";
                lastOperation = -1;
            } else if (not) {
                // unary NOT and binary OR NOT are not yet supported
                throw new DataspaceException("Unary NOT and binary OR NOT operations are not yet supported.");
            }
            if (lastOperation == 5) {
                operationMethodName = "and";
            } else if (lastOperation == 197) {
                operationMethodName = "or";
            }
            if (operationMethodName != null) {
                resultExpression = new ExpressionOp(resultExpression, Arrays.asList(new Expression[]{expression}));
                resultExpression.setMethodName(operationMethodName);
            } else {
                resultExpression = expression;
            }
            // Every term and every combined node is typed Selection.
            resultExpression.dataType = new OtherType(Selection.class.getName(), Selection.class);

            parser.completeSimpleTree("and", "or", "and not", ")");

            // The operator is stored for the next term. Token 772 ends the loop unread, leaving it
            // for the caller.
            if (parser.token.tokenType == 5 || parser.token.tokenType == 197) {
                lastOperation = parser.token.tokenType;
                parser.read();
            } else if (parser.token.tokenType == 772) {
                break;
            } else {
                throw parser.unexpectedToken();
            }
        }
        return resultExpression;
    }

    /**
     * A known column restricts the lookup to methods declared on its concrete class. With no
     * column, Column methods including inherited ones are used. Completion offers only methods
     * carrying the given annotation.
     */
    private ExpressionOp readMethodOnColumn(Column column, ExpressionOp parentExpression, Class<? extends Annotation> annotationClazz, Supplier<Expression> argumentReader) {
        Class<?> columnClass = column != null ? column.getClass() : Column.class;
        boolean includeInherited = column == null;

        if (parser.isCompleteMode()) {
            parser.newPrefixDataspaceCompleter()
                    .completers(new RPLMethodCompleter(new SnapshotRPLMethodsCache(), columnClass)
                            .includeInherited(includeInherited)
                            .filter(m -> ClassUtils.getAnnotationOnMethod(m.method(), annotationClazz) != null))
                    .withRead(false).spaceFirst(false).throwException(true)
                    .complete();
        }
        String methodName = parser.token.tokenString;
        parser.read();

        return readSimpleRPLMethodOn(columnClass, parentExpression, methodName, includeInherited, argumentReader);
    }

    ExpressionValue wrapExpressionValue(Object value) {
        // A null value is typed as Object.
        return wrapExpressionValue(value, value != null ? value.getClass() : Object.class);
    }

    ExpressionValue wrapExpressionValue(Object value, Class<?> type) {
        // A mapped SQL type is used when one exists. Otherwise an OtherType named after the class
        // is used.
        Type dataType = Types.getParameterSQLType(parser.session, type);
        if (dataType == null) {
            dataType = new OtherType(type.getSimpleName(), type);
        }
        return new ExpressionValue(value, dataType);
    }

    /**
     * Scans the declared fields of AggregateFunctions for a public static field of
     * AggregateFunction type whose name equals the token, and returns its static value. Unknown
     * names throw.
     */
    private AggregateFunction createAggregateFunction(String name) {
        for (Field field : AggregateFunctions.class.getDeclaredFields()) {
            if (field.getName().equals(name) && Modifier.isStatic(field.getModifiers()) && Modifier.isPublic(field.getModifiers()) && AggregateFunction.class.isAssignableFrom(field.getType())) {
                try {
                    field.setAccessible(true);
                    return (AggregateFunction) field.get(null);
                } catch (IllegalAccessException exception) {
                    throw new DataspaceException(exception);
                }
            }
        }
        throw new DataspaceException("Aggregate function '" + name + "' not found.");
    }

    /**
     * The names readOnRelation recognizes. SUMMARIZE, SELECT, ORDER_BY and INSERT also name the
     * nodes built, so a sortOn call yields an orderBy node.
     */
    public interface Methods {
        String INSERT = "insert";
        String SUMMARIZE = "summarize";

        String WHERE = "where";
        String DELETE_WHERE = "deleteWhere";
        String SELECT = "select";
        String SORT_ON = "sortOn";
        String ORDER_BY = "orderBy";
        String JOIN = "join";
        String JOIN_LEFT = "joinLeft";
        String JOIN_RIGHT = "joinRight";
        String JOIN_FULL = "joinFull";
    }

}
