package com.alvitra.ds.parser.statement;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.NameManager;
import org.hsqldb.lib.HashMappedList;
import org.hsqldb.lib.OrderedHashSet;
import com.alvitra.ds.navigator.RowSetNavigator;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.result.ResultMetaData;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.schema.procedure.RplScript;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.OtherTypeWrapper;
import com.alvitra.ds.types.Type;
import com.alvitra.lib.utils.Pair;
import com.alvitra.sdo.excp.LanguageException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A statement of a routine body that holds other statements: a block (BEGIN ... END or
 * { ... }), TRY ... CATCH ... FINALLY, IF and CASE, the loops WHILE, REPEAT, LOOP and FOR (over
 * a cursor, over the elements of a value, or with init, condition and step statements), and
 * SWITCH.
 *
 * The variables declared in the blocks of a routine take consecutive slots of the routine
 * variables of the session context: each is added to the scope variables of the routine, and
 * its slot is its position there. The range variables of a block are those of its enclosing
 * block, or the parameter ranges of the routine, with one range over the scope variables of the
 * routine, so that a variable resolves to its slot.
 *
 * The flow statements (LEAVE, ITERATE, BREAK, CONTINUE, RETURN, ACCEPT) give value results of
 * their type; a block or loop acts on those meant for it and hands the others up. An error
 * result goes to the first handler of the block that handles its SQL state, or to the catch
 * part of a TRY; otherwise it is handed up.
 */
public class StatementCompound extends Statement {

    public static final StatementCompound[] emptyStatementArray = new StatementCompound[]{};

    /** The exceptions being handled on this thread, the innermost first, for RETHROW. */
    private static final ThreadLocal<Deque<Throwable>> handledExceptions =
        ThreadLocal.withInitial(ArrayDeque::new);

    final boolean          isLoop;
    NameManager.ObjectName label;
    boolean                isAtomic;

    /** The statements of the block, or the body of a loop; for IF the conditions and branches. */
    Statement[]         statements = Statement.emptyArray;
    StatementHandler[]  handlers   = StatementHandler.emptyExceptionHandlerArray;
    boolean             hasUndoHandler;

    /** The condition of a WHILE, REPEAT or three-part FOR loop. */
    StatementExpression condition;

    /** The cursor of a FOR loop over a query. */
    StatementQuery loopCursor;

    /** The slots of the variables the columns of the cursor are read into, one per column. */
    int[] cursorSlots;

    /** The init statement and the step statements of a three-part FOR loop. */
    Statement   initStatement;
    Statement[] loopStatements = Statement.emptyArray;

    /** The variable and the value of a FOR (variable : value) loop. */
    NameManager.ObjectName foreachVarName;

    /** The value of a SWITCH, or of a FOR (variable : value) loop. */
    Expression expression;

    /** The cases of a SWITCH. */
    List<Pair<Expression, Statement>> switchStatements;

    /** The catch and finally parts of a TRY, and the variable of the caught exception. */
    Statement[]            catchStatements;
    Statement[]            finallyStatements;
    NameManager.ObjectName exceptionName;

    /** The variables declared in the block, in the order of their declaration. */
    public ColumnSchema[] variables = new ColumnSchema[]{};

    /** The slots of the variables in the routine variables. */
    int[] variableSlots = new int[]{};

    /** The declared cursors. */
    public StatementQuery[] cursors = new StatementQuery[]{};

    /** The range variables the statements of the block resolve names against. */
    public RangeVariable[] rangeVariables;

    /**
     * The collections the statements of the block find by name: its table variables, and the
     * collections added to the session while the block runs.
     */
    public HashMappedList scopeTables = new HashMappedList();

    /** The table variables declared in the block. */
    private final List<Collection> tableVariables = new ArrayList<>();

    /** The transient collections declared in the block, by name. */
    private final Map<String, Collection> transientCollections = new HashMap<>();

    /** The Java types imported in the block: class name by alias. */
    private final Map<String, String> importedTypes = new HashMap<>();

