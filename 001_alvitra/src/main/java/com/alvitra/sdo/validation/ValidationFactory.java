/*
 * Finds the validator class paired with a Java class or semantic type, and either reports whether
 * it exists or creates an instance of it. Every String and SemanticType entry point goes through
 * the semantic type resolver, and the resolved Class then drives the Class-based methods. Those
 * methods derive the validator class name with SdoUtils.getValidatorClassName and load it through
 * the resolver's own class loader. Lookup failures never propagate: they become false or null, and
 * load errors are logged at debug level.
 */
package com.alvitra.sdo.validation;

import com.alvitra.Trace;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.lib.utils.SemanticTypeResolver;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.mf.operation.edl.SdoUtils;
import com.alvitra.sdo.mf.admin.SemanticTypeCache;

/**
 * Provides utility methods for looking up validator classes for class or semantic type,
 * either checking if existence of validator class for given class or type
 * or looking up validator instance.
 *
 */

public class ValidationFactory {

    /**
     * Shared by every lookup: it maps semantic type names to classes and also supplies the class
     * loader that validator classes are loaded from.
     */
    private SemanticTypeResolver semanticTypeResolver;

    public ValidationFactory() {
        semanticTypeResolver = new SemanticTypeResolver();
    }

    /**
     * Builds a resolver over the given class loader and semantic type cache, so validator classes
     * load through that loader.
     */
    public ValidationFactory(ClassLoader loader, SemanticTypeCache cache) {
        semanticTypeResolver = new SemanticTypeResolver(loader, cache);
    }

    public ValidationFactory(SemanticTypeResolver semanticTypeResolver) {
        this.semanticTypeResolver = semanticTypeResolver;
    }

    /**
     * A name the resolver cannot map to a class gives false rather than an exception.
     */
    public boolean existsValidatorForType(String semanticType) {
        Class<?> clazz;
        try {
            clazz = semanticTypeResolver.resolveSemanticType(semanticType);
            return existsValidatorForClass(clazz);
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Goes through existsValidatorForClass(String), which resolves the class name as a semantic
     * type name instead of loading it directly.
     */
    public boolean existsValidatorForType(SemanticType semanticType) {
        return existsValidatorForClass(semanticType.getClassName());
    }

    /**
     * Delegates to existsValidatorForType(String), so the class name is resolved through the
     * semantic type resolver.
     */
    public boolean existsValidatorForClass(String className) {
        return existsValidatorForType(className);
    }

    /**
     * True only when the derived validator class loads and is assignable to Validator; a null load
     * result, a class that does not implement Validator, or any load exception all give false.
     */
    public boolean existsValidatorForClass(Class<?> clazz) {
        String validatorClassName = SdoUtils.getValidatorClassName(clazz.getName());
        try {
            Class<?> validatorClass = ClassUtils.loadClass(validatorClassName, semanticTypeResolver.getClassLoader());
            if (validatorClass != null) {
                return Validator.class.isAssignableFrom(validatorClass);
            }
        } catch (Exception exception) {
            // Logged at debug level only, so a type without a validator produces no visible error.
            Trace.logDebug(this, "Failed to load validator class '" + validatorClassName + "' for class '" + clazz.getName() + "', cause: " + exception);
        }
        return false;
    }

    /**
     * An unresolvable semantic type name gives null instead of throwing.
     */
    public Validator lookupValidatorForType(String semanticType) {
        Class<?> clazz;
        try {
            clazz = semanticTypeResolver.resolveSemanticType(semanticType);
            return lookupValidatorForClass(clazz);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public Validator lookupValidatorForType(SemanticType semanticType) {
        return lookupValidatorForClass(semanticType.getClassName());
    }

    /**
     * Same routing as existsValidatorForClass(String): the class name is resolved as a semantic
     * type name first.
     */
    public Validator lookupValidatorForClass(String className) {
        return lookupValidatorForType(className);
    }

    /**
     * Creates a new validator instance on every call rather than caching one.
     */
    public Validator lookupValidatorForClass(Class<?> clazz) {
        String validatorClassName = SdoUtils.getValidatorClassName(clazz.getName());
        try {
            Class<?> validatorClass = ClassUtils.loadClass(validatorClassName, semanticTypeResolver.getClassLoader());
            if (validatorClass != null && Validator.class.isAssignableFrom(validatorClass)) {
                // Needs an accessible no-argument constructor; any exception raised by
                // instantiation falls into the catch below, and the method returns null.
                return (Validator)validatorClass.newInstance();
            }
        } catch (Exception exception) {
            Trace.logDebug(this, "Failed to load validator class '" + validatorClassName + "' for class '" + clazz.getName() + "', cause: " + exception);
        }
        return null;
    }
}
