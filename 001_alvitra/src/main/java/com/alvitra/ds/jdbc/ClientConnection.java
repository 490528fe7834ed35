/*
 * Implements a client-side session that turns each request Result into bytes, sends them through
 * the inherited invokeWriteRequest and parses the reply back into a Result. One constructor builds
 * its own fabric connection from the "urls" property and protocol type, creates a dataspace
 * accessor, then logs in. The other attaches to a given accessor and logs in without credentials.
 * Most session calls reuse the single resultOut object: they set its type and fields, then pass it
 * to execute, which stamps the sessionID and databaseID taken from the login reply. Methods that
 * touch this shared request state and the row buffers are synchronized.
 */
package com.alvitra.ds.jdbc;

import com.alvitra.Trace;
import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.cli.http.HTTPFabricConnection;
import com.alvitra.cli.http.HTTPFabricConnectionFactory;
import com.alvitra.cli.http.HTTPSFabricConnectionFactory;
import com.alvitra.cli.tlp.ClientId;
import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.cli.tlp.FabricConnectionFactory;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceURL;
import com.alvitra.ds.error.Error;
import com.alvitra.ds.io.rowio.RowInputBinary;
import com.alvitra.ds.io.rowio.RowOutputBinary;
import com.alvitra.ds.io.rowio.RowOutputInterface;
import org.hsqldb.lib.DataOutputStream;
import org.hsqldb.lib.HsqlByteArrayOutputStream;
import org.hsqldb.store.ValuePool;
import com.alvitra.ds.navigator.RowSetNavigatorClient;
import com.alvitra.ds.parser.Scanner;
import com.alvitra.ds.persist.BaseStoreProperties;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.result.ResultLob;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.session.SessionInterface;
import com.alvitra.ds.types.BlobDataID;
import com.alvitra.ds.types.ClobDataID;
import com.alvitra.ds.types.TimestampData;

import com.alvitra.lib.utils.StringUtils;
import com.alvitra.sef.dispatcher.AbstractClientConnection;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * An implementation of SEF AbstractClientConnection for client/server JDBC access.
 */
class ClientConnection extends AbstractClientConnection implements SessionInterface {

    /** Default request timeout is disabled, by default. */
    public static int DEFAULT_REQUEST_TIMEOUT = 0;

    /** Initial size of the byte array used for streaming output. */
    static final int BUFFER_SIZE         = 4096;

    /**
     * buffer for output rows. The buffer is linked to the RowInputBinary
     * object and to a RowOutputInterface. These are used for
     * serializing/deserializing row data for transit.
     */
    final byte[]               mainBuffer = new byte[BUFFER_SIZE];

    /**
     * Once true, execute returns an error result instead of sending. It is set by close and by a
     * failed resetSession.
     */
    private boolean isClosed = false;

    protected RowOutputInterface rowOut;
    protected RowInputBinary     rowIn;
    /**
     * A single request object shared by getRows, closeNavigator, close and the attribute and
     * transaction methods. Each call overwrites its type and fields before sending.
     */
    private Result               resultOut;

    // a copy of the session id in the database
    private long sessionID;

    // session settings
    private long    lobIDSequence       = -1;

    /** The request timeout property. */
    private int requestTimeout = DEFAULT_REQUEST_TIMEOUT;

    /** The connectionName property. */
    private String connectionName;

    /** The connectionId property. */
    private String connectionId;

    /** The nodeName property. */
    private String nodeName;

    /** The reconnectAttempts property. */
    private int reconnectAttempts;

    /** The reconnectInterval property. */
    private int reconnectInterval;

    /** The protocolType property. */
    private String protocolType;

    /**
     * Flag that indicates whether the session defaults to read only
     * transactions.
     */
    private boolean isReadOnlyDefault = false;

    /** Flag that indicates whether SQL statements are committed automatically. */
    private boolean isAutoCommit = true;

    /** Reusable Scanner object, for parsing single SQL statements. */
    private Scanner scanner;

    /** Reusable Calendar object. */
    private Calendar calendar;

    /** Reusable Calendar object in GMT timezone. */
    private Calendar calendarGMT;

    /** Reusable SimpleDateFormat object in GMT timezone. */
    private SimpleDateFormat simpleDateFormatGMT;

