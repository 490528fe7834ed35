/*
 * Turns JDBC type codes, together with the type name a column reports, into SqlEdmType descriptors
 * for the OData layer, and maps SQL type names back to type codes or semantic type names. The
 * static primitiveTypeMap answers scalar codes. get() handles the remaining cases: a "date" name
 * fallback, object and semantic types, map types, and arrays. For arrays it parses the item type
 * with extractItemTypeFromArrayType, turns that into a code with getPrimitiveSqlType, and looks
 * the code up in the same map. getOrThrowException is the public entry and turns an unmatched code
 * into an ODataException.
 */
package com.alvitra.omf.odata.v4.server.jdbc;

import com.alvitra.ds.types.BinaryType;
import com.alvitra.ds.types.BlobType;
import com.alvitra.ds.types.ClobType;
import com.alvitra.ds.types.FlobType;
import com.alvitra.ds.types.Type;
import org.apache.olingo.commons.api.ODataException;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeKind;
import com.alvitra.omf.serializer.SerializerUtils;
import com.alvitra.repository.types.SemanticType;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps java.sql.Types codes to EDM types.
 * Not handled by the primitive type map:
 * OTHER ( 1111 )
 * JAVA_OBJECT ( 2000 )
 * DISTINCT ( 2001 )
 * STRUCT ( 2002 )
 * ARRAY ( 2003 )
 * REF ( 2006 )
 * DATALINK ( 70 )
 * ROWID ( -8 )
 */
public class SqlTypeToEdmMapping {

  /**
   * Keyed by java.sql.Types codes plus the extended codes below, and filled once in the static
   * block. The shown code only reads it after that, and get() applies its per-call setters to
   * clone() results rather than to these entries.
   */
  private final static Map<Integer, SqlEdmType> primitiveTypeMap = new HashMap<Integer, SqlEdmType>();

