/*
 * Describes the CLOB column type: its JDBC mapping, SQL name and definition, ordering, conversions
 * and result type when mixed with other types. A CLOB value is a reference into the store compared
 * by id, so convertToTypeLimits returns it unchanged. Character values become CLOBs through
 * createClob. createClob reserves a CLOB id in the session sized to the text, then hands the text
 * to the session as a LOB create request. getCombinedType uses getAggregateType for every
 * operation.
 */
package com.alvitra.ds.types;

import com.alvitra.ds.result.ResultLob;
import com.alvitra.ds.result.ResultLobFactoryFactory;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.session.SessionInterface;

import java.io.StringReader;

/**
 * The CLOB type (40). Values are ClobData held by the store; a text converted to a CLOB is stored
 * through the session.
 */
public final class ClobType extends Type {

    public static final String NAME_STRING      = "CLOB";
    public static final String NAME_FULL_STRING = "CHARACTER LARGE OBJECT";

    static final long maxClobPrecision = 1099511627776L;
    /**
     * getDefinition treats this precision as the default and prints plain CLOB; any other
     * precision prints as CLOB(n).
     */
    static final int  defaultClobSize  = 16777216;

    public ClobType(long precision) {
        super(40, 40, precision, 0);
    }

    @Override
    public boolean isLobType() {
        return true;
    }

    @Override
    public int displaySize() {
        // A long precision beyond the int range is clamped to Integer.MAX_VALUE.
        return precision > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) precision;
    }

    @Override
    public int getJDBCTypeCode() {
        return java.sql.Types.CLOB;
    }

    @Override
    public String getJDBCClassName() {
        return java.sql.Clob.class.getName();
    }

    @Override
    public Class<?> getJDBCClass() {
        return java.sql.Clob.class;
    }

    @Override
    public Class<?> getInternalClass(Session session) {
        return ClobData.class;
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
        return precision == defaultClobSize ? NAME_STRING : NAME_STRING + '(' + precision + ')';
    }

    /**
     * CLOBs are ordered by their ids.
     */
    @Override
    public int compare(Session session, Object a, Object b) {
        // Nulls sort first, and two non-null values are ordered by id only, never by their text.
        if (a == b) {
            return 0;
        }

        if (a == null) {
            return -1;
        }

        if (b == null) {
            return 1;
        }

        return Long.compare(((ClobData) a).getId(), ((ClobData) b).getId());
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

        // A source of type 40 is already a CLOB reference and is returned without copying.
        if (otherType.typeCode == 40) {
            return a;
        }

        // A character value is cast to String and stored as a new CLOB; every other type throws
        // 5561.
        if (otherType.isCharacterType()) {
            return createClob(session, (String) a);
        }

        throw com.alvitra.ds.error.Error.error(5561);
    }

    @Override
    public Object convertToDefaultType(SessionInterface session, Object a) {
        if (a == null) {
            return null;
        }

        // Any ClobData passes through unchanged, and a String is stored as a new CLOB.
        if (a instanceof ClobData) {
            return a;
        }

        if (a instanceof String) {
            return createClob(session, (String) a);
        }

        throw com.alvitra.ds.error.Error.error(5561);
    }

    /**
     * Stores the text as a new CLOB of the session.
     */
    static ClobDataID createClob(SessionInterface session, String s) {
        // The id is reserved with the text length first so that the create request can name it.
        // The request then reads the same text through a StringReader, and allocateResultLob hands
        // it to the session.
        ClobDataID clob = session.createClob(s.length());
        ResultLob result = ResultLobFactoryFactory.getLobResultFactory().newLobCreateClobRequest(
            session.getId(), clob.getId(), new StringReader(s), s.length());

        session.allocateResultLob(result, null);

        return clob;
    }

    @Override
    public String convertToString(Object a) {
        // The text form is the CLOB's id, not its content.
        return a == null ? null : Long.toString(((ClobData) a).getId());
    }

    @Override
    public String convertToSQLString(Object a) {
        return a == null ? "NULL" : convertToString(a);
    }

    @Override
    public boolean canConvertFrom(Type otherType) {
        // Every character type converts, including TERM and CATEGORY, as do CLOBs and type code 0.
        return otherType.typeCode == 0 || otherType.typeCode == 40 || otherType.isCharacterType();
    }

    @Override
    public Type getAggregateType(Type other) {
        if (other == null || other.typeCode == 0) {
            return this;
        }

        if (other.typeCode == 40) {
            // Between two CLOB types the larger precision wins, and a tie keeps this type; a
            // character type always yields this CLOB type.
            return precision >= other.precision ? this : other;
        }

        if (other.isCharacterType()) {
            return this;
        }

        throw com.alvitra.ds.error.Error.error(5562);
    }

    @Override
    public Type getCombinedType(Session session, Type other, int operation) {
        return getAggregateType(other);
    }
}
