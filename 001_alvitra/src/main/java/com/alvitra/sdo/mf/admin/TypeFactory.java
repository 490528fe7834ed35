/*
 * Static facade over the fabric context's semantic type services: each call first runs
 * checkContext, then forwards to the context's semantic type factory or, for resolution, its
 * semantic type cache. Adds and removes hold the TypeFactory class lock, so registry changes made
 * through this facade run one at a time, while existence checks and resolution run unlocked. The
 * convenience overloads fill in defaults, such as force=false for removal.
 */
package com.alvitra.sdo.mf.admin;

import com.alvitra.repository.types.SemanticType;
import com.alvitra.sdo.StructuredDataObject;
import com.alvitra.sef.dispatcher.AbstractFabricContextFactory;

/**
 * Defines services available for datagram metadata sub-management.  This includes
 * lookup, validation, and data flow features.
 *
 * @see SemanticTypeFactory
 *
 */
public class TypeFactory
  extends AbstractFabricContextFactory
{
    public static void addSemanticType(SemanticType type)
      throws SemanticTypeFactoryException
    {
        // The context check sits inside the lock too, so the check and the update form one step
        // relative to other callers of these mutators.
        synchronized(TypeFactory.class)
        {
            checkContext();
            context.getSemanticTypeFactory().addSemanticType(type);
        }
    }

    public static void removeSemanticType(String type)
      throws SemanticTypeFactoryException
    {
        // Passing false leaves the factory's removal restrictions in place.
        removeSemanticType(type, false);
    }

    public static void removeSemanticType(String type, boolean force)
      throws SemanticTypeFactoryException
    {
        synchronized(TypeFactory.class)
        {
            checkContext();
            context.getSemanticTypeFactory().removeSemanticType(type, force);
        }
    }

    public static boolean existsSemanticType(String type)
    {
        checkContext();
        return context.getSemanticTypeFactory().existsSemanticType(type);
    }

    public static boolean existsSemanticClass(Class type)
    {
        checkContext();
        return context.getSemanticTypeFactory().existsSemanticClass(type);
    }

    public static boolean existsSemanticClass(String type)
    {
        checkContext();
        return context.getSemanticTypeFactory().existsSemanticClass(type);
    }

    public static String resolveSemanticType(Class type)
    {
        checkContext();
        return context.getSemanticTypeCache().resolveSemanticClass(type);
    }

    public static String resolveSemanticType(String type)
    {
        checkContext();
        // Passes the string to the cache's class-name resolver, matching the Class overload above.
        return context.getSemanticTypeCache().resolveSemanticClass(type);
    }

    public static SemanticType createSemanticType(Class type)
    {
        checkContext();
        // Each createSemanticType overload delegates to a sibling that takes a trailing false
        // flag.
        return createSemanticType(type, false);
    }

    public static SemanticType createSemanticType(String name, String beanClassName)
    {
        checkContext();
        return createSemanticType(name, beanClassName, false);
    }

    public static SemanticType createSemanticType(String name, Class type)
    {
        checkContext();
        return createSemanticType(name, type, false);
    }

    public static SemanticType createSemanticType(String name, StructuredDataObject type)
    {
        checkContext();
        return createSemanticType(name, type, false);
    }

    /**
     * Looks up presence of dependencies on this type.
     *
     * @param type  semantic type instance
     */
    public boolean hasDependencies(SemanticType type)
    {
        checkContext();
        return context.getSemanticTypeFactory().hasDependencies(type);
    }

}
