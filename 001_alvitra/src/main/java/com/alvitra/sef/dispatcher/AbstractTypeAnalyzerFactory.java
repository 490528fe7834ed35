/*
 * Holds the type-graph strategy, class loader and semantic type cache used for type analysis, and
 * resets the cache and loader whenever a fabric context is set.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.lib.analyzer.SerializableFieldsOnlyStrategy;
import com.alvitra.lib.analyzer.TypeGraphCreationStrategy;
import com.alvitra.sdo.mf.admin.SemanticTypeCache;
import com.alvitra.sef.mf.admin.FabricContext;

/**
 * Fabric type analyzer factory base implementation.
 */
public abstract class AbstractTypeAnalyzerFactory {
    protected TypeGraphCreationStrategy strategy    = new SerializableFieldsOnlyStrategy();
    protected ClassLoader               classLoader;
    protected SemanticTypeCache          typeCache;

    //==================================================================================================================
    // Fabric context
    //==================================================================================================================
    void setFabricContext(FabricContext fc) {
        // A null context clears the cache, and the loader is cleared first so the fallback below
        // runs unless a branch supplies a loader.
        typeCache = fc != null ? fc.getSemanticTypeCache() : null;
        classLoader = null;
        if (fc == null) {
            // Without a context the current thread's context class loader is used, which may
            // itself be null.
            classLoader = Thread.currentThread().getContextClassLoader();
        } else if (fc.getSystemClassLoaderChain() != null) {
            try {
                classLoader = fc.getSystemClassLoaderChain();
            } catch (Exception _ex) {
                // OK, we fall back to other options
            }
        }
        // Final fallback: a null context loader, a missing chain or a chain lookup that threw all
        // end with the system class loader.
        if (classLoader == null)
            classLoader = ClassLoader.getSystemClassLoader();
    }

    //==================================================================================================================
    // Constructor
    //==================================================================================================================
    protected AbstractTypeAnalyzerFactory() {
        setFabricContext(null);
    }
}
