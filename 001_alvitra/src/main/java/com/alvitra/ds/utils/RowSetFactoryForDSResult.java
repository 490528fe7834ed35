/*
 * Turns dataspace query results into rowsets. createRowSets walks the chain of results: simple
 * values become one-column "Value" rowsets and data results become rowsets built from their
 * navigator and metadata. When the chain yields nothing and the head result looks like an update,
 * it returns a single "UpdateCount" rowset instead. createRowSet builds the column descriptors,
 * copies each navigator row and passes every non-null value through convertValue. convertValue
 * maps dataspace type codes to Java values, strings or placeholders, guided by the withBlobs and
 * notation settings inherited from the base factory.
 */
package com.alvitra.ds.utils;

import com.alvitra.Trace;
import com.alvitra.cli.ds.collection.Aspects;
import com.alvitra.cli.ds.collection.Facets;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.navigator.RowSetNavigator;
import com.alvitra.ds.parser.expression.URL;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.result.ResultMetaData;
import com.alvitra.ds.schema.collection.DataspaceTypeToSQLTypeConverter;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.BinaryData;
import com.alvitra.ds.types.BlobDataID;
import com.alvitra.ds.types.ClobDataID;
import com.alvitra.ds.types.FacetsUtils;
import com.alvitra.ds.types.FlobDataID;
import com.alvitra.ds.types.IntervalSecondData;
import com.alvitra.ds.types.OtherTypeWrapper;
import com.alvitra.ds.types.TimeData;
import com.alvitra.ds.types.TimestampData;
import com.alvitra.ds.types.Type;
import com.alvitra.lib.utils.SQLType;
import com.alvitra.sdo.rowset.AbstractRowSetFactory;
import com.alvitra.sdo.rowset.RowException;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.rowset.RowSetFactory;
import com.alvitra.sdo.utils.SDOUtils;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.slex.SLSessionData;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Creates RowSet from a dataspace result data.<br />
 * Column types are converted into row set values.
 * </p>
 * 
 */
public class RowSetFactoryForDSResult extends AbstractRowSetFactory<RowSetFactoryForDSResult> {

    public RowSetFactoryForDSResult() {
        super();
    }
    
    /**
     * Creates a list of rowsets from the result chain.
     */
    public List<com.alvitra.sdo.rowset.RowSet> createRowSets(Session session, Result result) {
        List<com.alvitra.sdo.rowset.RowSet> results = new ArrayList<com.alvitra.sdo.rowset.RowSet>();
        // The update-count flag and count are read from the head result before the loop advances
        // the variable, so the fallback below reflects the first result only; result must not be
        // null here.
        boolean isUpdateCount = isUpdateCountResult(result);
        int updateCount = result.getUpdateCount();
        while (result != null) {
            // A simple value is added here and the result still goes through the data check below.
            if (result.isSimpleValue()) {
                results.add(createSimpleValueRowSet(result.valueData, result.valueType));
            }
            if (result.isData() == false) {
                result = result.getChainedResult();
                continue;
            }
            RowSetNavigator navigator = result.getNavigator();
            ResultMetaData metadata = result.metaData;
            com.alvitra.sdo.rowset.RowSet rowSet = createRowSet(session, navigator, metadata);

            // keep the parser statement with the row set
            rowSet.setParserStatement(result.statement);
            results.add(rowSet);
            result = result.getChainedResult();
        }
        // The fallback applies only when the whole chain produced no rowsets, e.g. an UPDATE that
        // returns no data gives one row holding its count.
        if (results.size() == 0) {
            if (isUpdateCount) {
                results.add(createUpdateCountRowSet(updateCount));
            }
        }
        return results;
    }

