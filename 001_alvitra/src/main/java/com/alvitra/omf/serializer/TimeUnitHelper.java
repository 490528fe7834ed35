/*
 * Registers java.util.concurrent.TimeUnit for serialization in two separate steps. addAlias adds
 * an alias for the enum class and for six of its constant names in an alias manager.
 * addSerialSupport installs a TimeUnitSerialSupport on a JSerializerFactory. It does this by
 * calling addSystemSerialSupport through a Method handle that the static initializer looks up
 * once, when the class loads.
 */
package com.alvitra.omf.serializer;

import com.alvitra.omf.FactoryManagerException;
import com.alvitra.omf.java.JSerializerFactory;
import com.alvitra.omf.java.SerialSupport;
import com.alvitra.omf.java.defaults.TimeUnitSerialSupport;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

/***************************************************************************
 * Serialization/DeSerialization support for java.util.concurrent.TimeUnit.
 * This class handles the initialization of TimeUnit for the appropriate
 * Aliasers and for SerialSupport.
 ***************************************************************************/
public class TimeUnitHelper {

  private static final Method ADD_SYSTEM_SERIAL_SUPPORT;
  static {
     try {
        // The lookup matches the exact parameter types (Class, SerialSupport), so a changed
        // signature throws NoSuchMethodException here. setAccessible(true) turns off Java access
        // checks, so the call works whatever the method's visibility.
        ADD_SYSTEM_SERIAL_SUPPORT = JSerializerFactory.class.getDeclaredMethod("addSystemSerialSupport",
                 new Class<?>[] { Class.class, SerialSupport.class });
        ADD_SYSTEM_SERIAL_SUPPORT.setAccessible(true);
     }
     catch (Exception x) {
        // An exception from a static initializer surfaces as ExceptionInInitializerError on first
        // use, and the class stays unusable after that.
        throw new RuntimeException("Initialization of TimeUnitHelper failed.", x);
     }
  }

  static void addAlias(AliasManager aliasManager) throws FactoryManagerException {

    SerializerUtils.doAlias(aliasManager, TimeUnit.class);

    // Also register the members for DeSerialization.
    SerializerUtils.doFakeAlias(aliasManager, "TimeUnit$MICROSECONDS");
    // Each constant is registered under "TimeUnit$" followed by its name.
    SerializerUtils.doFakeAlias(aliasManager, "TimeUnit$MILLISECONDS");
    SerializerUtils.doFakeAlias(aliasManager, "TimeUnit$SECONDS");
    SerializerUtils.doFakeAlias(aliasManager, "TimeUnit$MINUTES");
    SerializerUtils.doFakeAlias(aliasManager, "TimeUnit$HOURS");
    SerializerUtils.doFakeAlias(aliasManager, "TimeUnit$DAYS");
  }

  /**
   * Method.invoke wraps any exception thrown by the target in InvocationTargetException. The catch
   * below turns that, and any reflection failure, into a FactoryManagerException with code 3000.
   */
  public static void addSerialSupport(JSerializerFactory jSerializerFactory) throws FactoryManagerException {
     try {
        // Add Serialization/DeSerialization
        ADD_SYSTEM_SERIAL_SUPPORT.invoke(jSerializerFactory, TimeUnit.class, new TimeUnitSerialSupport());
     }
     catch (Exception x) {
        throw new FactoryManagerException(3000, x);
     }
  }
}
