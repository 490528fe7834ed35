/*
 * Converts raw property values into the Java form of a PropertyType and throws
 * SDOPropertyException when a value cannot represent that type. checkValue dispatches by type, or
 * by a class resolved through PropertyType.resolveType, to one check method per type. Each accepts
 * its own boxed type, some narrower boxes that convert without loss, and a parseable string. The
 * class also supplies per-type defaults and builds and reads BigDecimal templates: negative
 * all-nines values whose precision and scale encode a fixed numeric format.
 */
package com.alvitra.sdo;

import com.alvitra.sdo.enums.PropertyType;

import java.math.BigDecimal;

public class EventPropertyValidator
{
  public static <T> T checkValue(Class<T> propertyClass, Object propertyValue)
  throws SDOPropertyException
  {
    // getPropertyType throws when resolveType yields null for the class; otherwise the result is
    // cast unchecked to T.
    return (T)checkValue( getPropertyType ( propertyClass ), propertyValue );
  }

  public static Object checkValue(PropertyType propertyType, Object propertyValue)
  throws SDOPropertyException
  {
    switch ( propertyType )
    {
      case Boolean:
        return checkBooleanValue( propertyValue );
      case Byte:
        return checkByteValue( propertyValue );
      case Short:
        return checkShortValue( propertyValue );
      case Integer:
        return checkIntValue( propertyValue );
      case Long:
        return checkLongValue( propertyValue );
      case Float:
        return checkFloatValue( propertyValue );
      case Double:
        return checkDoubleValue( propertyValue );
      case BigDecimal:
        return checkBigDecimalValue( propertyValue );
      case String:
        return checkStringValue( propertyValue );
      default:
        // A PropertyType constant not handled above ends up here as an unchecked RuntimeException,
        // unlike conversion failures, which throw SDOPropertyException.
        throw new RuntimeException( "Invalid PropertyType!" );
    }
  }


  public static boolean checkBooleanValue(Object propertyValue)
  throws SDOPropertyException
  {
    if ( propertyValue == null )
      throw new SDOPropertyException( "Boolean property is null." );

    if ( propertyValue instanceof Boolean )
      return ( (Boolean)propertyValue );

    // Strings match case-insensitively, so "TRUE" and "False" convert; any other text, such as
    // "yes" or "1", falls through to the exception.
    if ( propertyValue instanceof String )
    {
      if ( propertyValue.toString().equalsIgnoreCase( "true" ) )
        return true;
      if ( propertyValue.toString().equalsIgnoreCase( "false" ) )
        return false;
    }

    throw new SDOPropertyException( "Property is not a valid Boolean." );
  }


  public static byte checkByteValue(Object propertyValue)
  throws SDOPropertyException
  {
    // The null check throws inside the try, but the catch only traps NumberFormatException, so the
    // null-specific message reaches the caller; unparseable or out-of-range text such as "300"
    // ends at the generic exception below.
    try
    {
      if ( propertyValue == null )
        throw new SDOPropertyException( "Byte property is null." );

      if ( propertyValue instanceof Byte )
        return ( (Byte)propertyValue );
      if ( propertyValue instanceof String )
        return ( Byte.parseByte( propertyValue.toString() ) );
    }
    catch ( NumberFormatException exception )
    {
      // fall through for exception
    }

    throw new SDOPropertyException( "Property is not a valid Byte." );
  }


  public static short checkShortValue(Object propertyValue)
  throws SDOPropertyException
  {
    try
    {
      if ( propertyValue == null )
        throw new SDOPropertyException( "Short property is null." );

      // Byte converts to short without loss and is accepted; an Integer is rejected even when its
      // value would fit.
      if ( propertyValue instanceof Short || propertyValue instanceof Byte )
        return ( ( Number ) propertyValue ).shortValue();
      if ( propertyValue instanceof String )
        return ( Short.parseShort( propertyValue.toString() ) );
    }
    catch ( NumberFormatException exception )
    {
      // fall through for exception
    }

    throw new SDOPropertyException( "Property is not a valid Short." );
  }


  public static int checkIntValue(Object propertyValue)
  throws SDOPropertyException
  {
    try
    {
      if ( propertyValue == null )
        throw new SDOPropertyException( "Integer property is null." );

      if ( propertyValue instanceof Integer || propertyValue instanceof Short || propertyValue instanceof Byte )
        return ( ( Number ) propertyValue ).intValue();
      if ( propertyValue instanceof String )
        return ( Integer.parseInt( propertyValue.toString() ) );
    }
    catch ( NumberFormatException exception )
    {
      // fall through for exception
    }

    throw new SDOPropertyException( "Property is not a valid Integer." );
  }


