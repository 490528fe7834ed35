package com.alvitra.ds.jdbc;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.navigator.RowSetNavigatorClient;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.result.ResultMetaData;
import com.alvitra.ds.result.ResultProperties;
import com.alvitra.ds.session.SessionInterface;
import com.alvitra.ds.types.Type;

import org.hsqldb.result.ResultConstants;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * What the statement classes share: the statement properties, the execution of a request and
 * the walk through the chain of results it returns.
 */
abstract class JDBCStatementBase implements Statement {

    final JDBCConnection   connection;
    final SessionInterface session;

    final int resultSetType;
    final int resultSetConcurrency;
    final int resultSetHoldability;

    /** The result set properties packed for the requests. */
    final int rsProperties;

    int     fetchSize;
    int     maxRows;
    int     queryTimeout;
    int     fetchDirection = ResultSet.FETCH_FORWARD;
    boolean isPoolable;
    boolean isCloseOnCompletion;
    boolean isClosed;

    SQLWarning rootWarning;

    /** The response of the last execution; the head of its chain. */
    Result resultIn;

    /** The result of the chain that is current. */
    Result currentResult;

    /** The values of the parameters after a call, if the last execution was one. */
    Result callResponse;

    JDBCResultSet currentResultSet;

    JDBCStatementBase(JDBCConnection connection, int type, int concurrency, int holdability) {

        this.connection      = connection;
        session              = connection.sessionProxy;
        resultSetType        = type;
        resultSetConcurrency = concurrency;
        resultSetHoldability = holdability;
        rsProperties         = ResultProperties.getValueForJDBC(type, concurrency, holdability);
        fetchSize            = connection.getDefaultFetchSize();
    }

    void checkClosed() throws SQLException {

        if (isClosed) {
            throw Util.sqlException(1251, "statement is closed");
        }

        connection.checkClosed();
    }

    /**
     * Sends the request to the session. A failure of the connection itself is told to the
     * listeners of the connection.
     */
    Result execute(Result request) throws SQLException {

        try {
            return session.execute(request);
        } catch (DataspaceException e) {
            SQLException se = Util.sqlException(e);

            if (se.getSQLState() != null && se.getSQLState().startsWith("08")) {
                connection.connectionErrorOccured(se);
            }

            throw se;
        }
    }

    /**
     * Takes the response of an execution: an error is thrown, the warnings of the chain are
     * gathered, and the first result of the chain becomes current.
     */
    void performPostExecute(Result in) throws SQLException {

        resultIn     = in;
        rootWarning  = null;
        callResponse = null;

        if (in.isError()) {
            resultIn = null;

            throw Util.sqlException(in);
        }

        for (Result r = in; r != null; r = r.getChainedResult()) {
            if (r.isWarning()) {
                addWarning(Util.sqlWarning(r));
            } else if (r.getType() == ResultConstants.CALL_RESPONSE) {
                callResponse = r;
            }
        }

        setCurrentResult(nextResult(null));
    }

    /** Returns the result after the given one that is not a warning or a call response. */
    Result nextResult(Result result) {

        Result r = result == null ? resultIn : result.getChainedResult();

        while (r != null && (r.isWarning() || r.getType() == ResultConstants.CALL_RESPONSE)) {
            r = r.getChainedResult();
        }

        return r;
    }

    private void setCurrentResult(Result result) throws SQLException {

        currentResult    = result;
        currentResultSet = null;

        if (result == null) {
            return;
        }

        if (result.isError()) {
            throw Util.sqlException(result);
        }

        if (result.isSimpleValue()) {
            result = toDataResult(result);
        }

        if (result.isData()) {
            currentResultSet = new JDBCResultSet(connection, this, result, result.metaData);
        }
    }

    /** Makes the one value of a VALUE result into a result of one row and one column. */
    private static Result toDataResult(Result value) {

        Result result = Result.newDataResult(ResultMetaData.newSimpleResultMetaData(
            new Type[] { value.valueType }, new String[] { "Value" }));

        result.setNavigator(new RowSetNavigatorClient());
        result.getNavigator().add(new Object[] { value.valueData });

        result.statement = value.statement;

        return result;
    }

    void addWarning(SQLWarning warning) {

        if (rootWarning == null) {
            rootWarning = warning;
        } else {
            rootWarning.setNextWarning(warning);
        }
    }

    /** Closes the result set of the last execution and drops its results. */
    void closeResultData() throws SQLException {

        if (currentResultSet != null) {
            currentResultSet.close();
        }

        currentResultSet = null;
        currentResult    = null;
        resultIn         = null;
        callResponse     = null;
    }

    /** Called by a result set of the statement when it closes. */
    void resultSetClosed() throws SQLException {

        if (isCloseOnCompletion && !isClosed) {
            close();
        }
    }

