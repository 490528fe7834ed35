/*
 * Maps between three keys for a column type: a numeric type code, a type name and a Java class.
 * Each constant holds one code, one printed name and the Java class its values take. A static
 * block fills four lookup tables once, after every constant exists, and the static lookups only
 * read them. Each lookup falls back to OTHER, so an unknown key never yields null. Codes repeat
 * across constants, so each table keeps one constant per key, and some constants are reached by
 * only one lookup or by none.
 */
package com.alvitra.lib.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The ids of the standard kinds are the java.sql.Types codes. Several constants reuse a code:
 * STRING and CATEGORY reuse 12, EVENT, URL and DATE reuse 1111, and each unsigned constant reuses
 * its signed code.
 */
public enum SQLType {
    CHAR(1,"CHAR",String.class),
    VARCHAR(12,"VARCHAR",String.class),
    LONGVARCHAR(-1,"LONGVARCHAR",String.class),
    NCHAR(-15,"NCHAR",String.class),
    NVARCHAR(-9,"NVARCHAR",String.class),
    LONGNVARCHAR(-16,"LONGNVARCHAR",String.class),
    STRING(12,"STRING",String.class),
    CATEGORY(12,"CATEGORY",String.class),

    SQLDATE(91,"SQLDATE",java.sql.Date.class),
    SQLTIME(92,"SQLTIME",java.sql.Time.class),
    SQLTIMESTAMP(93,"SQLTIMESTAMP",java.sql.Timestamp.class),
    TINYINT(-6,"TINYINT",Byte.class),
    SMALLINT(5,"SMALLINT",Short.class),
    INTEGER(4,"INTEGER",Integer.class),
    LONG(-5,"LONG",Long.class),
    BIGINT(-5,"BIGINT",java.math.BigInteger.class),
    REAL(7,"REAL",Float.class),
    DOUBLE(8,"DOUBLE",Double.class),
    FLOAT(6,"FLOAT",Float.class),
    NUMERIC(2,"NUMERIC",java.math.BigDecimal.class),
    DECIMAL(3,"DECIMAL",java.math.BigDecimal.class),
    BOOLEAN(16,"BOOLEAN",Boolean.class),
    
    BINARY(-2,"BINARY",byte[].class),
    VARBINARY(-3,"VARBINARY",byte[].class),
    LONGVARBINARY(-4,"LONGVARBINARY",byte[].class),
    CLOB(2005,"CLOB",String.class),
    BLOB(2004,"BLOB",byte[].class),
    BIT(-7,"BIT",byte[].class),

    EVENT(1111,"EVENT",com.alvitra.sdo.ImmutableEventDatagram.class),
    ARRAY(2003,"ARRAY",Object[].class),
    URL(1111,"URL",com.alvitra.ds.parser.expression.URL.class),
    OTHER(1111,"OTHER",Object.class),
    DATE(1111,"DATE",java.util.Date.class),

    FLOB(1119,"FLOB",byte[].class),
    FACETS(1122,"FACETS",com.alvitra.cli.ds.collection.Facets.class),
    ASPECTS(1123,"ASPECTS",com.alvitra.cli.ds.collection.Aspects.class),

    /**
     * The unsigned constants keep the signed code but carry a wider Java class, e.g. UINTEGER is
     * code 4 with Long; they are reached only through the three-argument typeForId.
     */
    UTINYINT(-6,"TINYINT",Integer.class),
    USMALLINT(5,"SMALLINT",Integer.class),
    UINTEGER(4,"INTEGER UNSIGNED",Long.class),
    UBIGINT(-5,"BIGINT UNSIGNED",java.math.BigInteger.class);

    /**
     * Each shared code resolves to a single constant here, VARCHAR for 12 and OTHER for 1111.
     */
    private static Map<Integer,SQLType> typeMap = new HashMap<Integer,SQLType>();
    private static Map<String,SQLType> nameMap = new HashMap<String,SQLType>();
    /**
     * Keys match by exact class with no walk up the hierarchy, so an implementation class of
     * java.sql.Clob is not found under the Clob key.
     */
    private static Map<Class<?>,SQLType> classToType = new HashMap<Class<?>,SQLType>();
    /**
     * Kept apart from typeMap because the unsigned codes equal the signed ones and would replace
     * those entries.
     */
    private static Map<Integer,SQLType> typeMapMysql = new HashMap<Integer,SQLType>();

