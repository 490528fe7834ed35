package com.alvitra.ds.result;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.io.rowio.RowInputBinary;
import com.alvitra.ds.io.rowio.RowOutputInterface;
import com.alvitra.ds.navigator.RowSetNavigator;
import com.alvitra.ds.navigator.RowSetNavigatorClient;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.session.SessionInterface;
import com.alvitra.ds.types.Type;

import org.hsqldb.lib.DataOutputStream;
import org.hsqldb.result.ResultConstants;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

/**
 * The result of a statement, and the requests and responses between a JDBC connection and a
 * session. The mode tells what a result is: rows (DATA, with a navigator that holds them and the
 * metadata that describes them), an update count, an error, or one of the requests of the
 * protocol (connect, execute, prepare, fetch rows, end the transaction ...). The mode numbers
 * are those of {@link ResultConstants}.
 * <p>
 * A connection to a remote server sends a request with {@link #write} and reads the response
 * with {@link #newResult(DataInput, RowInputBinary)} and {@link #readAdditionalResults}; the
 * server does the same the other way. Results of a script are chained one after the other.
 */
public class Result {

    /** Types of the row of session attributes: the attribute id and a value of each kind. */
    static final ResultMetaData sessionAttributesMetaData =
        ResultMetaData.newSimpleResultMetaData(new Type[] {
            Type.SQL_INTEGER, Type.SQL_INTEGER, Type.SQL_BOOLEAN, Type.SQL_VARCHAR
        }, new String[] {
            "INFO_ID", "INFO_INTEGER", "INFO_BOOLEAN", "INFO_VARCHAR"
        });

    /** The result of a statement that changes no rows and returns none, such as DDL. */
    public static final Result updateNoResult = newUpdateCountResult(-1);

    /** The result of a data change that changed no rows. */
    public static final Result updateZeroResult = newUpdateCountResult(0);

    /** The kind of result, one of the {@link ResultConstants} modes. */
    public byte mode;

    int  databaseID;
    long sessionID;

    /** The dataspace store the connection is opened to. */
    String databaseName;

    /** The SQL text of a request, the message of an error, or the user of a connect request. */
    String mainString;

    /** The SQL state of an error, or the password of a connect request. */
    String subString;

    /** The time zone id of a connect request. */
    String zoneString;

    int errorCode;

    DataspaceException exception;

    long statementID;
    int  statementType;
    int  statementReturnType;

    public int updateCount;

    int  fetchSize;
    int  maxRows;
    long resultId;
    int  connectionAttrType;
    int  actionType;

    /** The properties of the result set, as packed by {@link ResultProperties}. */
    public int rsProperties;

    /** Seconds an execution may take; 0 for no limit. */
    public int queryTimeout;

    public ResultMetaData metaData;

    /** The parameters of a prepared statement, or of the values of a call response. */
    public ResultMetaData parameterMetaData;

    /** The value of a VALUE result. */
    public Object valueData;

    /** The type of the value of a VALUE result. */
    public Type valueType;

    /** The statement the result comes from; it stays on the side where it was made. */
    public Statement statement;

    public RowSetNavigator navigator;

    /** The next result of a chain, as when a script runs several statements. */
    Result chainedResult;

    public Result(int mode) {
        this.mode = (byte) mode;
    }

    /** Makes a result of the given mode with the given update count. */
    public Result(int mode, int count) {
        this(mode);

        updateCount = count;
    }

    // -- results of statements

    /** Makes a result of rows described by the metadata; the caller sets the navigator. */
    public static Result newDataResult(ResultMetaData md) {

        Result result = new Result(ResultConstants.DATA);

        result.metaData = md;

        return result;
    }

    /**
     * Makes a result of rows of one character column with the given label, with an empty
     * navigator.
     */
    public static Result newSingleColumnResult(String colName) {

        Result result = newDataResult(ResultMetaData.newSingleColumnMetaData(colName));

        result.navigator = new RowSetNavigatorClient();

        return result;
    }

    /**
     * Makes a result of one character column with one row for each line of the contents.
     */
    public static Result newSingleColumnStringResult(String colName, String contents) {

        Result result = newSingleColumnResult(colName);

        if (contents != null) {
            for (String line : contents.split("\r\n|\r|\n", -1)) {
                result.navigator.add(new Object[] { line });
            }
        }

        return result;
    }