  static {
    // BIT and TINYINT both map to Byte; only the type name differs.
    primitiveTypeMap.put(java.sql.Types.BIT, new SqlEdmType(EdmPrimitiveTypeKind.Byte, OdataExtendedTypeGroup.sql, "bit"));
    primitiveTypeMap.put(java.sql.Types.TINYINT, new SqlEdmType(EdmPrimitiveTypeKind.Byte, OdataExtendedTypeGroup.sql, "tinyint"));
    primitiveTypeMap.put(java.sql.Types.SMALLINT, new SqlEdmType(EdmPrimitiveTypeKind.Int16, OdataExtendedTypeGroup.sql, "smallint"));
    primitiveTypeMap.put(java.sql.Types.INTEGER, new SqlEdmType(EdmPrimitiveTypeKind.Int32, OdataExtendedTypeGroup.sql, "int"));
    primitiveTypeMap.put(java.sql.Types.BIGINT, new SqlEdmType(EdmPrimitiveTypeKind.Int64, OdataExtendedTypeGroup.sql, "bigint"));
    primitiveTypeMap.put(java.sql.Types.FLOAT, new SqlEdmType(EdmPrimitiveTypeKind.Double, OdataExtendedTypeGroup.sql, "float"));
    primitiveTypeMap.put(java.sql.Types.REAL, new SqlEdmType(EdmPrimitiveTypeKind.Double, OdataExtendedTypeGroup.sql, "real"));
    primitiveTypeMap.put(java.sql.Types.DOUBLE, new SqlEdmType(EdmPrimitiveTypeKind.Double, OdataExtendedTypeGroup.sql, "double"));
    primitiveTypeMap.put(java.sql.Types.NUMERIC, new SqlEdmType(EdmPrimitiveTypeKind.Decimal, OdataExtendedTypeGroup.sql, "numeric"));
    primitiveTypeMap.put(java.sql.Types.DECIMAL, new SqlEdmType(EdmPrimitiveTypeKind.Decimal, OdataExtendedTypeGroup.sql, "decimal"));
    primitiveTypeMap.put(java.sql.Types.CHAR, new SqlEdmType(EdmPrimitiveTypeKind.String, OdataExtendedTypeGroup.sql, "char"));
    primitiveTypeMap.put(java.sql.Types.VARCHAR, new SqlEdmType(EdmPrimitiveTypeKind.String, OdataExtendedTypeGroup.sql, "varchar"));
    primitiveTypeMap.put(java.sql.Types.LONGVARCHAR, new SqlEdmType(EdmPrimitiveTypeKind.String, OdataExtendedTypeGroup.sql, "longvarchar"));
    primitiveTypeMap.put(java.sql.Types.DATE, new SqlEdmType(EdmPrimitiveTypeKind.Date, OdataExtendedTypeGroup.sql, "date"));
    primitiveTypeMap.put(java.sql.Types.TIME, new SqlEdmType(EdmPrimitiveTypeKind.TimeOfDay, OdataExtendedTypeGroup.sql, "time"));
    primitiveTypeMap.put(java.sql.Types.TIMESTAMP, new SqlEdmType(EdmPrimitiveTypeKind.DateTimeOffset, OdataExtendedTypeGroup.sql, "timestamp"));
    // This put reuses the BIGINT key, so it replaces the Int64 entry made above; a BIGINT lookup
    // yields Decimal named "bigint".
    primitiveTypeMap.put(java.sql.Types.BIGINT, new SqlEdmType(EdmPrimitiveTypeKind.Decimal, OdataExtendedTypeGroup.sql, "bigint"));
    primitiveTypeMap.put(java.sql.Types.BINARY, new SqlEdmType(EdmPrimitiveTypeKind.Binary, OdataExtendedTypeGroup.sql, "binary"));
    primitiveTypeMap.put(java.sql.Types.VARBINARY, new SqlEdmType(EdmPrimitiveTypeKind.Binary, OdataExtendedTypeGroup.sql, "varbinary"));
    primitiveTypeMap.put(java.sql.Types.LONGVARBINARY, new SqlEdmType(EdmPrimitiveTypeKind.Binary, OdataExtendedTypeGroup.sql, "longvarbinary"));
    primitiveTypeMap.put(java.sql.Types.BLOB, new SqlEdmType(EdmPrimitiveTypeKind.Binary, OdataExtendedTypeGroup.sql, "blob"));
    primitiveTypeMap.put(java.sql.Types.CLOB, new SqlEdmType(EdmPrimitiveTypeKind.String, OdataExtendedTypeGroup.sql, "clob"));
    primitiveTypeMap.put(java.sql.Types.BOOLEAN, new SqlEdmType(EdmPrimitiveTypeKind.Boolean, OdataExtendedTypeGroup.sql, "boolean"));

    // Extended type codes
    primitiveTypeMap.put(1113, SqlEdmType.event());
    // Code 1119 is the FLOB code that getPrimitiveSqlType also returns; get() later swaps the
    // fixed name "flob" for the caller's type name.
    primitiveTypeMap.put(1119, new SqlEdmType(EdmPrimitiveTypeKind.String, OdataExtendedTypeGroup.sql, "flob"));
  }

  /**
   * Shared, non-final instance used when a code has no map entry but the name is "date"; get()
   * clones it before changing anything.
   */
  @SuppressWarnings("static-access")
  static SqlEdmType JAVA_DATE = new SqlEdmType(EdmPrimitiveTypeKind.DateTimeOffset, OdataExtendedTypeGroup.primitive, "date"/*java.sql.types.OTHER */);

