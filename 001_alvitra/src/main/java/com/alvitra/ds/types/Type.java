package com.alvitra.ds.types;

import com.alvitra.ds.NameManager;
import com.alvitra.ds.parser.expression.URL;
import com.alvitra.ds.rights.Grantee;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.session.SessionInterface;
import com.alvitra.lib.utils.SQLType;
import com.alvitra.sdo.rowset.ColumnDescriptor;
import org.hsqldb.lib.OrderedHashSet;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * The base of all SQL data types of the engine. A type describes, compares and converts the values
 * of its kind.
 * <p>
 * Type codes are the SQL codes of the standard (for example 25 BIGINT, 30 BLOB, 40 CLOB, 60 BINARY,
 * 61 VARBINARY, 14 BIT, 101-113 intervals), the JDBC codes where they agree with them, and the
 * project codes: 1111 OTHER, 1112 TERM, 1113 EVENT, 1114 DATASPACE, 1115 SERVICE, 1118 RUNTIME,
 * 1119 FLOB, 1120 SERVER, 1121 CATEGORY, 1122 FACETS, 1123 ASPECTS, 1124 DROPBOX. getType and
 * getDefaultType also accept the JDBC codes that differ (-5 BIGINT, 2004 BLOB ...).
 * <p>
 * Values are held as: Integer (TINYINT, SMALLINT, INTEGER), Long (BIGINT), Double (REAL, FLOAT,
 * DOUBLE), BigDecimal (NUMERIC, DECIMAL), Boolean, String (character types), BinaryData (binary and
 * bit types), TimestampData (DATE, TIMESTAMP), TimeData (TIME), IntervalMonthData and
 * IntervalSecondData, BlobDataID, ClobDataID, Object[] (ARRAY, ROW) and OtherTypeWrapper (OTHER).
 * <p>
 * A type with a userTypeModifier is a user-defined DOMAIN or DISTINCT TYPE and then a schema object.
 */
public abstract class Type implements SchemaObject, Cloneable {

    public static final Type[] emptyArray = new Type[0];

    /** Types whose values are compared with each other have the same group. */
    public final int  typeComparisonGroup;
    public final int  typeCode;
    public final long precision;
    public final int  scale;

    /** Set for a user-defined DOMAIN or DISTINCT TYPE. */
    public UserTypeModifier userTypeModifier;

    Type(int typeGroup, int type, long precision, int scale) {
        this.typeComparisonGroup = typeGroup;
        this.typeCode            = type;
        this.precision           = precision;
        this.scale               = scale;
    }

    // ------------------------------------------------------------ description

    /**
     * Returns the number of characters needed to show a value.
     */
    public abstract int displaySize();

    /**
     * Returns the java.sql.Types code of the type.
     */
    public abstract int getJDBCTypeCode();

    /**
     * Returns the name of the class of the values that JDBC hands out.
     */
    public abstract String getJDBCClassName();

    public Class<?> getJDBCClass() {
        try {
            return Class.forName(getJDBCClassName());
        } catch (ClassNotFoundException e) {
            return Object.class;
        }
    }

    /**
     * Returns the class of the values as the engine holds them.
     */
    public abstract Class<?> getInternalClass(Session session);

