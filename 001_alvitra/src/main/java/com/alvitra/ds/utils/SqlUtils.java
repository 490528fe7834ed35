/*
 * Converts values between the dataspace's internal SQL forms and plain Java objects by switching
 * on each column's numeric type code, and holds related static helpers. These cover LOB storage
 * and reading through a Session, time-unit labels and millisecond intervals, schema-object code
 * names, event prototype type lookup, script filtering and object timestamp strings. The row-level
 * converters loop over their column types and hand each value to a per-value switch.
 * prepareDataForInsert goes on to allocateBlob and allocateClob, while convertSqlToJava and
 * convertRowFromSqlToJava go on to extractBlob. No state is kept between calls; every method is
 * static and works only on its arguments and the session or context it is given.
 */
package com.alvitra.ds.utils;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.jdbc.JDBCBlob;
import com.alvitra.ds.jdbc.JDBCClob;
import com.alvitra.ds.lib.DataspaceDateTime;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.persist.row.Row;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.result.ResultLob;
import com.alvitra.ds.result.ResultLobFactoryFactory;
import com.alvitra.ds.result.ResultMetaData;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.AbstractCollection;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.schema.collection.DataspaceTypeToSQLTypeConverter;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.BinaryData;
import com.alvitra.ds.types.BlobData;
import com.alvitra.ds.types.BlobDataID;
import com.alvitra.ds.types.ClobData;
import com.alvitra.ds.types.ClobDataID;
import com.alvitra.ds.types.EventType;
import com.alvitra.ds.types.OtherTypeWrapper;
import com.alvitra.ds.types.TimeData;
import com.alvitra.ds.types.TimestampData;
import com.alvitra.ds.types.Type;
import com.alvitra.ds.types.Types;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.lib.utils.Pair;
import com.alvitra.repository.types.Prototype;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.mf.admin.DatagramFactory;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sef.dataspace.DataspaceManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * The SqlUtils class provides static utility methods used for
 * type conversions, data format conversions etc.
 */
public class SqlUtils {

    /**
     * Converts a whole row in place: each slot is replaced by convertSqlToJava with the type at
     * the same index, and the same array is returned. The row and type arrays must be the same
     * length, or an IllegalArgumentException is thrown before any slot changes.
     */
    public static Object[] convertSqlToJava(Session session, Object[] row, Type[] columnTypes) {
        if (row.length != columnTypes.length)
            throw new IllegalArgumentException();
        for (int i = 0; i < row.length; i++) {
            row[i] = convertSqlToJava(session, row[i], columnTypes[i]);
        }
        return row;
    }

    /**
     * Converts a row back to stored form the same way as convertSqlToJava, also in place and on
     * the caller's own array. A length mismatch throws before any element is touched.
     */
    public static Object[] convertJavaToSql(Session session, Object[] row, Type[] columnTypes) {
        if (row.length != columnTypes.length)
            throw new IllegalArgumentException();
        for (int i = 0; i < row.length; i++) {
            row[i] = convertJavaToSql(session, row[i], columnTypes[i]);
        }
        return row;
    }

