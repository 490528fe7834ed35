/*
 * Describes each kind of value a column can hold, together with the marker that stands for a
 * missing value of that kind. It also maps each kind to the simple name of its column interface
 * and to a dataspace Type, so other code can switch on one constant instead of on concrete
 * classes.
 */
package com.alvitra.ds.stable.columns;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.types.Type;

public enum ColumnType {

    /**
     * The missing marker here is a boxed Byte holding Byte.MIN_VALUE, not a Boolean.
     */
    BOOLEAN((byte) Byte.MIN_VALUE),
    /**
     * CATEGORY and STRING have a null marker, so callers of getMissingValue must handle null.
     */
    CATEGORY(null),
    STRING(null),
    /**
     * NaN markers never match under == on primitives, though boxed Float.equals and Double.equals
     * do treat NaN as equal to NaN.
     */
    FLOAT(Float.NaN),
    DOUBLE(Double.NaN),
    SHORT(Short.MIN_VALUE),
    INTEGER(Integer.MIN_VALUE),
    LONG(Long.MIN_VALUE),
    /**
     * DECIMAL, LOCAL_DATE and LOCAL_DATE_TIME share LONG's marker, so the marker alone cannot tell
     * these kinds apart.
     */
    DECIMAL(Long.MIN_VALUE),
    LOCAL_DATE(Long.MIN_VALUE),
    LOCAL_DATE_TIME(Long.MIN_VALUE),
    /**
     * LOCAL_TIME uses -1L rather than Long.MIN_VALUE as its marker.
     */
    LOCAL_TIME(-1L);

    private final Comparable<?> missingValue;

    ColumnType(Comparable<?> missingValue) {
        this.missingValue = missingValue;
    }

    public Comparable<?> getMissingValue() {
        return missingValue;
    }

    /**
     * BOOLEAN, the text kinds and the three temporal kinds return false here, even where the
     * temporal marker is a long.
     */
    public boolean isNumeric() {
        switch (this) {
            case FLOAT:
            case DOUBLE:
            case SHORT:
            case INTEGER:
            case LONG:
            case DECIMAL:
                return true;
            default:
                return false;
        }
    }

    public String getInterfaceName() {
        switch(this) {
            case BOOLEAN:
                return BooleanColumn.class.getSimpleName();
            case CATEGORY:
                return CategoryColumn.class.getSimpleName();
            case STRING:
                return StringColumn.class.getSimpleName();
            case FLOAT:
                return FloatColumn.class.getSimpleName();
            case DOUBLE:
                return DoubleColumn.class.getSimpleName();
            case SHORT:
                return ShortColumn.class.getSimpleName();
            case INTEGER:
                return IntColumn.class.getSimpleName();
            case LONG:
                return LongColumn.class.getSimpleName();
            case DECIMAL:
                return DecimalColumn.class.getSimpleName();
            case LOCAL_DATE:
                return DateColumn.class.getSimpleName();
            case LOCAL_DATE_TIME:
                return DateTimeColumn.class.getSimpleName();
            case LOCAL_TIME:
                return TimeColumn.class.getSimpleName();
        }
       // Reached only by a constant with no case above, since every current constant returns
       // inside the switch.
       return "unknown";
    }

    public Type toDataspaceType() {
        switch (this) {
            case BOOLEAN:
                return Type.SQL_BOOLEAN;
            case CATEGORY:
                return Type.CATEGORY;
            case STRING:
                return Type.STRING;
            case FLOAT:
                return Type.SQL_FLOAT;
            case DOUBLE:
                return Type.SQL_DOUBLE;
            case SHORT:
                return Type.SQL_SMALLINT;
            case INTEGER:
                return Type.SQL_INTEGER;
            case LONG:
                return Type.LONG;
            case DECIMAL:
                return Type.SQL_DECIMAL;
            case LOCAL_DATE:
                return Type.SQL_DATE;
            case LOCAL_DATE_TIME:
                return Type.SQL_TIMESTAMP;
            case LOCAL_TIME:
                return Type.SQL_TIME;
            // Like the fallback in getInterfaceName, this only fires for a constant added without
            // a matching case.
            default:
                throw new DataspaceException("Unknown type " + this);
        }
    }
}
