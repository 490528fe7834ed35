package com.alvitra.ds.parser.statement;

import com.alvitra.ds.NameManager;
import org.hsqldb.lib.OrderedHashSet;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.result.ResultMetaData;
import com.alvitra.ds.schema.procedure.RplScript;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.Type;
import com.alvitra.lib.utils.Pair;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of all compiled statements. A statement is compiled once by the parser and can then be
 * executed any number of times against a session; execute always returns a Result, with any
 * failure turned into an error result.
 *
 * The type is one of the StatementTypes codes and the group the class of statement the session
 * uses for its checks (transaction, schema change, data change). A statement with isLogged set is
 * written to the dataspace log after it succeeds.
 */
public abstract class Statement {

    static final Statement[] emptyArray = new Statement[0];

    /** The statement type, one of the StatementTypes codes. */
    public final int type;

    /** The statement group, one of the StatementTypes X_ codes. */
    protected int group;

    /** Whether a successful execution is written to the dataspace log. */
    protected boolean isLogged = true;

    /** What the statement returns: StatementTypes.RETURN_ANY, RETURN_COUNT or RETURN_RESULT. */
    protected int statementReturnType = StatementTypes.RETURN_COUNT;

    /** The dataspace in which the statement was compiled. */
    protected NameManager.ObjectName schemaName;

    /** The routine whose body holds the statement, or null. */
    protected RplScript root;

    /** The compound statement (block) that holds the statement, or null. */
    protected StatementCompound parent;

    /** Whether the statement runs inside the session's transaction. */
    protected boolean isTransactionStatement;

    /** Set for EXPLAIN: execution returns the description of the statement instead. */
    protected boolean isExplain;

    /** The SQL text of the statement. */
    public String sql;

    protected long id;

    protected long compileTimestamp;

    /** The tables and objects the statement reads and writes, for the transaction locks. */
    protected NameManager.ObjectName[] readTableNames  = NameManager.ObjectName.emptyArray;
    protected NameManager.ObjectName[] writeTableNames = NameManager.ObjectName.emptyArray;

    /** The schema objects the statement refers to. */
    protected OrderedHashSet references;

    protected Statement(int type) {
        this.type = type;
    }

    protected Statement(int type, int group) {
        this.type  = type;
        this.group = group;
    }

    /**
     * Executes the statement in the session. Errors are returned as error results, not thrown.
     */
    public abstract Result execute(Session session);

    public boolean isTransactionStatement() {
        return isTransactionStatement;
    }

    /**
     * Whether the session commits after the statement when it is in auto-commit mode.
     */
    public boolean isAutoCommitStatement() {
        return false;
    }

    public void setCompileTimestamp(long ts) {
        compileTimestamp = ts;
    }

    public long getCompileTimestamp() {
        return compileTimestamp;
    }

    public void setSQL(String sql) {
        this.sql = sql;
    }

    public String getSQL() {
        return sql;
    }

    /**
     * The schema objects the statement refers to; an empty set when it refers to none.
     */
    public OrderedHashSet getReferences() {
        return references == null ? new OrderedHashSet()
                                  : references;
    }

    /**
     * Marks the statement as explained: execution returns its description.
     */
    public final void setDescribe() {
        isExplain = true;
    }

    /**
     * Describes the statement for EXPLAIN.
     */
    public String describe(Session session) {
        return sql;
    }

    /**
     * Describes the statement for EXPLAIN in JSON form.
     */
    public Map<String, Object> describeJson(Session session) {

        Map<String, Object> result = new LinkedHashMap<String, Object>();

        result.put("sql", sql);

        return result;
    }

    public final void setSchemaHsqlName(NameManager.ObjectName name) {
        schemaName = name;
    }

    public final void setID(long csid) {
        id = csid;
    }

    public final long getID() {
        return id;
    }

    /**
     * Completes the compilation of the statement once the objects it refers to are known.
     */
    public void resolve(Session session) {}

    public final int getType() {
        return type;
    }

    /**
     * The range variables through which the names of variables and parameters resolve where the
     * statement stands: those of the routine that holds it.
     */
    public RangeVariable[] getRangeVariables() {
        return root == null ? RangeVariable.emptyArray
                            : root.getParameterRangeVariables();
    }

    public final NameManager.ObjectName[] getTableNamesForRead() {
        return readTableNames;
    }

    public final NameManager.ObjectName[] getTableNamesForWrite() {
        return writeTableNames;
    }

    /**
     * Whether the statement locks the whole catalog: a schema change does.
     */
    public boolean isCatalogLock() {

        switch (group) {

            case StatementTypes.X_SQL_SCHEMA_MANIPULATION :
            case StatementTypes.X_SQL_SCHEMA_DEFINITION :
            case StatementTypes.X_HSQLDB_SCHEMA_MANIPULATION :
            case StatementTypes.X_HSQLDB_DATABASE_OPERATION :
                return true;

            default :
                return false;
        }
    }

    /**
     * Whether the statement changes the catalog, so that compiled statements depending on it must
     * be compiled again.
     */
    public boolean isCatalogChange() {
        return isCatalogLock();
    }

    public void setParent(StatementCompound statement) {
        this.parent = statement;
    }

    public void setRoot(RplScript routine) {
        this.root = routine;
    }

    public ResultMetaData getResultMetaData() {

        if (isExplain) {
            return ResultMetaData.newSingleColumnMetaData("OPERATION");
        }

        return ResultMetaData.emptyResultMetaData;
    }

    public ResultMetaData getParametersMetaData() {
        return ResultMetaData.emptyParamMetaData;
    }

    /**
     * The properties (scrollable, updatable, holdable) of the result the statement returns.
     */
    public int getResultProperties() {
        return 0;
    }

    /**
     * Makes the metadata of a result from the labels and types of its columns.
     */
    @SafeVarargs
    protected static ResultMetaData createMetaData(Pair<String, ? extends Type>... columns) {

        Type[]   types  = new Type[columns.length];
        String[] labels = new String[columns.length];

        for (int i = 0; i < columns.length; i++) {
            labels[i] = columns[i].first;
            types[i]  = columns[i].second;
        }

        return ResultMetaData.newSimpleResultMetaData(types, labels);
    }
}