    /** The scope variables when the block belongs to no routine. */
    private HashMappedList localScopeVariables;

    public StatementCompound(int type, NameManager.ObjectName label) {

        super(type, StatementTypes.X_SQL_CONTROL);

        this.label             = label;
        isTransactionStatement = false;
        isLogged               = false;

        switch (type) {

            case StatementTypes.FOR :
            case StatementTypes.LOOP :
            case StatementTypes.WHILE :
            case StatementTypes.REPEAT :
                isLoop = true;
                break;

            case StatementTypes.BEGIN_END :
            case StatementTypes.IF :
            case StatementTypes.TRY_CATCH :
            case StatementTypes.SWITCH :
                isLoop = false;
                break;

            default :
                throw com.alvitra.ds.error.Error.runtimeError(201, "StatementCompound");
        }
    }

    //------------------------------------------------------------------------------------------
    //  building
    //------------------------------------------------------------------------------------------

    public void setAtomic(boolean atomic) {
        this.isAtomic = atomic;
    }

    @Override
    public void setRoot(RplScript routine) {

        super.setRoot(routine);

        rangeVariables = null;
    }

    @Override
    public void setParent(StatementCompound statement) {

        super.setParent(statement);

        rangeVariables = null;
    }

    /**
     * Takes the declarations of the block: variables, table variables, cursors and handlers.
     */
    public void setLocalDeclarations(Object[] declarations) {

        List<StatementHandler> handlerList = new ArrayList<>();
        List<StatementQuery>   cursorList  = new ArrayList<>();

        for (int i = 0; i < declarations.length; i++) {
            Object declaration = declarations[i];

            if (declaration instanceof ColumnSchema) {
                addLocalVariable((ColumnSchema) declaration);
            } else if (declaration instanceof Collection) {
                Collection table = (Collection) declaration;

                scopeTables.add(table.getObjectName().name, table);
                tableVariables.add(table);
            } else if (declaration instanceof StatementHandler) {
                StatementHandler handler = (StatementHandler) declaration;

                handler.setParent(this);
                handlerList.add(handler);

                if (handler.handlerType == StatementHandler.UNDO) {
                    hasUndoHandler = true;
                }
            } else if (declaration instanceof StatementQuery) {
                StatementQuery cursor = (StatementQuery) declaration;

                cursor.setParent(this);
                cursorList.add(cursor);
            }
        }

        handlers = handlerList.toArray(new StatementHandler[0]);
        cursors  = cursorList.toArray(new StatementQuery[0]);

        setTableNames();
    }

    /**
     * Declares a variable of the block. It takes the next slot of the routine variables, or the
     * slot of a variable of the same name declared in another block.
     */
    public void addLocalVariable(ColumnSchema variable) {

        HashMappedList scope = getScopeVariables();
        String         name  = variable.getObjectName().name;

        for (int i = 0; i < variables.length; i++) {
            if (variables[i].getObjectName().name.equals(name)) {
                throw com.alvitra.ds.error.Error.error(5605, name);
            }
        }

        if (!scope.add(name, variable)) {
            scope.put(name, variable);
        }

        if (root != null) {
            root.variableCount = scope.size();
        }

        ColumnSchema[] newVariables = new ColumnSchema[variables.length + 1];
        int[]          newSlots     = new int[variableSlots.length + 1];

        System.arraycopy(variables, 0, newVariables, 0, variables.length);
        System.arraycopy(variableSlots, 0, newSlots, 0, variableSlots.length);

        newVariables[variables.length] = variable;
        newSlots[variableSlots.length] = scope.getIndex(name);
        variables                      = newVariables;
        variableSlots                  = newSlots;
        rangeVariables                 = null;
    }