  public static long checkLongValue(Object propertyValue)
  throws SDOPropertyException
  {
    try
    {
      if ( propertyValue == null )
        throw new SDOPropertyException( "Long property is null." );

      if ( propertyValue instanceof Long ||
           propertyValue instanceof Integer ||
           propertyValue instanceof Short ||
           propertyValue instanceof Byte )
        return ( ( Number ) propertyValue ).longValue();

      if ( propertyValue instanceof String )
        return ( Long.parseLong( propertyValue.toString() ) );
    }
    catch ( NumberFormatException exception )
    {
      // fall through for exception
    }

    throw new SDOPropertyException( "Property is not a valid Long." );
  }


  public static float checkFloatValue(Object propertyValue)
  throws SDOPropertyException
  {
    try
    {
      if ( propertyValue == null )
        throw new SDOPropertyException( "Float property is null." );

      // Only Float objects are accepted; Double and integer boxes fall through to the exception.
      if ( propertyValue instanceof Float )
        return ( ( Number ) propertyValue ).floatValue();

      if ( propertyValue instanceof String )
      {
        float result = Float.parseFloat( propertyValue.toString() );
        // parseFloat returns infinity for overflowing text such as "1e39" instead of throwing, so
        // both infinities are rejected here; "NaN" still parses and is returned.
        if ( result != Float.POSITIVE_INFINITY && result != Float.NEGATIVE_INFINITY )
          return ( result );
      }
    }
    catch ( NumberFormatException exception )
    {
      // fall through for exception
    }

    throw new SDOPropertyException( "Property is not a valid Float." );
  }


  public static double checkDoubleValue(Object propertyValue)
  throws SDOPropertyException
  {
    try
    {
      if ( propertyValue == null )
        throw new SDOPropertyException( "Double property is null." );

      if ( propertyValue instanceof Double ||
           propertyValue instanceof Float )
        return ( ( ( Number ) propertyValue ).doubleValue() );

      if ( propertyValue instanceof String )
      {
        double result = Double.parseDouble( propertyValue.toString() );
        // Same guard for doubles: "1e309" parses to infinity and is rejected.
        if ( result != Double.POSITIVE_INFINITY && result != Double.NEGATIVE_INFINITY )
          return ( result );
      }
    }
    catch ( NumberFormatException exception )
    {
      // fall through for exception
    }

    throw new SDOPropertyException( "Property is not a valid Double." );
  }


  public static BigDecimal checkBigDecimalValue(Object propertyValue)
  throws SDOPropertyException
  {
    try
    {
      if ( propertyValue == null )
        throw new SDOPropertyException( "BigDecimal property is null." );

      if ( propertyValue instanceof BigDecimal )
        return ( (BigDecimal)propertyValue );

      // valueOf(double) goes through Double.toString, so 0.1 becomes exactly 0.1 rather than the
      // long binary expansion that new BigDecimal(double) would give.
      if ( propertyValue instanceof Double )
        return ( BigDecimal.valueOf( ( (Double)propertyValue ).doubleValue() ) );

      // The float is widened to double before valueOf, so 0.1f becomes 0.10000000149011612.
      if ( propertyValue instanceof Float )
        return ( BigDecimal.valueOf( ( (Float)propertyValue ).floatValue() ) );

      if ( propertyValue instanceof Long ||
           propertyValue instanceof Integer ||
           propertyValue instanceof Short ||
           propertyValue instanceof Byte )
        return ( new BigDecimal( ( (Number)propertyValue ).longValue() ) );

      // new BigDecimal(String) throws NumberFormatException for text like "abc", and the catch
      // turns that into the SDOPropertyException below.
      if ( propertyValue instanceof String )
        return ( new BigDecimal( propertyValue.toString() ) );
    }
    catch ( NumberFormatException exception )
    {
      // fall through for exception
    }

    throw new SDOPropertyException( "Property is not a valid BigDecimal." );
  }


  public static String checkStringValue(Object propertyValue)
  throws SDOPropertyException
  {
    if ( propertyValue == null )
      throw new SDOPropertyException("String property is null." );
		
    if ( propertyValue instanceof String )
      return ( (String)propertyValue );

    if ( propertyValue instanceof Boolean )
      return ( propertyValue.toString() );

    // Numbers use their own toString, so a BigDecimal keeps its scale ("1.50") and a Double 1.0
    // becomes "1.0".
    if ( propertyValue instanceof Number )
      return ( propertyValue.toString() );

    throw new SDOPropertyException( "Property is not a valid String." );
  }