  /**
   * Returns null when nothing matches, for example STRUCT or REF codes, or a 1111 code whose name
   * is handled by no branch.
   */
  private static SqlEdmType get(int sqlType, String sqlTypeName) {

    SqlEdmType sqlEdmType;
    sqlEdmType = primitiveTypeMap.get(sqlType);
    // This fallback runs before the OTHER/JAVA_OBJECT branch, so an OTHER code named "date" gets
    // JAVA_DATE and never reaches the semantic-type lookup.
    if (sqlEdmType == null && ("date".equalsIgnoreCase(sqlTypeName))) {
      sqlEdmType = JAVA_DATE;
    }

    if (sqlEdmType != null) {
      // The setters below act on the clone() result, not on the instance held in primitiveTypeMap
      // or JAVA_DATE.
      sqlEdmType = sqlEdmType.clone();
      // The test uses the incoming code, not the mapped kind, so a "date" name that fell back to
      // JAVA_DATE is not affected here.
      if (ODataHelper.isPowerQueryClientForDateTypes() && (sqlType == java.sql.Types.DATE || sqlType == java.sql.Types.TIME)) {
        // Power Query clients get date/time values as DateTimeOffset
        sqlEdmType.setPrimitiveKind(EdmPrimitiveTypeKind.DateTimeOffset);
      }
      if (sqlType == 1119/*FLOB*/) {
        sqlEdmType.setTypeName(sqlTypeName);
      }
      return sqlEdmType;
    }

    // For these codes the type name picks the result: "other" gives a generic object type, and any
    // other name is treated as a semantic type name.
    if (sqlType == java.sql.Types.OTHER || sqlType == java.sql.Types.JAVA_OBJECT) {
      if (sqlTypeName.equalsIgnoreCase("other")) {
        sqlEdmType = new SqlEdmType(null, OdataExtendedTypeGroup.sql, "other");
        sqlEdmType.setComplexTypeName(SqlEdmType.OBJECT_TYPE);
      } else {
        sqlEdmType = new SqlEdmType(null, OdataExtendedTypeGroup.semantic_type, sqlTypeName);
        // The name is looked up in the context's semantic type cache first; if that finds nothing,
        // a system type with the same name is looked up by its internal class.
        // resolveFromSemanticType may therefore receive null.
        SemanticType semanticType = SerializerUtils.getContext().getSemanticTypeCache().lookupSemanticType(sqlTypeName);
        // fall back to system types
        if (semanticType == null) {
          Type type = Type.getSystemType(sqlTypeName);
          if (type != null) {
            semanticType = SerializerUtils.getContext().getSemanticTypeCache().lookupSemanticClass(type.getInternalClass(null));
          }
        }
        sqlEdmType.resolveFromSemanticType(semanticType, sqlTypeName);
        sqlEdmType.setComplexTypeName(sqlTypeName);
      }
    } else if (sqlType == 1122) {
      // extended map type
      sqlEdmType = new SqlEdmType(null, OdataExtendedTypeGroup.map, sqlTypeName);
      // Map types keep the caller's name as the type name and use "object" as the complex type
      // name.
      sqlEdmType.setComplexTypeName("object");
      sqlEdmType.setTypeName(sqlTypeName);
    } else if (sqlType == java.sql.Types.ARRAY || sqlType == 1123) {
      // Used only to unwrap a "SYS.[" prefix in the non-primitive item case below.
      int pos;
      if (sqlType == 1123) {
        // extended collection of objects
        sqlEdmType = new SqlEdmType(null, OdataExtendedTypeGroup.sql, sqlTypeName);
        sqlEdmType.setComplexTypeName(SqlEdmType.OBJECT_TYPE);
        sqlEdmType.setTypeName(sqlTypeName);
        sqlEdmType.setCollection(true);
      } else {
        String itemType;
        if (sqlType == java.sql.Types.ARRAY) {
          itemType = extractItemTypeFromArrayType(sqlTypeName);
        } else {
          itemType = null;
        }
        if (itemType == null) {
          itemType = SqlEdmType.OBJECT_TYPE;
        }
        // Example: "INTEGER ARRAY[10]" gives item "INTEGER", which gives Types.INTEGER, which
        // gives an Int32 clone. Its type name becomes the whole "INTEGER ARRAY[10]" and it is
        // flagged as a collection.
        int sqlSubType = getPrimitiveSqlType(itemType);
        if (sqlSubType != -1) {
          // Item codes with no map entry, such as OTHER (returned for "DATE") or ARRAY (a nested
          // array), leave sqlEdmType null and fall through to the complex branch.
          sqlEdmType = primitiveTypeMap.get(sqlSubType);
        }
        if (sqlEdmType != null) {
          sqlEdmType = sqlEdmType.clone();
          if (ODataHelper.isPowerQueryClientForDateTypes() && (sqlSubType == java.sql.Types.DATE || sqlSubType == java.sql.Types.TIME)) {
            // Power Query clients get date/time values as DateTimeOffset
            sqlEdmType.setPrimitiveKind(EdmPrimitiveTypeKind.DateTimeOffset);
          }
          sqlEdmType.setTypeName(sqlTypeName);
        } else {
          // unwrap "SYS.[name]" prefix
          if (sqlTypeName.startsWith("SYS.[")) {
            // Example: "SYS.[Point] ARRAY" has "]" at index 10, so substring(5, 10) gives "Point",
            // plus " ARRAY", which gives "Point ARRAY".
            pos = sqlTypeName.indexOf("]");
            if (pos != -1) {
              sqlTypeName = sqlTypeName.substring(5, pos) + sqlTypeName.substring(pos + 1);
            }
          }
          sqlEdmType = new SqlEdmType(null, OdataExtendedTypeGroup.sql, sqlTypeName);
          // The item name becomes the complex type name; when no item could be parsed it is
          // SqlEdmType.OBJECT_TYPE.
          sqlEdmType.setComplexTypeName(itemType);
        }
        sqlEdmType.setCollection(true);
      }
    }
    return sqlEdmType;
  }

