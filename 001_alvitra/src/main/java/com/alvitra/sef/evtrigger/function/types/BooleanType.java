/*
 * Converts values to Boolean, decides at type level which source types may be assigned, and
 * renders Boolean values and default initializers as Java source text.
 */
package com.alvitra.sef.evtrigger.function.types;

public class BooleanType extends AbstractType<Boolean> {
  BooleanType() {
    super(Types.BOOLEAN);
  }

  @Override
  public Boolean convertValue(Object value, Type<?> valueType) throws ValueConversionException {

    if (value == null)
      return null;

    // A value that is not a Boolean is matched on its text, ignoring case, so "TRUE" gives true,
    // while "yes" or "1" falls through to the exception below.
    if (value instanceof Boolean) {
      return (Boolean) value;
    } else {

      String stringValue = value.toString();
      if (stringValue.equalsIgnoreCase("true")) {
        return true;

      } else if (stringValue.equalsIgnoreCase("false")) {
        return false;
      }
    }

    throw valueConversionException(value, valueType, null);

  }

  @Override
  public void canConvert(Type<?> typeFrom) throws TypeConversionException {
    if (typeFrom.getType() == getType()) {
      return;
    }
    // Only BOOLEAN, NULLTYPE and OBJECT pass here, so a STRING source is rejected at type level
    // even though convertValue can parse "true" and "false" text.
    switch (typeFrom.getType()) {
    case BOOLEAN:
    case NULLTYPE:
    case OBJECT:
      break;
    default:
      throw typeConversionException(typeFrom, this);
    }
  }

  @Override
  protected String onEscapeValue(Object value) {

    return value.toString();
  }

  @Override
  public String getJavaClassName() {

    return Boolean.class.getName();
  }

  @Override
  public String getDefaultInitializer(String defaultValue) {
    if (defaultValue == null) {
      return null;
    }

    return "new " + getJavaClassName() + "(" + defaultValue + ")";
  }

}