    /**
     * Time zone of the connection; replaced by the node time zone when this
     * instance opens its own fabric connection.
     */
    private TimeZone timeZone;

    /** The JDBCConnection to which this instance is attached. */
    private JDBCConnection connection;

    // constructor parameters
    private String urls;
    private String path;
    /**
     * Held as text and turned into a DataspaceType only in openDataspaceAccessor. In the
     * accessor-based constructor it comes from the accessor's component type.
     */
    private String dataspaceType;
    private String dataspaceName;

    // values retrieved in the login result, excepting the timeZone
    private int databaseID;
    /**
     * Main string of the login reply, parsed lazily by getClientProperties.
     */
    private String clientPropertiesString;
    private String databaseUniqueName;

    /** The BaseStoreProperties instance, converted from client props string. */
    private BaseStoreProperties clientProperties;

    /** The fabric connection opened by this instance, if any. */
    private FabricConnection fabricConnection;

    /** The dataspace accessor opened by this instance, if any. */
    private DataspaceAccessor dataspaceAccessor;

    /**
     * Constructor for connection that opens its own fabric connection and
     * dataspace accessor.
     * @param timeZone The timezone in which the connection is opened.
     * @throws SQLException
     */
    ClientConnection(String path, String dataspaceType, String dataspaceName, String user, String password,
            TimeZone timeZone, BaseStoreProperties props) throws SQLException {

        // Read before initProperties. addUrlPrefix validates these URLs and adds the protocol
        // prefix to each.
        urls = props.getProperty("urls");
        this.path = path;
        this.dataspaceType = dataspaceType;
        this.dataspaceName = dataspaceName;

        // Must run before the check below, which reads protocolType, reconnectAttempts and
        // reconnectInterval set here.
        initProperties(timeZone, props);

        // A non-HTTP protocol, null included, always passes this check. "http" or "https" passes
        // only when both reconnect values are zero, so "http" with reconnectAttempts 3 throws. A
        // null or unknown protocol then fails in openDataspaceAccessor instead.
        if (!(StringUtils.equalsNullSafe(protocolType, "https")
                || StringUtils.equalsNullSafe(protocolType, "http")) ||
                (reconnectAttempts == 0 && reconnectInterval == 0)) {

            // The accessor is opened and registered through setAccessor first, so the login
            // request sent by connect has a transport to go through.
            openDataspaceAccessor(user, password);

            connect(user, password);

        } else {

            throw new SQLException("Reconnect parameters not allowed for "
                    + "HTTP[S] connection.");

        }

    }

    /**
     * Constructor for connection based on existent dataspace accessor.
     * @throws SQLException
     */
    ClientConnection(DataspaceAccessor accessor,
            TimeZone timeZone,
            BaseStoreProperties props) throws SQLException {

        // The dataspace name for the login request comes from the supplied accessor.
        dataspaceType = accessor.getComponentType();
        dataspaceName = accessor.getComponentName();

        initProperties(timeZone, props);

        // Each of these properties only configures a fabric connection, and this constructor opens
        // none, so setting any of them is rejected.
        if (connectionName != null ||
                connectionId != null ||
                nodeName != null ||
                reconnectAttempts != 0 ||
                reconnectInterval != 0 ||
                protocolType != null) {

            throw new SQLException("connectionId, connectionName, nodeName, "
                    + "reconnectAttempts, reconnectInterval, remote_protocol_type "
                    + "parameters not allowed for connection based on existent "
                    + "dataspace accessor.");

        } else {

            // The fabricConnection and dataspaceAccessor fields stay null here. As a result,
            // closeDataspaceAccessor leaves the supplied accessor open and close sends no final
            // request.
            setAccessor(accessor);

            connect(null, null);

        }

    }

    /**
     * @param {TimeZone} timeZone
     * @param {BaseStoreProperties} props
     */