    public static Result newUpdateCountResult(int count) {
        return new Result(ResultConstants.UPDATECOUNT, count);
    }

    /** Makes the result of a routine or expression that returns one value. */
    public static Result newPSMResult(Object value, Type type) {

        Result result = new Result(ResultConstants.VALUE);

        result.valueData = value;
        result.valueType = type;

        return result;
    }

    /**
     * Makes the result of a flow statement: the error code holds the statement type, the main
     * string the label and the value the returned value.
     */
    public static Result newPSMResult(int type, String label, Object value) {

        Result result = new Result(ResultConstants.VALUE);

        result.errorCode  = type;
        result.mainString = label;
        result.valueData  = value;

        return result;
    }

    /** Makes the result of an error; the exception keeps a cause that is not a dataspace one. */
    public static Result newErrorResult(Throwable t) {
        return newErrorResult(t, null);
    }

    /**
     * Makes the result of an error in the execution of the given SQL; the SQL, when given, is
     * added to the message.
     */
    public static Result newErrorResult(Throwable t, String sql) {

        Result result = new Result(ResultConstants.ERROR);

        result.exception = t instanceof DataspaceException ? (DataspaceException) t
                                                           : new DataspaceException(t);
        result.mainString = result.exception.getMessage();
        result.subString  = result.exception.getSQLState();
        result.errorCode  = result.exception.getErrorCode();

        if (sql != null) {
            result.mainString = result.mainString + " in statement [" + sql + "]";
        }

        return result;
    }

    // -- requests and responses of the connection protocol

    /**
     * Makes the request that opens a session: the user, the password, the dataspace and the
     * time zone of the client.
     */
    public static Result newConnectionAttemptRequest(String user, String password,
            String database, TimeZone timeZone) {

        Result result = new Result(ResultConstants.CONNECT);

        result.mainString   = user;
        result.subString    = password;
        result.databaseName = database;
        result.zoneString   = timeZone == null ? null : timeZone.getID();

        return result;
    }

    /**
     * Makes the response to a connect request: the session and store ids, the unique name of the
     * store and the client properties as "key=value" pairs separated by ";".
     */
    public static Result newConnectionAcknowledgeResponse(long sessionId, int databaseId,
            String databaseUniqueName, String clientProperties) {

        Result result = new Result(ResultConstants.CONNECTACKNOWLEDGE);

        result.sessionID    = sessionId;
        result.databaseID   = databaseId;
        result.databaseName = databaseUniqueName;
        result.mainString   = clientProperties;

        return result;
    }

    public static Result newResetSessionRequest() {
        return new Result(ResultConstants.RESETSESSION);
    }

    /**
     * Makes a result for the session attributes. As a request it carries the attribute id in
     * slot 0 and the value in slot 1 (an int), 2 (a boolean) or 3 (a string) of its single row;
     * as the response to a GETSESSIONATTR request it carries the values in those slots.
     */
    public static Result newSessionAttributesResult() {

        Result result = newDataResult(sessionAttributesMetaData);

        result.navigator = new RowSetNavigatorClient();

        result.navigator.add(new Object[sessionAttributesMetaData.getColumnCount()]);

        return result;
    }

    public static Result newSetSavepointRequest(String name) {

        Result result = new Result(ResultConstants.SETCONNECTATTR);

        result.connectionAttrType = ResultConstants.SQL_ATTR_SAVEPOINT_NAME;
        result.mainString         = name;

        return result;
    }

    /** Makes the request to run SQL text, one statement or a script. */
    public static Result newExecuteDirectRequest() {
        return new Result(ResultConstants.EXECDIRECT);
    }

    /** Makes the request to compile SQL text into a statement that is run later. */
    public static Result newPrepareStatementRequest() {
        return new Result(ResultConstants.PREPARE);
    }

    /**
     * Makes the response to a prepare request: the id of the statement, the metadata of its
     * result and of its parameters. The statement goes with it inside the process.
     */
    public static Result newPrepareResponse(Statement statement) {

        Result result = new Result(ResultConstants.PREPARE_ACK);

        result.statement         = statement;
        result.statementID       = statement.getID();
        result.metaData          = statement.getResultMetaData();
        result.parameterMetaData = statement.getParametersMetaData();

        return result;
    }

