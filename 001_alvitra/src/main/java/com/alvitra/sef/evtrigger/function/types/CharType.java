/*
 * Converts values to Character, accepting text of exactly one character, and renders characters
 * and default initializers as Java source text.
 */
package com.alvitra.sef.evtrigger.function.types;

public class CharType extends AbstractType<Character> {

  CharType() {
    super(Types.CHAR);
  }

  @Override
  public Character convertValue(Object value, Type<?> valueType) throws ValueConversionException {

    if (value == null)
      return null;

    if (value instanceof Character) {
      return (Character) value;
    } else {
      String s = value.toString();
      // Any value whose text is exactly one character is accepted, so the number 5 becomes '5';
      // empty or longer text throws below.
      if (s.length() == 1) {
        return s.charAt(0);
      }
    }

    throw valueConversionException(value, valueType, null);
  }

  @Override
  public void canConvert(Type<?> typeFrom) throws TypeConversionException {

    if (typeFrom.getType() == getType()) {
      return;
    }
    switch (typeFrom.getType()) {
    case CHAR:
    case STRING:
    case NULLTYPE:
    case OBJECT:
      break;
    default:
      throw typeConversionException(typeFrom, this);
    }
  }

  @Override
  protected String onEscapeValue(Object value) {
    return "'" + value.toString() + "'";
  }

  @Override
  public String getJavaClassName() {
    return Character.class.getName();
  }

  @Override
  public String getDefaultInitializer(String defaultValue) {

    if (defaultValue == null) {
      return null;
    }

    // The default text is placed in double quotes inside a valueOf call, so a default of a yields
    // java.lang.Character.valueOf("a").
    return getJavaClassName() + ".valueOf(" + "\"" + defaultValue + "\"" + ")";
  }
}