    private void initProperties(TimeZone timeZone, BaseStoreProperties props)
            throws SQLException {

        // May later be replaced by the node time zone in openDataspaceAccessor, before the login
        // request is built.
        this.timeZone = timeZone;

        /** The request timeout property. */
        requestTimeout = props.getIntegerProperty(
                "requestTimeout",
                DEFAULT_REQUEST_TIMEOUT);

        /** The connectionName property. */
        connectionName = props.getProperty(
                "connectionName");

        /** The connectionId property. */
        connectionId = props.getProperty(
                "connectionId");

        /** The nodeName property. */
        nodeName = props.getProperty(
                "nodeName");

        /** The reconnectAttempts property. */
        reconnectAttempts = props.getIntegerProperty(
                "reconnectAttempts", 0);

        /** The reconnectInterval property. */
        reconnectInterval = props.getIntegerProperty(
                "reconnectInterval", 0);

        /** The protocolType property. */
        protocolType = props.getProperty(
                "remote_protocol_type");

        // connectionId overrides connectionName: with connectionId "a" and connectionName "b", the
        // name used in log messages becomes "a".
        if (connectionId != null) {
            connectionName = connectionId;
        }

    }

    /**
     * Prepares the row buffers, sends the login request and keeps the ids the reply returns. On
     * any failure it closes this connection and rethrows.
     */
    private void connect(String username,
            String password) throws SQLException {

        // Must come before execute, because write uses rowOut and rowIn and a later close uses
        // resultOut.
        initStructures();

        Result login =
                Result.newConnectionAttemptRequest(username, password,
                        dataspaceName, timeZone);

        try {

            // execute stamps sessionID and databaseID, which are still their default of zero at
            // this point.
            Result resultIn = execute(login);

            if (resultIn.isError()) {
                throw Error.error(resultIn);
            }

            // execute stamps these ids on every later request.
            sessionID = resultIn.getSessionId();
            databaseID = resultIn.getDatabaseId();
            databaseUniqueName = resultIn.getDatabaseName();
            clientPropertiesString = resultIn.getMainString();

        } catch (Exception exception) {

            // Marks the connection closed and releases any accessor and fabric connection this
            // instance opened.
            close();

            // SQLException and RuntimeException are rethrown unchanged. Any other exception is
            // wrapped in DataspaceException.
            if (exception instanceof SQLException) {
                throw (SQLException) exception;
            } else if (exception instanceof RuntimeException) {
                throw (RuntimeException) exception;
            } else {
                throw new DataspaceException(exception);
            }

        }

    }

    private void initStructures() {

        // A fresh RowOutputBinary over mainBuffer. rowIn is built from this same object.
        RowOutputBinary rowOutTemp = new RowOutputBinary(mainBuffer);

        rowOut     = rowOutTemp;
        rowIn      = new RowInputBinary(rowOutTemp);
        // Replaces any earlier request object, so nothing set on it before login carries over.
        resultOut  = Result.newSessionAttributesResult();

    }

