/*
 * Registers the five SizeUnit constants with the serializer. addAlias gives each constant's
 * runtime class a SizeUnit$ alias through SerializerUtils. addSerialSupport attaches a
 * SizeUnitSerialSupport to each of the same classes on a JSerializerFactory, through a factory
 * method looked up by reflection once, when this class initializes.
 */
package com.alvitra.omf.serializer;

import com.alvitra.omf.FactoryManagerException;
import com.alvitra.omf.java.JSerializerFactory;
import com.alvitra.omf.java.SerialSupport;
import com.alvitra.omf.java.defaults.SizeUnitSerialSupport;
import com.alvitra.slex.SizeUnit;

import java.lang.reflect.Method;

public class SizeUnitHelper
{
  private static final Method ADD_SYSTEM_SERIAL_SUPPORT;

  static
  {
    try
    {
      // getDeclaredMethod finds the method whatever its access level, and setAccessible lets it be
      // invoked from this class even if it is not visible here.
      ADD_SYSTEM_SERIAL_SUPPORT = JSerializerFactory.class.getDeclaredMethod("addSystemSerialSupport",
                                                                             new Class[]
      {
        Class.class, SerialSupport.class
      });
      ADD_SYSTEM_SERIAL_SUPPORT.setAccessible(true);
    }
    catch (Exception exception)
    {
      // A failed lookup aborts class initialization, so the first use of SizeUnitHelper fails with
      // ExceptionInInitializerError.
      throw new RuntimeException("Initialization of SizeUnitHelper failed.", exception);
    }
  }


  public static void addAlias (AliasManager aliasManager) throws FactoryManagerException
  {
    SerializerUtils.doAlias(aliasManager, "SizeUnit$BYTES", SizeUnit.BYTES.getClass());
    SerializerUtils.doAlias(aliasManager, "SizeUnit$KILOBYTES", SizeUnit.KILOBYTES.getClass());
    SerializerUtils.doAlias(aliasManager, "SizeUnit$MEGABYTES", SizeUnit.MEGABYTES.getClass());
    SerializerUtils.doAlias(aliasManager, "SizeUnit$GIGABYTES", SizeUnit.GIGABYTES.getClass());
    SerializerUtils.doAlias(aliasManager, "SizeUnit$TRABYTES", SizeUnit.TRABYTES.getClass());
  }


  public static void addSerialSupport (JSerializerFactory factory) throws FactoryManagerException
  {
    try
    {
      // Each class gets its own support instance; a failure stops the sequence and leaves the
      // earlier classes registered.
      ADD_SYSTEM_SERIAL_SUPPORT.invoke(factory, new Object[] { SizeUnit.BYTES.getClass(), new SizeUnitSerialSupport() });
      ADD_SYSTEM_SERIAL_SUPPORT.invoke(factory, new Object[] { SizeUnit.KILOBYTES.getClass(), new SizeUnitSerialSupport() });
      ADD_SYSTEM_SERIAL_SUPPORT.invoke(factory, new Object[] { SizeUnit.MEGABYTES.getClass(), new SizeUnitSerialSupport() });
      ADD_SYSTEM_SERIAL_SUPPORT.invoke(factory, new Object[] { SizeUnit.GIGABYTES.getClass(), new SizeUnitSerialSupport() });
      ADD_SYSTEM_SERIAL_SUPPORT.invoke(factory, new Object[] { SizeUnit.TRABYTES.getClass(), new SizeUnitSerialSupport() });
    }
    catch (Exception exception)
    {
      // Reflection failures, including exceptions thrown inside the factory method, all become
      // error code 3000.
      throw new FactoryManagerException(3000, exception);
    }
  }
}