    /**
     * Makes the request to run a prepared statement, with a row for the parameter values.
     */
    public static Result newPreparedExecuteRequest(Type[] types, long statementId) {

        Result result = new Result(ResultConstants.EXECUTE);

        result.statementID       = statementId;
        result.parameterMetaData = ResultMetaData.newSimpleResultMetaData(types);
        result.navigator         = new RowSetNavigatorClient();

        result.navigator.add(new Object[types.length]);

        return result;
    }

    /**
     * Makes the response to the call of a procedure: the values of its parameters after the
     * call, the out parameters among them.
     */
    public static Result newCallResponse(Type[] types, long statementId, Object[] values) {

        Result result = new Result(ResultConstants.CALL_RESPONSE);

        result.statementID       = statementId;
        result.parameterMetaData = ResultMetaData.newSimpleResultMetaData(types);
        result.navigator         = new RowSetNavigatorClient();

        result.navigator.add(values);

        return result;
    }

    /** Makes the request to free a prepared statement. */
    public static Result newFreeStmtRequest(long statementId) {

        Result result = new Result(ResultConstants.FREESTMT);

        result.statementID = statementId;

        return result;
    }

    /**
     * Sets the properties of an execute direct or prepare request.
     */
    public void setPrepareOrExecuteProperties(String sql, int maxRows, int fetchSize,
            int statementReturnType, int timeout, int resultSetProperties) {

        mainString               = sql;
        this.maxRows             = maxRows;
        this.fetchSize           = fetchSize;
        this.statementReturnType = statementReturnType;
        queryTimeout             = timeout;
        rsProperties             = resultSetProperties;
    }

    /**
     * Sets the parameter values and the properties of an execute request.
     */
    public void setPreparedExecuteProperties(Object[] parameterValues, int maxRows,
            int fetchSize, int resultProps, int timeout) {

        Object[] data = getParameterData();

        System.arraycopy(parameterValues, 0, data, 0, data.length);

        this.maxRows   = maxRows;
        this.fetchSize = fetchSize;
        rsProperties   = resultProps;
        queryTimeout   = timeout;
    }

    /**
     * Makes the result a transaction end request: commit (0), rollback (1), rollback to the
     * savepoint (2), release the savepoint (4) or prepare commit (12).
     */
    public void setAsTransactionEndRequest(int subType, String savepoint) {

        mode       = ResultConstants.ENDTRAN;
        actionType = subType;
        mainString = savepoint;
    }

    // -- properties

    public int getType() {
        return mode;
    }

    public void setResultType(int type) {
        mode = (byte) type;
    }

    public boolean isData() {
        return mode == ResultConstants.DATA;
    }

    public boolean isError() {
        return mode == ResultConstants.ERROR;
    }

    public boolean isWarning() {
        return mode == ResultConstants.WARNING;
    }

    public boolean isUpdateCount() {
        return mode == ResultConstants.UPDATECOUNT;
    }

    public boolean isSimpleValue() {
        return mode == ResultConstants.VALUE;
    }

    /**
     * Returns the exception of an error or warning; a result read from the wire gets one made
     * of its message, state and code.
     */
    public DataspaceException getException() {

        if (exception == null && (isError() || isWarning())) {
            exception = new DataspaceException(mainString, subString, errorCode);
        }

        return exception;
    }

    public String getMainString() {
        return mainString;
    }

    public String getSubString() {
        return subString;
    }