  /**
   * Same lookup as get(), but a null result becomes an ODataException that quotes both the name
   * and the code.
   */
  public static SqlEdmType getOrThrowException(int sqlType, String sqlTypeName) throws ODataException {
    SqlEdmType sqlEdmType = get(sqlType, sqlTypeName);
    if (sqlEdmType == null) {
      throw new ODataException("Not supported sql type " + sqlTypeName + "(" + sqlType + ").");
    }
    return sqlEdmType;
  }

  /**
   * Trims the name and compares it case-insensitively in a fixed order, so the first match wins.
   * Null, blank or unknown names return -1, which get() treats as "no primitive item". The array
   * test is (ends with "]" and contains " ARRAY[") or ends with " ARRAY", with case-sensitive
   * matching.
   */
  public static int getPrimitiveSqlType(String name) {
    if (name == null) return -1;
    name = name.trim();
    if (name.length() == 0) return -1;
    // array type names
    if (name.endsWith("]") && name.contains(" ARRAY[") || name.endsWith(" ARRAY")) return java.sql.Types.ARRAY;
    // -2, -3 and -7 are the java.sql.Types values of BINARY, VARBINARY and BIT.
    if (name.equalsIgnoreCase(BinaryType.BINARY_NAME)) return -2;
    if (name.equalsIgnoreCase(BinaryType.VBINARY_NAME)) return -3;
    if (name.equalsIgnoreCase("BIT")) return -7;
    if (name.equalsIgnoreCase("BIT VARYING")) return -7;

    // 2004 and 2005 are the java.sql.Types values of BLOB and CLOB, and both have primitiveTypeMap
    // entries.
    if (name.equalsIgnoreCase(BlobType.NAME_STRING) || name.equalsIgnoreCase(BlobType.NAME_FULL_STRING)) return 2004;

    if (name.equalsIgnoreCase(ClobType.NAME_STRING) || name.equalsIgnoreCase(ClobType.NAME_FULL_STRING)) return 2005;

    if (name.equalsIgnoreCase(FlobType.NAME_STRING)) return 1119;

    if (name.equalsIgnoreCase("boolean")) return Types.BOOLEAN;
    if (name.equalsIgnoreCase("CHARACTER")) return Types.CHAR;
    if (name.equalsIgnoreCase("VARCHAR")) return Types.VARCHAR;
    if (name.equalsIgnoreCase("VARCHAR_IGNORECASE")) return Types.VARCHAR;
    if (name.equalsIgnoreCase("STRING")) return Types.VARCHAR;
    if (name.equalsIgnoreCase("LONGVARCHAR")) return Types.LONGVARCHAR;
    if (name.equalsIgnoreCase("BINARY")) return Types.BINARY;
    if (name.equalsIgnoreCase("VARBINARY")) return Types.VARBINARY;
    if (name.equalsIgnoreCase("LONGVARBINARY")) return Types.LONGVARBINARY;
    if (name.equalsIgnoreCase("SQLDATE")) return Types.DATE;
    if (name.equalsIgnoreCase("SQLTIME")) return Types.TIME;
    if (name.equalsIgnoreCase("SQLTIMESTAMP")) return Types.TIMESTAMP;
    // The two WITH TIME ZONE codes have no primitiveTypeMap entry, so an array of these items
    // becomes a complex collection in get().
    if (name.equalsIgnoreCase("SQLTIME WITH TIME ZONE")) return Types.TIME_WITH_TIMEZONE;
    if (name.equalsIgnoreCase("SQLTIMESTAMP WITH TIME ZONE")) return Types.TIMESTAMP_WITH_TIMEZONE;
    // Plain "DATE" returns OTHER, not DATE; only "SQLDATE" returns Types.DATE.
    if (name.equalsIgnoreCase("DATE")) return Types.OTHER;
    if (name.equalsIgnoreCase("EVENT")) return 1113;

    if (name.equalsIgnoreCase("BYTE")) return Types.TINYINT;
    if (name.equalsIgnoreCase("SHORT")) return Types.SMALLINT;
    if (name.equalsIgnoreCase("INTEGER")) return Types.INTEGER;
    // "LONG" and "BIGINT" both return Types.BIGINT, which the map resolves to Decimal.
    if (name.equalsIgnoreCase("LONG")) return Types.BIGINT;

    if (name.equalsIgnoreCase("REAL")) return Types.REAL;
    if (name.equalsIgnoreCase("FLOAT")) return Types.FLOAT;
    if (name.equalsIgnoreCase("DOUBLE")) return Types.DOUBLE;
    if (name.equalsIgnoreCase("DOUBLE PRECISION")) return Types.DOUBLE;

    if (name.equalsIgnoreCase("DECIMAL")) return Types.DECIMAL;
    if (name.equalsIgnoreCase("NUMERIC")) return Types.NUMERIC;
    if (name.equalsIgnoreCase("BIGINT")) return Types.BIGINT;

    if (name.equalsIgnoreCase("OTHER")) return Types.OTHER;

    return -1;
  }

