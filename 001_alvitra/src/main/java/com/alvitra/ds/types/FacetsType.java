package com.alvitra.ds.types;

import com.alvitra.Trace;
import com.alvitra.cli.ds.collection.Facets;
import com.alvitra.ds.DataspaceException;
import org.hsqldb.lib.StringConverter;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.session.SessionInterface;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

/**
 * The type of all {@link Facets} values.
 */
public class FacetsType extends Type {

  /**
   * Untyped facets. The private constructor sets no schema object, so conversions accept any keys.
   */
  public static final FacetsType DEFAULT = new FacetsType();

  private final FacetsSchemaObject facetsSchemaObject;


  private FacetsType() {
    super(1122, 1122, 0L, 0);
    this.facetsSchemaObject = null;
  }

  public FacetsType(FacetsSchemaObject facetsSchemaObject) {
    super(1122, 1122, 0L, 0);
    // Ties this type to the schema object's name, which getNameString and getDefinition then show
    // as "FACETS(name)".
    userTypeModifier = new UserTypeModifier(facetsSchemaObject.getObjectName(), 41, this);
    this.facetsSchemaObject = facetsSchemaObject;
  }

  @Override
  public int displaySize() {
    // Precision is a long and is clamped to Integer.MAX_VALUE.
    return precision > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)precision;
  }

  @Override
  public int getJDBCTypeCode() {
    return this.typeCode;
  }

  @Override
  public String getJDBCClassName() {
    return Facets.class.getName();
  }

  @Override
  public Class<?> getJDBCClass() {
    return Facets.class;
  }

  @Override
  public Class<?> getInternalClass(Session session) {
    return Facets.class;
  }

  @Override
  public String getNameString() {
    return userTypeModifier != null ? "FACETS(" + userTypeModifier.getName().getNameString() + ")" : "FACETS";
  }

  @Override
  public String getDefinition() {
    return userTypeModifier != null ? "FACETS(" + userTypeModifier.getName().getNameString() + ")" : "FACETS";
  }


  /**
   * Returns 0 if a equals b, otherwise a nonzero value.
   *
   * @param session the session object
   * @param a java.util.Map
   * @param b java.util.Map
   * @return comparison result, -1, 0 or +1
   */
  @Override
  public int compare(Session session, Object a, Object b) {
    // A string operand is taken as a hex-encoded serialized value. If it cannot be decoded, the
    // error is logged and the string is kept, so the type check below then throws.
    a = OtherTypeWrapper.unwrap(a);
    b = OtherTypeWrapper.unwrap(b);

    Object aFacets = a;
    Object bFacets = b;

    // Null sorts before any non-null value.
    if (a == b) {
      return 0;
    }
    if (a == null) {
      return -1;
    }
    if (b == null) {
      return 1;
    }

    if(a instanceof Facets)
      aFacets = (Facets) a;
    else if(a instanceof String) {
      try {
        aFacets = (Facets) new OtherTypeWrapper(StringConverter.hexStringToByteArray((String) a)).getObject();
      } catch (IOException e) {
        aFacets = a;
        Trace.logException(this, e, true);
      }
    }

    if(b instanceof Facets)
      bFacets = (Facets) b;
    else if(b instanceof String) {
      try {
        bFacets = (Facets) new OtherTypeWrapper(StringConverter.hexStringToByteArray((String) b)).getObject();
      } catch (IOException e) {
        bFacets = b;
        Trace.logException(this, e, true);
      }
    }

    if(!(aFacets instanceof Facets))
      throw com.alvitra.ds.error.Error.incompatibleComparisonTypesError("Facets", aFacets);
    if(!(bFacets instanceof Facets))
      throw com.alvitra.ds.error.Error.incompatibleComparisonTypesError("Facets", bFacets);

    // Only equality is decided. Unequal values give -1 whatever the argument order.
    return Objects.equals(aFacets, bFacets) ? 0 : -1;
  }

  @Override
  public Object convertToTypeLimits(SessionInterface session, Object a) {
    return a;
  }

  /**
   * Converts the object to the given type.
   *
   * @param session the session object
   * @param a the object to convert
   * @param type to convert to
   * @return the converted facets value
   */
  @Override
  public Object convertToType(SessionInterface session, Object a, Type type) {

    a = OtherTypeWrapper.unwrap(a);
    //Convert String to Facets
    if(a instanceof String) {
      try {
        a = new OtherTypeWrapper(StringConverter.hexStringToByteArray((String) a), true);
        a = OtherTypeWrapper.unwrap(a);
      } catch (Exception ex) {}
    }

    if(a == null){
      return null;
    }

    if(!(a instanceof Map)){
      throw new DataspaceException("Cannot convert value " + a + " of type " + type.getDefinition() +
          " to type " + this.getDefinition() + ".");
    }

    // Without a schema the map is copied into a plain Facets as is, with no per-key conversion and
    // no wrapper.
    if(this.facetsSchemaObject == null){
      return new Facets((Map)a);
    }

    Map<String, Object> map = (Map)OtherTypeWrapper.unwrap(a);

    Facets resultFacets = new Facets();

    // Keys with a column get their value converted by that column's type. Unknown keys are kept
    // unconverted, unless the facets are STATIC, which rejects them. With columns {a}, the input
    // {a:1, b:2} throws on 'b' when static and otherwise keeps b:2 as given.
    for(Map.Entry<String, Object> entry : map.entrySet()){
      ColumnSchema column = this.facetsSchemaObject.getColumnsMap().get(entry.getKey());

      Object value = entry.getValue();

      if(column ==null) {
        if(this.facetsSchemaObject.isStatic()) {
          throw new DataspaceException("Invalid key '" + entry.getKey() + "' specified for " + this.getDefinition() + "'.");
        }
      } else {
        value = column.getDataType().convertJavaToSQL(session, value);
      }

      resultFacets.put(entry.getKey(), value);
    }

    return new OtherTypeWrapper(resultFacets);
  }

  @Override
  public Object convertToDefaultType(SessionInterface session, Object a) {
    a = OtherTypeWrapper.unwrap(a);
    if (a == null) {
      return null;
    }
    // An existing Facets is returned unwrapped, while a plain Map is wrapped.
    if (a instanceof Facets) {
      return a;
    } else if (a instanceof java.util.Map){
      return new OtherTypeWrapper(new Facets((Map)a));
    } else {
      throw new DataspaceException(a.getClass() + " cannot be converted to facets");
    }
  }

  /**
   * Returns the SQL string form of the value.
   *
   * @param a the object
   * @return the java.util.Map as a String
   */
  @Override
  public String convertToString(Object a) {
    return convertToSQLString(a);
  }

  /**
   * Returns SQL Associative Array value string
   *
   * @param a the object
   * @return java.util.Map as it would appear in a SQL statement.
   */
  @Override
  public String convertToSQLString(Object a) {
    Object u = OtherTypeWrapper.unwrap(a);
    // Null renders as the text "null".
    if (u == null) {
      return "null";
    } else if (u instanceof Map){
      return FacetsUtils.facetsToString((Map)u);
    } else {
      return u.toString();
    }
  }

  /**
   * Indicates whether the specified type can be converted to this type.
   *
   * @param otherType the type which may need to be converted to
   * @return true if otherType can be converted to this Type, otherwise false
   */
  @Override
  public boolean canConvertFrom(Type otherType) {
    // Any FacetsType converts, whatever its schema object.
    if(!(otherType instanceof FacetsType)) {
      return false;
    }
    return true;
  }

  /**
   * Not supported for facets; always throws.
   */
  @Override
  public Type getAggregateType(Type other) {
    throw new DataspaceException("getAggregateType not implemented for facets.");
  }

  @Override
  public Type getCombinedType(Session session, Type other, int operation) {
    throw new DataspaceException("getCombinedType not implemented for facets.");
  }

  /**
   * Converts the object to the Java type.
   *
   * @param session the session object
   * @param a the object to convert
   * @return a java.util.Map
   */
  @Override
  public Object convertSQLToJava(SessionInterface session, Object a) {
    return OtherTypeWrapper.unwrap(a);
  }

  /**
   * Converts the object to the SQL type.
   *
   * @param session the session object
   * @param a the object to convert
   * @return the OtherTypeWrapper
   */
  @Override
  public Object convertJavaToSQL(SessionInterface session, Object a) {
    if(a == null) return null;
    // Unwrapping first keeps wrappers from nesting.
    return new OtherTypeWrapper(OtherTypeWrapper.unwrap(a));
  }

  @Override
  public String getSQL() {
    return getTypeDefinition();
  }

  @Override
  public String getTypeDefinition() {
    return getDefinition();
  }

  public FacetsSchemaObject getFacetsSchemaObject() {
    return facetsSchemaObject;
  }
}