    public com.alvitra.sdo.rowset.RowSet createRowSet(Session session, RowSetNavigator navigator, ResultMetaData metadata) {
        com.alvitra.sdo.rowset.RowSet rowSet = new com.alvitra.sdo.rowset.RowSet(createRowSetMetaData(metadata));
        // Populate RowSet from Result
        while (navigator.next()) {
            Object[] rowData = convertCurrentRowData(session, navigator, metadata);
            com.alvitra.sdo.rowset.Row row = rowSet.newRow();
            // A row that cannot be populated is logged and skipped, and the remaining rows are
            // still converted.
            try {
                row.setRawData(rowData);
                rowSet.addToRowSet(row);
            } catch (RowException error1) {
                Trace.logError(SqlUtils.class, "Unable to populate row from Result Set. " + error1.getMessage());
            } catch (SQLException error2) {
                Trace.logError(SqlUtils.class, "Unable to populate row from Result Set. " + error2.getMessage());
            }
        }
        try {
            // Rewinding leaves the cursor before the first row, so a reader starts from the
            // beginning; a failure here is ignored and the rowset is returned as is.
            rowSet.beforeFirst();
        } catch (Exception error) {
            // Silent fail.
        }
        return rowSet;
    }

    public com.alvitra.sdo.rowset.RowMetaData createRowSetMetaData(ResultMetaData metadata) {
        com.alvitra.sdo.rowset.RowMetaData descriptor = new com.alvitra.sdo.rowset.RowMetaData(100);
        for (int i = 0; i < metadata.getColumnCount(); i++) {
            String label = metadata.columnLabels[i];
            // A missing or empty label falls back to the column's own name, which also appears in
            // the error for an unsupported type.
            if (label == null || label.length() == 0) {
                label = metadata.columns[i].getNameString();
            }
            SQLType type = DataspaceTypeToSQLTypeConverter.convert(metadata.columnTypes[i]);
            // One column type without a rowset SQL type fails the whole conversion rather than
            // dropping that column.
            if (type == null) {
                throw new DataspaceException("Unsupported by RowSet SQL type '" + metadata.columnTypes[i].getNameString() + "' used in column '" + label + "'.");
            }
            descriptor.addColumn(label, 
                    type, 
                    metadata.columns[i].isNullable(), 
                    metadata.columnTypes[i].getJDBCPrecision(),
                    metadata.columnTypes[i].getJDBCScale());
        }
        return descriptor;
    }
    private Object[] convertCurrentRowData(Session session, RowSetNavigator navigator, ResultMetaData metadata) {
        Object[] navigatorData = navigator.getCurrent();
        int columnCount = metadata.getColumnCount();
        Object[] rowData = new Object[columnCount];
        // Only the first columnCount values are copied into a new array, so the rowset row does
        // not share the navigator's array and any entries past the metadata columns are left out.
        System.arraycopy(navigatorData, 0, rowData, 0, columnCount);
        for (int i = 0; i < rowData.length; i++) {
            if (rowData[i] != null) {
                // isSingleValue is true only for a one-column, one-row result, which is the only
                // case where a RowSet object value is refreshed.
                rowData[i] = convertValue(session, rowData[i], metadata.columnTypes[i], withBlobs, rowData.length == 1 && navigator.getSize() == 1, notation);
            }
        }
        return rowData;
    }