    /**
     * Turns one stored value into the Java object a caller expects for its type code. Codes with
     * no case below return the item unchanged.
     */
    public static Object convertSqlToJava(Session session, Object item, Type type) {
        // switch on the dataspace SQL type code
        switch (type.typeCode) {
            // The stored value is an Integer and is narrowed to a Byte, keeping only the low eight
            // bits: 300 becomes 44 (300 - 256). A null item stays null.
            case -6:
                Integer intObj = (Integer)item;
                return intObj != null ? intObj.byteValue() : null;
            // Narrowed from Integer to Short, keeping the low sixteen bits. A null item stays
            // null.
            case 5:
                intObj = (Integer)item;
                return intObj != null ? intObj.shortValue() : null;
            // Both codes are stored as Double and handed back as Float, so precision beyond float
            // range is lost.
            case 7:
            case 6:
                Double doubleObj = (Double)item;
                return doubleObj != null ? doubleObj.floatValue() : null;
            // Binary values are stored wrapped in BinaryData, and callers get the raw byte array.
            case 60:
            case 61:
                BinaryData data = (BinaryData) item;
                return data.getBytes();
            // Time and timestamp codes each go to the matching built-in Type so that the session
            // is used for the conversion.
            case 92:
                TimeData timeData = (TimeData) item;
                return Type.SQL_TIME.convertSQLToJava(session, timeData);
            case 94:
                timeData = (TimeData) item;
                return Type.SQL_TIME_WITH_TIME_ZONE.convertSQLToJava(session, timeData);
            case 91:
                TimestampData timeStampData = (TimestampData) item;
                return Type.SQL_DATE.convertSQLToJava(session, timeStampData);
            case 93:
                timeStampData = (TimestampData) item;
                return Type.SQL_TIMESTAMP.convertSQLToJava(session, timeStampData);
            case 95:
                timeStampData = (TimestampData) item;
                return Type.SQL_TIMESTAMP_WITH_TIME_ZONE.convertSQLToJava(session, timeStampData);
            // These codes store arbitrary Java objects inside OtherTypeWrapper; unwrapping gives
            // the caller the original object back.
            case 2000:
            case 1111:
            case 1113:
            case 1122:
            case 1123:
                if (item != null)
                    return OtherTypeWrapper.unwrap(item);
                else
                    return null;
            // A single-bit value is TRUE only when it equals BinaryData.singleBitOne. Every other
            // bit value, including singleBitZero, gives FALSE.
            case 14:
                BinaryData binaryData = (BinaryData)item;
                if (binaryData.equals(BinaryData.singleBitOne)) {
                    return Boolean.TRUE;
                } else {
                    return Boolean.FALSE;
                }
            // Reads the whole blob into a byte array through extractBlob. A SQLException is
            // rethrown as a DataspaceException that keeps only its message.
            case 30:
                // extract the blob bytes.
                try {
                    BlobDataID blobId = (BlobDataID)item;
                    return extractBlob(session, blobId);
                } catch (SQLException e) {
                    throw new DataspaceException("Unable to extract blob data. " + e.getMessage());
                }
            default:
                return item;
        }
    }

    /**
     * Maps one Java value back to its stored form for the given type code, acting as the inverse
     * of convertSqlToJava.
     */
    public static Object convertJavaToSql(Session session, Object item, Type type) {
        switch (type.typeCode) {
            // Numeric, bit, binary and time codes all defer to the column Type's own
            // convertJavaToSQL, so this class holds no rules of its own for them.
            case -6:
            case 5:
            case 7:
            case 6:
                return type.convertJavaToSQL(session, item);
            case 14:
                return type.convertJavaToSQL(session, item);
            case 60:
            case 61:
                return type.convertJavaToSQL(session, item);
            case 92:
            case 94:
            case 91:
            case 93:
            case 95:
                return type.convertJavaToSQL(session, item);
            // Wraps the value in OtherTypeWrapper unless it is already wrapped, so converting the
            // same value twice does not nest wrappers.
            case 2000:
            case 1111:
            case 1113:
            case 1122:
            case 1123:
                if (!(item instanceof OtherTypeWrapper))
                    return new OtherTypeWrapper(item);
                else
                    return item;
            default:
                return item;
        }
    }

