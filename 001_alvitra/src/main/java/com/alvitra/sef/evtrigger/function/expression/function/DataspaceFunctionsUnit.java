/*
 * Binds trigger-function expressions to one named dataspace. The unit registers built-in functions
 * for queries, collection lookup, transaction control, autocommit and fetch size. Any other name
 * becomes a generic function that runs "select name(?, ...)" against the dataspace. Every function
 * reaches the dataspace through the unit's single lazily created DataspaceAccessor via
 * AbstractDataspaceFunction, so transactions, autocommit and fetch size carry over between calls
 * made through the same unit. Names of dataspace system and user functions are fetched with "list
 * functions" queries and cached for listing and validation. Changing the dataspace name, or
 * calling forceClose, discards the accessor and the user-name cache, while close does so only for
 * a non-default unit.
 */
package com.alvitra.sef.evtrigger.function.expression.function;

import com.alvitra.Trace;
import com.alvitra.cli.ds.DataCollection;
import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.ds.collection.AuditQueue;
import com.alvitra.cli.ds.collection.BlockingQueue;
import com.alvitra.cli.ds.collection.DirectoryTable;
import com.alvitra.cli.ds.collection.EventQueue;
import com.alvitra.cli.ds.collection.EventTable;
import com.alvitra.cli.ds.collection.FileTable;
import com.alvitra.cli.ds.collection.Map;
import com.alvitra.cli.ds.collection.MessageQueue;
import com.alvitra.cli.ds.collection.ProcessQueue;
import com.alvitra.cli.ds.collection.Queue;
import com.alvitra.cli.ds.collection.SourceStream;
import com.alvitra.cli.ds.collection.Table;
import com.alvitra.cli.ds.collection.View;
import com.alvitra.cli.ds.collection.VirtualTable;
import com.alvitra.ds.jdbc.JDBCArray;
import com.alvitra.lib.utils.SQLType;
import com.alvitra.lib.utils.Utils;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dataspace.DataspaceComponentException;
import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.TriggerFunctionParserContext;
import com.alvitra.sef.evtrigger.function.accessor.ReadOnlyValueAccessor;
import com.alvitra.sef.evtrigger.function.accessor.ValueAccessor;
import com.alvitra.sef.evtrigger.function.expression.Expression;
import com.alvitra.sef.evtrigger.function.expression.ExpressionExecutionException;
import com.alvitra.sef.evtrigger.function.expression.operation.AssignmentOperationExpression;
import com.alvitra.sef.evtrigger.function.expression.operation.CastOperation;
import com.alvitra.sef.evtrigger.function.statement.Variable;
import com.alvitra.sef.evtrigger.function.types.SemanticTypeType;
import com.alvitra.sef.evtrigger.function.types.Type;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.sef.evtrigger.function.types.Types;
import com.alvitra.tools.lexer.CommonTokenType;
import com.alvitra.tools.lexer.Lexer;
import com.alvitra.tools.lexer.LexerException;
import com.alvitra.tools.lexer.LexerFactory;
import com.alvitra.tools.lexer.Token;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Array;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Class for holding dataspace manipulation functions.
 */
public class DataspaceFunctionsUnit extends AbstractFunctionsUnit implements Closeable {

    /**
     * Names read from column 2 of "list functions (all)". A null or empty set counts as not
     * loaded, so an empty result is queried again on the next call. forceClose does not reset it.
     */
    private Set<String> systemDataspaceFunctions;
    /**
     * Names read from column 1 of "list functions". Null means not loaded. An empty set counts as
     * loaded and is returned as is.
     */
    private Set<String> userDataspaceFunctions;
    private String dataspaceName;
    /**
     * Created on first use and shared by every function expression bound to this unit. Set back to
     * null by forceClose.
     */
    private DataspaceAccessor dataspaceAccessor;
    /**
     * When true, close() leaves the accessor open, and only forceClose releases it.
     */
    private boolean isDefault;

