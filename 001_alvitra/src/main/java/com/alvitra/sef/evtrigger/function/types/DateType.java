/*
 * Converts values to java.util.Date by parsing text with the fixed pattern in DEFAULT_DATE_FORMAT,
 * and implements the four ordering comparisons on millisecond times. Formatting for display and
 * the Java source emitted for default initializers use the same pattern, so text formatted here
 * parses back through convertValue.
 */
package com.alvitra.sef.evtrigger.function.types;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateType extends AbstractType<Date> {

  /**
   * The pattern shared by parsing, formatting and generated initializers: four-digit year, month
   * and day, then 24-hour time with seconds.
   */
  public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

  DateType() {
    super(Types.DATE);
  }

  @Override
  public Date convertValue(Object value, Type<?> valueType) throws ValueConversionException {

    if (value == null)
      return null;

    if (value instanceof Date) {
      return (Date) value;

    } else {
      try {
        // A new formatter is created on each call, so no formatter state is shared between
        // callers; text without the time part fails with ParseException.
        return new SimpleDateFormat(DEFAULT_DATE_FORMAT).parse(value.toString());

      } catch (ParseException pe) {
        throw valueConversionException(value, valueType, pe);
      }
    }
  }

  @Override
  public void canConvert(Type<?> typeFrom) throws TypeConversionException {
    if (typeFrom.getType() == getType()) {
      return;
    }
    switch (typeFrom.getType()) {
    case NULLTYPE:
    case STRING:
    case DATE:
    case OBJECT:
      break;
    default:
      throw typeConversionException(typeFrom, this);
    }
  }

  /////////////////////////// Relational
  /////////////////////////////////////////
  @Override
  public boolean lessthan(Object value1, Type<?> type1, Object value2, Type<?> type2) //
      throws ValueConversionException {
    // Nulls are rejected first because convertValue would return null for them and getTime would
    // then fail.
    if ((value1 == null) || (value2 == null)) {
      throw new ValueConversionException("Null values not allowed in '<' condition.");
    }
    Date _v1 = convertValue(value1, type1);
    Date _v2 = convertValue(value2, type2);
    // Both sides are converted through this type, so a Date can be compared with text in the
    // pattern; the comparison is on epoch milliseconds.
    return _v1.getTime() < _v2.getTime();
  }

  @Override
  public boolean greaterthan(Object value1, Type<?> type1, Object value2, Type<?> type2) //
      throws ValueConversionException {
    if ((value1 == null) || (value2 == null)) {
      throw new ValueConversionException("Null values not allowed in '>' condition.");
    }
    Date _v1 = convertValue(value1, type1);
    Date _v2 = convertValue(value2, type2);
    return _v1.getTime() > _v2.getTime();
  }

  @Override
  public boolean lessthanOrEquals(Object value1, Type<?> type1, Object value2, Type<?> type2) //
      throws ValueConversionException {
    if ((value1 == null) || (value2 == null)) {
      throw new ValueConversionException("Null values not allowed in '<= condition.");
    }
    Date _v1 = convertValue(value1, type1);
    Date _v2 = convertValue(value2, type2);
    return _v1.getTime() <= _v2.getTime();
  }

  @Override
  public boolean greaterthanOrEquals(Object value1, Type<?> type1, //
      Object value2, Type<?> type2) throws ValueConversionException {
    if ((value1 == null) || (value2 == null)) {
      throw new ValueConversionException("Null values not allowed in '>=' condition.");
    }
    Date _v1 = convertValue(value1, type1);
    Date _v2 = convertValue(value2, type2);
    return _v1.getTime() >= _v2.getTime();
  }

  @Override
  public void validateLessthan(Type<?> type) throws TypeConversionException {
    // Each validate hook reuses canConvert, so only NULLTYPE, STRING, DATE and OBJECT operands are
    // allowed in comparisons.
    canConvert(type);
  }

  @Override
  public void validateGreaterthan(Type<?> type) throws TypeConversionException {
    canConvert(type);
  }

  @Override
  public void validateLessthanOrEquals(Type<?> type) throws TypeConversionException {
    canConvert(type);
  }

  @Override
  public void validateGreaterthanOrEquals(Type<?> type) throws TypeConversionException {
    canConvert(type);
  }

  @Override
  protected String onEscapeValue(Object value) {
    if (value instanceof Date) {
      return "'" + this.toString(value) + "'";
    }
    return "'" + this.toString(value) + "'";
  }

  @Override
  protected String onToString(Object value) {
    if (value instanceof Date) {
      // Dates are formatted with the shared pattern so the result can be parsed back by
      // convertValue; other values use their own toString.
      SimpleDateFormat sdf = new SimpleDateFormat(DEFAULT_DATE_FORMAT);
      return sdf.format((Date) value);
    }
    return value.toString();
  }

  @Override
  public String getJavaClassName() {
    return Date.class.getName();
  }

  @Override
  public String getDefaultInitializer(String defaultValue) {
    if (defaultValue == null) {
      return null;
    }

    // Produces a Java expression that parses the default text with the same pattern; the text is
    // placed in double quotes exactly as given.
    return "new java.text.SimpleDateFormat(\"" + DEFAULT_DATE_FORMAT + "\").parse(\"" + defaultValue + "\")";
  }
}