    /**
     * Works in two phases: it opens the fabric connection (failures are reported as the TLP
     * message with the URLs), then creates and checks the dataspace accessor.
     */
    private void openDataspaceAccessor(String user, String password) throws SQLException {

        try {

            FabricConnectionFactory fabricFactory;

            // Only the "tlp" factory receives the reconnect settings. The interval is applied only
            // when positive, so zero or a negative value leaves the factory's own setting in
            // place.
            if (StringUtils.equalsNullSafe(protocolType, "tlp")) {

                fabricFactory = new FabricConnectionFactory(addUrlPrefix("tlp://"));

                fabricFactory.setReconnectAttempts(reconnectAttempts);

                if (reconnectInterval > 0) {
                    fabricFactory.setReconnectInterval(reconnectInterval);
                }

            } else if (StringUtils.equalsNullSafe(protocolType, "http")) {

                fabricFactory = new HTTPFabricConnectionFactory(addUrlPrefix("http://"));

            } else if (StringUtils.equalsNullSafe(protocolType, "https")) {

                fabricFactory = new HTTPSFabricConnectionFactory(addUrlPrefix("https://"));

            } else {
                // Reached by a null protocol type or any value other than the three handled above.
                throw new Exception("Unknown protocol type '" + protocolType + "'.");
            }

            fabricFactory.setType("Client_JDBC");

            fabricConnection = fabricFactory.createConnection(user, password);

            // A connectionId is parsed into a ClientId and takes precedence. The name is set only
            // when no id was given.
            if (connectionId != null) {
                connectionName = connectionId;
                try {

                    ClientId clientId = new ClientId(connectionId);
                    fabricConnection.setClientId(clientId);

                } catch (Exception exception) {
                    // The parse error is rethrown here, then wrapped once more by the outer catch
                    // into a SQLException that includes the URLs.
                    throw new Exception("Parsing connectionId '"
                            + connectionId + "' failed. Cause: " + exception.getMessage());
                }
            } else if (connectionName != null) {
                fabricConnection.setName(connectionName);
            }

            if (fabricConnection instanceof HTTPFabricConnection) {

                // The HTTP timeout is the request timeout plus 10000 when positive, so 30000
                // becomes 40000 and 0 stays 0. This keeps the HTTP wait longer than the timeout
                // passed to invokeWriteRequest.
                int httpTimeout = requestTimeout;

                if (httpTimeout > 0) {
                    httpTimeout += 10000;
                }

                ((HTTPFabricConnection) fabricConnection).setHttpTimeout(httpTimeout);

            }

            fabricConnection.open();

            // Overrides the constructor's time zone. The login request and getZoneSeconds then use
            // the node's zone.
            timeZone = fabricConnection.getNodeTimezone();

        } catch (Exception exception) {

            throw new SQLException("Opening TLP connection to "
                    + urls + " failed. Cause: " + exception.getMessage(), exception);

        }

        try {

            DataspaceType dataspaceTypeType;

            try {
                // valueOf needs the exact constant name. Any other spelling, or null, becomes this
                // SQLException.
                dataspaceTypeType = DataspaceType.valueOf(dataspaceType);
            } catch (Exception exception) {
                throw new SQLException("Invalid dataspace type "
                        + dataspaceType + " specified.");
            }

            // A nodeName selects the overload that targets that node. Without one, the
            // two-argument form is used.
            if (nodeName != null) {
                dataspaceAccessor =
                        fabricConnection.createDataspaceAccessor(nodeName, dataspaceTypeType, dataspaceName);
            } else {
                dataspaceAccessor =
                        fabricConnection.createDataspaceAccessor(dataspaceTypeType, dataspaceName);
            }

            // An unavailable accessor throws here. The catch below closes it together with the
            // fabric connection.
            if (dataspaceAccessor.isAvailable()) {

                setAccessor(dataspaceAccessor);

                return;

            } else {
                throw new SQLException("Dataspace '"
                        + dataspaceType + "." + dataspaceName + "' is not available.");
            }

        } catch (Exception exception) {
            // Also catches the SQLExceptions thrown above, so their messages end up nested inside
            // this one.
            closeDataspaceAccessor();
            throw new SQLException("Opening dataspace accessor to '"
                    + dataspaceType + "." + dataspaceName + "' failed. Cause: " + exception.getMessage(), exception);
        }

    }

    /**
     * Returns the validated URLs, each with the given prefix, joined by "&amp;".
     * @throws SQLException
     */
    private String addUrlPrefix(String prefix) throws SQLException {

        StringBuilder newUrls = new StringBuilder();

        for (String url: DataspaceURL.validateUrls(urls)) {

            newUrls.append(prefix).append(url).append("&");

        }

        // Drops the trailing "&". The guard keeps an empty URL list returning an empty string.
        if (newUrls.length() > 0) {
            newUrls.setLength(newUrls.length() - 1);
        }

        return newUrls.toString();

    }

    /**
     * Can be called repeatedly: the fields are nulled after the first call, so later calls do
     * nothing.
     */
    protected void closeDataspaceAccessor() {

        // Only set when this instance opened its own fabric connection
        if (fabricConnection != null) {

            Trace.logDebug(this, "Closing JDBC Client Connection '"
                    + connectionName + "' dataspace accessor and fabric connection...");

            // Each close failure is swallowed, so the fabric connection is still closed when
            // closing the accessor fails.
            try { if (dataspaceAccessor != null) { dataspaceAccessor.close(); } } catch (Exception e) {}
            try { if (fabricConnection != null) { fabricConnection.close(); } } catch (Exception e) {}

            dataspaceAccessor = null;
            fabricConnection = null;

        }

    }