    /**
     * Builds a new array of Java values from a raw query row, leaving the caller's array
     * unchanged. The column count comes from the result metadata: only the first columnCount
     * entries of data are copied, so data must hold at least that many, and any extra trailing
     * entries are dropped.
     */
    public static Object[] processDataFromQuery(Session session, Result queryResult, Object[] data) {
        ResultMetaData metaData = queryResult.metaData;
        int columnCount = metaData.getColumnCount();
        Object[] returnData = new Object[columnCount];
        System.arraycopy(data, 0, returnData, 0, columnCount);
        for (int i = 0; i < columnCount; i++) {
            // Null columns are left as null and are never passed to the type switch.
            if (returnData[i] == null)
                continue;
            Type dataType = metaData.columnTypes[i];
            switch (dataType.typeCode) {
                case -6:
                    Integer intObj = (Integer)returnData[i];
                    if (intObj != null)
                        returnData[i] = intObj.byteValue();
                    break;
                case 5:
                    intObj = (Integer)returnData[i];
                    if (intObj != null)
                        returnData[i] = intObj.shortValue();
                    break;
                case 7:
                case 6:
                    Double doubleObj = (Double)returnData[i];
                    if (doubleObj != null)
                        returnData[i] = doubleObj.floatValue();
                    break;
                case 14:
                    BinaryData binaryData = (BinaryData)returnData[i];
                    if (binaryData.equals(BinaryData.singleBitOne)) {
                        returnData[i] = Boolean.TRUE;
                    } else {
                        returnData[i] = Boolean.FALSE;
                    }
                    break;
                case 60:
                case 61:
                    binaryData = (BinaryData) returnData[i];
                    returnData[i] = binaryData.getBytes();
                    break;
                // Both time codes are converted here through Type.SQL_TIME.
                case 92:
                case 94:
                    TimeData timeData = (TimeData) returnData[i];
                    returnData[i] = Type.SQL_TIME.convertSQLToJava(session, timeData);
                    break;
                case 91:
                    TimestampData timeStampData = (TimestampData) returnData[i];
                    returnData[i] = Type.SQL_DATE.convertSQLToJava(session, timeStampData);
                    break;
                // This code is built straight into a java.sql.Timestamp from the stored
                // milliseconds rather than through a Type conversion.
                case 93:
                    timeStampData = (TimestampData) returnData[i];
                    returnData[i] = new Timestamp(timeStampData.getMilliseconds());
                    break;
                case 95:
                    timeStampData = (TimestampData) returnData[i];
                    returnData[i] = Type.SQL_TIMESTAMP.convertSQLToJava(session, timeStampData);
                    break;
                // Codes without a case here keep the stored value as is.
                case 2000:
                case 1111:
                case 1113:
                case 1122:
                case 1123:
                    returnData[i] = OtherTypeWrapper.unwrap(returnData[i]);
                    break;
            }
        }
        return returnData;
    }

    /**
     * Builds the parameter values for an insert statement, typed from the statement's parameter
     * metadata by index. It works on a copy of data, so the caller's array is left unchanged. Each
     * non-null value is coerced into the form the dataspace stores for that parameter's type code.
     */
    public static Object[] prepareDataForInsert(Session session, Statement statement, Object[] data) {
        ResultMetaData metaData = statement.getParametersMetaData();
        Object[] returnData = new Object[data.length];
        System.arraycopy(data, 0, returnData, 0, data.length);
        for (int i = 0; i < data.length; i++) {
            if (returnData[i] == null)
                continue;
            Type dataType = metaData.columnTypes[i];
            switch (dataType.typeCode) {
                // Any Number is widened or narrowed to Integer through intValue: a Long of 5
                // becomes Integer 5.
                case -6:
                case 5:
                    Number number = (Number) returnData[i];
                    if (number != null)
                        returnData[i] = number.intValue();
                    break;
                // Any Number becomes a Double through doubleValue.
                case 7:
                case 6:
                    number = (Number) returnData[i];
                    if (number != null)
                        returnData[i] = number.doubleValue();
                    break;
                // A Boolean is stored as one of the two single-bit BinaryData constants.
                case 14:
                    Boolean bitData = (Boolean)returnData[i];
                    if (bitData) {
                        returnData[i] = BinaryData.singleBitOne;
                    } else {
                        returnData[i] = BinaryData.singleBitZero;
                    }
                    break;
                // A byte array is stored as a newly allocated blob, and the slot then holds its
                // BlobDataID. If allocation throws, the error is logged and the slot keeps the raw
                // byte array. Values of other classes pass through unchanged.
                case 30:
                case 2004:
                    if (returnData[i] instanceof byte[]) {
                        try {
                            returnData[i] = allocateBlob(session, (byte[])returnData[i]);
                        } catch (Exception e) {
                            Trace.logError(SqlUtils.class, "Unable to allocate LOB object. " + e.getMessage());
                        }
                    }
                    break;
                // A char array becomes a clob through allocateClob. On failure the error is logged
                // and the char array stays in the slot.
                case 40:
                case 2005:
                    if (returnData[i] instanceof char[]) {
                        try {
                            returnData[i] = allocateClob(session, (char[])returnData[i]);
                        } catch (Exception e) {
                            Trace.logError(SqlUtils.class, "Unable to allocate LOB object. " + e.getMessage());
                        }
                    }
                    break;
                // A raw byte array is wrapped in BinaryData; values already in another form are
                // left alone.
                case 60:
                case 61:
                    if (returnData[i] instanceof byte[]) {
                        byte[] binaryData = (byte[])returnData[i];
                        returnData[i] = new BinaryData(binaryData, true);
                    }
                    break;
                // For every time-related code, only java.util.Date instances, which include the
                // java.sql subclasses, are converted through the parameter's Type. Anything else,
                // such as values already in stored form, passes through.
                case 92:
                case 94:
                    if (returnData[i] instanceof Date) {
                        returnData[i] = dataType.convertJavaToSQL(session, returnData[i]);
                    }
                    break;
                case 91:
                    if (returnData[i] instanceof Date) {
                        returnData[i] = dataType.convertJavaToSQL(session, returnData[i]);
                    }
                    break;
                case 93:
                    if (returnData[i] instanceof Date) {
                        returnData[i] = dataType.convertJavaToSQL(session, returnData[i]);
                    }
                    break;
                case 95:
                    if (returnData[i] instanceof Date) {
                        returnData[i] = dataType.convertJavaToSQL(session, returnData[i]);
                    }
                    break;
                case 2000:
                case 1111:
                case 1113:
                case 1122:
                case 1123:
                    if (!(returnData[i] instanceof OtherTypeWrapper))
                        returnData[i] = new OtherTypeWrapper(returnData[i]);
                    break;
            }
        }
        return returnData;
    }