    /**
     * Declares a transient variable: it belongs to the routine and keeps its value between the
     * calls of the routine. The initial value is set when it is first declared.
     */
    public void addTransientVariable(ColumnSchema variable, Object initialValue) {

        if (root == null) {
            throw com.alvitra.ds.error.Error.runtimeError(201, "StatementCompound");
        }

        String name = variable.getObjectName().name;

        if (root.hasTransientVariable(name)) {
            return;
        }

        root.addTransientVariable(name, variable);
        root.setTransientVariable(root.getNumberOfTransientVariables() - 1, initialValue);
    }

    public void addTransientCollection(Collection collection) {
        transientCollections.put(collection.getObjectName().name, collection);
    }

    /**
     * Whether a transient collection of the name is declared in this block or an enclosing one.
     */
    public boolean hasTransientCollection(String name) {
        return getTransientCollection(name) != null;
    }

    public Collection getTransientCollection(String name) {

        for (StatementCompound block = this; block != null; block = block.parent) {
            Collection collection = block.transientCollections.get(name);

            if (collection != null) {
                return collection;
            }
        }

        return null;
    }

    public void addImportedType(String alias, String className) {
        importedTypes.put(alias, className);
    }

    /**
     * Returns the class name imported under the alias in this block or an enclosing one, or
     * null.
     */
    public String getImportedType(String alias) {

        for (StatementCompound block = this; block != null; block = block.parent) {
            String className = block.importedTypes.get(alias);

            if (className != null) {
                return className;
            }
        }

        return null;
    }

    public void setStatements(Statement[] statements) {

        List<Statement> list = new ArrayList<>();

        for (int i = 0; i < statements.length; i++) {
            if (statements[i] != null) {
                list.add(statements[i]);
            }
        }

        this.statements = list.toArray(new Statement[0]);

        setTableNames();
    }

    public Statement[] getStatements() {
        return statements;
    }

    public void setCondition(StatementExpression condition) {

        this.condition = condition;

        setTableNames();
    }

    public void setExpression(Expression expression) {
        this.expression = expression;
    }

    /**
     * Sets the cursor of a FOR loop over a query. Each column of the query becomes a variable
     * of the loop, named after the column, that the body reads.
     */
    public void setLoopStatement(StatementQuery cursor) {

        loopCursor = cursor;

        ResultMetaData meta = cursor.getResultMetaData();
        int            count = meta.getColumnCount();

        cursorSlots = new int[count];

        for (int i = 0; i < count; i++) {
            String label = meta.columnLabels[i] == null
                           ? NameManager.getAutoNoNameColumnString(i)
                           : meta.columnLabels[i];
            ColumnSchema variable = new ColumnSchema(
                NameManager.newSystemObjectName(label, SchemaObject.VARIABLE),
                meta.columnTypes[i], true, false, null);

            variable.setParameterMode((byte) 2);
            addLocalVariable(variable);

            cursorSlots[i] = variableSlots[variableSlots.length - 1];
        }

        setTableNames();
    }

    public void setInitStat(Statement statement) {

        initStatement = statement;

        setTableNames();
    }

    public void setLoopStatements(Statement[] statements) {

        loopStatements = statements;

        setTableNames();
    }

    public void setForeachVarName(NameManager.ObjectName name) {
        foreachVarName = name;
    }

    public void setSwitchStatements(List<Pair<Expression, Statement>> statements) {

        switchStatements = statements;

        setTableNames();
    }

    public void setExceptionName(NameManager.ObjectName name) {
        exceptionName = name;
    }

    public void setCatchStatements(Statement[] statements) {

        catchStatements = statements;

        setTableNames();
    }

    public void setFinallyStatements(Statement[] statements) {

        finallyStatements = statements;

        setTableNames();
    }

    /**
     * Returns the range variables the statements of the block resolve against: those of the
     * enclosing block or the routine, with the range of the routine variables when the block
     * declares variables.
     */
    @Override
    public RangeVariable[] getRangeVariables() {

        if (rangeVariables == null) {
            setRangeVariables();
        }

        return rangeVariables;
    }

