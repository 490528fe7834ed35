/*
 * Types a row held as an Object[] whose slot i belongs to field type i. Comparison, conversion,
 * SQL text and type merging all loop over the fields and delegate each slot to its own field type.
 * The CollectionType is only stored and handed back, and merged rows keep this row's collection
 * type. A null row returns early from every value method, before any field is touched.
 */
package com.alvitra.ds.types;

import com.alvitra.cli.ds.CollectionType;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.session.SessionInterface;

/**
 * The ROW type (19) of a list of field types; the type of the rows a routine returns from a
 * collection, which it names. Values are Object[] of field values.
 */
public class RowType extends Type {

    private final Type[]         dataTypes;
    private final CollectionType collectionType;

    public RowType(Type[] dataTypes, CollectionType collectionType) {
        super(19, 19, 0, 0);

        // Both references are stored as given, and getTypesArray returns this same array.
        this.dataTypes      = dataTypes;
        this.collectionType = collectionType;
    }

    public Type[] getTypesArray() {
        return dataTypes;
    }

    public CollectionType getCollectionType() {
        return collectionType;
    }

    @Override
    public boolean isRowType() {
        return true;
    }

    @Override
    public int displaySize() {
        return Integer.MAX_VALUE;
    }

    @Override
    public int getJDBCTypeCode() {
        return java.sql.Types.STRUCT;
    }

    @Override
    public String getJDBCClassName() {
        return Object[].class.getName();
    }

    @Override
    public Class<?> getInternalClass(Session session) {
        return Object[].class;
    }

    @Override
    public String getNameString() {
        return "ROW";
    }

    /**
     * Returns ROW(type, type, ...).
     */
    @Override
    public String getDefinition() {
        StringBuilder sb = new StringBuilder("ROW(");

        for (int i = 0; i < dataTypes.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }

            // Each field contributes its getTypeDefinition text, with fields separated by a comma
            // and a space.
            sb.append(dataTypes[i].getTypeDefinition());
        }

        return sb.append(')').toString();
    }

    /**
     * Compares field by field.
     */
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

        Object[] rowA = (Object[]) a;
        Object[] rowB = (Object[]) b;

        // Rows compare lexicographically: the first differing field decides, so (1, 'b') sorts
        // before (2, 'a'), and rows equal in every field give 0.
        for (int i = 0; i < dataTypes.length; i++) {
            int c = dataTypes[i].compare(session, rowA[i], rowB[i]);

            if (c != 0) {
                return c;
            }
        }

        return 0;
    }

    @Override
    public Object convertToTypeLimits(SessionInterface session, Object a) {
        if (a == null) {
            return null;
        }

        Object[] row    = (Object[]) a;
        // A new array is built, so the input row keeps its values; each field applies its own
        // limits, so a TINYINT field rejects 200.
        Object[] result = new Object[row.length];

        for (int i = 0; i < row.length; i++) {
            result[i] = dataTypes[i].convertToTypeLimits(session, row[i]);
        }

        return result;
    }

    @Override
    public Object convertToType(SessionInterface session, Object a, Type otherType) {
        if (a == null) {
            return null;
        }

        if (!(otherType instanceof RowType)) {
            throw com.alvitra.ds.error.Error.error(5561);
        }

        Type[]   otherTypes = ((RowType) otherType).dataTypes;
        Object[] row        = (Object[]) a;

        // Field counts must match or error 5564 is raised; each value then converts from the
        // matching field type of the source row.
        if (otherTypes.length != dataTypes.length) {
            throw com.alvitra.ds.error.Error.error(5564);
        }

        Object[] result = new Object[row.length];

        for (int i = 0; i < row.length; i++) {
            result[i] = dataTypes[i].convertToType(session, row[i], otherTypes[i]);
        }

        return result;
    }

    @Override
    public Object convertToDefaultType(SessionInterface session, Object a) {
        if (a == null) {
            return null;
        }

        // Only an Object[] with exactly one value per field type is accepted, and anything else
        // raises error 5561.
        if (!(a instanceof Object[]) || ((Object[]) a).length != dataTypes.length) {
            throw com.alvitra.ds.error.Error.error(5561);
        }

        Object[] row    = (Object[]) a;
        Object[] result = new Object[row.length];

        for (int i = 0; i < row.length; i++) {
            result[i] = dataTypes[i].convertToDefaultType(session, row[i]);
        }

        return result;
    }

    @Override
    public String convertToString(Object a) {
        // A row's text is its SQL literal form, such as ROW(1, 'a'), with no field cut short.
        return a == null ? null : convertToSQLString(a);
    }

    @Override
    public String convertToSQLString(Object a) {
        if (a == null) {
            return "NULL";
        }

        // Integer.MAX_VALUE as the unit length means no literal is ever cut.
        return "ROW" + convertToSQLString((Object[]) a, dataTypes, Integer.MAX_VALUE);
    }

    /**
     * Returns the values as a list of SQL literals in brackets, such as (1, 'a'), each literal cut
     * to maxUnitLength characters.
     */
    public static String convertToSQLString(Object[] array, Type[] types, int maxUnitLength) {
        // Static so callers can format any value array; types must have at least as many entries
        // as array.
        if (array == null) {
            return "NULL";
        }

        StringBuilder sb = new StringBuilder("(");

        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }

            String value = types[i].convertToSQLString(array[i]);

            // Only overlong literals are cut and marked: with maxUnitLength 3, 12345 prints as
            // 123... A null text is appended by StringBuilder as the word null.
            if (value != null && value.length() > maxUnitLength) {
                value = value.substring(0, maxUnitLength) + "...";
            }

            sb.append(value);
        }

        return sb.append(')').toString();
    }

    @Override
    public boolean canConvertFrom(Type otherType) {
        if (otherType.typeCode == 0) {
            return true;
        }

        // A non-row type or a different field count cannot convert; otherwise every field must
        // accept its counterpart.
        if (!(otherType instanceof RowType) || ((RowType) otherType).dataTypes.length != dataTypes.length) {
            return false;
        }

        for (int i = 0; i < dataTypes.length; i++) {
            if (!dataTypes[i].canConvertFrom(((RowType) otherType).dataTypes[i])) {
                return false;
            }
        }

        return true;
    }

    @Override
    public Type getAggregateType(Type other) {
        if (other == null || other.typeCode == 0 || other == this) {
            return this;
        }

        if (!(other instanceof RowType) || ((RowType) other).dataTypes.length != dataTypes.length) {
            throw com.alvitra.ds.error.Error.error(5562);
        }

        Type[] types = new Type[dataTypes.length];

        for (int i = 0; i < types.length; i++) {
            // Merges field by field, so ROW(SMALLINT) with ROW(INTEGER) gives ROW(INTEGER) by
            // NumberType's rank.
            types[i] = dataTypes[i].getAggregateType(((RowType) other).dataTypes[i]);
        }

        return new RowType(types, collectionType);
    }

    @Override
    public Type getCombinedType(Session session, Type other, int operation) {
        // Rows treat any operation as aggregation, and the operation code is ignored.
        return getAggregateType(other);
    }
}