    /**
     * Stores a byte array as a new blob in two steps. session.createBlob reserves the id for the
     * given length, and a create-blob request carrying the bytes' stream is then passed to
     * allocateResultLob. The id must exist before the request is built, because the request names
     * it.
     */
    public static BlobDataID allocateBlob(Session session, byte[] bytes) throws SQLException {
        JDBCBlob blob = new JDBCBlob(bytes);
        BlobDataID currentBlobId = null;
        long length = blob.length();
        long blobId = 0;

        currentBlobId = session.createBlob(length);
        blobId = currentBlobId.getId();
        InputStream is = blob.getBinaryStream();
        ResultLob resultLob = ResultLobFactoryFactory.getLobResultFactory().newLobCreateBlobRequest(session.getId(), blobId, is, length);
        session.allocateResultLob(resultLob, null);

        return currentBlobId;
    }

    /**
     * Same two-step allocation as the byte-array overload, but it streams from the caller's
     * InputStream. The length supplied must match what the stream will deliver.
     */
    public static BlobDataID allocateBlob(Session session, InputStream is, long length) throws SQLException {
        BlobDataID currentBlobId = null;
        long blobId = 0;

        currentBlobId = session.createBlob(length);
        blobId = currentBlobId.getId();
        ResultLob resultLob = ResultLobFactoryFactory.getLobResultFactory().newLobCreateBlobRequest(session.getId(), blobId, is, length);
        session.allocateResultLob(resultLob, null);

        return currentBlobId;
    }

    /**
     * Stores a char array as a new clob. The length comes from the JDBCClob wrapper, which counts
     * characters, and the content is handed over through its character stream.
     */
    public static ClobDataID allocateClob(Session session, char[] chars) throws SQLException {
        JDBCClob clob = new JDBCClob(new String(chars));
        ClobDataID currentClobId = null;
        long length = clob.length();
        long clobId = 0;

        currentClobId = session.createClob(length);
        clobId = currentClobId.getId();
        Reader r = clob.getCharacterStream();
        ResultLob resultLob = ResultLobFactoryFactory.getLobResultFactory().newLobCreateClobRequest(session.getId(), clobId, r, length);
        session.allocateResultLob(resultLob, null);

        return currentClobId;
    }

    /**
     * Allocates a clob fed from a byte InputStream. The request is built with no reader, and the
     * raw stream is then set on its public stream field before it is passed to allocateResultLob.
     */
    public static ClobDataID allocateClob(Session session, InputStream is, long length) throws SQLException {
        ClobDataID currentClobId = null;
        long clobId = 0;

        currentClobId = session.createClob(length);
        clobId = currentClobId.getId();
        ResultLob resultLob = ResultLobFactoryFactory.getLobResultFactory().newLobCreateClobRequest(session.getId(), clobId, null, length);
        resultLob.stream = is;
        session.allocateResultLob(resultLob, null);

        return currentClobId;
    }

    /**
     * Reads the full blob from offset 0 in one call, sized by the blob's length as seen by this
     * session.
     */
    public static byte[] extractBlob(Session session, BlobData blobId) throws SQLException {
        long blobSize = blobId.length(session);
        return blobId.getBytes(session, 0, (int)blobSize);
    }

