/*
 * Describes the character string types and their rules for length, padding, ordering and result
 * types. Each instance carries a Collation, the shared default when none is given; compare uses
 * it, ignoring case for type 100. convertToType and convertToDefaultType first turn the source
 * into a String and then pass it through convertToTypeLimits, which enforces the length. Excess
 * characters may be dropped only when they are spaces, and CHARACTER values are padded with
 * spaces. getCharacterType hands out shared instances for common cases, and getAggregateType and
 * getCombinedType use it to build result types with merged or summed lengths.
 */
package com.alvitra.ds.types;

import com.alvitra.ds.session.Session;
import com.alvitra.ds.session.SessionInterface;

/**
 * The character types: CHARACTER (1), VARCHAR (12), VARCHAR_IGNORECASE (100) and the project
 * string types TERM (1112) and CATEGORY (1121). A precision of 0 means no length limit. Values are
 * Strings; CHARACTER values are padded with spaces to the length.
 */
public class CharacterType extends Type {

    /**
     * This is the largest precision. TERM and CATEGORY are shared at this precision, and
     * getDefinition prints no length at or above it.
     */
    static final long maxCharPrecision = Integer.MAX_VALUE;

    private final Collation collation;

    public CharacterType(int type, long precision) {
        this(null, type, precision);
    }

    public CharacterType(Collation collation, int type, long precision) {
        // The group passed to the superclass is 12 for every character type code, so all character
        // types share one group.
        super(12, type, precision, 0);

        this.collation = collation == null ? Collation.getDefaultCollation() : collation;
    }

    /**
     * Only requests without a collation can reuse the shared instances: VARCHAR with precision 0,
     * and CATEGORY or TERM at maxCharPrecision. Every other request, for example VARCHAR(20), gets
     * a new instance.
     */
    static CharacterType getCharacterType(int type, long precision, Collation collation) {
        if (collation == null) {
            switch (type) {

                case 12 :
                    if (precision == 0) {
                        return SQL_VARCHAR;
                    }
                    break;

                case 1121 :
                    if (precision == maxCharPrecision) {
                        return CATEGORY;
                    }
                    break;

                case 1112 :
                    if (precision == maxCharPrecision) {
                        return TERM;
                    }
                    break;
            }
        }

        return new CharacterType(collation, type, precision);
    }

    public Collation getCollation() {
        return collation;
    }

    @Override
    public boolean isCharacterType() {
        return true;
    }