    @Override
    public synchronized Result execute(Result r) {

        // A closed connection answers with an error result rather than throwing, so callers must
        // check isError.
        if (isClosed) {
            return Result.newErrorResult(Error.error(1353));
        }

        try {

            // Mutates the caller's Result by stamping the current session and database ids on it.
            r.setSessionId(sessionID);
            r.setDatabaseId(databaseID);

            return write(r);

        } catch (Throwable e) {
            // Every failure inside write, IOException included, becomes error 1305 carrying the
            // exception text.
            throw Error.error(1305, e.toString());
        }

    }

    /**
     * Fetches a block of rows for the given navigator.
     */
    @Override
    public synchronized RowSetNavigatorClient getRows(long navigatorId, int offset, int size) {

        try {

            // Result type 13. The offset travels in the update-count field and the block size in
            // the fetch-size field.
            resultOut.setResultType(13);
            resultOut.setResultId(navigatorId);
            resultOut.setUpdateCount(offset);
            resultOut.setFetchSize(size);

            Result result = execute(resultOut);

            return (RowSetNavigatorClient) result.getNavigator();

        } catch (Throwable e) {
            throw Error.error(1305, e.toString());
        }

    }

    @Override
    public synchronized void closeNavigator(long navigatorId) {

        try {

            // Result type 40. Any failure, including the thrown error from execute, is ignored.
            resultOut.setResultType(40);
            resultOut.setResultId(navigatorId);

            execute(resultOut);

        } catch (Throwable e) {}

    }

    /**
     * Closes the connection.
     */
    @Override
    public synchronized void close() {

        // A second close is a no-op.
        if (isClosed) {
            return;
        }

        Trace.logDebug(this, "Closing JDBC Client Connection '" + connectionName + "'...");

        try {

            // Result type 32 is sent only when this instance opened its own accessor. Errors are
            // ignored so that cleanup still runs.
            resultOut.setResultType(32);

            if (dataspaceAccessor != null) {
                execute(resultOut);
            }

        } catch (Exception e) {}

        // isClosed is set only after this, so the execute call above is not refused.
        closeDataspaceAccessor();

        isClosed = true;

    }

    //--------------------------------------------------------------
    // Methods for meta data and result manipulation
    //--------------------------------------------------------------

    @Override
    public synchronized Object getAttribute(int id) {

        // Result type 7, with the attribute id carried in the statement-type field. The reply's
        // single row holds the value in a column chosen by id.
        resultOut.setResultType(7);
        resultOut.setStatementType(id);

        Result in = execute(resultOut);

        if (in.isError()) {
            throw Error.error(in);
        }

        Object[] data = in.getSingleRowData();

        // Ids map to columns as 0 to 1, 1 and 2 to 2, and 3 to 3. Any other id returns null. This
        // matches the layout that setAttribute writes.
        switch (id) {

            case 0:
                return data[1];

            case 1:
                return data[2];

            case 2:
                return data[2];

            case 3:
                return data[3];

            default:
                return null;

        }

    }

    @Override
    public synchronized void setAttribute(int id, Object value) {

        resultOut.setResultType(6);
        // Writes the id into column 0 and the value into its matching column. Other columns keep
        // whatever earlier calls left in them.
        Object[] data = resultOut.getSingleRowData();

        data[0] = ValuePool.getInt(id);

        switch (id) {

            case 0: {
                data[1] = value;
                break;
            }

            case 1:
            case 2: {
                data[2] = value;
                break;
            }

            case 3: {
                data[3] = value;
                break;
            }

        }

        Result resultIn = execute(resultOut);

        if (resultIn.isError()) {
            throw Error.error(resultIn);
        }

    }

    @Override
    public synchronized boolean isReadOnlyDefault() {

        // Reads the server value on each call and caches it for setReadOnlyDefault. A non-Boolean
        // value fails the cast.
        Object info = getAttribute(2);

        isReadOnlyDefault = (Boolean) info;

        return isReadOnlyDefault;

    }

    @Override
    public synchronized void setReadOnlyDefault(boolean mode) {

        // Compares against the cached flag, which is false until a read or an earlier set updates
        // it. An equal mode sends nothing.
        if (mode != isReadOnlyDefault) {

            setAttribute(2,
                    mode ? Boolean.TRUE
                            : Boolean.FALSE);

            isReadOnlyDefault = mode;
        }

    }