  /**
   * Trims the name and compares it case-insensitively, returning a semantic type name for the same
   * names getPrimitiveSqlType knows, except array names. Null, blank or unknown names return null.
   */
  public static String getSemanticTypeFromSqlType(String name) {
    if (name == null) return null;
    name = name.trim();
    if (name.length() == 0) return null;
    if (name.equalsIgnoreCase(BinaryType.BINARY_NAME)) return "byte_array";
    if (name.equalsIgnoreCase(BinaryType.VBINARY_NAME)) return "byte_array";
    if (name.equalsIgnoreCase("BIT")) return "byte";
    if (name.equalsIgnoreCase("BIT VARYING")) return "byte";

    if (name.equalsIgnoreCase(BlobType.NAME_STRING) || name.equalsIgnoreCase(BlobType.NAME_FULL_STRING)) return "byte_array";
    if (name.equalsIgnoreCase(ClobType.NAME_STRING) || name.equalsIgnoreCase(ClobType.NAME_FULL_STRING)) return "string";
    if (name.equalsIgnoreCase(FlobType.NAME_STRING)) return "string";

    if (name.equalsIgnoreCase("boolean")) return "boolean";
    if (name.equalsIgnoreCase("CHARACTER")) return "string";
    if (name.equalsIgnoreCase("VARCHAR")) return "string";
    if (name.equalsIgnoreCase("VARCHAR_IGNORECASE")) return "string";
    if (name.equalsIgnoreCase("STRING")) return "string";
    if (name.equalsIgnoreCase("LONGVARCHAR")) return "string";
    if (name.equalsIgnoreCase("BINARY")) return "byte_array";
    if (name.equalsIgnoreCase("VARBINARY")) return "byte_array";
    if (name.equalsIgnoreCase("LONGVARBINARY")) return "byte_array";
    // SQL date and time names map to "SqlDate", "SqlTime" or "SqlTimestamp", with or without time
    // zone; plain "DATE" maps to "date".
    if (name.equalsIgnoreCase("SQLDATE")) return "SqlDate";
    if (name.equalsIgnoreCase("SQLTIME")) return "SqlTime";
    if (name.equalsIgnoreCase("SQLTIMESTAMP")) return "SqlTimestamp";
    if (name.equalsIgnoreCase("DATE")) return "date";
    if (name.equalsIgnoreCase("SQLTIME WITH TIME ZONE")) return "SqlTime";
    if (name.equalsIgnoreCase("SQLTIMESTAMP WITH TIME ZONE")) return "SqlTimestamp";
    if (name.equalsIgnoreCase("EVENT")) return "event";

    if (name.equalsIgnoreCase("BYTE")) return "byte";
    if (name.equalsIgnoreCase("SHORT")) return "short";
    if (name.equalsIgnoreCase("INTEGER")) return "int";
    if (name.equalsIgnoreCase("LONG")) return "long";

    // REAL and FLOAT both give "float", DOUBLE PRECISION gives "decimal", and NUMERIC gives
    // "bigint".
    if (name.equalsIgnoreCase("REAL")) return "float";
    if (name.equalsIgnoreCase("FLOAT")) return "float";
    if (name.equalsIgnoreCase("DOUBLE")) return "double";
    if (name.equalsIgnoreCase("DECIMAL")) return "decimal";
    if (name.equalsIgnoreCase("DOUBLE PRECISION")) return "decimal";

    if (name.equalsIgnoreCase("NUMERIC")) return "bigint";
    if (name.equalsIgnoreCase("BIGINT")) return "bigint";
    if (name.equalsIgnoreCase("OTHER")) return SqlEdmType.OBJECT_TYPE;
    return null;
  }