    /**
     * Reads the full clob as characters from offset 0, sized by its length in this session.
     */
    public static char[] extractClob(Session session, ClobData clobId) throws SQLException {
        long clobSize = clobId.length(session);
        return clobId.getChars(session, 0, (int)clobSize);
    }

    /**
     * Copies the schema part of a text script to the stream: lines are read until end of file or
     * the first line starting with INSERT. Any exception, including a failed write, is logged
     * through Trace and not propagated to the caller.
     */
    public static void extractDataspaceMetadata(String filePath, OutputStream os) throws Exception {
        String temp = null;
        try (BufferedReader br = new BufferedReader(new FileReader(filePath))) {
            byte[] newLineBytes = "\n".getBytes();
            // The loop stops at the first INSERT line, so any later non-INSERT lines are never
            // copied either.
            while ((temp = br.readLine()) != null && !temp.startsWith("INSERT")) {
                // Resets sequence and identity restart points: "ALTER SEQUENCE S RESTART WITH 57"
                // is cut at RESTART WITH and written as "ALTER SEQUENCE S RESTART WITH 1", and
                // anything after the number is dropped too.
                if ((temp.startsWith("ALTER SEQUENCE") || temp.startsWith("ALTER TABLE")) && temp.contains("RESTART WITH")) {
                    int index = temp.indexOf("RESTART WITH");
                    temp = temp.substring(0, index) + "RESTART WITH 1";
                } else if (temp.startsWith("SET TABLE") && temp.contains("INDEX")) {
                    continue;
                }
                // Each kept line is written in the platform default charset and followed by a
                // single newline.
                os.write(temp.getBytes());
                os.write(newLineBytes);
            }
        } catch (Exception e) {
            Trace.logException(SqlUtils.class, e, true);
        }
    }

    /**
     * Appends the short unit label from timeUnitToString to the builder.
     */
    public static void timeUnitToString(StringBuilder sb, TimeUnit unit) {
        sb.append(timeUnitToString(unit));
    }

    /**
     * Gives short unit labels. MILLISECONDS and any unit without its own case, such as
     * MICROSECONDS or NANOSECONDS, become "MS".
     */
    public static String timeUnitToString(TimeUnit unit) {
        switch (unit) {
            case SECONDS: return "SEC";
            case MINUTES: return "MIN";
            case HOURS: return "HR";
            case DAYS: return "DAYS";
            case MILLISECONDS:
            default: return "MS";
        }
    }

    /**
     * Converts a window length to milliseconds, treating a null unit as milliseconds. For example,
     * 2 MINUTES gives 2 * 60 * 1000 = 120000, and 1 DAYS gives 86400000. MICROSECONDS and
     * NANOSECONDS match no case, so the result stays 0.
     */
    public static long getTimeIntervalInMillis(long timeWindow, TimeUnit timeWindowUnit) {
        if (timeWindowUnit == null) timeWindowUnit = TimeUnit.MILLISECONDS;
        long millis = 0;
        switch (timeWindowUnit) {
            case SECONDS:
                millis = (long)(timeWindow * 1000);
                break;
            case MINUTES:
                millis = (long)(timeWindow * 60 * 1000);
                break;
            case HOURS:
                millis = (long)(timeWindow * 60 * 60 * 1000);
                break;
            case DAYS:
                millis = (long)(timeWindow * 60 * 60 * 1000 * 24);
                break;
            case MILLISECONDS:
                millis = timeWindow;
                break;
        }
        return millis;

    }

    /**
     * Describes a collection's base table as row metadata. Columns are added in index order with
     * name, SQL type code, nullability, and JDBC precision and scale taken from each column's
     * dataspace Type.
     */
    public static RowMetaData getCollectionMeta(Collection collection) {
        RowMetaData rowMeta = new RowMetaData();
        int colCount = collection.getBaseTable().getColumnCount();
        for (int colIdx = 0; colIdx < colCount; colIdx++) {
            ColumnSchema column = collection.getBaseTable().getColumn(colIdx);
            Type colDataType = column.getDataType();
            rowMeta.addColumn(column.getNameString(),
                    DataspaceTypeToSQLTypeConverter.convert(colDataType),
                    column.isNullable(),
                    colDataType.getJDBCPrecision(),
                    colDataType.getJDBCScale());
        }
        return rowMeta;
    }