    /**
     * Registers the built-in function classes. lookupFunction consults them before falling back to
     * a generic DataspaceFunction.
     */
    public DataspaceFunctionsUnit() {
        super(FunctionsUnitType.DS);
        registerFunction(QueryDataspaceFunction.class);
        registerFunction(LookupCollectionFunction.class);
        registerFunction(StartTransactionFunction.class);
        registerFunction(CommitFunction.class);
        registerFunction(RollbackFunction.class);
        registerFunction(SavepointFunction.class);
        registerFunction(SetAutocommitFunction.class);
        registerFunction(GetAutocommitFunction.class);
        registerFunction(SetFetchSizeFunction.class);
        registerFunction(GetFetchSizeFunction.class);
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    /**
     * Switching to a different name closes the current accessor and drops the user-name cache, so
     * the next getDataspaceAccessor connects to the new dataspace. Setting the same name, or
     * setting one for the first time, keeps everything.
     */
    public void setDataspaceName(String dataspaceName) {
        if (this.dataspaceName != null && !this.dataspaceName.equals(dataspaceName)) {
            forceClose();
        }
        this.dataspaceName = dataspaceName;
    }

    public String getDataspaceName() {
        return dataspaceName;
    }

    /**
     * The first call asks the context to create the accessor, and later calls return that same
     * instance until forceClose. If creation throws, the field stays null and the next call tries
     * again.
     */
    public DataspaceAccessor getDataspaceAccessor(TriggerFunctionContext parserContext) throws Exception {
        if (dataspaceAccessor == null) {
            dataspaceAccessor = parserContext.createDataspaceAccessor(this.dataspaceName);
        }
        return dataspaceAccessor;
    }

    @Override
    public void close() throws IOException {
        // A default unit keeps its accessor across close() so it can be reused. Non-default units
        // release it here.
        if (!isDefault()) {
            forceClose();
        }
    }

    /**
     * Closes unconditionally, unlike close(). Nulling the field makes the next
     * getDataspaceAccessor build a fresh accessor.
     */
    public void forceClose() {
        if (dataspaceAccessor != null) {
            dataspaceAccessor.close();
            dataspaceAccessor = null;
        }
        // User function names depend on the dataspace and accessor, so the cache is dropped to
        // force a reload on the next lookup.
        if (userDataspaceFunctions != null) {
            userDataspaceFunctions.clear();
            userDataspaceFunctions = null;
        }
    }
    
    /**
     * Returns the cache when it is non-empty, otherwise queries the dataspace. On any failure the
     * error is only logged and the current field is returned. That can be null if the accessor or
     * query failed before the set was assigned, or a partial set if reading rows failed.
     */
    private Set<String> listSystemDataspaceFunctions(TriggerFunctionContext parserContext) {
        if (systemDataspaceFunctions != null && !systemDataspaceFunctions.isEmpty()) {
            return systemDataspaceFunctions;
        }
        RowSet rows = null;
        try {
            // Each row describes one function, and its second column holds the name that is
            // collected.
            rows = getDataspaceAccessor(parserContext).executeQuery("list functions (all)");
            systemDataspaceFunctions = new HashSet<String>();
            if (rows != null) {
                while (rows.next()) {
                    systemDataspaceFunctions.add(rows.getString(2));
                }
            }
        } catch (Exception e) {
            Trace.logError(DataspaceFunctionsUnit.class, "Unable to initialize dataspace system functions for dataspace '" + this.dataspaceName + "'.");
        }
        finally {
            // Rows are closed on both the success and the failure path.
            if (rows != null) {
                rows.close();
            }
        }
        return this.systemDataspaceFunctions;
    }

    /**
     * Returns the cache whenever it is non-null, even if empty, otherwise queries the dataspace.
     * As with the system list, a failure is logged and the field, possibly null or partial, is
     * returned.
     */
    private Set<String> listUserDataspaceFunctions(TriggerFunctionContext parserContext) {
        if (userDataspaceFunctions != null) {
            return userDataspaceFunctions;
        }
        RowSet rows = null;
        try {
            // The first column of each row holds the user function name.
            rows = getDataspaceAccessor(parserContext).executeQuery("list functions");
            userDataspaceFunctions = new HashSet<String>();
            if (rows != null) {
                while (rows.next()) {
                    userDataspaceFunctions.add(rows.getString(1));
                }
            }
        } catch (Exception e) {
            Trace.logError(this, "Unable to initialize dataspace user functions for dataspace '" + this.dataspaceName + "'.");
        }
        finally {
            if (rows != null) {
                rows.close();
            }
        }
        return this.userDataspaceFunctions;
    }

    /**
     * Merges registered built-ins with dataspace function names. The dataspace part is added only
     * for a TriggerFunctionContext, since that is the context type able to create an accessor. A
     * plain parser context sees the built-ins alone.
     */
    @Override
    public Set<String> listFunctionNames(TriggerFunctionParserContext context) {
        Set<String> functionNames = new HashSet<String>(super.listFunctionNames(context));
        if (context instanceof TriggerFunctionContext) {
            functionNames.addAll(listSystemDataspaceFunctions((TriggerFunctionContext)context));
            functionNames.addAll(listUserDataspaceFunctions((TriggerFunctionContext) context));
        }
        return functionNames;
    }

    /**
     * Completion offers only the registered built-ins, so it never queries the dataspace.
     */
    @Override
    protected Set<String> listFunctionNamesForComplete(TriggerFunctionParserContext context) {
        return super.listFunctionNames(context);
    }

    /**
     * Registered built-ins win. Any other name becomes a DataspaceFunction, so this method does
     * not return null, and whether the name exists is checked later by DataspaceFunction.validate.
     */
    @Override
    public AbstractFunctionExpression lookupFunction(String name, TriggerFunctionParserContext parserContext) {
        AbstractFunctionExpression expression = super.lookupFunction(name, parserContext);
        if (expression != null) {
            return expression;
        }
        return createDataspaceFunction(name);
    }

    /**
     * The expression is bound to this unit so that its getDataspaceAccessor reaches the accessor
     * shared here.
     */
    public AbstractFunctionExpression createDataspaceFunction(String name) {
        AbstractFunctionExpression expression = new DataspaceFunction(name);
        expression.setFunctionsUnit(this);
        return expression;
    }

    /**
     * Base for every function in this unit. It assumes the functions unit set on the expression is
     * a DataspaceFunctionsUnit.
     */
    abstract static class AbstractDataspaceFunction extends AbstractFunctionExpression {
        protected AbstractDataspaceFunction(FunctionMetaData metaData) {
            super(metaData);
        }

        /**
         * Any failure to obtain the shared accessor is rethrown as an ExpressionExecutionException
         * naming the dataspace and carrying the cause's message.
         */
        protected DataspaceAccessor getDataspaceAccessor(TriggerFunctionContext functionContext) throws ExpressionExecutionException {
            try {
                return ((DataspaceFunctionsUnit)getFunctionsUnit()).getDataspaceAccessor(functionContext);
            } catch (Exception ex) {
                throw new ExpressionExecutionException("Unable to create dataspace accessor to dataspace '" + ((DataspaceFunctionsUnit)getFunctionsUnit()).getDataspaceName() + "'. Cause: " + ex.getMessage(), this, ex);
            }
        }
    }

    /**
     * Calls an arbitrary dataspace function by name and returns its first result column as an
     * object.
     */
    public static class DataspaceFunction extends AbstractDataspaceFunction {

        /**
         * Declares an object result type and no argument list, so argument checking is left to the
         * dataspace at execution time.
         */
        private static FunctionMetaData createMetaData(String name) {
            return new FunctionMetaData(name, TypeFactory.createObjectType(), "See dataspace documentation.");
        }

        protected DataspaceFunction(String name) {
            super(createMetaData(name));
        }

        @Override
        protected ValueAccessor onEvaluate(TriggerFunctionContext evaluationContext) throws ExpressionExecutionException {
            StringBuilder stringExpression = new StringBuilder();
            stringExpression.append("select ").append(getFunctionName());
            Object[] params = null;
            if (argumentsValues != null) {
                params = new Object[argumentsValues.size()];
                stringExpression.append("(");
                for (int i = 0; i < argumentsValues.size(); i++) {
                    if (i > 0) {
                        stringExpression.append(", ");
                    }
                    stringExpression.append("?");
                    params[i] = argumentsValues.get(i).value;
                }
                stringExpression.append(")");
            }
            RowSet rows = null;
            try {
                rows = getDataspaceAccessor(evaluationContext).executeQuery(stringExpression.toString(), params);
                // Only the first column of the first row is used. A result with no rows yields
                // null.
                if (rows.next()) {
                    Object columnValue = rows.getObject(1);
                    // Array results are copied into a new Java array whose component class comes
                    // from the SQLType of the JDBC base type, so the caller gets a concretely
                    // typed array. Any exception from the conversion or the copy is wrapped by the
                    // catch below.
                    if (columnValue instanceof JDBCArray) {
                        JDBCArray jdbcArray = (JDBCArray) rows.getArray(1);
                        Object array = jdbcArray.getArray();
                        SQLType componentType = SQLType.typeForId(jdbcArray.getBaseType());
                        Object typedArray = Array.newInstance(componentType.getTypeClass(), Array.getLength(array));
                        System.arraycopy(array, 0, typedArray, 0, Array.getLength(array));
                        return makeExpressionResult(typedArray);
                    } else {
                        return makeExpressionResult(columnValue);
                    }
                } else {
                    return makeExpressionResult(null);
                }
            } catch (Exception e) {
                throw new ExpressionExecutionException("Unable to evaluate dataspace function expression. " + e.getMessage(), this, e);
            } finally {
                // The rows are closed on every path. Array data has already been copied out before
                // this point.
                if (rows != null) {
                    rows.close();
                }
            }
        }

        /**
         * Existence is checked only when a dataspace name is set, first against system names and
         * then against user names. Each argument expression is validated afterwards in order.
         */
        @Override
        public void validate(TriggerFunctionContext context) throws ExpressionExecutionException {

            DataspaceFunctionsUnit unit = (DataspaceFunctionsUnit)this.getFunctionsUnit();
            if (unit.getDataspaceName() != null) {
                Set<String> functions = unit.listSystemDataspaceFunctions(context);
                if (!functions.contains(getFunctionName())) {
                    functions = unit.listUserDataspaceFunctions(context);
                    if (!functions.contains(getFunctionName())) {
                        throw new ExpressionExecutionException("Dataspace function '" + getFunctionName() + "' doesn't exist in dataspace '" + unit.getDataspaceName() + "'.", this);
                    }
                }
            }

            if (this.arguments != null) {
                for (int i = 0; i < this.arguments.size(); i++) {
                    this.arguments.get(i).validate(context);
                }
            }
        }
    }

    /**
     * Function executes specified query and returns query results.
     */
    public static class QueryDataspaceFunction extends AbstractDataspaceFunction {

        /**
         * Name under which the query function is registered and described in its metadata.
         */
        public static String NAME = "query";

        public static final FunctionMetaData metadata = createMetaData();

        /**
         * The query string is required. Any number of extra arguments can follow and are bound to
         * "?" placeholders in order.
         */
        private static FunctionMetaData createMetaData() {
            return new FunctionMetaData(NAME, TypeFactory.createObjectType(),
                    FunctionMetaData.Arguments.builder()
                                              .add("query", TypeFactory.STRING, "DSQL query")
                                              .addOptionalRepeatable("params", TypeFactory.createObjectType(), "DQL query params, comma separated")
                                              .build(),
                    "Executes dataspace query. Variables can be referenced in query as @variable_name or as comma separated parameters(in this case in query thay should be marked as ?).\n" +
                    "If query returns updateCount function returns int.\n" +
                    "If query returns ResultSet function result depends on result columns count and cast or assignment variable type:\n" +
                    "   - if columns count more than 1 RowSet returned\n" +
                    "   - if columns count is zero null returned\n" +
                    "   - if result is casted to RowSet then RowSet returned\n" +
                    "   - if rows count more than 1 and columns count is 1 List returned\n" +
                    "   - if rows count is zero empty and columns count is 1 List returned\n" +
                    "   - if rows count is 1 and columns count is 1 and result is casted to any type(except List and RowSet) single value returned.");
        }

        public QueryDataspaceFunction() {
            super(metadata);
        }

        /**
         * Evaluates expression.
         *
         * @return expression result.
         */
        @Override
        protected ValueAccessor onEvaluate(TriggerFunctionContext evaluationContext) throws ExpressionExecutionException {
            // The query is argument 0. It is passed through resolveQueryVariables before
            // execution, which may add argument values.
            this.checkArgumentNotNull(0);
            String query = (String)this.argumentsValues.get(0).value;
            if (!(query instanceof String)) {
                throw argumentException(0, "Query should be not null and of string type.");
            }
            // The rewrite happens before queryParams is sized, so variable values appended by
            // resolveQueryVariables become positional parameters. For example, "select * from t
            // where id = @id" with no extra arguments becomes "select * from t where id =  ? ",
            // with id's value as the only parameter.
            query = resolveQueryVariables(query);
            RowSet rows = null;
            try {
                // Parameters are every argument value after the query, in order, so the array
                // length is the argument count minus one.
                Object[] queryParams = new Object[argumentsValues.size() - 1];
                for (int i = 1; i < this.argumentsValues.size(); i++) {
                    queryParams[i - 1] = argumentsValues.get(i).value;
                }
                DataspaceAccessor dataspaceAccessor = getDataspaceAccessor(evaluationContext);
                // The accessor's timeout is replaced by the context's execution window for this
                // call only. The previous value is saved so it can be restored, since the accessor
                // is shared with other functions of the unit.
                long prevRequestTimeout = dataspaceAccessor.getRequestTimeout();
                try {
                    dataspaceAccessor.setRequestTimeout(evaluationContext.getExecutionWindowMs());
                    rows = dataspaceAccessor.executeQuery(query, queryParams);
                } catch(Throwable e) {
                    // On failure, the previous timeout is restored unless an InterruptedException
                    // is somewhere in the cause chain. The original throwable is then rethrown to
                    // the outer catch.
                    InterruptedException interruptedException = Utils.getCause(e, InterruptedException.class);
                    if (interruptedException == null) {
                        dataspaceAccessor.setRequestTimeout(prevRequestTimeout);
                    }
                    throw e;
                }
                dataspaceAccessor.setRequestTimeout(prevRequestTimeout);
                // A null result set from the accessor yields a null expression result.
                if (rows == null) {
                    return makeExpressionResult(null);
                }
                // An exact RowSet, not a subclass, whose single column is named "UpdateCount" is
                // read as an update result. Its first row's int is returned typed as INT.
                if (rows.getClass().equals(RowSet.class) && rows.getRowMetaData().getColumnCount() == 1 && rows.getRowMetaData().getColumnName(1).equals("UpdateCount")) {
                    rows.next();
                    return new ReadOnlyValueAccessor(rows.getInt(1), TypeFactory.INT);
                }
                return convertResultSet(rows);
            } catch (Exception e) {
                // On any failure the rows are closed, with close errors ignored, before the cause
                // is wrapped.
                try {
                    if (rows != null) {
                        rows.close();
                    }
                } catch (Exception ex) {
                }
                throw new ExpressionExecutionException("Unable to evaluate dataspace query. Cause: " + e.getMessage(), this, e);
            }
        }

        @Override
        public void validate(TriggerFunctionContext context) throws ExpressionExecutionException {
            // Delegates to the inherited validation with no dataspace-specific checks.
            super.validate(context);
        }

        /**
         * Picks the result shape from the column count and from the parent expression. Outside an
         * assignment or cast, assignToList stays true, so a one-column result is always a List.
         * Under an assignment or cast, a LIST target gives a List and a RowSet semantic type gives
         * the RowSet. Any other target gives the bare value when exactly one row exists. For
         * example, `int n = query("select count(*) from t")` yields one value, but zero rows still
         * yield an empty List.
         */
        private ValueAccessor convertResultSet(RowSet rows) throws SQLException {
            boolean assignToList = true;
            boolean assignToRowset = false;
            if (getParentExpression() != null && 
                    (getParentExpression() instanceof AssignmentOperationExpression ||
                     getParentExpression() instanceof CastOperation)) {

                // If assignment occured to list returns list
                assignToList = getParentExpression().getResultType() == TypeFactory.LIST;
                assignToRowset = getParentExpression().getResultType() instanceof SemanticTypeType &&
                        ((SemanticTypeType) getParentExpression().getResultType()).getSemanticTypeName().equals("RowSet");
            }
            // The RowSet is returned open and is left for the caller to read and close. This
            // return sits before the try, so the finally below does not close it.
            if (assignToRowset || rows.getRowMetaData().getColumnCount() > 1) {
                // if columns count more than 1 than return RowSet
                return new ReadOnlyValueAccessor(rows, TypeFactory.createSemanticTypeType("RowSet", RowSet.class.getName()));
            }
            try {
                // A result with no columns yields null, and the finally still closes the rows.
                if (rows.getRowMetaData().getColumnCount() == 0) {
                    // If columns count is zero return null
                    return makeExpressionResult(null);
                }
                // If columns count is 1 then collect all column values from the rowset
                List<Object> values= new ArrayList<Object>();
                // Every row is read into memory, so the fetch size does not limit the List path.
                while(rows.next()) {
                    values.add(rows.getObject(1));
                }
                // A bare value is returned only when the target is not a List and exactly one row
                // was read.
                if (assignToList || values.isEmpty() || values.size() > 1) {
                    return new ReadOnlyValueAccessor(values, TypeFactory.LIST);
                } else {
                    return makeExpressionResult(values.get(0));
                }
            } finally {
                // Closes the rows on every non-RowSet path, ignoring close errors.
                try {
                    if (rows != null) {
                        rows.close();
                    }
                } catch (Exception ex) {
                }                  
            }
        }

        /**
         * Applies only when the query is the sole argument, because explicit parameters disable
         * variable substitution. The query is tokenised, and each "@" followed by a literal token
         * is replaced by " ? ". The named variable's current value and type are appended to
         * argumentsValues in order of appearance. A parent block is required because variables are
         * looked up in its variable pool.
         */
        private String resolveQueryVariables(String query) throws ExpressionExecutionException {
            if (this.argumentsValues.size() > 1) {
                return query;
            }
            if (this.getParentBlock() == null) {
                throw argumentException(0, "Parent block is not set.");
            }
            StringBuilder newQuery = new StringBuilder();
            int prevEndIndex = 0;
            try {
                Lexer<LexerFactory.DummyTokenType> lexer = LexerFactory.createLexer(query);
                boolean lexerEnd = false;
                while (!lexerEnd) {
                    Token<LexerFactory.DummyTokenType> token = lexer.readToken();
                    // Tokens that are not common types, such as language-specific ones, are
                    // skipped without changing the text.
                    if (!token.isCommon()) {
                        continue;
                    }
                    switch (token.getCommonType()) {
                        case DOG:
                            // Position of the "@" token. The text between the end of the previous
                            // substitution and this point is copied unchanged.
                            int dogIndex = lexer.getCurrentTokenPosition();
                            token = lexer.readToken();
                            if (token.getCommonType() == CommonTokenType.LITERAL) {
                                String varName = token.getValue();
                                // A name that is not in the parent block's variable pool fails the
                                // whole call rather than being left in the query.
                                Variable variable = this.getParentBlock().getVariablePool().getVariable(varName);
                                if (variable == null) {
                                    throw argumentException(0, "Variable '" + varName + "' doesn't exist.");
                                }
                                this.argumentsValues.add(new Expression.ValueTypeResult(variable.getValue(), variable.getType()));
                                newQuery.append(query.substring(prevEndIndex, dogIndex)).append(" ").append("?").append(" ");
                                // The next copied segment starts after the variable name, dropping
                                // "@name" from the query.
                                prevEndIndex = lexer.getCurrentPosition();
                            }
                            else {
                                // When "@" is not followed by a literal, the problem is only
                                // logged and that text stays as it was in the query.
                                Trace.logError(this, "Unexpected token after @: " + token.toString() + ". query: " + query);
                            }

                            break;
                        // The end of the buffer is the only token that stops the loop.
                        case BUFFER_END:
                            lexerEnd = true;
                            break;
                    }
                }

            } catch (LexerException e) {
                // On a lexer error the exception is logged and the original query text is returned
                // unchanged.
                Trace.logException(this, e, false);
                return query;
            }

            // Appends the tail after the last substituted variable. When the last variable ends
            // the query, or nothing was substituted, there is no tail to append.
            if (prevEndIndex > 0 && prevEndIndex < query.length()) {
                newQuery.append(query.substring(prevEndIndex));
            }

            // An empty builder means no variable was substituted, so the original query is kept.
            if (newQuery.length() > 0) {
                query = newQuery.toString();
            }
            return query;
        }
    }

    /**
     * Lookups collection with specified name and return reference to collection.
     */
    public static class LookupCollectionFunction extends AbstractDataspaceFunction {

        public static final FunctionMetaData metadata = createMetaData();

        /**
         * Declares the general collection type. onEvaluate narrows it to the concrete collection
         * kind at run time.
         */
        private static FunctionMetaData createMetaData() {
            return new FunctionMetaData("lookupCollection", TypeFactory.DATASPACE_COLLECTION,
                    FunctionMetaData.Arguments.builder().add("collectionName", TypeFactory.STRING, "collection name").build(),
                    "Lookups specified collection in dataspace. Returns reference to collection if found, otherwise null.\n" +
                            "The following collection references can be get: Queue, EventQueue, AuditQueue, MessageQueue, " +
                            "ProcessQueue, Table, EventTable, FileTable, VirtualTable, Directory, View, SourceStream.");
        }

        public LookupCollectionFunction() {
            super(metadata);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected ValueAccessor onEvaluate(TriggerFunctionContext evaluationContext) throws ExpressionExecutionException {
            // The name comes from evaluating the first argument expression directly, not from the
            // precomputed argument values.
            String collectionName = (String)arguments.get(0).evaluateValueType(evaluationContext).value;
            try {
                // The instanceof checks run in order, so the first match sets the result type. The
                // specific queue kinds are tested before BlockingQueue, and the dataspace Map and
                // Queue before java.util.Map and java.util.Queue. An object matching none of them
                // causes an exception.
                DataCollection collection = getDataspaceAccessor(evaluationContext).lookupCollection(collectionName);
                if (collection instanceof AuditQueue) {
                    this.setResultType(TypeFactory.AUDIT_QUEUE);
                } else if (collection instanceof MessageQueue) {
                    this.setResultType(TypeFactory.MESSAGE_QUEUE);
                } else if (collection instanceof ProcessQueue) {
                    this.setResultType(TypeFactory.PROCESS_QUEUE);
                } else if (collection instanceof EventQueue) {
                    this.setResultType(TypeFactory.EVENT_QUEUE);
                } else if (collection instanceof BlockingQueue) {
                    this.setResultType(TypeFactory.BLOCKING_QUEUE);
                } else if (collection instanceof Table) {
                    this.setResultType(TypeFactory.TABLE);
                } else if (collection instanceof EventTable) {
                    this.setResultType(TypeFactory.EVENT_TABLE);
                } else if (collection instanceof FileTable) {
                    this.setResultType(TypeFactory.FILE_TABLE);
                } else if (collection instanceof VirtualTable) {
                    this.setResultType(TypeFactory.VIRTUAL_TABLE);
                } else if (collection instanceof DirectoryTable) {
                    this.setResultType(TypeFactory.DIRECTORY);
                } else if (collection instanceof View) {
                    this.setResultType(TypeFactory.VIEW);
                } else if (collection instanceof SourceStream){
                    this.setResultType(TypeFactory.SOURCE_STREAM);
                } else if (collection instanceof Map) {
                    this.setResultType(TypeFactory.createDataspaceMapType());
                } else if (collection instanceof java.util.Map) {
                    this.setResultType(TypeFactory.createMapType());
                } else if (collection instanceof Queue) {
                    this.setResultType(TypeFactory.createDataspaceQueueType());
                } else if (collection instanceof java.util.Queue) {
                    this.setResultType(TypeFactory.createQueueType());
                } else {
                    throw new ExpressionExecutionException("Unsupportable collection type.", this);
                }
                return makeExpressionResult(collection);
            } catch (DataspaceComponentException e) {
                throw new ExpressionExecutionException("Failed to get get collection '" + collectionName + "'. Cause: " + e.getMessage(), this, e);
            }
        }

        @Override
        public void validate(TriggerFunctionContext context) throws ExpressionExecutionException {
            // Delegates to the inherited validation with no extra checks.
            super.validate(context);
        }

        @Override
        public Type<?> narrowTypeFor(Type<?> parentType) {
            if (parentType.getType() == Types.MAP) {
                return TypeFactory.createDataspaceMapType();
            }
            if (parentType.getType() == Types.QUEUE) {
                return TypeFactory.createDataspaceQueueType();
            }
            return parentType;
        }
    }

    /**
     * Starts transaction in dataspace.
     */
    public static class StartTransactionFunction extends AbstractDataspaceFunction {

        public static final FunctionMetaData metadata = createMetaData();

        private static FunctionMetaData createMetaData() {
            return new FunctionMetaData("startTransaction", TypeFactory.VOIDTYPE,
                    "Starts transaction in invoked dataspace. Can be replaced with DSQL query 'start transaction'.");
        }

        public StartTransactionFunction() {
            super(metadata);
        }

        @Override
        protected ValueAccessor onEvaluate(TriggerFunctionContext evaluationContext) throws ExpressionExecutionException {
            try {
                getDataspaceAccessor(evaluationContext).executeQuery("start transaction");
            } catch (DataspaceComponentException e) {
                throw new ExpressionExecutionException("Failed to start transaction. Cause: " + e.getMessage(), this, e);
            }
            return makeExpressionResult(null);
        }
    }

    /**
     * Commits transaction in dataspace.
     */
    public static class CommitFunction extends AbstractDataspaceFunction {

        public static final FunctionMetaData metadata = createMetaData();

        private static FunctionMetaData createMetaData() {
            return new FunctionMetaData("commit", TypeFactory.VOIDTYPE,
                    "Commits transaction in invoked dataspace. Can be replaced with DSQL query 'commit'.");
        }

        public CommitFunction() {
            super(metadata);
        }

        @Override
        protected ValueAccessor onEvaluate(TriggerFunctionContext evaluationContext) throws ExpressionExecutionException {
            try {
                getDataspaceAccessor(evaluationContext).commit();
            } catch (DataspaceComponentException e) {
                throw new ExpressionExecutionException("Failed to commit transaction. Cause: " + e.getMessage(), this, e);
            }
            return makeExpressionResult(null);
        }
    }

    /**
     * Rollbacks transaction in dataspace.
     */
    public static class RollbackFunction extends AbstractDataspaceFunction {

        public static final FunctionMetaData metadata = createMetaData();

        private static FunctionMetaData createMetaData() {
            return new FunctionMetaData("rollback", TypeFactory.VOIDTYPE,
                    FunctionMetaData.Arguments.builder().addOptional("savepointName", TypeFactory.STRING, "savepoint name").build(),
                    "Rollbacks transaction in invoked dataspace. Can be replaced with DSQL query 'rollback {to savepoint <savepoint>}'.");
        }

        public RollbackFunction() {
            super(metadata);
        }

        @Override
        protected ValueAccessor onEvaluate(TriggerFunctionContext evaluationContext) throws ExpressionExecutionException {
            try {
                String savepointName = null;
                if (this.arguments.size() > 0) {
                    savepointName = (String)this.arguments.get(0).evaluateValueType(evaluationContext).value;
                }
                if (savepointName != null) {
                    getDataspaceAccessor(evaluationContext).executeQuery("rollback to savepoint " + savepointName);
                } else {
                    getDataspaceAccessor(evaluationContext).rollback();
                }
            } catch (DataspaceComponentException e) {
                throw new ExpressionExecutionException("Failed to rollback transaction. Cause: " + e.getMessage(), this, e);
            }
            return makeExpressionResult(null);
        }
    }

    /**
     * Sets savepoint in dataspace with specified name.
     */
    public static class SavepointFunction extends AbstractDataspaceFunction {

        public static final FunctionMetaData metadata = createMetaData();

        private static FunctionMetaData createMetaData() {
            return new FunctionMetaData("savepoint", TypeFactory.VOIDTYPE,
                    FunctionMetaData.Arguments.builder().add("savepointName", TypeFactory.STRING, "savepoint name").build(),
                    "Sets savepoint with specified name in invoked dataspace. Can be replaced with DSQL query 'savepoint <savepoint>'.");
        }

        public SavepointFunction() {
            super(metadata);
        }

        @Override
        protected ValueAccessor onEvaluate(TriggerFunctionContext evaluationContext) throws ExpressionExecutionException {
            try {
                String savepointName = (String)this.arguments.get(0).evaluateValueType(evaluationContext).value;
                getDataspaceAccessor(evaluationContext).executeQuery("savepoint " + savepointName);
            } catch (DataspaceComponentException e) {
                throw new ExpressionExecutionException("Failed to rollback transaction. Cause: " + e.getMessage(), this, e);
            }
            return makeExpressionResult(null);
        }
    }

    /**
     * Setup autocommit in dataspace.
     */
    public static class SetAutocommitFunction extends AbstractDataspaceFunction {

        public static final FunctionMetaData metadata = createMetaData();

        private static FunctionMetaData createMetaData() {
            return new FunctionMetaData("setAutocommit", TypeFactory.VOIDTYPE,
                    FunctionMetaData.Arguments.builder().add("isAutocommit", TypeFactory.BOOLEAN, "true/false").build(),
                    "Enables/disable autocommit in invoked dataspace. Can be replaced with DSQL query 'set autocommit {true | false}'.");
        }

        public SetAutocommitFunction() {
            super(metadata);
        }

        @Override
        protected ValueAccessor onEvaluate(TriggerFunctionContext evaluationContext) throws ExpressionExecutionException {
            try {
                Boolean autocommit = (Boolean)this.arguments.get(0).evaluateValueType(evaluationContext).value;
                getDataspaceAccessor(evaluationContext).setAutoCommit(autocommit);
            } catch (DataspaceComponentException e) {
                throw new ExpressionExecutionException("Failed to rollback transaction. Cause: " + e.getMessage(), this, e);
            }
            return makeExpressionResult(null);
        }
    }

    /**
     * Gets autocommit state in dataspace.
     */
    public static class GetAutocommitFunction extends AbstractDataspaceFunction {

        public static final FunctionMetaData metadata = createMetaData();

        private static FunctionMetaData createMetaData() {
            return new FunctionMetaData("getAutocommit", TypeFactory.BOOLEAN,
                    "Returns true if autocommit is enabled in invoked dataspace.");
        }

        public GetAutocommitFunction() {
            super(metadata);
        }

        @Override
        protected ValueAccessor onEvaluate(TriggerFunctionContext evaluationContext) throws ExpressionExecutionException {
            try {
                return makeExpressionResult(getDataspaceAccessor(evaluationContext).getAutoCommit());
            } catch (DataspaceComponentException e) {
                throw new ExpressionExecutionException("Failed to rollback transaction. Cause: " + e.getMessage(), this, e);
            }
        }
    }

    /**
     * Sets fetch size in dataspace.
     */
    public static class SetFetchSizeFunction extends AbstractDataspaceFunction {

        public static final FunctionMetaData metadata = createMetaData();

        private static FunctionMetaData createMetaData() {
            return new FunctionMetaData("setFetchSize", TypeFactory.VOIDTYPE,
                    FunctionMetaData.Arguments.builder().add("fetchSize", TypeFactory.INT, "fetch rows count, default is 0").build(),
                    "Sets fetch size in invoked dataspace. Fetch size works if RowSet returned only. If List returned all data will loaded.");
        }

        public SetFetchSizeFunction() {
            super(metadata);
        }

        @Override
        protected ValueAccessor onEvaluate(TriggerFunctionContext evaluationContext) throws ExpressionExecutionException {
            try {
                int fetchSize = (Integer)this.arguments.get(0).evaluateValueType(evaluationContext).value;
                getDataspaceAccessor(evaluationContext).setFetchSize(fetchSize);
            } catch (DataspaceComponentException e) {
                throw new ExpressionExecutionException("Failed to set fetch size. Cause: " + e.getMessage(), this, e);
            }
            return makeExpressionResult(null);
        }
    }

    /**
     * Gets fetch size in dataspace.
     */
    public static class GetFetchSizeFunction extends AbstractDataspaceFunction {

        public static final FunctionMetaData metadata = createMetaData();

        private static FunctionMetaData createMetaData() {
            return new FunctionMetaData("getFetchSize", TypeFactory.INT,
                    "Returns fetch size in invoked dataspace.");
        }

        public GetFetchSizeFunction() {
            super(metadata);
        }

        @Override
        protected ValueAccessor onEvaluate(TriggerFunctionContext evaluationContext) throws ExpressionExecutionException {
            try {
                return makeExpressionResult(getDataspaceAccessor(evaluationContext).getFetchSize());
            } catch (DataspaceComponentException e) {
                throw new ExpressionExecutionException("Failed to get fetch size. Cause: " + e.getMessage(), this, e);
            }
        }
    }

}
