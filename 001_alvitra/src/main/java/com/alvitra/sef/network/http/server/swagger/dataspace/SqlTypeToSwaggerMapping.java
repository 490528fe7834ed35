package com.alvitra.sef.network.http.server.swagger.dataspace;

import com.alvitra.ds.types.Type;
import com.alvitra.omf.odata.v4.server.jdbc.SqlEdmType;
import com.alvitra.omf.odata.v4.server.jdbc.SqlTypeToEdmMapping;
import com.alvitra.omf.serializer.SerializerUtils;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.sef.network.http.server.swagger.SwaggerBuilderException;

import io.swagger.models.properties.ArrayProperty;
import io.swagger.models.properties.BooleanProperty;
import io.swagger.models.properties.ByteArrayProperty;
import io.swagger.models.properties.DateProperty;
import io.swagger.models.properties.DateTimeProperty;
import io.swagger.models.properties.DecimalProperty;
import io.swagger.models.properties.DoubleProperty;
import io.swagger.models.properties.FloatProperty;
import io.swagger.models.properties.IntegerProperty;
import io.swagger.models.properties.LongProperty;
import io.swagger.models.properties.MapProperty;
import io.swagger.models.properties.ObjectProperty;
import io.swagger.models.properties.Property;
import io.swagger.models.properties.StringProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Maps java.sql.Types codes of dataspace columns to Swagger properties, as SqlTypeToEdmMapping
 * maps them to EDM types. Semantic types (OTHER and JAVA_OBJECT with a type name) give a
 * SemanticTypeProperty that the type resolver turns into a definition.
 */
public class SqlTypeToSwaggerMapping {

  /**
   * Properties are mutable, so each lookup gets a new one.
   */
  private final static Map<Integer, Supplier<Property>> primitiveTypeMap = new HashMap<Integer, Supplier<Property>>();

  static {
    primitiveTypeMap.put(java.sql.Types.BIT, IntegerProperty::new);
    primitiveTypeMap.put(java.sql.Types.TINYINT, IntegerProperty::new);
    primitiveTypeMap.put(java.sql.Types.SMALLINT, IntegerProperty::new);
    primitiveTypeMap.put(java.sql.Types.INTEGER, IntegerProperty::new);
    primitiveTypeMap.put(java.sql.Types.BIGINT, LongProperty::new);
    primitiveTypeMap.put(java.sql.Types.FLOAT, DoubleProperty::new);
    primitiveTypeMap.put(java.sql.Types.REAL, FloatProperty::new);
    primitiveTypeMap.put(java.sql.Types.DOUBLE, DoubleProperty::new);
    primitiveTypeMap.put(java.sql.Types.NUMERIC, DecimalProperty::new);
    primitiveTypeMap.put(java.sql.Types.DECIMAL, DecimalProperty::new);
    primitiveTypeMap.put(java.sql.Types.CHAR, StringProperty::new);
    primitiveTypeMap.put(java.sql.Types.VARCHAR, StringProperty::new);
    primitiveTypeMap.put(java.sql.Types.LONGVARCHAR, StringProperty::new);
    primitiveTypeMap.put(java.sql.Types.DATE, DateProperty::new);
    // Swagger has no time of day type: the time is a string.
    primitiveTypeMap.put(java.sql.Types.TIME, () -> new StringProperty("time"));
    primitiveTypeMap.put(java.sql.Types.TIMESTAMP, DateTimeProperty::new);
    primitiveTypeMap.put(java.sql.Types.BINARY, ByteArrayProperty::new);
    primitiveTypeMap.put(java.sql.Types.VARBINARY, ByteArrayProperty::new);
    primitiveTypeMap.put(java.sql.Types.LONGVARBINARY, ByteArrayProperty::new);
    primitiveTypeMap.put(java.sql.Types.BLOB, ByteArrayProperty::new);
    primitiveTypeMap.put(java.sql.Types.CLOB, StringProperty::new);
    primitiveTypeMap.put(java.sql.Types.BOOLEAN, BooleanProperty::new);

    // Extended type codes
    primitiveTypeMap.put(1113, ObjectProperty::new); // event
    primitiveTypeMap.put(1119, StringProperty::new); // flob
  }

  private static Property get(int sqlType, String sqlTypeName) {

    Supplier<Property> supplier = primitiveTypeMap.get(sqlType);
    if (supplier != null) {
      return supplier.get();
    }
    // An unmapped code named "date" is a java.util.Date.
    if ("date".equalsIgnoreCase(sqlTypeName)) {
      return new DateTimeProperty();
    }

    if (sqlType == java.sql.Types.OTHER || sqlType == java.sql.Types.JAVA_OBJECT) {
      // Only the literal "other" is the generic object; any other name is a semantic type.
      if (sqlTypeName.equalsIgnoreCase("other")) {
        return new ObjectProperty();
      }
      return new SemanticTypeProperty().name(getSemanticTypeName(sqlTypeName));
    } else if (sqlType == 1122) {
      // extended map type
      return new MapProperty(new ObjectProperty());
    } else if (sqlType == 1123) {
      // extended collection of objects
      return new ArrayProperty(new ObjectProperty());
    } else if (sqlType == java.sql.Types.ARRAY) {
      String itemType = SqlTypeToEdmMapping.extractItemTypeFromArrayType(sqlTypeName);
      // A missing item type falls back to the generic object type.
      if (itemType == null || itemType.equalsIgnoreCase(SqlEdmType.OBJECT_TYPE)) {
        return new ArrayProperty(new ObjectProperty());
      }
      int sqlSubType = SqlTypeToEdmMapping.getPrimitiveSqlType(itemType);
      Property item = null;
      if (sqlSubType != -1 && sqlSubType != java.sql.Types.ARRAY) {
        item = get(sqlSubType, itemType);
      }
      if (item == null) {
        // A complex item, e.g. "SYS.[Person] ARRAY" or "Person ARRAY" gives items of "Person".
        item = new SemanticTypeProperty().name(getSemanticTypeName(itemType));
      }
      return new ArrayProperty(item);
    }
    // Codes with no branch, such as DISTINCT, STRUCT or REF, are not supported.
    return null;
  }

  /**
   * The semantic type of a name; a system type of that name gives the semantic type of its
   * internal class. A name of neither stays as it is.
   */
  private static String getSemanticTypeName(String sqlTypeName) {
    SemanticType semanticType = SerializerUtils.getContext().getSemanticTypeCache().lookupSemanticType(sqlTypeName);
    if (semanticType == null) {
      Type type = Type.getSystemType(sqlTypeName);
      if (type != null) {
        semanticType = SerializerUtils.getContext().getSemanticTypeCache().lookupSemanticClass(type.getInternalClass(null));
      }
    }
    return semanticType != null ? semanticType.getTypeName() : sqlTypeName;
  }

  /**
   * Same lookup as get, but a null result becomes a SwaggerBuilderException that names both the
   * type name and the code.
   */
  public static Property getOrThrowException(int sqlType, String sqlTypeName) throws SwaggerBuilderException {
    Property property = get(sqlType, sqlTypeName);
    if (property == null) {
      throw new SwaggerBuilderException("Not supported sql type " + sqlTypeName + "(" + sqlType + ").");
    }
    return property;
  }
}