    private void setRangeVariables() {

        RangeVariable[] base;

        if (parent != null) {
            base = parent.getRangeVariables();
        } else if (root != null) {
            base = root.getParameterRangeVariables();
        } else {
            base = RangeVariable.emptyArray;
        }

        if (variables.length == 0) {
            rangeVariables = base;

            return;
        }

        HashMappedList        scope = getScopeVariables();
        List<RangeVariable> list  = new ArrayList<>();

        for (int i = 0; i < base.length; i++) {
            // a trigger leaves the slots of the transition rows it does not use empty
            if (base[i] != null && base[i].rangeType == RangeVariable.VARIABLE_RANGE
                    && base[i].getVariables() == scope) {
                continue;
            }

            list.add(base[i]);
        }

        list.add(new RangeVariable(scope, null, true, RangeVariable.VARIABLE_RANGE));

        rangeVariables = list.toArray(new RangeVariable[0]);
    }

    private HashMappedList getScopeVariables() {

        if (root != null) {
            return root.scopeVariables;
        }

        if (localScopeVariables == null) {
            localScopeVariables = new HashMappedList();
        }

        return localScopeVariables;
    }

    /**
     * Every statement the compound holds.
     */
    private List<Statement> getChildren() {

        List<Statement> list = new ArrayList<>();

        addChildren(list, statements);
        addChildren(list, handlers);
        addChildren(list, cursors);
        addChildren(list, loopStatements);
        addChildren(list, catchStatements);
        addChildren(list, finallyStatements);

        if (condition != null) {
            list.add(condition);
        }

        if (loopCursor != null) {
            list.add(loopCursor);
        }

        if (initStatement != null) {
            list.add(initStatement);
        }

        if (switchStatements != null) {
            for (Pair<Expression, Statement> pair : switchStatements) {
                if (pair.second != null) {
                    list.add(pair.second);
                }
            }
        }

        return list;
    }

    private static void addChildren(List<Statement> list, Statement[] array) {

        if (array == null) {
            return;
        }

        for (int i = 0; i < array.length; i++) {
            if (array[i] != null) {
                list.add(array[i]);
            }
        }
    }

    /**
     * The tables the compound reads and writes are those of the statements it holds.
     */
    private void setTableNames() {

        OrderedHashSet read  = new OrderedHashSet();
        OrderedHashSet write = new OrderedHashSet();

        for (Statement statement : getChildren()) {
            read.addAll(statement.getTableNamesForRead());
            write.addAll(statement.getTableNamesForWrite());
        }

        readTableNames  = new NameManager.ObjectName[read.size()];
        writeTableNames = new NameManager.ObjectName[write.size()];

        read.toArray(readTableNames);
        write.toArray(writeTableNames);
    }

    //------------------------------------------------------------------------------------------
    //  resolution
    //------------------------------------------------------------------------------------------

    /**
     * Resolves the statements the compound holds and collects the objects they refer to.
     */
    @Override
    public void resolve(Session session) {

        references = new OrderedHashSet();

        for (Statement statement : getChildren()) {
            statement.resolve(session);

            OrderedHashSet set = statement.getReferences();

            if (set != null) {
                references.addAll(set);
            }
        }

        for (int i = 0; i < variables.length; i++) {
            OrderedHashSet set = variables[i].getReferences();

            if (set != null) {
                references.addAll(set);
            }
        }

        setTableNames();
    }

    @Override
    public OrderedHashSet getReferences() {

        if (references == null) {
            OrderedHashSet set = new OrderedHashSet();

            for (Statement statement : getChildren()) {
                OrderedHashSet childReferences = statement.getReferences();

                if (childReferences != null) {
                    set.addAll(childReferences);
                }
            }

            return set;
        }

        return references;
    }

    //------------------------------------------------------------------------------------------
    //  execution
    //------------------------------------------------------------------------------------------

    /**
     * The exception being handled by the innermost handler or catch part of this thread.
     */
    static Throwable getHandledException() {
        return handledExceptions.get().peek();
    }