    /**
     * Looks up the prototype in the context's cache. A name that contains '*', '#' or '&' is
     * accepted even when no prototype matches, while any other unknown name throws.
     */
    public static Type getEventDataType(Session session, String prototypeName) {
        // Resolve the SQL type of the event prototype; wildcard names fall back to the generic event type.
        Type dataType = null;
        Prototype prototype = DataspaceManager.getContext().getDatagramPrototypeCache().lookupPrototype(prototypeName);
        if (prototype != null || prototypeName.contains("*") || prototypeName.contains("#") || prototypeName.contains("&")) {
            ImmutableEventDatagram event = null;
            // With a prototype, the SQL type comes from the Java class of a sample event made by
            // the factory for the prototype's model. Any failure while making it is logged and
            // rethrown as a DataspaceException.
            if (prototype != null) {
                DatagramFactory datagramFactory = DataspaceManager.getContext().getDatagramFactoryManager().lookupDatagramFactoryByModel(prototype.getModelName());
                if (datagramFactory != null) {
                    try {
                        event = datagramFactory.createEvent(prototypeName);
                        dataType = Types.getParameterSQLType(session, event.getClass());
                    } catch (Exception e) {
                        Trace.logError(SqlUtils.class, e.getMessage());
                        throw new DataspaceException(e);
                    }
                } else {
                    // With no factory for the model, the type comes from the semantic type
                    // registered under the prototype's instance name. That class is loaded through
                    // the system class loader chain, and a missing class or a missing semantic
                    // type is reported as a DataspaceException.
                    SemanticType semanticType = DataspaceManager.getContext().getSemanticTypeCache().
                            lookupSemanticType(prototype.getInstanceName());
                    if (semanticType != null) {
                        try {
                            Class<?> clazz = ClassUtils.loadClass(semanticType.getClassName(),
                                    DataspaceManager.getContext().getSystemClassLoaderChain());
                            dataType = Types.getParameterSQLType(session, clazz);
                        } catch (ClassNotFoundException e) {
                            throw new DataspaceException("Unable to load class '" + semanticType.getClassName() + "' for prototype [" + prototypeName + "].");
                        }
                    } else {
                        throw new DataspaceException("Unable to resolve Datagram Factory and semantic type for specified prototype ["
                                + prototypeName + "] with '" + prototype.getModelName() + "' model.");
                    }
                }

                // An event type is tagged with the requested prototype name, so types for
                // different prototypes stay distinct. This happens only on the prototype branch.
                if (dataType instanceof EventType)
                    ((EventType) dataType).setEventId(prototypeName);
            } else {
                // A wildcard name with no prototype behind it resolves to the generic type for
                // ImmutableEventDatagram, and no event id is set.
                dataType = Types.getParameterSQLType(session, ImmutableEventDatagram.class);
            }
        } else {
            throw new DataspaceException("Specified prototype [" + prototypeName + "] does not exist.");
        }
        return dataType;
    }