    public static Object convertValue(Session session, Object value, Type type, boolean withBlobs, boolean isSingleValue, SLSessionData.DataObjectNotation notation) {
        // Type codes not listed in the switch fall through unchanged, so their values are returned
        // as the dataspace holds them.
        switch (type.typeCode) {
        case -6: // TINYINT
            Number number = (Number) value;
            if (value != null)
                value = number.byteValue();
            break;
        case 5: // SMALLINT
            if (value != null)
                value = ((Number) value).shortValue();
            break;
        case 6 : // FLOAT
        case 7 : // REAL
            if (value != null)
                value = ((Number) value).floatValue();
            break;
        case 14: // BIT
            BinaryData binaryData = (BinaryData) value;
            // Only a value equal to the single one-bit constant becomes TRUE; every other bit
            // value becomes FALSE.
            if (binaryData.equals(BinaryData.singleBitOne)) {
                value = Boolean.TRUE;
            } else {
                value = Boolean.FALSE;
            }
            break;
        case 60: // BINARY
        case 61: // VARBINARY
            binaryData = (BinaryData) value;
            value = binaryData.getBytes();
            break;
        case 91: // DATE
            // Dataspace timestamps are converted through the session-aware SQL type, and a
            // java.sql.Date is copied into a new instance so the caller gets its own object; the
            // TIME and TIMESTAMP cases follow the same pattern.
            if (value instanceof TimestampData) {
                TimestampData t = (TimestampData)value;
                value = Type.SQL_DATE.convertSQLToJava(session, t);
            } else if (value instanceof Date) {
                value = new Date(((Date) value).getTime());
            }
            break;
        case 92: // TIME
            if (value instanceof TimeData) {
                TimeData t = (TimeData)value;
                value = Type.SQL_TIME.convertSQLToJava(session, t);
            } else if (value instanceof Time) {
                value = new Time(((Time) value).getTime());
            }
            break;
        case 93: // TIMESTAMP
            if (value instanceof TimestampData) {
                TimestampData t = (TimestampData)value;
                value = Type.SQL_TIMESTAMP.convertSQLToJava(session, t);
            } else if (value instanceof Timestamp) {
                Timestamp t = (Timestamp) value;
                value = new Timestamp(t.getTime());
            }
            break;
        case 94: // TIME WITH TIME ZONE
            TimeData t = (TimeData) value;
            value = Type.SQL_TIME_WITH_TIME_ZONE.convertSQLToJava(session, t);
            break;
        case 95: // TIMESTAMP WITH TIME ZONE
            TimestampData timestamp = (TimestampData) value;
            value = Type.SQL_TIMESTAMP_WITH_TIME_ZONE.convertSQLToJava(session, timestamp);
            break;
        case 111: // INTERVAL HOUR TO MINUTE
            value = Type.SQL_INTERVAL_HOUR_TO_MINUTE.intervalSecondToString(((IntervalSecondData) value).getSeconds(), 0, true);
            break;
        case 1111:
        case 1113:
        case 2000:
            Object javaObject = OtherTypeWrapper.unwrap(value);
            // With withBlobs, or for a null or String payload, a clone is returned, falling back
            // to the unwrapped object if cloning fails.
            if (withBlobs || javaObject == null || javaObject instanceof String) {
                try {
                    javaObject = SDOUtils.clone(javaObject);
                } catch (Exception error) {
                    // keep the unwrapped object
                }
            } else {
                if ((javaObject instanceof RowSet) && isSingleValue) {
                    javaObject = RowSetFactory.updateRowSetFromSlang(javaObject);
                } else if (javaObject instanceof URL) {
                    javaObject = ((URL) javaObject).getLink();
                } else {
                    // Primitives recognised by TypeFactory and dates pass through; any other
                    // object is rendered in the session notation with an "[ OBJECT : SimpleName ]"
                    // fallback text.
                    if (TypeFactory.isPrimitive(javaObject.getClass()) || javaObject instanceof java.util.Date) {
                        // ok
                    } else {
                        javaObject = RowSetFactory.convertValueInNotation(javaObject, "[ OBJECT : " + (javaObject != null ? javaObject.getClass().getSimpleName() : "null") + " ]", notation);
                    }
                }
            }
            value = javaObject;
            break;
        case 1122: // facets column
            javaObject = OtherTypeWrapper.unwrap(value);
            if (withBlobs) {
                try {
                    value = SDOUtils.clone(javaObject);
                } catch (Exception error) {
                    // keep the original value
                }
            } else {
                // Without withBlobs, facets are rendered as text, and anything else in the column
                // becomes its String.valueOf form.
                if (javaObject instanceof Facets) {
                    value = FacetsUtils.facetsToString((Facets) javaObject);
                } else {
                    value = String.valueOf(javaObject);
                }
            }
            break;
        case 1123: // aspects column
            javaObject = OtherTypeWrapper.unwrap(value);
            if (withBlobs) {
                try {
                    value = SDOUtils.clone(javaObject);
                } catch (Exception error) {
                    // keep the original value
                }
            } else {
                if (javaObject instanceof Aspects) {
                    value = FacetsUtils.aspectsToString((Aspects) javaObject);
                } else {
                    value = String.valueOf(javaObject);
                }
            }
            break;
        case 30:
        case 2004: // BLOB
            // LOB cases act only on their ID types. With withBlobs the content is extracted, or
            // replaced by an INVALID marker on failure; without it, a placeholder carrying the LOB
            // id is returned.
            if (value instanceof BlobDataID) {
                if (withBlobs) {
                    try {
                        value = SqlUtils.extractBlob(session, (BlobDataID) value);
                    } catch (Exception error) {
                        value = "[ BLOB : INVALID ]";
                    }
                } else {
                    value = "[ BLOB : " + ((BlobDataID) value).getId() + " ]";
                }
            }
            break;
        case 1119: // FLOB
            if (value instanceof FlobDataID) {
                if (withBlobs) {
                    try {
                        value = SqlUtils.extractBlob(session, ((FlobDataID) value).getBlobAdapter());
                    } catch (Exception error) {
                        value = "[ FLOB : INVALID ]";
                    }
                } else {
                    value = "[ FLOB : " + ((FlobDataID) value).getId() + " ]";
                }
            }
            break;
        case 40:
        case 2005: // CLOB
            if (value instanceof ClobDataID) {
                if (withBlobs) {
                    try {
                        value = SqlUtils.extractClob(session, (ClobDataID) value);
                    } catch (Exception error) {
                        value = "[ CLOB : INVALID ]";
                    }
                } else {
                    value = "[ CLOB : " + ((ClobDataID) value).getId() + " ]";
                }
            }
            break;
        }
        return value;
    }