    @Override
    public Result execute(Session session) {

        Result result;

        try {
            switch (type) {

                case StatementTypes.BEGIN_END :
                    result = executeBlock(session);
                    break;

                case StatementTypes.TRY_CATCH :
                    result = executeTryCatch(session);
                    break;

                case StatementTypes.IF :
                    result = executeIf(session);
                    break;

                case StatementTypes.SWITCH :
                    result = executeSwitch(session);
                    break;

                case StatementTypes.FOR :
                    result = executeFor(session);
                    break;

                case StatementTypes.WHILE :
                case StatementTypes.REPEAT :
                case StatementTypes.LOOP :
                    result = executeLoop(session);
                    break;

                default :
                    throw com.alvitra.ds.error.Error.runtimeError(201, "StatementCompound");
            }
        } catch (Throwable t) {
            result = Result.newErrorResult(t, sql);
        }

        return result;
    }

    /**
     * Sets the variables of the block to their defaults and makes its table variables visible.
     */
    private void enterBlock(Session session) {

        Object[] values = session.sessionContext.routineVariables;

        for (int i = 0; i < variables.length; i++) {
            values[variableSlots[i]] = variables[i].getDefaultValue(session);
        }

        session.sessionContext.pushRoutineCollections(scopeTables);
    }

    /**
     * Empties the table variables of the block and hides them again.
     */
    private void exitBlock(Session session) {

        session.sessionContext.popRoutineCollections();

        for (Collection table : tableVariables) {
            table.getBaseTable().clearAllData(session);
        }
    }

    private Result executeBlock(Session session) {

        String savepoint = null;

        if (hasUndoHandler) {
            savepoint = "BLOCK_" + System.identityHashCode(this) + "_" + session.getId();

            session.savepoint(savepoint);
        }

        enterBlock(session);

        try {
            Result result = executeStatements(session, statements, savepoint);

            return leaveIfLabelled(result);
        } finally {
            exitBlock(session);
        }
    }

    /**
     * Runs the statements in order. A failed statement goes to the handlers of the block; a flow
     * result ends the run and is returned for the caller to act on. The result sets opened by
     * the statements (cursors) are returned chained when nothing else ends the run.
     */
    private Result executeStatements(Session session, Statement[] list, String savepoint) {

        Result dynamicResults = null;

        for (int i = 0; i < list.length; i++) {
            Statement statement = list[i];
            Result    result    = executeStatement(session, statement);

            if (result.isError()) {
                StatementHandler handler = findHandler(result);

                if (handler == null) {
                    return result;
                }

                Result handlerResult = executeHandler(session, handler, result);

                if (handlerResult.isError() || isFlowResult(handlerResult)) {
                    return handlerResult;
                }

                if (handler.handlerType == StatementHandler.CONTINUE) {
                    continue;
                }

                if (handler.handlerType == StatementHandler.UNDO && savepoint != null) {
                    session.rollbackToSavepoint(savepoint);
                }

                return Result.updateZeroResult;
            }

            if (isFlowResult(result)) {
                return result;
            }

            if (result.isData()
                    && (statement instanceof StatementQuery
                        || statement instanceof StatementCompound)) {
                if (dynamicResults == null) {
                    dynamicResults = result;
                } else {
                    dynamicResults.addChainedResult(result);
                }
            }
        }

        return dynamicResults == null ? Result.updateZeroResult
                                      : dynamicResults;
    }

    private static Result executeStatement(Session session, Statement statement) {

        try {
            return statement.execute(session);
        } catch (Throwable t) {
            return Result.newErrorResult(t, statement.getSQL());
        }
    }

    /**
     * A value result of a flow statement that the enclosing statements act on.
     */
    private static boolean isFlowResult(Result result) {

        if (!result.isSimpleValue()) {
            return false;
        }

        switch (result.getErrorCode()) {

            case StatementTypes.LEAVE :
            case StatementTypes.ITERATE :
            case StatementTypes.BREAK :
            case StatementTypes.CONTINUE :
            case StatementTypes.RETURN :
            case StatementTypes.RETURN_NO_VALUE :
            case StatementTypes.ACCEPT :
                return true;

            default :
                return false;
        }
    }