    @Override
    public synchronized boolean isAutoCommit() {

        // Each call asks the server and refreshes the cache that setAutoCommit compares against.
        Object info = getAttribute(1);

        isAutoCommit = (Boolean) info;

        return isAutoCommit;

    }

    @Override
    public synchronized void setAutoCommit(boolean mode) {

        // The cached flag starts true. A mode equal to it sends no request.
        if (mode != isAutoCommit) {

            setAttribute(1,
                    mode ? Boolean.TRUE
                            : Boolean.FALSE);

            isAutoCommit = mode;
        }

    }

    @Override
    public synchronized void setIsolationDefault(int level) {
        // Sends on every call, with no caching, unlike the two flags above.
        setAttribute(0,
                ValuePool.getInt(level));
    }

    @Override
    public synchronized int getIsolation() {

        Object info = getAttribute(0);

        // Unboxing fails if the server returns null or a non-Integer value.
        return (Integer) info;

    }

    @Override
    public synchronized boolean isClosed() {
        return isClosed;
    }

    /** Always null: no Session exists on the client side. */
    public Session getSession() {
        return null;
    }

    /**
     * No-op on the client side.
     */
    @Override
    public synchronized void startPhasedTransaction() {}

    @Override
    public synchronized void prepareCommit() {

        // Transaction end request with code 12 and no savepoint name.
        resultOut.setAsTransactionEndRequest(12, null);

        Result in = execute(resultOut);

        if (in.isError()) {
            throw Error.error(in);
        }

    }

    @Override
    public synchronized void commit(boolean chain) {

        // Code 0 on the shared request object. An error reply is thrown as an exception.
        resultOut.setAsTransactionEndRequest(0, null);

        Result in = execute(resultOut);

        if (in.isError()) {
            throw Error.error(in);
        }

    }

    @Override
    public synchronized void rollback(boolean chain) {

        // Code 1, checked the same way as commit.
        resultOut.setAsTransactionEndRequest(1, null);

        Result in = execute(resultOut);

        if (in.isError()) {
            throw Error.error(in);
        }

    }

    @Override
    public synchronized void rollbackToSavepoint(String name) {

        // Code 2 carries the savepoint name.
        resultOut.setAsTransactionEndRequest(
                2, name);

        Result in = execute(resultOut);

        if (in.isError()) {
            throw Error.error(in);
        }

    }

    @Override
    public synchronized void savepoint(String name) {

        // Builds a new request instead of reusing resultOut.
        Result result = Result.newSetSavepointRequest(name);

        Result in = execute(result);

        if (in.isError()) {
            throw Error.error(in);
        }

    }

    @Override
    public synchronized void releaseSavepoint(String name) {

        // Code 4 with the savepoint name.
        resultOut.setAsTransactionEndRequest(4, name);

        Result in = execute(resultOut);

        if (in.isError()) {
            throw Error.error(in);
        }

    }

    @Override
    public void addWarning(DataspaceException warning) {}

    /*
     * SessionInterface implementation
     */
    @Override
    public synchronized long getId() {
        return sessionID;
    }

    /**
     * Reset the session.
     */
    @Override
    public synchronized void resetSession() {

        // On an error reply, the connection is marked closed before the accessor is released, so
        // later calls get error results from execute.
        Result login =
                Result.newResetSessionRequest();

        Result resultIn = execute(login);

        if (resultIn.isError()) {
            isClosed = true;
            closeDataspaceAccessor();
            throw Error.error(resultIn);
        }

        // The new ids replace the old ones and are stamped on every following request.
        sessionID = resultIn.getSessionId();
        databaseID = resultIn.getDatabaseId();

    }

    /**
     * Forward the statement for execution.
     * Uses HsqlByteArrayOutputStream and DataOutputStream
     * to provide a buffer for RowOutputBinary output
     * @param  r
     * @return  the result of execution from the Server
     * @throws  IOException
     */
    protected Result write(Result r) throws IOException {

        // Serializes the request into memory, sends the bytes with requestTimeout through
        // invokeWriteRequest, and parses the reply bytes.
        HsqlByteArrayOutputStream memStream = new HsqlByteArrayOutputStream();

        DataOutputStream tempOutput = new DataOutputStream(memStream);

        r.write(this, tempOutput, rowOut);

        // send the request and wait for the reply
        byte[] reply = super.invokeWriteRequest(
                memStream.toByteArray(), requestTimeout);

        DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(reply));