    static {
        // Since String maps to VARCHAR, typeForClass never returns CHAR, STRING, CATEGORY or CLOB;
        // likewise Float yields REAL, never FLOAT.
        classToType.put(String.class, SQLType.VARCHAR);
        classToType.put(java.sql.Date.class, SQLType.SQLDATE);
        classToType.put(java.sql.Time.class, SQLType.SQLTIME);
        classToType.put(java.sql.Timestamp.class, SQLType.SQLTIMESTAMP);
        classToType.put(Byte.class, SQLType.TINYINT);
        classToType.put(Short.class, SQLType.SMALLINT);
        classToType.put(Integer.class, SQLType.INTEGER);
        classToType.put(Long.class, SQLType.LONG);
        classToType.put(java.math.BigInteger.class, SQLType.BIGINT);
        classToType.put(Float.class, SQLType.REAL);
        classToType.put(Double.class, SQLType.DOUBLE);
        classToType.put(java.math.BigDecimal.class, SQLType.DECIMAL);
        classToType.put(Boolean.class, SQLType.BOOLEAN);
        classToType.put(byte[].class, SQLType.VARBINARY);
        // This put replaces the byte[] entry from the line before, so typeForClass(byte[].class)
        // returns LONGVARBINARY.
        classToType.put(byte[].class, SQLType.LONGVARBINARY);
        classToType.put(java.sql.Clob.class, SQLType.CLOB);
        classToType.put(java.sql.Blob.class, SQLType.BLOB);
        classToType.put(com.alvitra.sdo.ImmutableEventDatagram.class, SQLType.EVENT);
        classToType.put(Object[].class, SQLType.ARRAY);
        classToType.put(com.alvitra.cli.ds.collection.Facets.class, SQLType.FACETS);
        classToType.put(com.alvitra.cli.ds.collection.Aspects.class, SQLType.ASPECTS);

        typeMap.put(SQLType.CHAR.getType(), SQLType.CHAR);
        typeMap.put(SQLType.VARCHAR.getType(), SQLType.VARCHAR);
        typeMap.put(SQLType.LONGVARCHAR.getType(), SQLType.LONGVARCHAR);
        typeMap.put(SQLType.NCHAR.getType(), SQLType.NCHAR);
        typeMap.put(SQLType.NVARCHAR.getType(), SQLType.NVARCHAR);
        typeMap.put(SQLType.LONGNVARCHAR.getType(), SQLType.LONGNVARCHAR);
        typeMap.put(SQLType.SQLDATE.getType(), SQLType.SQLDATE);
        typeMap.put(SQLType.SQLTIME.getType(), SQLType.SQLTIME);
        typeMap.put(SQLType.SQLTIMESTAMP.getType(), SQLType.SQLTIMESTAMP);
        typeMap.put(SQLType.TINYINT.getType(), SQLType.TINYINT);
        typeMap.put(SQLType.SMALLINT.getType(), SQLType.SMALLINT);
        typeMap.put(SQLType.INTEGER.getType(), SQLType.INTEGER);
        // LONG shares its code with BIGINT, so only BIGINT is mapped by id
        typeMap.put(SQLType.BIGINT.getType(), SQLType.BIGINT);
        typeMap.put(SQLType.REAL.getType(), SQLType.REAL);
        typeMap.put(SQLType.FLOAT.getType(), SQLType.FLOAT);
        typeMap.put(SQLType.DOUBLE.getType(), SQLType.DOUBLE);
        typeMap.put(SQLType.NUMERIC.getType(), SQLType.NUMERIC);
        typeMap.put(SQLType.DECIMAL.getType(), SQLType.DECIMAL);
        typeMap.put(SQLType.BOOLEAN.getType(), SQLType.BOOLEAN);
        typeMap.put(SQLType.BINARY.getType(), SQLType.BINARY);
        typeMap.put(SQLType.VARBINARY.getType(), SQLType.VARBINARY);
        typeMap.put(SQLType.LONGVARBINARY.getType(), SQLType.LONGVARBINARY);
        typeMap.put(SQLType.CLOB.getType(), SQLType.CLOB);
        typeMap.put(SQLType.BLOB.getType(), SQLType.BLOB);
        typeMap.put(SQLType.BIT.getType(), SQLType.BIT);

        typeMap.put(SQLType.ARRAY.getType(), SQLType.ARRAY);
        // typeForId(1111) therefore returns OTHER, never EVENT, URL or DATE.
        typeMap.put(SQLType.OTHER.getType(), SQLType.OTHER);

        typeMap.put(SQLType.FLOB.getType(), SQLType.FLOB);
        typeMap.put(SQLType.FACETS.getType(), SQLType.FACETS);
        typeMap.put(SQLType.ASPECTS.getType(), SQLType.ASPECTS);

        // No constant carries code 50, so typeForId(50).getType() returns 2003, not 50.
        typeMap.put(50, SQLType.ARRAY);

        // Keys are upper case to match the upper-casing in typeForName; "CHARACTER" and "INT" are
        // extra spellings.
        nameMap.put("CHARACTER", SQLType.CHAR);
        nameMap.put("CHAR", SQLType.CHAR);
        nameMap.put("VARCHAR", SQLType.VARCHAR);
        nameMap.put("LONGVARCHAR", SQLType.LONGVARCHAR);
        nameMap.put("NCHAR", SQLType.NCHAR);
        nameMap.put("NVARCHAR", SQLType.NVARCHAR);
        nameMap.put("LONGNVARCHAR", SQLType.LONGNVARCHAR);
        // typeForName("date") gives SQLDATE with java.sql.Date, never the DATE constant with
        // java.util.Date.
        nameMap.put("DATE", SQLType.SQLDATE);
        nameMap.put("TIME", SQLType.SQLTIME);
        nameMap.put("TIMESTAMP", SQLType.SQLTIMESTAMP);
        nameMap.put("TINYINT", SQLType.TINYINT);
        nameMap.put("SMALLINT", SQLType.SMALLINT);
        nameMap.put("INTEGER", SQLType.INTEGER);
        nameMap.put("INT", SQLType.INTEGER);
        nameMap.put("BIGINT", SQLType.BIGINT);
        nameMap.put("REAL", SQLType.REAL);
        nameMap.put("FLOAT", SQLType.FLOAT);
        nameMap.put("DOUBLE", SQLType.DOUBLE);
        nameMap.put("NUMERIC", SQLType.NUMERIC);
        nameMap.put("DECIMAL", SQLType.DECIMAL);
        nameMap.put("BOOLEAN", SQLType.BOOLEAN);
        nameMap.put("BINARY", SQLType.BINARY);
        nameMap.put("VARBINARY", SQLType.VARBINARY);
        nameMap.put("LONGVARBINARY", SQLType.LONGVARBINARY);
        nameMap.put("CLOB", SQLType.CLOB);
        nameMap.put("BLOB", SQLType.BLOB);
        nameMap.put("BIT", SQLType.BIT);

        nameMap.put("OTHER", SQLType.OTHER);
        nameMap.put("EVENT", SQLType.EVENT);
        nameMap.put("STRING", SQLType.STRING);
        nameMap.put("CATEGORY", SQLType.CATEGORY);
        nameMap.put("ARRAY", SQLType.ARRAY);
        nameMap.put("URL", SQLType.URL);
        nameMap.put("FACETS", SQLType.FACETS);
        nameMap.put("ASPECTS", SQLType.ASPECTS);
        nameMap.put("FLOB", SQLType.FLOB);

        typeMapMysql.put(SQLType.UTINYINT.getType(), SQLType.UTINYINT);
        typeMapMysql.put(SQLType.USMALLINT.getType(), SQLType.USMALLINT);
        typeMapMysql.put(SQLType.UINTEGER.getType(), SQLType.UINTEGER);
        typeMapMysql.put(SQLType.UBIGINT.getType(), SQLType.UBIGINT);
    }