  public static <T> T getDefaultValue(Class<T> propertyClass)
  throws SDOPropertyException
  {
    return (T)getDefaultValue ( getPropertyType ( propertyClass ) );
  }

  /**
   * Returns default value for the specified property type
   *
   * @param propertyType property type
   *
   * @return default value for the property type
   */
  public static Object getDefaultValue(PropertyType propertyType)
  {
    // Each default is boxed as its own wrapper class, which isDefaultValue needs for equals:
    // (byte)0 boxes to Byte, and a Byte would not equal an Integer 0.
    switch ( propertyType )
    {
      case Boolean:
        return false;
      case Byte:
        return (byte)0;
      case Short:
        return (short)0;
      case Integer:
        return 0;
      case Long:
        return 0L;
      case Float:
        return 0.0f;
      case Double:
        return 0.0;
      case BigDecimal:
        // BigDecimal.equals also compares scale, so isDefaultValue counts 0 as a default but not
        // 0.00.
        return new BigDecimal( 0 );
      case String:
        return "";
      default:
        throw new RuntimeException( "Invalid PropertyType!" );
    }
  }

  static boolean isDefaultValue(Object propertyValue)
  {
    if ( propertyValue == null )
      return false;

    // A value whose class resolveType does not recognise yields null and is reported as not
    // default.
    PropertyType type = PropertyType.resolveType( propertyValue );
    return ( type != null && propertyValue.equals( getDefaultValue( type ) ) );
  }

  static PropertyType getPropertyType(Class propertyClass)
  throws SDOPropertyException
  {
    PropertyType propertyType = PropertyType.resolveType( propertyClass );
    if ( propertyType == null )
      throw new SDOPropertyException( "Invalid property class '" + propertyClass.getName() + "'." );
    return propertyType;
  }

  public static int getBigDecimalPrecision( EventDatagram datagram, String propertyName )
  throws SDOException
  {
    // Reads the property's current value; the Object overload decides how a value that is not a
    // template is reported.
    return getBigDecimalPrecision( datagram.getEventObjectProperty( propertyName ) );
  }

  public static int getBigDecimalPrecision( Object value )
  {
    // Zero, null and anything that is not a BigDecimal report precision 128 and scale 0, a pair
    // that makeBigDecimalTemplate turns back into plain zero.
    return isBigDecimalTemplate( value ) ? ((BigDecimal)value).precision() : 128;
  }

  public static int getBigDecimalScale( EventDatagram datagram, String propertyName )
  throws SDOException
  {
    return getBigDecimalScale( datagram.getEventObjectProperty( propertyName ) );
  }

  public static int getBigDecimalScale( Object value )
  {
    return isBigDecimalTemplate( value ) ? ((BigDecimal)value).scale() : 0;
  }

  static boolean isBigDecimalTemplate( Object value )
  {
    // Zero means no template because makeBigDecimalTemplate returns zero for the unconstrained
    // cases; any nonzero BigDecimal is read as a template.
    return value instanceof BigDecimal && ((BigDecimal)value).signum() != 0;
  }

  public static BigDecimal makeBigDecimalTemplate( int precision, int scale )
  {
    // A negative precision or scale gives no template.
    if ( precision < 0 || scale < 0 )
      return new BigDecimal( 0 );

    // (0, 0) and (128, 0) mean no constraint; 128 matches the precision reported for a value that
    // is not a template, so such values round-trip as zero.
    if ( (precision == 0 && scale == 0) ||
         (precision == 128 && scale == 0 ) )
      return new BigDecimal( 0 );

    StringBuilder builder = new StringBuilder();
    builder.append("-");
    // The first loop writes precision minus scale nines for the integer part, decrementing
    // precision on each test; the second loop writes scale nines. For precision 5 and scale 2 this
    // gives "-999.99", whose precision() is 5 and scale() is 2, so the getters read the pair back.
    // For (3, 0) it gives "-999.", which still parses. When scale exceeds precision, no integer
    // digits are written: (2, 3) gives "-.999", which reads back as precision 3.
    while (precision-- - scale > 0)
      builder.append("9");
    builder.append(".");
    while (scale-- > 0)
      builder.append("9");

    return new BigDecimal(builder.toString());
  }

}