    public String getZoneString() {
        return zoneString;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public long getStatementID() {
        return statementID;
    }

    public Statement getStatement() {
        return statement;
    }

    public void setStatement(Statement statement) {
        this.statement = statement;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public int getMaxRows() {
        return maxRows;
    }

    public int getFetchSize() {
        return fetchSize;
    }

    public void setFetchSize(int count) {
        fetchSize = count;
    }

    public int getUpdateCount() {
        return updateCount;
    }

    public void setUpdateCount(int count) {
        updateCount = count;
    }

    public int getConnectionAttrType() {
        return connectionAttrType;
    }

    public int getActionType() {
        return actionType;
    }

    public long getSessionId() {
        return sessionID;
    }

    public void setSessionId(long id) {
        sessionID = id;
    }

    public int getDatabaseId() {
        return databaseID;
    }

    public void setDatabaseId(int id) {
        databaseID = id;
    }

    /** The id of the result the server keeps, in a fetch or close request. */
    public long getResultId() {
        return resultId;
    }

    public void setResultId(long id) {
        resultId = id;
    }

    public void setStatementType(int type) {
        statementType = type;
    }

    /** The type of the statement, or the attribute id of a session attribute request. */
    public int getStatementType() {
        return statementType;
    }

    /** The properties of the result set a request asks for, as packed by {@link ResultProperties}. */
    public int getExecuteProperties() {
        return rsProperties;
    }

    public int getStatementReturnType() {
        return statementReturnType;
    }

    /** Returns the data of the first row, as of a one-row result. */
    public Object[] getSingleRowData() {

        initialiseNavigator();

        return navigator.next() ? navigator.getCurrent() : null;
    }

    /** Returns the row of parameter values of an execute request or a call response. */
    public Object[] getParameterData() {

        navigator.beforeFirst();
        navigator.next();

        Object[] data = navigator.getCurrent();

        navigator.beforeFirst();

        return data;
    }

    public Result getChainedResult() {
        return chainedResult;
    }

    /** Appends the result at the end of the chain. */
    public void addChainedResult(Result result) {

        Result current = this;

        while (current.chainedResult != null) {
            current = current.chainedResult;
        }

        current.chainedResult = result;
    }

    /** Appends a WARNING result for each of the warnings at the end of the chain. */
    public void addWarnings(DataspaceException[] warnings) {

        for (DataspaceException warning : warnings) {
            Result result = newErrorResult(warning);

            result.mode = ResultConstants.WARNING;

            addChainedResult(result);
        }
    }

    public RowSetNavigator getNavigator() {
        return navigator;
    }

    public void setNavigator(RowSetNavigator navigator) {
        this.navigator = navigator;
    }

    /** Returns the navigator with its cursor before the first row. */
    public RowSetNavigator initialiseNavigator() {

        navigator.beforeFirst();

        return navigator;
    }

    // -- wire format

    /**
     * Writes the result and the results chained to it, then flushes the stream.
     */
    public void write(SessionInterface session, DataOutputStream dataOut,
                      RowOutputInterface rowOut) throws IOException {

        writeBody(session, dataOut, rowOut);

        for (Result r = chainedResult; r != null; r = r.chainedResult) {
            dataOut.writeByte(1);
            r.writeBody(session, dataOut, rowOut);
        }

        dataOut.writeByte(0);
        dataOut.flush();
    }

    /**
     * Writes the result alone: the mode, the store and session ids, then the fields of the mode.
     */
    void writeBody(SessionInterface session, DataOutputStream out,
                   RowOutputInterface rowOut) throws IOException {

        out.writeByte(mode);
        out.writeInt(databaseID);
        out.writeLong(sessionID);

        switch (mode) {

            case ResultConstants.CONNECT :
                writeString(out, databaseName);
                writeString(out, mainString);
                writeString(out, subString);
                writeString(out, zoneString);
                break;

            case ResultConstants.CONNECTACKNOWLEDGE :
                writeString(out, databaseName);
                writeString(out, mainString);
                break;

            case ResultConstants.ERROR :
            case ResultConstants.WARNING :
                writeString(out, mainString);
                writeString(out, subString);
                out.writeInt(errorCode);
                break;

            case ResultConstants.UPDATECOUNT :
                out.writeInt(updateCount);
                break;

            case ResultConstants.DATA :
                writeData(out, rowOut);
                break;

            case ResultConstants.EXECDIRECT :
            case ResultConstants.PREPARE :
                writeString(out, mainString);
                out.writeInt(maxRows);
                out.writeInt(fetchSize);
                out.writeInt(rsProperties);
                out.writeInt(queryTimeout);
                out.writeInt(statementReturnType);
                break;

            case ResultConstants.PREPARE_ACK :
                out.writeLong(statementID);
                writeMetaData(out, metaData);
                writeMetaData(out, parameterMetaData);
                break;

            case ResultConstants.EXECUTE :
                out.writeLong(statementID);
                out.writeInt(maxRows);
                out.writeInt(fetchSize);
                out.writeInt(rsProperties);
                out.writeInt(queryTimeout);
                parameterMetaData.write(out);
                RowSetNavigator.writeRow(out, rowOut, parameterMetaData.columnTypes,
                                         getParameterData());
                break;

            case ResultConstants.CALL_RESPONSE :
                out.writeLong(statementID);
                parameterMetaData.write(out);
                RowSetNavigator.writeRow(out, rowOut, parameterMetaData.columnTypes,
                                         getParameterData());
                break;

            case ResultConstants.VALUE :
                ResultMetaData.writeType(out, valueType);
                RowSetNavigator.writeRow(out, rowOut, new Type[] { valueType },
                                         new Object[] { valueData });
                break;

            case ResultConstants.FREESTMT :
                out.writeLong(statementID);
                break;

            case ResultConstants.REQUESTDATA :
                out.writeLong(resultId);
                out.writeInt(updateCount);
                out.writeInt(fetchSize);
                break;

            case ResultConstants.CLOSE_RESULT :
                out.writeLong(resultId);
                break;

            case ResultConstants.ENDTRAN :
                out.writeInt(actionType);
                writeString(out, mainString);
                break;

            case ResultConstants.SETCONNECTATTR :
                out.writeInt(connectionAttrType);
                writeString(out, mainString);
                break;

            case ResultConstants.GETSESSIONATTR :
                out.writeInt(statementType);
                break;

            case ResultConstants.SETSESSIONATTR :
                RowSetNavigator.writeRow(out, rowOut, sessionAttributesMetaData.columnTypes,
                                         getSingleRowData());
                break;

            case ResultConstants.DISCONNECT :
            case ResultConstants.RESETSESSION :
                break;

            default :
                throw new IOException("Result mode " + mode + " cannot be sent.");
        }
    }

    /**
     * Writes the metadata and the rows of a DATA result. When the server keeps the navigator
     * under an id and a fetch size is set, only the first block of rows is written; a navigator
     * that holds a block writes that block.
     */
    private void writeData(DataOutputStream out, RowOutputInterface rowOut) throws IOException {

        RowSetNavigator rows = navigator;

        if (rows == null) {
            rows = new RowSetNavigatorClient();
        } else if (!rows.isMemory() && !(rows instanceof RowSetNavigatorClient)) {
            RowSetNavigatorClient copy = new RowSetNavigatorClient();

            rows.beforeFirst();

            while (rows.next()) {
                copy.add(rows.getCurrent());
            }

            rows = copy;
        }

        int count = rows.getSize();

        if (fetchSize > 0 && rows.getId() != 0 && count > fetchSize) {
            count = fetchSize;
        }

        out.writeInt(rsProperties);
        metaData.write(out);
        rows.write(out, rowOut, metaData.getColumnTypes(), 0, count);
    }

    private static void writeMetaData(DataOutputStream out,
                                      ResultMetaData meta) throws IOException {

        out.writeByte(meta == null ? 0 : 1);

        if (meta != null) {
            meta.write(out);
        }
    }

    private static ResultMetaData readMetaData(DataInput in) throws IOException {
        return in.readByte() == 0 ? null : ResultMetaData.read(in);
    }

    /**
     * Reads a result written by {@link #write}, without the results chained to it; those are
     * read next with {@link #readAdditionalResults}.
     */
    public static Result newResult(DataInput in, RowInputBinary rowIn) throws IOException {

        int  mode       = in.readByte();
        int  databaseId = in.readInt();
        long sessionId  = in.readLong();

        Result result;

        if (mode == ResultConstants.LARGE_OBJECT_OP) {
            result = ResultLob.readBody(in);
        } else {
            result = new Result(mode);

            result.readBody(in, rowIn);
        }

        result.databaseID = databaseId;
        result.sessionID  = sessionId;

        return result;
    }

    private void readBody(DataInput in, RowInputBinary rowIn) throws IOException {

        switch (mode) {

            case ResultConstants.CONNECT :
                databaseName = readString(in);
                mainString   = readString(in);
                subString    = readString(in);
                zoneString   = readString(in);
                break;

            case ResultConstants.CONNECTACKNOWLEDGE :
                databaseName = readString(in);
                mainString   = readString(in);
                break;

            case ResultConstants.ERROR :
            case ResultConstants.WARNING :
                mainString = readString(in);
                subString  = readString(in);
                errorCode  = in.readInt();
                break;

            case ResultConstants.UPDATECOUNT :
                updateCount = in.readInt();
                break;

            case ResultConstants.DATA : {
                rsProperties = in.readInt();
                metaData     = ResultMetaData.read(in);

                RowSetNavigatorClient rows = new RowSetNavigatorClient();

                rows.read(in, rowIn, metaData.getColumnTypes());

                navigator = rows;
                break;
            }
            case ResultConstants.EXECDIRECT :
            case ResultConstants.PREPARE :
                mainString          = readString(in);
                maxRows             = in.readInt();
                fetchSize           = in.readInt();
                rsProperties        = in.readInt();
                queryTimeout        = in.readInt();
                statementReturnType = in.readInt();
                break;

            case ResultConstants.PREPARE_ACK :
                statementID       = in.readLong();
                metaData          = readMetaData(in);
                parameterMetaData = readMetaData(in);
                break;

            case ResultConstants.EXECUTE :
                statementID  = in.readLong();
                maxRows      = in.readInt();
                fetchSize    = in.readInt();
                rsProperties = in.readInt();
                queryTimeout = in.readInt();
                // falls through to read the parameters
            case ResultConstants.CALL_RESPONSE : {
                if (mode == ResultConstants.CALL_RESPONSE) {
                    statementID = in.readLong();
                }

                parameterMetaData = ResultMetaData.read(in);

                RowSetNavigatorClient rows = new RowSetNavigatorClient();

                rows.add(RowSetNavigator.readRow(in, rowIn, parameterMetaData.columnTypes));

                navigator = rows;
                break;
            }
            case ResultConstants.VALUE :
                valueType = ResultMetaData.readType(in);
                valueData = RowSetNavigator.readRow(in, rowIn, new Type[] { valueType })[0];
                break;

            case ResultConstants.FREESTMT :
                statementID = in.readLong();
                break;

            case ResultConstants.REQUESTDATA :
                resultId    = in.readLong();
                updateCount = in.readInt();
                fetchSize   = in.readInt();
                break;

            case ResultConstants.CLOSE_RESULT :
                resultId = in.readLong();
                break;

            case ResultConstants.ENDTRAN :
                actionType = in.readInt();
                mainString = readString(in);
                break;

            case ResultConstants.SETCONNECTATTR :
                connectionAttrType = in.readInt();
                mainString         = readString(in);
                break;

            case ResultConstants.GETSESSIONATTR :
                statementType = in.readInt();
                break;

            case ResultConstants.SETSESSIONATTR : {
                metaData = sessionAttributesMetaData;

                RowSetNavigatorClient rows = new RowSetNavigatorClient();

                rows.add(RowSetNavigator.readRow(in, rowIn,
                                                 sessionAttributesMetaData.columnTypes));

                navigator = rows;
                break;
            }
            case ResultConstants.DISCONNECT :
            case ResultConstants.RESETSESSION :
                break;

            default :
                throw new IOException("Result mode " + mode + " is not known.");
        }
    }

    /**
     * Reads the results chained to this one, and gives the navigators the session, through which
     * they fetch further blocks of rows.
     */
    public void readAdditionalResults(SessionInterface session, DataInputStream in,
                                      RowInputBinary rowIn) throws IOException {

        Result current = this;

        while (in.readByte() == 1) {
            current.chainedResult = newResult(in, rowIn);
            current               = current.chainedResult;
        }

        for (Result r = this; r != null; r = r.chainedResult) {
            if (r.navigator != null) {
                r.navigator.setSession(session);
            }
        }
    }

    /** Writes a string as its length in bytes, -1 for null, then its UTF-8 bytes. */
    static void writeString(DataOutputStream out, String s) throws IOException {

        if (s == null) {
            out.writeInt(-1);

            return;
        }

        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);

        out.writeInt(bytes.length);
        out.write(bytes);
    }

    static String readString(DataInput in) throws IOException {

        int length = in.readInt();

        if (length < 0) {
            return null;
        }

        byte[] bytes = new byte[length];

        in.readFully(bytes);

        return new String(bytes, StandardCharsets.UTF_8);
    }
}