    private int id;
    /**
     * Returned by getTypeName and can differ from the constant name: UINTEGER carries "INTEGER
     * UNSIGNED", UTINYINT carries "TINYINT".
     */
    private String name;
    private Class<?> javaClass;

    private SQLType(int id, String name, Class<?> javaClass) {
        this.id = id;
        this.name = name;
        this.javaClass = javaClass;
    }

    public int getType() { return this.id; }
    public String getTypeName() { return this.name; }
    public Class<?> getTypeClass() { return this.javaClass; }

    /**
     * Any code absent from typeMap gives OTHER, e.g. 0 gives OTHER while 1119 gives FLOB.
     */
    public static SQLType typeForId(int id) {
        SQLType type = typeMap.get(id);
        if (type == null) {
            type = SQLType.OTHER;
        }
        return type;
    }

    /**
     * Prefers an unsigned constant only when code, Java class name and type name all agree,
     * otherwise it defers to the one-argument lookup. Example: (4, "integer unsigned",
     * "java.lang.Long") gives UINTEGER, while (4, "INT", "java.lang.Integer") fails the class
     * check and gives INTEGER.
     */
    public static SQLType typeForId(int columnType, String columnTypeName, String columnClassName) {
        SQLType t = typeMapMysql.get(columnType);
        // The class name is compared exactly and the type name ignoring case; a null for either
        // makes its check false, so the signed fallback is used rather than an exception.
        if (t == null || !t.getTypeClass().getName().equals(columnClassName) || !t.getTypeName().equalsIgnoreCase(columnTypeName)) {
            t = typeForId(columnType);
        }
        return t;
    }

    /**
     * "varchar" and "VarChar" both give VARCHAR; a null name throws NullPointerException from
     * toUpperCase, and names missing from nameMap, such as "LONG" or "INTEGER UNSIGNED", give
     * OTHER.
     */
    public static SQLType typeForName(String name) {
        SQLType type = nameMap.get(name.toUpperCase());
        if (type == null) {
            type = SQLType.OTHER;
        }
        return type;
    }

    /**
     * A class without an exact entry, such as java.util.Date or Character, gives OTHER.
     */
    public static SQLType typeForClass(Class<?> type) {
        SQLType sqlType = classToType.get(type);
        if (sqlType == null) {
            sqlType = SQLType.OTHER;
        }
        return sqlType;
    }
      
}