        // Clears the row output so the next request starts empty. The reply is then read through
        // rowIn, which was built from rowOut.
        rowOut.reset();

        Result result = Result.newResult(dataInput, rowIn);

        // Additional results are read from the same stream, after the main result.
        result.readAdditionalResults(this, dataInput, rowIn);

        dataInput.close();

        return result;

    }

    /**
     * Not available on the client side; always null.
     */
    @Override
    public synchronized String getInternalConnectionURL() {
        return null;
    }

    /**
     * Generates a unique ID for lob data.
     */
    public synchronized long getLobId() {
        // Ids start at -1 and count down: -1, then -2, and so on. Synchronization keeps each id
        // unique within this connection.
        return lobIDSequence--;
    }

    /**
     * Creates a BLOB object.
     */
    @Override
    public BlobDataID createBlob(long length) {

        // The id comes from getLobId. The length argument is not stored.
        BlobDataID blob = new BlobDataID(getLobId());

        return blob;

    }

    /**
     * Creates a CLOB object.
     */
    @Override
    public ClobDataID createClob(long length) {

        ClobDataID clob = new ClobDataID(getLobId());

        return clob;

    }

    @Override
    public void allocateResultLob(ResultLob result, InputStream dataInput) {}

    /**
     * Returns the Scanner object, for parsing single SQL statements.
     */
    @Override
    public Scanner getScanner() {

        // Created on the first call and reused after that.
        if (scanner == null) {
            scanner = new Scanner();
        }

        return scanner;

    }

    /**
     * Returns a Calendar for the connection timezone.
     */
    @Override
    public Calendar getCalendar() {

        if (calendar == null) {
            // Built with the time zone in effect at the first call.
            calendar = new GregorianCalendar(timeZone);
        }

        return calendar;

    }

    /**
     * Returns a Calendar in GMT timezone.
     */
    public Calendar getCalendarGMT() {

        if (calendarGMT == null) {
            calendarGMT = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        }

        return calendarGMT;

    }

    /**
     * Returns a SimpleDateFormat in GMT timezone.
     */
    public SimpleDateFormat getSimpleDateFormatGMT() {

        if (simpleDateFormatGMT == null) {

            // Pattern "MMMM" with English month names, read through a GMT calendar.
            simpleDateFormatGMT = new SimpleDateFormat("MMMM", Locale.ENGLISH);

            Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

            simpleDateFormatGMT.setCalendar(cal);

        }

        return simpleDateFormatGMT;

    }

    @Override
    public TimestampData getCurrentDate() {
        // The current system time in milliseconds, wrapped as a timestamp.
        long currentMillis = System.currentTimeMillis();
        return new TimestampData(currentMillis);
    }

    @Override
    public int getZoneSeconds() {
        // The offset is taken at the current instant, so it follows daylight saving. For example,
        // a +02:00 zone gives 7200000 / 1000 = 7200.
        return timeZone.getOffset(System.currentTimeMillis()) / 1000;
    }

    @Override
    public  TimeZone getTimeZone() {
        return timeZone;
    }

    /**
     * Returns the stream block size.
     */
    @Override
    public int getStreamBlockSize() {
        // A fixed value that does not depend on any connection property.
        return 524288;
    }

    @Override
    public BaseStoreProperties getClientProperties() {

        if (clientProperties == null) {

            // Parsed once and cached. For example, "a=1;b=2" yields a=1 and b=2, while an empty
            // string yields empty properties.
            if (clientPropertiesString.length() > 0) {

                clientProperties =
                        BaseStoreProperties.delimitedArgPairsToProps(
                                clientPropertiesString, "=", ";", null);

            } else {
                clientProperties = new BaseStoreProperties();
            }

        }

        return clientProperties;

    }

    @Override
    public JDBCConnection getJDBCConnection() {
        // Returns whatever setJDBCConnection stored, or null before that.
        return connection;
    }

    @Override
    public void setJDBCConnection(JDBCConnection connection) {
        this.connection = connection;
    }

    @Override
    public String getStoreUniqueName() {
        // Taken from the login reply in connect.
        return databaseUniqueName;
    }

}
