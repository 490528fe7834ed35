package com.alvitra.ds.session;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.jdbc.JDBCConnection;
import com.alvitra.ds.navigator.RowSetNavigatorClient;
import com.alvitra.ds.parser.Scanner;
import com.alvitra.ds.persist.BaseStoreProperties;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.result.ResultLob;
import com.alvitra.ds.types.BlobDataID;
import com.alvitra.ds.types.ClobDataID;
import com.alvitra.ds.types.TimestampData;

import java.io.InputStream;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * A connection to a dataspace store as JDBC sees it: a session of the store in the same process,
 * or a client connection that sends each request to the server.
 */
public interface SessionInterface {

    /** Runs the request and returns its result. */
    Result execute(Result r);

    /** Returns the given block of rows of an open result. */
    RowSetNavigatorClient getRows(long navigatorId, int offset, int size);

    void closeNavigator(long navigatorId);

    void close();

    boolean isClosed();

    /** Returns a session attribute: 0 the isolation level, 1 auto commit, 2 read only. */
    Object getAttribute(int id);

    void setAttribute(int id, Object value);

    boolean isReadOnlyDefault();

    void setReadOnlyDefault(boolean mode);

    boolean isAutoCommit();

    void setAutoCommit(boolean mode);

    void setIsolationDefault(int level);

    int getIsolation();

    void startPhasedTransaction();

    void prepareCommit();

    void commit(boolean chain);

    void rollback(boolean chain);

    void rollbackToSavepoint(String name);

    void savepoint(String name);

    void releaseSavepoint(String name);

    void addWarning(DataspaceException warning);

    long getId();

    void resetSession();

    String getInternalConnectionURL();

    BlobDataID createBlob(long length);

    ClobDataID createClob(long length);

    /** Stores the data of a LOB that came with a request. */
    void allocateResultLob(ResultLob result, InputStream dataInput);

    Scanner getScanner();

    Calendar getCalendar();

    TimestampData getCurrentDate();

    int getZoneSeconds();

    TimeZone getTimeZone();

    int getStreamBlockSize();

    BaseStoreProperties getClientProperties();

    JDBCConnection getJDBCConnection();

    void setJDBCConnection(JDBCConnection connection);

    String getStoreUniqueName();
}