  /**
   * Example: "INTEGER ARRAY[10]" loses "[10]" and becomes "INTEGER ARRAY", then drops the suffix,
   * so "INTEGER" is returned.
   */
  public static String extractItemTypeFromArrayType(String arrayType) {
    // Accepts "<type> ARRAY" optionally followed by "[...]"; a "SYS.[<type>]" item type is unwrapped.

    if (arrayType.endsWith("]")) {
      // The bracket is cut only if "[" is not the first character; a name starting with "[" is
      // kept whole.
      int pos = arrayType.lastIndexOf("[");
      if (pos > 0) arrayType = arrayType.substring(0, pos).trim();
    }
    String subtype = null;
    // The suffix match is case-insensitive. The length must be strictly greater than "array", so
    // "ARRAY" alone returns null.
    if (arrayType.length() > "array".length() && arrayType.substring(arrayType.length() - "array".length()).equalsIgnoreCase("array")) {
      subtype = arrayType.substring(0, arrayType.length() - "array".length()).trim();
      // A blank subtype is returned as the empty string, without the SYS.[ check.
      if (subtype.length() > 0)
        if (subtype.length() > "SYS.[".length() && subtype.substring(0, "SYS.[".length()).equalsIgnoreCase("SYS.[") && subtype.endsWith("]")) {
          // Example: "SYS.[Point] ARRAY" gives subtype "SYS.[Point]", and removing the first five
          // characters and the closing "]" gives "Point".
          subtype = subtype.substring("SYS.[".length(), subtype.length() - 1);
        }
    }
    // Null when the name has no "array" suffix; get() then uses SqlEdmType.OBJECT_TYPE as the item
    // type.
    return subtype;
  }

}