    // -- Statement

    @Override
    public void close() throws SQLException {

        if (isClosed) {
            return;
        }

        isCloseOnCompletion = false;

        closeResultData();

        isClosed = true;
    }

    @Override
    public boolean isClosed() throws SQLException {
        return isClosed;
    }

    @Override
    public ResultSet getResultSet() throws SQLException {

        checkClosed();

        return currentResultSet;
    }

    /**
     * Returns the update count of the current result; -1 if it is a result set or there is
     * none. A statement that has only started its work returns -2.
     */
    @Override
    public int getUpdateCount() throws SQLException {

        checkClosed();

        if (currentResult == null || currentResultSet != null) {
            return -1;
        }

        return currentResult.getUpdateCount();
    }

    @Override
    public boolean getMoreResults() throws SQLException {
        return getMoreResults(CLOSE_CURRENT_RESULT);
    }

    @Override
    public boolean getMoreResults(int current) throws SQLException {

        checkClosed();

        switch (current) {

            case CLOSE_CURRENT_RESULT :
            case CLOSE_ALL_RESULTS :
                if (currentResultSet != null) {
                    currentResultSet.close();
                }
                break;

            case KEEP_CURRENT_RESULT :
                break;

            default :
                throw Util.invalidArgument("current: " + current);
        }

        if (currentResult == null) {
            return false;
        }

        setCurrentResult(nextResult(currentResult));

        return currentResultSet != null;
    }

    @Override
    public int getMaxFieldSize() throws SQLException {

        checkClosed();

        return 0;
    }

    /** Values are not cut; only 0, no limit, is taken. */
    @Override
    public void setMaxFieldSize(int max) throws SQLException {

        checkClosed();

        if (max != 0) {
            throw Util.notSupported();
        }
    }

    @Override
    public int getMaxRows() throws SQLException {

        checkClosed();

        return maxRows;
    }

    @Override
    public void setMaxRows(int max) throws SQLException {

        checkClosed();

        if (max < 0) {
            throw Util.outOfRangeArgument("max");
        }

        maxRows = max;
    }

    /** The engine takes the SQL as it is, without JDBC escapes. */
    @Override
    public void setEscapeProcessing(boolean enable) throws SQLException {
        checkClosed();
    }

    @Override
    public int getQueryTimeout() throws SQLException {

        checkClosed();

        return queryTimeout;
    }

    @Override
    public void setQueryTimeout(int seconds) throws SQLException {

        checkClosed();

        if (seconds < 0) {
            throw Util.outOfRangeArgument("seconds");
        }

        queryTimeout = seconds;
    }

    @Override
    public void cancel() throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {

        checkClosed();

        return rootWarning;
    }

    @Override
    public void clearWarnings() throws SQLException {

        checkClosed();

        rootWarning = null;
    }

    @Override
    public void setCursorName(String name) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException {

        checkClosed();

        switch (direction) {

            case ResultSet.FETCH_FORWARD :
            case ResultSet.FETCH_REVERSE :
            case ResultSet.FETCH_UNKNOWN :
                fetchDirection = direction;
                break;

            default :
                throw Util.invalidArgument("direction: " + direction);
        }
    }

    @Override
    public int getFetchDirection() throws SQLException {

        checkClosed();

        return fetchDirection;
    }

    @Override
    public void setFetchSize(int rows) throws SQLException {

        checkClosed();

        if (rows < 0) {
            throw Util.outOfRangeArgument("rows");
        }

        fetchSize = rows;
    }

    @Override
    public int getFetchSize() throws SQLException {

        checkClosed();

        return fetchSize;
    }

    @Override
    public int getResultSetConcurrency() throws SQLException {

        checkClosed();

        return resultSetConcurrency;
    }

    @Override
    public int getResultSetType() throws SQLException {

        checkClosed();

        return resultSetType;
    }

    @Override
    public int getResultSetHoldability() throws SQLException {

        checkClosed();

        return resultSetHoldability;
    }

    @Override
    public Connection getConnection() throws SQLException {

        checkClosed();

        return connection;
    }

    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void setPoolable(boolean poolable) throws SQLException {

        checkClosed();

        isPoolable = poolable;
    }

    @Override
    public boolean isPoolable() throws SQLException {

        checkClosed();

        return isPoolable;
    }

    @Override
    public void closeOnCompletion() throws SQLException {

        checkClosed();

        isCloseOnCompletion = true;
    }

    @Override
    public boolean isCloseOnCompletion() throws SQLException {

        checkClosed();

        return isCloseOnCompletion;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {

        if (isWrapperFor(iface)) {
            return iface.cast(this);
        }

        throw Util.invalidArgument("iface: " + iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface != null && iface.isAssignableFrom(getClass());
    }
}