    private boolean isLeaveOrIterateOf(Result result, int flowType) {
        return result.isSimpleValue() && result.getErrorCode() == flowType && label != null
               && label.name.equals(result.getMainString());
    }

    /**
     * A LEAVE of the label of this compound ends it normally.
     */
    private Result leaveIfLabelled(Result result) {

        if (isLeaveOrIterateOf(result, StatementTypes.LEAVE)) {
            return Result.updateZeroResult;
        }

        return result;
    }

    private StatementHandler findHandler(Result result) {

        if (handlers.length == 0) {
            return null;
        }

        String state = getSQLState(result);

        for (int i = 0; i < handlers.length; i++) {
            if (handlers[i].handlesCondition(state)) {
                return handlers[i];
            }
        }

        return null;
    }

    private static String getSQLState(Result result) {

        Throwable e = result.getException();

        if (e instanceof DataspaceException) {
            return ((DataspaceException) e).getSQLState();
        }

        return result.getSubString();
    }

    private static Result executeHandler(Session session, StatementHandler handler,
                                         Result error) {

        Deque<Throwable> stack = handledExceptions.get();

        stack.push(getException(error));

        try {
            return executeStatement(session, handler);
        } finally {
            stack.pop();
        }
    }

    private static Throwable getException(Result error) {

        Throwable e = error.getException();

        return e == null ? new DataspaceException(error)
                         : e;
    }

    /**
     * TRY: an error of the try part that no handler takes goes to the catch part, with the
     * exception in the catch variable; the finally part always runs after, and an error or a
     * flow result of the finally part takes the place of the outcome of the other parts.
     */
    private Result executeTryCatch(Session session) {

        enterBlock(session);

        try {
            Result result = executeStatements(session, statements, null);

            if (result.isError() && catchStatements != null) {
                Throwable        exception = getException(result);
                Deque<Throwable> stack     = handledExceptions.get();

                setCatchVariable(session, exception);
                stack.push(exception);

                try {
                    result = executeStatements(session, catchStatements, null);
                } finally {
                    stack.pop();
                }
            }

            if (finallyStatements != null) {
                Result finallyResult = executeStatements(session, finallyStatements, null);

                if (finallyResult.isError() || isFlowResult(finallyResult)) {
                    result = finallyResult;
                }
            }

            return result;
        } finally {
            exitBlock(session);
        }
    }

    private void setCatchVariable(Session session, Throwable exception) {

        if (exceptionName == null) {
            return;
        }

        for (int i = 0; i < variables.length; i++) {
            if (variables[i].getObjectName().name.equals(exceptionName.name)) {
                Exception e = exception instanceof Exception ? (Exception) exception
                                                             : new DataspaceException(exception);

                session.sessionContext.routineVariables[variableSlots[i]] =
                    new OtherTypeWrapper(LanguageException.create(e));

                return;
            }
        }
    }

    /**
     * IF and CASE: the statements are conditions (type 1201), each followed by the statements of
     * its branch. The branch of the first true condition runs.
     */
    private Result executeIf(Session session) {

        int i = 0;

        while (i < statements.length) {
            Statement statement = statements[i];

            i++;

            if (!isCondition(statement)) {
                continue;
            }

            Result conditionResult = executeStatement(session, statement);

            if (conditionResult.isError()) {
                return conditionResult;
            }

            if (!Boolean.TRUE.equals(conditionResult.valueData)) {
                continue;
            }

            int end = i;

            while (end < statements.length && !isCondition(statements[end])) {
                end++;
            }

            Statement[] branch = new Statement[end - i];

            System.arraycopy(statements, i, branch, 0, branch.length);

            return executeStatements(session, branch, null);
        }

        return Result.updateZeroResult;
    }

