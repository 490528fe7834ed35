package com.alvitra.sef.dispatcher;

import com.alvitra.lib.loader.FabricClassLoader;
import com.alvitra.omf.FactoryManagerException;
import com.alvitra.omf.java.SerialSchema;
import com.alvitra.omf.java.SerialSupport;
import com.alvitra.omf.mf.admin.ObjectMediationAliasManager;
import com.alvitra.omf.serializer.AbstractSerializerFactory;
import com.alvitra.repository.types.SemanticType;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * base class for factories which generate Java serialization support
 */
public abstract class AbstractJSerializerFactory
  extends AbstractSerializerFactory {
  
  // {@code classes} field of {@code java.lang.ClassLoader},
  // read in {@code getClasses()}
  @SuppressWarnings("rawtypes")
  private static final VarHandle CLASSES_FIELD;
  static {
    // The handle is resolved once per class load; a failure here makes the whole class unusable,
    // since the error escapes static initialization.
    try {
      // privateLookupIn needs the java.base module to open java.lang to this module, otherwise the
      // lookup throws and the class fails to load.
      CLASSES_FIELD = MethodHandles.privateLookupIn(
          ClassLoader.class, MethodHandles.lookup()).findVarHandle(
          ClassLoader.class, "classes",  ArrayList.class);
    } catch (Exception e) {
      // Wrapping in a RuntimeException surfaces as ExceptionInInitializerError on first use of the
      // class.
      throw new RuntimeException("Initialization of JSerializerFactory failed.", e);
    }
  }

  protected AbstractJSerializerFactory(AbstractOMFManager omfManager,
      ObjectMediationAliasManager oma)
  {
    super(omfManager, oma);
  }

  /**
   * clears all the serialization support entries associated with a given 
   * class loader.
   * 
   * @param loader the class loader being removed
   * @param reloadingTypes optional reloading semantic types
   */
  protected abstract void removeClassLoader(FabricClassLoader loader,
      List<SemanticType> reloadingTypes);
  
  /**
   * adds a system serialization support to the repository.
   *
   * @param clazz the class
   * @param ss the serialization support
   */
  protected abstract void addSystemSerialSupport(Class clazz, SerialSupport ss)
      throws FactoryManagerException;
  
  /**
   * adds a serial schema.
   *
   * @param className the name of the serial schema.
   * @param version the version of the serial schema.
   * @param serialSchema the serial schema to add
   */
  protected void addSerialSchema(String className, long version, SerialSchema serialSchema)
  {
    // All schema operations are no-ops when no manager was supplied.
    if (omfManager != null) {
      omfManager.addSerialSchema(className, version, serialSchema);
    }
  }
  
  /**
   * returns a Serial Schema
   *
   * @param className the name of the Serial Schema
   * @param verNo the version of the Serial Schema
   * @return the Serial Schema, if found; null, otherwise
   */
  protected SerialSchema getSerialSchema(String className, long verNo)
  {
    // Stays null when there is no manager, so callers see the same result as a missing schema.
    SerialSchema serialSchema = null;
      
    if (omfManager != null) {
      serialSchema = omfManager.getSerialSchema(className, verNo);
    }
    
    return(serialSchema);
  }
  
  /**
   * deletes all Serial Schemas.
   * USE WITH CAUTION.
   */
  protected void clearSerialSchemas()
  {
    if (omfManager != null) {
      omfManager.clearSerialSchemas();
    }
  }
  
  /**
   * returns the old loaders counters
   */
  protected abstract Map<String,Integer> getOldLoaderCount();
  
  /**
   * returns the old serial support counters
   */
  protected abstract Map<String,Integer> getOldSerialSupportCount();
  
  /**
   * returns the old versions for a given class loader
   */
  protected abstract List<Long> getOldLoaderVersions(String name);
  
  /**
   * returns the old serial support versions for a given name
   */
  protected abstract List<Long> getOldSerialSupportVersions(String name);
  
  /**
   * return the classes defined by a given class loader (read via reflection)
   */
  @SuppressWarnings("unchecked")
  protected List<Class> getClasses(ClassLoader loader) {
    // Returns the loader's live internal list, not a copy; iterating it while the loader defines
    // classes can fail, so callers should copy or synchronize on the loader.
    List<Class> retval = (ArrayList<Class>)CLASSES_FIELD.get(loader);
    return retval;
  }

}