    /**
     * Tells if a result is an update count result
     */
    public static boolean isUpdateCountResult(Result result) {
        // A result without a statement is judged by its update count alone.
        return isUpdateCountResult(result.getStatement() != null ? result.getStatement().getSQL() : null, result.getUpdateCount());
    }

    public static boolean isUpdateCountResult(String sql, int updateCount) {
        // Any non-negative count counts as an update, whatever the SQL says.
        if (updateCount >= 0) {
            return true;
        }
        if (sql != null) {
            sql = sql.trim();
            // Only the first ten characters of the trimmed, lowercased SQL are tested; e.g. "
            // UPDATE t SET x=1" with count -1 becomes "update t s" and returns true. A keyword not
            // followed by a space, such as a bare "delete", does not match.
            sql = sql.substring(0, sql.length() < 10 ? sql.length() : 10).toLowerCase();
            return (sql.startsWith("insert ") || sql.startsWith("update ") || sql.startsWith("delete "));
        } else {
            return false;
        }
    }

    /**
     * Create an update rowset from an int value
     */
    public static com.alvitra.sdo.rowset.RowSet createUpdateCountRowSet(int updateCount) {
        RowMetaData metaData = new RowMetaData();
        metaData.addColumn("UpdateCount", Integer.class);
        com.alvitra.sdo.rowset.RowSet rowSet = new com.alvitra.sdo.rowset.RowSet(metaData);
        try {
            // A failure to add the row is ignored, leaving the one-column rowset empty.
            rowSet.addToRowSet(new Object[] { Integer.valueOf(updateCount) });
        } catch (SQLException error) {
        }
        return rowSet;
    }

    public static com.alvitra.sdo.rowset.RowSet createSimpleValueRowSet(Object simpleValue, Type simpleValueType) {
        com.alvitra.sdo.rowset.RowMetaData metaData = new com.alvitra.sdo.rowset.RowMetaData();
        SQLType type = DataspaceTypeToSQLTypeConverter.convert(simpleValueType);
        if (type == null) {
            throw new DataspaceException("Unsupported by RowSet SQL type '" + simpleValueType.getNameString() + "' used in result value.'");
        }
        // The single "Value" column is declared non-nullable and takes its precision and scale
        // from the value's dataspace type.
        metaData.addColumn("Value", type, false, 
                simpleValueType.getJDBCPrecision(),
                simpleValueType.getJDBCScale());
        com.alvitra.sdo.rowset.RowSet rowSet = new com.alvitra.sdo.rowset.RowSet(metaData);
        try {
            rowSet.addToRowSet(new Object[] { simpleValue });
        } catch (SQLException error) {
        }
        return rowSet;
    }
}