    private static boolean isCondition(Statement statement) {
        return statement instanceof StatementExpression
               && statement.type == StatementTypes.CONDITION;
    }

    /**
     * SWITCH: the statement of the first case whose value equals the value of the switch runs;
     * a BREAK ends the switch.
     */
    private Result executeSwitch(Session session) {

        enterBlock(session);

        try {
            Object value = expression.getValue(session);
            Type   type  = expression.getDataType();

            if (switchStatements == null) {
                return Result.updateZeroResult;
            }

            for (Pair<Expression, Statement> pair : switchStatements) {
                Object caseValue = pair.first.getValue(session);

                if (!equalValues(session, type, value, pair.first.getDataType(), caseValue)) {
                    continue;
                }

                if (pair.second == null) {
                    return Result.updateZeroResult;
                }

                Result result = executeStatements(session, new Statement[]{ pair.second }, null);

                if (result.isSimpleValue() && result.getErrorCode() == StatementTypes.BREAK) {
                    return Result.updateZeroResult;
                }

                return leaveIfLabelled(result);
            }

            return Result.updateZeroResult;
        } finally {
            exitBlock(session);
        }
    }

    private static boolean equalValues(Session session, Type type, Object value, Type caseType,
                                       Object caseValue) {

        if (value == null || caseValue == null) {
            return value == null && caseValue == null;
        }

        if (type == null) {
            return value.equals(caseValue);
        }

        Object converted = caseType == null ? caseValue
                                            : type.convertToType(session, caseValue, caseType);

        return type.compare(session, value, converted) == 0;
    }

    /**
     * WHILE, REPEAT and LOOP.
     */
    private Result executeLoop(Session session) {

        while (true) {
            if (type == StatementTypes.WHILE) {
                Result test = testCondition(session);

                if (test != null) {
                    return test.isError() ? test
                                          : Result.updateZeroResult;
                }
            }

            Result result = executeStatements(session, statements, null);

            if (result.isError()) {
                return result;
            }

            int flow = getLoopFlow(result);

            if (flow == FLOW_END) {
                return Result.updateZeroResult;
            }

            if (flow == FLOW_OUT) {
                return result;
            }

            if (type == StatementTypes.REPEAT) {
                Result test = testCondition(session);

                if (test == null) {
                    return Result.updateZeroResult;
                }

                if (test.isError()) {
                    return test;
                }
            }
        }
    }

    /**
     * Evaluates the loop condition: null when it is true, an error result when it fails, and
     * the update result when it is false or unknown.
     */
    private Result testCondition(Session session) {

        if (condition == null) {
            return null;
        }

        Result result = executeStatement(session, condition);

        if (result.isError()) {
            return result;
        }

        if (Boolean.TRUE.equals(result.valueData)) {
            return null;
        }

        return Result.updateZeroResult;
    }

    private static final int FLOW_NEXT = 0;
    private static final int FLOW_END  = 1;
    private static final int FLOW_OUT  = 2;

    /**
     * What a loop does after its body gave the result: go on with the next round (no flow
     * result, CONTINUE, or ITERATE of its label), end (BREAK, LEAVE of its label), or hand the
     * result up.
     */
    private int getLoopFlow(Result result) {

        if (!isFlowResult(result)) {
            return FLOW_NEXT;
        }

        switch (result.getErrorCode()) {

            case StatementTypes.CONTINUE :
                return FLOW_NEXT;

            case StatementTypes.BREAK :
                return FLOW_END;

            case StatementTypes.ITERATE :
                return isLeaveOrIterateOf(result, StatementTypes.ITERATE) ? FLOW_NEXT
                                                                         : FLOW_OUT;

            case StatementTypes.LEAVE :
                return isLeaveOrIterateOf(result, StatementTypes.LEAVE) ? FLOW_END
                                                                       : FLOW_OUT;

            default :
                return FLOW_OUT;
        }
    }