    public int getJDBCPrecision() {
        return precision > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) precision;
    }

    public int getJDBCScale() {
        return scale;
    }

    /**
     * Returns the code of the type without its length or fraction: the code of CHARACTER for all
     * character types and of the interval class for the intervals.
     */
    public int getSQLGenericTypeCode() {
        return typeCode;
    }

    public int typeCode() {
        return typeCode;
    }

    /**
     * Returns the name of the type, such as VARCHAR.
     */
    public abstract String getNameString();

    /**
     * Returns the name of the type in its long form, such as CHARACTER VARYING.
     */
    public String getFullNameString() {
        return getNameString();
    }

    /**
     * Returns the definition of the type with its length, precision or fraction, as written in
     * CREATE TABLE, such as VARCHAR(20).
     */
    public abstract String getDefinition();

    /**
     * Returns the definition, or for a DOMAIN or DISTINCT TYPE its qualified name.
     */
    public String getTypeDefinition() {
        if (userTypeModifier == null) {
            return getDefinition();
        }

        return getObjectName().getSchemaQualifiedStatementName();
    }

    // ------------------------------------------------------------ values

    /**
     * Compares two values of this type. Null sorts before any other value.
     *
     * @return -1, 0 or 1
     */
    public abstract int compare(Session session, Object a, Object b);

    /**
     * Checks a value of this type against the length, precision and fraction of this type and
     * returns it, rounded or truncated where the type allows it.
     */
    public abstract Object convertToTypeLimits(SessionInterface session, Object a);

    /**
     * Converts a value of otherType to this type, as CAST does.
     */
    public abstract Object convertToType(SessionInterface session, Object a, Type otherType);

    /**
     * Converts a Java object (a parameter value) to a value of this type.
     */
    public abstract Object convertToDefaultType(SessionInterface session, Object o);

    /**
     * Returns the text of a value, as CAST to CHARACTER gives.
     */
    public abstract String convertToString(Object a);

    /**
     * Returns the value as a literal of SQL text.
     */
    public abstract String convertToSQLString(Object a);

    /**
     * Returns true if a value of otherType can be CAST to this type.
     */
    public abstract boolean canConvertFrom(Type otherType);

    /**
     * Returns true if a value of otherType can be stored in this type without a CAST.
     */
    public boolean canBeAssignedFrom(Type otherType) {
        if (otherType == null) {
            return true;
        }

        return otherType.typeCode == 0 || typeComparisonGroup == otherType.typeComparisonGroup;
    }

    /**
     * Returns the type of a value that may be of this or of the other type, as in UNION or CASE.
     */
    public abstract Type getAggregateType(Type other);

    /**
     * Returns the result type of an operation (an OpTypes code) with the other type.
     */
    public abstract Type getCombinedType(Session session, Type other, int operation);

    /**
     * Converts a value of this type to the Java object that JDBC hands out.
     */
    public Object convertSQLToJava(SessionInterface session, Object a) {
        return a;
    }

    /**
     * Converts a Java object to a value of this type.
     */
    public Object convertJavaToSQL(SessionInterface session, Object a) {
        return convertToDefaultType(session, a);
    }

    /**
     * Returns the negative of a value; defined for the number and interval types.
     */
    public Object negate(Object a) {
        throw com.alvitra.ds.error.Error.error(5563);
    }

    // ------------------------------------------------------------ kinds

    public boolean isBinaryType() {
        return false;
    }

    public boolean isBitType() {
        return false;
    }

    public boolean isBooleanType() {
        return false;
    }

    public boolean isCharacterType() {
        return false;
    }

    public boolean isNumberType() {
        return false;
    }

    public boolean isIntegralType() {
        return false;
    }

    public boolean isExactNumberType() {
        return false;
    }

    public boolean isDateTimeType() {
        return false;
    }

    public boolean isIntervalType() {
        return false;
    }

    public boolean isLobType() {
        return false;
    }

    public boolean isFlobType() {
        return false;
    }

    public boolean isArrayType() {
        return false;
    }

    public boolean isRowType() {
        return false;
    }

    public boolean isObjectType() {
        return false;
    }

    /**
     * Returns the element type of an ARRAY, otherwise null.
     */
    public Type collectionBaseType() {
        return null;
    }

    public boolean isDomainType() {
        return userTypeModifier != null && userTypeModifier.getType() == SchemaObject.DOMAIN;
    }

    public boolean isDistinctType() {
        return userTypeModifier != null && userTypeModifier.getType() == SchemaObject.TYPE;
    }

    // ------------------------------------------------------------ SchemaObject

    @Override
    public int getObjectType() {
        return userTypeModifier == null ? SchemaObject.TYPE : userTypeModifier.getType();
    }

    @Override
    public NameManager.ObjectName getObjectName() {
        return userTypeModifier == null ? null : userTypeModifier.getName();
    }

    @Override
    public NameManager.ObjectName getSchemaName() {
        return userTypeModifier == null ? null : userTypeModifier.getName().schema;
    }

    @Override
    public NameManager.ObjectName getCatalogName() {
        NameManager.ObjectName schema = getSchemaName();

        return schema == null ? null : schema.schema;
    }

    @Override
    public Grantee getOwner() {
        NameManager.ObjectName schema = getSchemaName();

        return schema == null ? null : schema.owner;
    }

    /**
     * Returns a new set of the names this type refers to; callers may add to it.
     */
    @Override
    public OrderedHashSet getReferences() {
        return userTypeModifier == null ? new OrderedHashSet() : userTypeModifier.getReferences();
    }

    @Override
    public OrderedHashSet getComponents() {
        return userTypeModifier == null ? null : userTypeModifier.getComponents();
    }

    @Override
    public void compile(Session session, SchemaObject parentObject) {
        if (userTypeModifier != null) {
            userTypeModifier.compile(session);
        }
    }

    /**
     * Returns the CREATE DOMAIN or CREATE TYPE statement of a user-defined type, otherwise the
     * definition.
     */
    @Override
    public String getSQL() {
        if (userTypeModifier == null) {
            return getDefinition();
        }

        return getSQL(getObjectName().getSchemaQualifiedStatementName());
    }

    @Override
    public String getSQL(String name) {
        if (userTypeModifier == null) {
            return getDefinition();
        }

        return userTypeModifier.getSQL(name);
    }

    /**
     * Types keep no change time.
     */
    @Override
    public long getChangeTimestamp() {
        return 0;
    }

    // ------------------------------------------------------------ identity

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }

        if (other == null || other.getClass() != getClass()) {
            return false;
        }

        Type o = (Type) other;

        return typeCode == o.typeCode && precision == o.precision && scale == o.scale
               && userTypeModifier == o.userTypeModifier;
    }

    @Override
    public int hashCode() {
        return typeCode + ((int) precision << 8) + (scale << 16);
    }

    @Override
    public String toString() {
        return getTypeDefinition();
    }

    // ------------------------------------------------------------ the built-in types

    public static final NullType SQL_ALL_TYPES = new NullType();

    public static final CharacterType SQL_CHAR    = new CharacterType(1, 1);
    public static final CharacterType SQL_VARCHAR = new CharacterType(12, 0);

    /** A VARCHAR without a length limit, for text values of any length. */
    public static final CharacterType STRING   = new CharacterType(12, CharacterType.maxCharPrecision);
    public static final CharacterType CATEGORY = new CharacterType(1121, CharacterType.maxCharPrecision);
    public static final CharacterType TERM     = new CharacterType(1112, CharacterType.maxCharPrecision);
    public static final ClobType      SQL_CLOB = new ClobType(ClobType.defaultClobSize);

    public static final BinaryType SQL_BINARY      = new BinaryType(60, 1);
    public static final BinaryType SQL_VARBINARY   = new BinaryType(61, 0);
    public static final BinaryType SQL_BIT         = new BinaryType(14, 1);
    public static final BinaryType SQL_BIT_VARYING = new BinaryType(15, 1);
    public static final BlobType   SQL_BLOB        = new BlobType(BlobType.defaultBlobSize);

    public static final BooleanType SQL_BOOLEAN = new BooleanType();

    public static final NumberType TINYINT       = new NumberType(-6, 3, 0);
    public static final NumberType SQL_SMALLINT  = new NumberType(5, 5, 0);
    public static final NumberType SQL_INTEGER   = new NumberType(4, 10, 0);
    public static final NumberType SQL_BIGINT    = new NumberType(25, 19, 0);
    public static final NumberType LONG          = SQL_BIGINT;
    public static final NumberType SQL_REAL      = new NumberType(7, 0, 0);
    public static final NumberType SQL_FLOAT     = new NumberType(6, 0, 0);
    public static final NumberType SQL_DOUBLE    = new NumberType(8, 0, 0);
    public static final NumberType SQL_NUMERIC   = new NumberType(2, NumberType.defaultNumericPrecision, 0);
    public static final NumberType SQL_DECIMAL   = new NumberType(3, NumberType.defaultNumericPrecision, 0);

    public static final DateTimeType SQL_DATE = new DateTimeType(91, 91, 0);
    public static final DateTimeType SQL_TIME = new DateTimeType(92, 92, 0);
    public static final DateTimeType SQL_TIME_WITH_TIME_ZONE = new DateTimeType(92, 94, 0);
    public static final DateTimeType SQL_TIMESTAMP = new DateTimeType(93, 93, 6);
    public static final DateTimeType SQL_TIMESTAMP_WITH_TIME_ZONE = new DateTimeType(93, 95, 6);
    public static final DateTimeType SQL_TIMESTAMP_NO_FRACTION = new DateTimeType(93, 93, 0);

    public static final IntervalType SQL_INTERVAL_YEAR_TO_MONTH = IntervalType.newIntervalType(107, 2, 0);
    public static final IntervalType SQL_INTERVAL_DAY_TO_SECOND = IntervalType.newIntervalType(110, 2, 6);
    public static final IntervalType SQL_INTERVAL_HOUR_TO_MINUTE = IntervalType.newIntervalType(111, 2, 0);

    public static final OtherType OTHER = new OtherType();
    public static final EventType EVENT = new EventType();
    public static final DataspaceType DATASPACE = new DataspaceType();

    public static final ArrayType SQL_ARRAY_ALL_TYPES = new ArrayType(SQL_ALL_TYPES, 0);

    /**
     * The system DISTINCT types of the SYS schema, by upper-case name.
     */
    private static final Map<String, Type> systemTypes = new HashMap<>();

    static {
        addSystemType(new OtherType("URL", URL.class));
        addSystemType(new OtherType("date", java.util.Date.class));
    }

    private static void addSystemType(OtherType type) {
        type.userTypeModifier = new UserTypeModifier(
            NameManager.newInfoSchemaObjectName(type.getName(), false, SchemaObject.TYPE),
            SchemaObject.TYPE, type);

        systemTypes.put(type.getName().toUpperCase(), type);
    }

    /**
     * Returns the system type of the name, in any case, or null.
     */
    public static Type getSystemType(String name) {
        return name == null ? null : systemTypes.get(name.toUpperCase());
    }

    /**
     * Maps the JDBC codes that differ from the SQL codes to the SQL codes; other codes are
     * returned as they are.
     */
    static int toSQLTypeCode(int type) {
        switch (type) {

            case java.sql.Types.BIGINT :
                return 25;

            case java.sql.Types.BINARY :
                return 60;

            case java.sql.Types.VARBINARY :
            case java.sql.Types.LONGVARBINARY :
                return 61;

            case java.sql.Types.BIT :
                return 14;

            case java.sql.Types.LONGVARCHAR :
            case java.sql.Types.NVARCHAR :
            case java.sql.Types.LONGNVARCHAR :
                return 12;

            case java.sql.Types.NCHAR :
                return 1;

            case java.sql.Types.BLOB :
                return 30;

            case java.sql.Types.CLOB :
            case java.sql.Types.NCLOB :
                return 40;

            case java.sql.Types.ARRAY :
                return 50;

            case java.sql.Types.JAVA_OBJECT :
                return 1111;

            case java.sql.Types.TIME_WITH_TIMEZONE :
                return 94;

            case java.sql.Types.TIMESTAMP_WITH_TIMEZONE :
                return 95;

            default :
                return type;
        }
    }

    /**
     * Returns the type of the code (SQL or JDBC) with the given length or precision and fraction.
     *
     * @param charset the character set of a character type; the engine has one character set, so
     *                it is not used
     * @param collation the collation of a character type, or null for the default
     */
    public static Type getType(int type, Charset charset, Collation collation, long precision,
                               int scale) {

        type = toSQLTypeCode(type);

        switch (type) {

            case 0 :
                return SQL_ALL_TYPES;

            case 1 :
            case 12 :
            case 100 :
            case 1112 :
            case 1121 :
                return CharacterType.getCharacterType(type, precision, collation);

            case 40 :
                return new ClobType(precision);

            case 14 :
            case 15 :
            case 60 :
            case 61 :
                return BinaryType.getBinaryType(type, precision);

            case 30 :
                return new BlobType(precision);

            case 16 :
                return SQL_BOOLEAN;

            case -6 :
            case 2 :
            case 3 :
            case 4 :
            case 5 :
            case 6 :
            case 7 :
            case 8 :
            case 25 :
                return NumberType.getNumberType(type, precision, scale);

            case 91 :
            case 92 :
            case 93 :
            case 94 :
            case 95 :
                return DateTimeType.getDateTimeType(type, scale);

            case 101 :
            case 102 :
            case 103 :
            case 104 :
            case 105 :
            case 106 :
            case 107 :
            case 108 :
            case 109 :
            case 110 :
            case 111 :
            case 112 :
            case 113 :
                return IntervalType.getIntervalType(type, precision, scale);

            case 50 :
                return SQL_ARRAY_ALL_TYPES;

            case 1111 :
                return OTHER;

            case 1113 :
                return new EventType();

            case 1114 :
                return new DataspaceType();

            case 1115 :
                return new ServiceType();

            case 1118 :
                return new RuntimeType();

            case 1119 :
                return new FlobType();

            case 1120 :
                return new ServerType();

            case 1122 :
                return FacetsType.DEFAULT;

            case 1123 :
                return AspectsType.DEFAULT;

            case 1124 :
                return new DropboxType();

            default :
                throw com.alvitra.ds.error.Error.runtimeError(201, "Type");
        }
    }

    /**
     * Returns the type of the code (SQL or JDBC); a precision of 0 or less takes the default
     * precision of the type.
     */
    public static Type getDefaultType(int type, long precision, int scale) {
        type = toSQLTypeCode(type);

        switch (type) {

            case 1 :
                return precision > 0 ? getType(type, null, null, precision, 0) : SQL_CHAR;

            case 12 :
                return precision > 0 ? getType(type, null, null, precision, 0) : SQL_VARCHAR;

            case 1112 :
                return precision > 0 ? getType(type, null, null, precision, 0) : TERM;

            case 1121 :
                return precision > 0 ? getType(type, null, null, precision, 0) : CATEGORY;

            case 40 :
                return precision > 0 ? new ClobType(precision) : SQL_CLOB;

            case 60 :
                return precision > 0 ? getType(type, null, null, precision, 0) : SQL_BINARY;

            case 61 :
                return precision > 0 ? getType(type, null, null, precision, 0) : SQL_VARBINARY;

            case 30 :
                return precision > 0 ? new BlobType(precision) : SQL_BLOB;

            case 2 :
            case 3 :
                return precision > 0 ? getType(type, null, null, precision, scale)
                                     : getType(type, null, null, NumberType.defaultNumericPrecision, scale);

            case 93 :
            case 95 :
                return getType(type, null, null, 0, 6);

            default :
                return getType(type, null, null, precision, scale);
        }
    }

    /**
     * Returns the type of a column of a row set: STRING, CATEGORY, EVENT, URL, DATE and OTHER by
     * their kind, the others by their JDBC code, precision and scale.
     */
    public static Type getDefaultType(ColumnDescriptor columnDescriptor) {
        SQLType sqlType = columnDescriptor.getType();

        switch (sqlType) {

            case STRING :
                return STRING;

            case CATEGORY :
                return CATEGORY;

            case EVENT :
                return EVENT;

            case URL :
                return getSystemType("URL");

            case DATE :
                return getSystemType("date");

            case OTHER :
                return OTHER;

            default :
                return getDefaultType(sqlType.getType(), columnDescriptor.getPrecision(),
                                      columnDescriptor.getScale());
        }
    }

    /**
     * Returns the SQL type of values of the Java class, or null if the class has no SQL type. A
     * size above 0 sets the length of a character or binary type.
     */
    public static Type resolveType(Session session, Class<?> javaClass, int size) {
        Type type = Types.getParameterSQLType(session, javaClass);

        if (type == null || size <= 0) {
            return type;
        }

        if (type.isCharacterType()) {
            return getType(12, null, null, size, 0);
        }

        if (type.isBinaryType() && !type.isBitType()) {
            return getType(61, null, null, size, 0);
        }

        return type;
    }

    /**
     * Returns the name of the type of the code (SQL or JDBC), or null for a code that is not of a
     * built-in type.
     */
    public static String getTypeName(int type) {
        Type t;

        try {
            t = getType(type, null, null, 0, 0);
        } catch (RuntimeException e) {
            return null;
        }

        return t == SQL_ALL_TYPES ? null : t.getNameString();
    }
}
