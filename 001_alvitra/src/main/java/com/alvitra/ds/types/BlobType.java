/*
 * Describes the BLOB column type to the engine: its JDBC mapping, SQL name and definition,
 * ordering, conversion rules and result type when mixed with other types. A BLOB value is a
 * reference into the store and is compared only by its id, so convertToTypeLimits returns it
 * unchanged. Binary data and raw byte arrays are turned into BLOBs by createBlob. createBlob
 * reserves a new BLOB id in the session, then hands the bytes to the session as a LOB create
 * request and returns the id. getCombinedType defers to getAggregateType for every operation.
 */
package com.alvitra.ds.types;

import com.alvitra.ds.result.ResultLob;
import com.alvitra.ds.result.ResultLobFactoryFactory;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.session.SessionInterface;

import java.io.ByteArrayInputStream;

/**
 * The BLOB type (30). Values are BlobData held by the store; bytes converted to a BLOB are stored
 * through the session.
 */
public final class BlobType extends Type {

    public static final String NAME_STRING      = "BLOB";
    public static final String NAME_FULL_STRING = "BINARY LARGE OBJECT";

    static final long maxBlobPrecision = 1099511627776L;
    /**
     * getDefinition treats this precision as the default and prints plain BLOB; any other
     * precision, for example 1024, prints as BLOB(1024).
     */
    static final int  defaultBlobSize  = 16777216;

    public BlobType(long precision) {
        super(30, 30, precision, 0);
    }

    @Override
    public boolean isLobType() {
        return true;
    }

    @Override
    public int displaySize() {
        // Precision is a long that can exceed the int range, so it is clamped to Integer.MAX_VALUE
        // to give callers a valid int width.
        return precision > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) precision;
    }

    @Override
    public int getJDBCTypeCode() {
        return java.sql.Types.BLOB;
    }

    @Override
    public String getJDBCClassName() {
        return java.sql.Blob.class.getName();
    }

    @Override
    public Class<?> getJDBCClass() {
        return java.sql.Blob.class;
    }

    @Override
    public Class<?> getInternalClass(Session session) {
        return BlobData.class;
    }

    @Override
    public String getNameString() {
        return NAME_STRING;
    }

    @Override
    public String getFullNameString() {
        return NAME_FULL_STRING;
    }

    @Override
    public String getDefinition() {
        return precision == defaultBlobSize ? NAME_STRING : NAME_STRING + '(' + precision + ')';
    }

    /**
     * BLOBs are ordered by their ids.
     */
    @Override
    public int compare(Session session, Object a, Object b) {
        // Identical references, including two nulls, are equal; otherwise a null sorts first. Only
        // two non-null values reach the id comparison, so the BLOB content is never read.
        if (a == b) {
            return 0;
        }

        if (a == null) {
            return -1;
        }

        if (b == null) {
            return 1;
        }

        return Long.compare(((BlobData) a).getId(), ((BlobData) b).getId());
    }

    @Override
    public Object convertToTypeLimits(SessionInterface session, Object a) {
        return a;
    }

    @Override
    public Object convertToType(SessionInterface session, Object a, Type otherType) {
        if (a == null) {
            return null;
        }

        // A source of type 30 is already a BLOB reference and is returned as is, without copying
        // any data.
        if (otherType.typeCode == 30) {
            return a;
        }

        // A binary source is cast to BinaryData and its bytes are stored as a new BLOB; every
        // other source type throws error 5561.
        if (otherType.isBinaryType()) {
            return createBlob(session, ((BinaryData) a).getBytes());
        }

        throw com.alvitra.ds.error.Error.error(5561);
    }

    @Override
    public Object convertToDefaultType(SessionInterface session, Object a) {
        if (a == null) {
            return null;
        }

        // Only BlobDataID passes through unchanged here; BinaryData and byte arrays are stored as
        // new BLOBs, and anything else throws 5561.
        if (a instanceof BlobDataID) {
            return a;
        }

        if (a instanceof BinaryData) {
            return createBlob(session, ((BinaryData) a).getBytes());
        }

        if (a instanceof byte[]) {
            return createBlob(session, (byte[]) a);
        }

        throw com.alvitra.ds.error.Error.error(5561);
    }

    /**
     * Stores the bytes as a new BLOB of the session.
     */
    static BlobDataID createBlob(SessionInterface session, byte[] bytes) {
        // The id is reserved first with the byte count so that the create request can name it. The
        // request then streams the same number of bytes from memory, and allocateResultLob hands
        // it to the session.
        BlobDataID blob = session.createBlob(bytes.length);
        ResultLob result = ResultLobFactoryFactory.getLobResultFactory().newLobCreateBlobRequest(
            session.getId(), blob.getId(), new ByteArrayInputStream(bytes), bytes.length);

        session.allocateResultLob(result, null);

        return blob;
    }

    @Override
    public String convertToString(Object a) {
        // The text form is the BLOB's id, not its bytes; for example, a BLOB with id 42 prints as
        // 42. convertToSQLString gives the same text, or NULL for null.
        return a == null ? null : Long.toString(((BlobData) a).getId());
    }

    @Override
    public String convertToSQLString(Object a) {
        return a == null ? "NULL" : convertToString(a);
    }

    @Override
    public boolean canConvertFrom(Type otherType) {
        // Bit types count as binary but are excluded, so only non-bit binary types, BLOBs and type
        // code 0 can convert to BLOB.
        return otherType.typeCode == 0 || otherType.typeCode == 30
               || (otherType.isBinaryType() && !otherType.isBitType());
    }

    @Override
    public Type getAggregateType(Type other) {
        if (other == null || other.typeCode == 0) {
            return this;
        }

        if (other.typeCode == 30) {
            // Between two BLOB types the larger precision wins, and a tie keeps this type.
            return precision >= other.precision ? this : other;
        }

        if (other.isBinaryType() && !other.isBitType()) {
            return this;
        }

        throw com.alvitra.ds.error.Error.error(5562);
    }

    @Override
    public Type getCombinedType(Session session, Type other, int operation) {
        return getAggregateType(other);
    }
}
