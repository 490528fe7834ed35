/*
 * Types the values of one enum class, named by the semantic class name and loaded lazily on first
 * use. Native Java enums carry enum constants as values. Classes with the edl Enum annotation keep
 * their values as text, checked against the class's static field names. A leading type prefix such
 * as Color.RED is stripped by getEnumWithoutType before lookup.
 */
package com.alvitra.sef.evtrigger.function.types;

import com.alvitra.Trace;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.RuntimeState;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class EnumType extends AbstractObjectType<Object> {

  /**
   * The cached enum class loaded by initEnumClass; it stays null until the first conversion or
   * isUserDefinedEnum call.
   */
  private Class<?> enumClass;

  protected EnumType() {
    super(Types.ENUM);
  }

  @Override
  public Object convertValue(Object value, Type<?> valueType) throws ValueConversionException {

    if (value == null)
      return null;

    try {
      initEnumClass();
    } catch (ClassNotFoundException cnfe) {
      throw valueConversionException(value, valueType, cnfe);
    }

    if (isUserDefinedEnum()) {

      if (value instanceof String) {
        String enumWithoutType = getEnumWithoutType((String) value);

        for (Field f : enumClass.getDeclaredFields()) {

          if (Modifier.isStatic(f.getModifiers()) && f.getName().equals(enumWithoutType)) {

            // The original text is returned, prefix included, rather than the field's value,
            // matching getJavaClassName's String representation for user-defined enums.
            return value;
          }
        }
      }

    } else { // Native enum class

      if (value instanceof String) {

        String enumWithoutType = getEnumWithoutType((String) value);

        try {
          @SuppressWarnings({ "unchecked", "rawtypes" })
          Enum<?> enumConstant = Enum.valueOf((Class<Enum>) enumClass, enumWithoutType);
          return enumConstant;
        } catch (Exception e) {
          throw valueConversionException(value, valueType, e);
        }

      } else {

        // A value that is not text passes only if it is an instance of the enum class.
        if (enumClass == value.getClass() || enumClass.isAssignableFrom(value.getClass())) {
          return value;
        }
      }
    }

    throw valueConversionException(value, valueType, null);
  }

  @Override
  public void canConvert(Type<?> fromType) throws TypeConversionException {
    if (!canConvertInternal(fromType)) {
      throw typeConversionException(fromType, this);
    }
  }

  private boolean canConvertInternal(Type<?> fromType) {

    if (fromType == null) {
      return false;

    } else if (fromType.getType() == Types.OBJECT) {

      ObjectType fromObjectType = (ObjectType) fromType;
      @SuppressWarnings("rawtypes")
      Type realFromObjectType = fromObjectType.getRealType();

      // An OBJECT source matches only if its real type is an ENUM with the same semantic class
      // name; an OBJECT with no recorded real type drops through and is accepted.
      if (realFromObjectType != null) {

        if ((realFromObjectType.getType() == Types.ENUM)
            && (getSemanticTypeClassName().equals(((AbstractObjectType) realFromObjectType).getSemanticTypeClassName())))
          return true;
        return false;
      }

    } else if ((fromType.getType() == Types.ENUM)
        && (getSemanticTypeClassName().equals(((AbstractObjectType) fromType).getSemanticTypeClassName()))) {
      return true;
    } else {
      return false;
    }

    return true;
  }

  @Override
  public String getDefaultInitializer(String defaultValue) {

    if (defaultValue == null) {
      return null;
    }

    if (getSemanticTypeClassName() != null) {
      String enumWithoutType = getEnumWithoutType(defaultValue);
      // Rewrites the default as a qualified constant reference, so "Color.RED" with semantic class
      // pkg.Color gives pkg.Color.RED.
      return getSemanticTypeClassName() + "." + enumWithoutType;
    } else {
      return defaultValue;
    }
  }

  @Override
  public String getDefaultObjectInitializer(String defaultValue) {

    return getDefaultInitializer(defaultValue);
  }

  public static String getEnumWithoutType(String value) {

    if (value != null) {

      // Only the text up to and including the first dot is removed. "Color.RED" gives "RED" and
      // "a.b.C" gives "b.C". "RED" has no dot and stays whole, and "Color." stays unchanged
      // because nothing follows the dot.
      int pos = value.indexOf('.');
      if (pos + 1 < value.length()) {
        value = value.substring(pos + 1);
      }
    }

    return value;
  }

  private void initEnumClass() throws ClassNotFoundException {

    if (enumClass == null) {
      // Inside an active runtime, the class is loaded through the runtime's system class loader
      // chain; otherwise it is loaded through the current thread's context class loader.
      if (RuntimeState.isActive()) {
        enumClass = ClassUtils.loadClass(getSemanticTypeClassName(),
            RuntimeContext.getInstance().getSystemClassLoaderChain());
      } else {
        enumClass = ClassUtils.loadClass(getSemanticTypeClassName(), Thread.currentThread().getContextClassLoader());
      }
    }
  }

  public static boolean isEnum(Class<?> clazz) {

    return (clazz.isEnum() || isUserDefinedEnum(clazz));
  }

  public static boolean isUserDefinedEnum(Class<?> clazz) {

    return clazz.getAnnotation(com.alvitra.runtime.mf.operation.edl.annotations.Enum.class) != null;
  }

  public boolean isUserDefinedEnum() {

    try {
      initEnumClass();
      return isUserDefinedEnum(enumClass);
    } catch (ClassNotFoundException cnfe) {
      // A load failure is logged and reported as not user-defined, so getJavaClassName then falls
      // back to the semantic class name.
      Trace.logError(this, "Failed to load enum class. Cause: " + cnfe.getMessage());
    }

    return false;
  }

  @Override
  public String getJavaClassName() {

    if (isUserDefinedEnum()) {
      // User-defined enum values are represented as String in generated Java.
      return String.class.getName();
    }

    return getSemanticTypeClassName();
  }

  public static boolean isValueFromEnum(Class<?> clazz, String value) {

    // Unlike convertValue, the value is matched as given, so a prefixed name such as "Color.RED"
    // is not found.
    if (clazz.isEnum()) {
      try {
        @SuppressWarnings({ "unchecked", "rawtypes" })
        Enum<?> e = Enum.valueOf((Class<Enum>) clazz, value);
        return true;
      } catch (Exception e) {
        // the value is not from enum
        return false;
      }

    } else if (isUserDefinedEnum(clazz)) {

      for (Field f : clazz.getDeclaredFields()) {
        if (Modifier.isStatic(f.getModifiers()) && f.getName().equals(value)) {
          return true;
        }
      }
    }

    return false;
  }
}