    @Override
    public int displaySize() {
        // Precision 0 means no limit and is reported as Integer.MAX_VALUE, as are precisions
        // beyond the int range.
        return precision <= 0 || precision > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) precision;
    }

    @Override
    public int getJDBCTypeCode() {
        return typeCode == 1 ? java.sql.Types.CHAR : java.sql.Types.VARCHAR;
    }

    @Override
    public String getJDBCClassName() {
        return String.class.getName();
    }

    @Override
    public Class<?> getJDBCClass() {
        return String.class;
    }

    @Override
    public Class<?> getInternalClass(Session session) {
        return String.class;
    }

    @Override
    public int getSQLGenericTypeCode() {
        // Only CHARACTER reports generic code 1; VARCHAR_IGNORECASE, TERM and CATEGORY report 12,
        // like VARCHAR.
        return typeCode == 1 ? 1 : 12;
    }

    @Override
    public String getNameString() {
        switch (typeCode) {

            case 1 :
                return "CHARACTER";

            case 100 :
                return "VARCHAR_IGNORECASE";

            case 1112 :
                return "TERM";

            case 1121 :
                return "CATEGORY";

            default :
                return "VARCHAR";
        }
    }

    @Override
    public String getFullNameString() {
        switch (typeCode) {

            case 1 :
                return "CHARACTER";

            case 12 :
                return "CHARACTER VARYING";

            default :
                return getNameString();
        }
    }

    @Override
    public String getDefinition() {
        // An unlimited type or one at maxCharPrecision prints its bare name, while VARCHAR with
        // precision 30 prints VARCHAR(30).
        if (precision <= 0 || precision >= maxCharPrecision) {
            return getNameString();
        }

        return getNameString() + '(' + precision + ')';
    }

    @Override
    public int compare(Session session, Object a, Object b) {
        if (a == b) {
            return 0;
        }

        if (a == null) {
            return -1;
        }

        if (b == null) {
            return 1;
        }

        // toString lets any non-null object be compared, not only a String.
        String as = a.toString();
        String bs = b.toString();

        if (typeCode == 100) {
            return collation.compareIgnoreCase(as, bs);
        }

        return collation.compare(as, bs);
    }

    /**
     * A longer value is cut to the length when only spaces are cut, otherwise it is an error;
     * CHARACTER values are padded to the length.
     */
    @Override
    public Object convertToTypeLimits(SessionInterface session, Object a) {
        // A precision of 0 or below means no limit, so nothing is cut or padded.
        if (a == null || precision <= 0) {
            return a;
        }

        String s = (String) a;

        // With precision 3, "abc  " becomes "abc", while "abcd" throws error 3401 because the
        // character d would be lost.
        if (s.length() > precision) {
            for (int i = (int) precision; i < s.length(); i++) {
                if (s.charAt(i) != ' ') {
                    throw com.alvitra.ds.error.Error.error(3401);
                }
            }

            return s.substring(0, (int) precision);
        }

        // Only CHARACTER pads: with precision 5, "ab" becomes "ab   ". The other types keep a
        // shorter value unchanged.
        if (typeCode == 1 && s.length() < precision) {
            StringBuilder sb = new StringBuilder((int) precision).append(s);

            while (sb.length() < precision) {
                sb.append(' ');
            }

            return sb.toString();
        }

        return s;
    }

    @Override
    public Object convertToType(SessionInterface session, Object a, Type otherType) {
        if (a == null) {
            return null;
        }

        String s;

        if (otherType.isCharacterType() || otherType.typeCode == 0) {
            s = a.toString();
        } else if (otherType.typeCode == 40) {
            ClobData clob = (ClobData) a;

            s = new String(clob.getChars(session, 0, (int) clob.length(session)));
        } else if (otherType.isArrayType() || otherType.isRowType() || otherType.typeCode == 30
                   || otherType.isFlobType()) {
            throw com.alvitra.ds.error.Error.error(5561);
        } else {
            s = otherType.convertToString(a);
        }

        // Every source path ends here, so the length rule applies to converted values too.
        return convertToTypeLimits(session, s);
    }

    @Override
    public Object convertToDefaultType(SessionInterface session, Object a) {
        if (a == null) {
            return null;
        }

        a = OtherTypeWrapper.unwrap(a);

        if (a instanceof char[]) {
            return convertToTypeLimits(session, new String((char[]) a));
        }

        // Byte arrays and object arrays throw 5561 instead of being printed with Object.toString.
        if (a instanceof byte[] || a instanceof Object[]) {
            throw com.alvitra.ds.error.Error.error(5561);
        }

        return convertToTypeLimits(session, a.toString());
    }

    @Override
    public String convertToString(Object a) {
        return a == null ? null : a.toString();
    }

    /**
     * Returns the value between single quotes, with each quote doubled.
     */
    @Override
    public String convertToSQLString(Object a) {
        if (a == null) {
            return "NULL";
        }

        return quote(a.toString());
    }

    /**
     * Each single quote is doubled inside the quotes, so it's becomes 'it''s'.
     */
    static String quote(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 2).append('\'');

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);

            if (c == '\'') {
                sb.append(c);
            }

            sb.append(c);
        }

        return sb.append('\'').toString();
    }

    @Override
    public boolean canConvertFrom(Type otherType) {
        // This matches convertToType: the same four kinds are refused, and everything else,
        // including type code 0, is accepted.
        return otherType.typeCode == 0
               || !(otherType.isArrayType() || otherType.isRowType() || otherType.typeCode == 30
                    || otherType.isFlobType());
    }

    @Override
    public Type getAggregateType(Type other) {
        if (other == null || other.typeCode == 0) {
            return this;
        }

        if (other.typeCode == 40) {
            // When the other type is a CLOB (type 40), the CLOB type's own getAggregateType
            // decides the result.
            return other.getAggregateType(this);
        }

        if (!other.isCharacterType()) {
            throw com.alvitra.ds.error.Error.error(5562);
        }

        long otherPrecision = other.precision;

        if (precision <= 0 || otherPrecision <= 0) {
            // If either side has no limit, equal type codes give the unlimited side, and differing
            // codes give the shared unlimited VARCHAR.
            return typeCode == other.typeCode ? (precision <= 0 ? this : other) : SQL_VARCHAR;
        }

        if (typeCode == other.typeCode) {
            return precision >= otherPrecision ? this : other;
        }

        // When both sides are limited and the codes differ, the result takes the larger precision
        // and the code of the non-CHARACTER side, and keeps this collation. For example,
        // CHARACTER(10) with VARCHAR(20) gives VARCHAR(20).
        return getCharacterType(typeCode == 1 ? other.typeCode : typeCode,
                                Math.max(precision, otherPrecision), collation);
    }

    /**
     * The result of concatenation (OpTypes 36) is a VARCHAR of the sum of the lengths; other
     * operations take the aggregate type.
     */
    @Override
    public Type getCombinedType(Session session, Type other, int operation) {
        if (operation != 36) {
            return getAggregateType(other);
        }

        if (other == null || other.typeCode == 0) {
            return this;
        }

        if (other.typeCode == 40) {
            return other;
        }

        // A non-character operand counts with its display width; for example, a BOOLEAN adds 5.
        long otherPrecision = other.isCharacterType() ? other.precision : other.displaySize();

        // VARCHAR(10) concatenated with CHARACTER(5) gives VARCHAR(15). An unlimited operand, or a
        // sum reaching maxCharPrecision, gives the shared unlimited VARCHAR.
        if (precision <= 0 || otherPrecision <= 0 || precision + otherPrecision >= maxCharPrecision) {
            return SQL_VARCHAR;
        }

        return getCharacterType(12, precision + otherPrecision, collation);
    }
}