    /**
     * Maps a schema object code to an upper-case label with underscores. Unmapped codes, such as
     * 33 or 43, give "UNKNOWN". It differs from getSchemaObjectTypeName for several codes, so the
     * two cannot be used in place of each other.
     */
    public static String getSchemaObjectType(int code) {
        switch (code) {
            case 1: return "CATALOG";
            case 2: return "SCHEMA";
            case 3: return "TABLE";
            case 4: return "COLLECTION";
            case 5: return "VIEW";
            case 6: return "CONSTRAINT";
            case 7: return "ASSERTION";
            case 8: return "SEQUENCE";
            case 9: return "TRIGGER";
            case 10: return "COLUMN";
            case 11: return "TRANSITION";
            case 12: return "GRANTEE";
            case 13: return "TYPE";
            case 14: return "DOMAIN";
            case 15: return "CHARSET";
            case 16: return "COLLATION";
            case 17: return "FUNCTION";
            case 18: return "PROCEDURE";
            case 19: return "ROUTINE";
            case 20: return "CURSOR";
            case 21: return "INDEX";
            case 22: return "LABEL";
            case 23: return "VARIABLE";
            case 24: return "PARAMETER";
            case 25: return "SPECIFIC_ROUTINE";
            case 26: return "WRAPPER";
            case 27: return "SERVER";
            case 28: return "SUBQUERY";
            case 29: return "REPLICA";
            case 30: return "TIMER";
            case 31: return "JOB";
            case 32: return "ACTOR";
            case 37: return "REFERENCE_LINK";
            case 41: return "FACETS";
            case 42: return "ASPECTS";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Codes 3 and 4 are looked up as a collection in the name's schema, and when one is found its
     * collection type name is returned instead of the generic label. If it is not found, or for
     * any other code, the answer falls back to the code-based overload.
     */
    public static String getSchemaObjectTypeName(NameManager.ObjectName objectName, Session session) {
        // tables and collections are reported by their collection type name
        if (objectName.type == 3 || objectName.type == 4) {
            AbstractCollection collection = (AbstractCollection) session.dataspaceStore.schemaManager.getCollection(session, objectName.name, objectName.schema.name);
            if (collection != null)
                return AbstractCollection.getCollectionTypeName(collection.getCollectionType());
        }
        return getSchemaObjectTypeName(objectName.type);
    }

    /**
     * Display labels for schema object codes. Unlike getSchemaObjectType, code 10 is "TUPLE",
     * codes 17, 18, 19 and 25 all read "FUNCTION", codes 35 to 40 have names, and multi-word names
     * use spaces, so 37 is "REFERENCE LINK" rather than "REFERENCE_LINK".
     */
    public static String getSchemaObjectTypeName(int code) {
        switch (code) {
            case 1: return "CATALOG";
            case 2: return "SCHEMA";
            case 3: return "TABLE";
            case 4: return "COLLECTION";
            case 5: return "VIEW";
            case 6: return "CONSTRAINT";
            case 7: return "ASSERTION";
            case 8: return "SEQUENCE";
            case 9: return "TRIGGER";
            case 10: return "TUPLE";
            case 11: return "TRANSITION";
            case 12: return "GRANTEE";
            case 13: return "TYPE";
            case 14: return "DOMAIN";
            case 15: return "CHARSET";
            case 16: return "COLLATION";
            case 17: return "FUNCTION";
            case 18: return "FUNCTION";
            case 19: return "FUNCTION";
            case 20: return "CURSOR";
            case 21: return "INDEX";
            case 22: return "LABEL";
            case 23: return "VARIABLE";
            case 24: return "PARAMETER";
            case 25: return "FUNCTION";
            case 26: return "WRAPPER";
            case 27: return "SERVER";
            case 28: return "SUBQUERY";
            case 29: return "REPLICA";
            case 30: return "TIMER";
            case 31: return "JOB";
            case 32: return "ACTOR";
            case 35: return "SEMANTIC TYPE";
            case 36: return "EVENT";
            case 37: return "REFERENCE LINK";
            case 38: return "TEXT INDEX";
            case 39: return "FILE DESCRIPTOR";
            case 40: return "CONNECTION FACTORY";
            case 41: return "FACETS";
            case 42: return "ASPECTS";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * A fixed list of codes in the order shown, not in numeric order; callers that show it keep
     * this order.
     */
    public static List<Integer> listAllSchemaTypes() {
        return Arrays.asList(1, 2, 3, 4, 5, 6,
                7, 8, 9, 10, 11, 12, 13,
                14, 15, 41, 43, 44, 45, 46,
                16, 17,
                18, 19, 20, 21, 22, 23, 24,
                25, 26, 27, 28, 29, 30, 31, 32, 37);
    }

    /**
     * Maps each code from listAllSchemaTypes, in the same order, through getSchemaObjectType.
     * Codes that method has no case for, such as 43 to 46, come out as "UNKNOWN".
     */
    public static List<String> listAllSchemaTypeNames() {
        return listAllSchemaTypes().stream().map(t -> SqlUtils.getSchemaObjectType(t)).collect(Collectors.toList());
    }

    /**
     * Returns the prototype's model name from the runtime cache. If the lookup throws a
     * DatagramFactoryException, the cause is logged at debug level and "Unknown" is returned.
     */
    public static String resolveEventModel(RuntimeContext runtimeContext, String prototypeName) {
        String model = "Unknown";
        try {
            model = runtimeContext.getDatagramPrototypeCache().getModel(prototypeName);
        } catch (DatagramFactoryException e) {
            Trace.logDebug(SqlUtils.class, "Event model not found for event [" + prototypeName + "]. Cause: " + e.getMessage());
        }
        return model;
    }

    /**
     * Builds a new Java-valued array sized by columnTypes and reads the row's data by the same
     * index, so the row must hold at least that many values. The row's own data array is not
     * written to.
     */
    public static Object[] convertRowFromSqlToJava(Session session, Row row, Type[] columnTypes) {
        if (columnTypes == null)
            throw new IllegalArgumentException("Types can't be NULL. Unable to convert row data.");
        Object[] input = row.getData();
        Object[] newRowData = new Object[columnTypes.length];
        for (int i = 0; i < columnTypes.length; i++) {
            // LOB columns are converted only when the stored value is a BlobDataID, which is read
            // into bytes. Any other LOB value, such as a clob id, leaves the slot null, and a
            // failed read is logged and also leaves the slot null.
            if (columnTypes[i].isLobType()) {
                if (input[i] instanceof BlobDataID) {
                    try {
                        newRowData[i] = extractBlob(session, (BlobDataID)input[i]);
                    } catch (Exception e) {
                        Trace.logError(SqlUtils.class, "Unable to extract LOB object. " + e.getMessage());
                    }
                }
            } else {
                newRowData[i] = columnTypes[i].convertSQLToJava(session, input[i]);
            }
        }
        return newRowData;
    }

    /**
     * Starts from the base table's fresh row template, so slots beyond data.length keep the
     * template's values. startRowProcessing is called on the session's data before any value is
     * converted. The data, baseTableTypes and dataTypes arrays are read by the same index.
     */
    public static Object[] getDataForInsert(Session session, Table baseTable, Object[] data, Type[] baseTableTypes, Type[] dataTypes) {
        Object[] insertData = baseTable.getNewRowData(session);
        session.sessionData.startRowProcessing();
        for (int i = 0; i < data.length; i++) {
            Object dataItem = data[i];
            Type baseType = baseTableTypes[i];
            // Each value is first put into the stored form of its source type.
            dataItem = dataTypes[i].convertJavaToSQL(session, dataItem);
            // Convert to the base table column type when it differs.
            if(baseTableTypes[i] != dataTypes[i]) {
                dataItem = baseType.convertToType(session, dataItem, dataTypes[i]);
            }
            insertData[i] = dataItem;
        }
        return insertData;
    }

    /**
     * Replaces the session's postponed-statement list with a new one, so anything already
     * postponed there is discarded. It then queues, without running, an update that renames
     * matching component entries of the given type.
     */
    public static void updateRplEntitiesOnDataspaceRename(Session session, String type, String oldName, String newName) {
        session.sessionContext.postponedStatements = new ArrayList<>();
        // Single quotes in each value are doubled, so "a'b" appears as 'a''b' in the SQL. A null
        // argument becomes the text "null" through String.valueOf.
        Statement statement = session.compileStatement("update SDS.SYSLDEF set COMPONENT_NAME = '" + String.valueOf(newName).replace("'", "''") +
                "'  where COMPONENT_NAME = '" + String.valueOf(oldName).replace("'", "''") + "' and COMPONENT_TYPE = '" + String.valueOf(type).replace("'", "''") + "'");
        session.sessionContext.postponedStatements.add(statement);
    }

    /**
     * The first element of the loaded timestamp pair is the creation time. It is formatted as a
     * SQL timestamp string with milliseconds trimmed, or "n/a" when the pair or that element is
     * missing.
     */
    public static String getObjectCreatedTimestamp(Session session, SchemaObject routine) {
        Pair<Timestamp, Timestamp> timestampPair = session.dataspaceStore.schemaManager.loadObjectTimestamps(session, routine);
        return timestampPair != null && timestampPair.first != null ? DataspaceDateTime.trimMills(DataspaceDateTime.getSqlTimestampString(timestampPair.first)) : "n/a";
    }

    /**
     * Same as getObjectCreatedTimestamp, but it uses the second element of the pair, the last
     * modification time.
     */
    public static String getObjectModifiedTimestamp(Session session, SchemaObject routine) {
        Pair<Timestamp, Timestamp> timestampPair = session.dataspaceStore.schemaManager.loadObjectTimestamps(session, routine);
        return timestampPair != null && timestampPair.second != null ? DataspaceDateTime.trimMills(DataspaceDateTime.getSqlTimestampString(timestampPair.second)) : "n/a";
    }
}