    /**
     * FOR over the rows of a cursor, over the elements of a value, or with init, condition and
     * step statements.
     */
    private Result executeFor(Session session) {

        enterBlock(session);

        try {
            if (loopCursor != null) {
                return executeForCursor(session);
            }

            if (foreachVarName != null) {
                return executeForEach(session);
            }

            if (initStatement != null) {
                Result init = executeStatement(session, initStatement);

                if (init.isError()) {
                    return init;
                }
            }

            while (true) {
                Result test = testCondition(session);

                if (test != null) {
                    return test.isError() ? test
                                          : Result.updateZeroResult;
                }

                Result result = executeStatements(session, statements, null);

                if (result.isError()) {
                    return result;
                }

                int flow = getLoopFlow(result);

                if (flow == FLOW_END) {
                    return Result.updateZeroResult;
                }

                if (flow == FLOW_OUT) {
                    return result;
                }

                Result step = executeStatements(session, loopStatements, null);

                if (step.isError() || isFlowResult(step)) {
                    return step;
                }
            }
        } finally {
            exitBlock(session);
        }
    }

    private Result executeForCursor(Session session) {

        Result cursorResult = executeStatement(session, loopCursor);

        if (cursorResult.isError()) {
            return cursorResult;
        }

        RowSetNavigator navigator = cursorResult.getNavigator();
        Object[]        values    = session.sessionContext.routineVariables;

        try {
            while (navigator.next()) {
                Object[] row = navigator.getCurrent();

                for (int i = 0; i < cursorSlots.length; i++) {
                    values[cursorSlots[i]] = row[i];
                }

                Result result = executeStatements(session, statements, null);

                if (result.isError()) {
                    return result;
                }

                int flow = getLoopFlow(result);

                if (flow == FLOW_END) {
                    break;
                }

                if (flow == FLOW_OUT) {
                    return result;
                }
            }
        } finally {
            navigator.release();
        }

        return Result.updateZeroResult;
    }

    /**
     * FOR (variable : value): the variable takes each element of an array, a collection, a
     * map (its entries) or an iterator in turn; any other value is the only element.
     */
    private Result executeForEach(Session session) {

        if (initStatement != null) {
            Result init = executeStatement(session, initStatement);

            if (init.isError()) {
                return init;
            }
        }

        int slot = -1;
        Type varType = null;

        for (int i = 0; i < variables.length; i++) {
            if (variables[i].getObjectName().name.equals(foreachVarName.name)) {
                slot    = variableSlots[i];
                varType = variables[i].getDataType();
            }
        }

        if (slot < 0) {
            throw com.alvitra.ds.error.Error.error(5501, foreachVarName.name);
        }

        Iterator<?> it = getElements(OtherTypeWrapper.unwrap(expression.getValue(session)));

        while (it.hasNext()) {
            Object element = it.next();

            session.sessionContext.routineVariables[slot] =
                varType == null || element == null ? element
                                                   : varType.convertToDefaultType(session,
                                                       element);

            Result result = executeStatements(session, statements, null);

            if (result.isError()) {
                return result;
            }

            int flow = getLoopFlow(result);

            if (flow == FLOW_END) {
                break;
            }

            if (flow == FLOW_OUT) {
                return result;
            }
        }

        return Result.updateZeroResult;
    }

    private static Iterator<?> getElements(Object value) {

        if (value == null) {
            return java.util.Collections.emptyIterator();
        }

        if (value instanceof Object[]) {
            return java.util.Arrays.asList((Object[]) value).iterator();
        }

        if (value instanceof Iterable) {
            return ((Iterable<?>) value).iterator();
        }

        if (value instanceof Map) {
            return ((Map<?, ?>) value).entrySet().iterator();
        }

        if (value instanceof Iterator) {
            return (Iterator<?>) value;
        }

        return java.util.Collections.singletonList(value).iterator();
    }

    @Override
    public String describe(Session session) {
        return getSQL();
    }
}
