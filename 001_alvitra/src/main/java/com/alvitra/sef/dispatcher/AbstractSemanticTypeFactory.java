/*
 * Defines the shared checks for adding and removing semantic types, with every lookup going
 * through the context's semantic type cache. The public single-purpose methods delegate either to
 * that cache or to overloads that take an extra boolean, always passing false. checkOnAdd is meant
 * to run before a type is stored, and it marks the type verified once its checks pass.
 * checkOnRemove looks the type up and returns it for removal, and its force and noCheck flags
 * relax the checks in different ways.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.repository.types.AbstractSemanticFactory;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.sdo.ErrorMessages;
import com.alvitra.sdo.StructuredDataObject;
import com.alvitra.sdo.mf.admin.SemanticTypeFactory;
import com.alvitra.sdo.mf.admin.SemanticTypeFactoryException;

/**
 * Semantic type factory abstraction.
 */
abstract class AbstractSemanticTypeFactory extends AbstractFabricContextFactory implements SemanticTypeFactory {

  /* (non-Javadoc)
   * @see com.alvitra.sdo.mf.admin.SemanticTypeFactory#removeSemanticType(java.lang.String)
   */
  public void removeSemanticType(String typeName) throws SemanticTypeFactoryException {
    // Delegates with the flag set to false, so the caller gets the non-forced behaviour.
    removeSemanticType(typeName, false);
  }

  /* (non-Javadoc)
   * @see com.alvitra.sdo.mf.admin.SemanticTypeFactory#existsSemanticType(java.lang.String)
   */
  public boolean existsSemanticType(String typeName) {
    return context.getSemanticTypeCache().existsSemanticType(typeName);
  }

  /* (non-Javadoc)
   * @see com.alvitra.sdo.mf.admin.SemanticTypeFactory#existsSemanticClass(java.lang.Class)
   */
  public boolean existsSemanticClass(Class typeClass) {
    return context.getSemanticTypeCache().existsSemanticClass(typeClass);
  }

  /* (non-Javadoc)
   * @see com.alvitra.sdo.mf.admin.SemanticTypeFactory#existsSemanticClass(java.lang.String)
   */
  public boolean existsSemanticClass(String className) {
    return context.getSemanticTypeCache().existsSemanticClass(className);
  }

  /* (non-Javadoc)
   * @see com.alvitra.sdo.mf.admin.SemanticTypeFactory#createSemanticType(java.lang.Class)
   */
  public SemanticType createSemanticType(Class typeClass) {
    return createSemanticType(typeClass, false);
  }

  /* (non-Javadoc)
   * @see com.alvitra.sdo.mf.admin.SemanticTypeFactory#createSemanticType(java.lang.String, java.lang.String)
   */
  public SemanticType createSemanticType(String typeName, String className) {
    return createSemanticType(typeName, className, false);
  }

  /* (non-Javadoc)
   * @see com.alvitra.sdo.mf.admin.SemanticTypeFactory#createSemanticType(java.lang.String, java.lang.Class)
   */
  public SemanticType createSemanticType(String typeName, Class typeClass) {
    return createSemanticType(typeName, typeClass, false);
  }

  /* (non-Javadoc)
   * @see com.alvitra.sdo.mf.admin.SemanticTypeFactory#createSemanticType(java.lang.String, com.alvitra.sdo.StructuredDataObject)
   */
  public SemanticType createSemanticType(String typeName, StructuredDataObject object) {
    return createSemanticType(typeName, object, false);
  }

  /* Protected */

  protected static void setValid(SemanticType semanticType, boolean isValid) {
    AbstractSemanticFactory.setValid(semanticType, isValid);
  }

  /* Local */

  /**
   * Validates a semantic type before it is added; the class
   * lookup is skipped when forced.
   */
  void checkOnAdd(SemanticType type, boolean force) throws SemanticTypeFactoryException {

    // Name clashes are checked first, so a type whose name is already taken is reported before its
    // class or ancestor is looked at.
    if (existsSemanticType(type.getTypeName()))
      throwTypeAlreadyExists(type.getTypeName());

    // A class already bound to another semantic type is also a conflict, and the error names the
    // cached type that owns that class.
    if (existsSemanticClass(type.getClassName()))
      throwTypeAlreadyExists(context.getSemanticTypeCache().resolveSemanticClass(
                             type.getClassName()), type.getClassName());

    // An empty ancestor gives error 5005 whether or not force is set.
    if (StringUtils.isEmpty(type.getAncestorType())) {
      throwFactoryException(5005,
                            "Ancestor is not set for semantic type [" + type.getTypeName() + "].");
    }

    // Force only skips the class-loading probe, so a forced add still fails on duplicates and on a
    // missing ancestor.
    if (!force) {
      try {
        // Loading goes through the context's system class loader chain, so the class must be
        // visible there.
        ClassUtils.loadClass(type.getClassName(), context.getSystemClassLoaderChain());
      }
      catch (ClassNotFoundException exception) {
        throwFactoryException(5016,
                              "Semantic class '" + type.getClassName() + "' not found.");
      }
      catch (NoClassDefFoundError exception) {
        // NoClassDefFoundError means the class was located but could not be defined, for example
        // when one of its own dependencies is absent, and it gets the same 5016 error as a class
        // that is not found.
        throwFactoryException(5016,
                              "Semantic class '" + type.getClassName() + "' not found.");
      }
    }

    // This is reached only when none of the checks above raised an error.
    setVerified(type);
  }

  /**
   * Returns the cached type to be removed, or null when force is set and no such type exists.
   */
  SemanticType checkOnRemove(String typeName, boolean force, boolean noCheck)
    throws SemanticTypeFactoryException {

    SemanticType type = context.getSemanticTypeCache().lookupSemanticType(typeName);

    // With force set, a missing type is not an error, and the null return tells the caller there
    // is nothing to remove.
    if (type == null && force)
      return null;

    // Without force, a null type is passed to checkTypeExistence, which handles the not-found case
    // before any dereference below.
    checkTypeExistence(typeName, type);

    if (!noCheck) {

      // The system-type guard is skipped only by noCheck, so force=true with noCheck=false on a
      // system type still gives error 5017.
      if (type.isSystem())
        throwFactoryException(5017,
          ErrorMessages.format("System semantic type [%1$s] cannot be removed.", typeName));

      // Force bypasses only the dependency check, giving error 5018 when it is not set.
      if (!force && hasDependencies(type))
        throwFactoryException(5018,
          ErrorMessages.format("Semantic type [%1$s] has dependencies and cannot be removed.", typeName));
    }

    return type;
  }
}
