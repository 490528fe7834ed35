/*
 * Base for the runtime cache that registers semantic types under an exclusive lock, leaving type
 * storage, cached-file access and IO timeout handling to subclasses. Class-loader and
 * extension-archive calls are forwarded to the runtime context and its package loader registry,
 * global variables come from the system globals factory, and versioning is delegated to the
 * package itself.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.repository.RepositoryException;
import com.alvitra.repository.cache.RuntimeCache;
import com.alvitra.repository.cache.TFCache;
import com.alvitra.repository.cache.TFCacheException;
import com.alvitra.repository.cli.RepositoryAccessorException;
import com.alvitra.repository.enums.CachedEntity;
import com.alvitra.repository.globals.GlobalVariableCollection;
import com.alvitra.repository.types.SemanticType;

import java.io.RandomAccessFile;
import java.net.URL;
import java.util.List;

/**
 * Abstract dispatcher.
 */
public abstract class AbstractTFCache extends AbstractRuntimeFactory implements RuntimeCache {
    //==================================================================================================================
    // Semantic types
    //==================================================================================================================
    void addSemanticTypes() throws Exception {
        // The lock is taken inside the try, so the finally block releases it on every path out of
        // the loop, including when getTypes throws.
        try {
            beginXLocked(null, 1000);
            for (SemanticType st : getTypes(true)) {
                // Each type is registered in its own try, so one failing type is logged as an
                // error and the loop moves on to the rest.
                try {
                    boolean addedb = addSemanticType(st);
                    Trace.logDebug(this, "Semantic type [" + st.getTypeName() + "] registered.");
                    // A true result from addSemanticType is reported as an invalidation warning,
                    // logged after the debug line that already called the type registered.
                    if (addedb)
                        Trace.logInfo(TFCache.class, "WARNING: Semantic type [" + st.getTypeName() + "] invalidated.");
                } catch(Exception ex) {
                    Trace.logException(this, ex, true);
                    Trace.logError(this, "Registering semantic type [" + st.getTypeName() + "] failed.");
                }
            }
        }
        finally {
            endXLocked();
        }
    }

    /**
     * Subclasses store the type; addSemanticTypes treats a true return as meaning the type was
     * invalidated.
     */
    protected abstract boolean addSemanticType(SemanticType st) throws Exception;

    //==================================================================================================================
    // Global variables
    //==================================================================================================================
    protected abstract RandomAccessFile getCachedFileWithoutLocks(String fileName, CachedEntity entity) throws TFCacheException;

    protected GlobalVariableCollection createGlobalVariables() {
        return GlobalVariableFactoryImpl.createSysGlobals();
    }

    //==================================================================================================================
    // Class loader
    //==================================================================================================================
    protected List<SemanticType> addToExtClassLoader(String jarFileName, URL jarUrl) throws Exception {
        // Relies on the context's package loader registry being a RuntimeLoaderRegistryImpl,
        // otherwise the cast fails; returns the semantic types the registry reports for the jar.
        return ((RuntimeLoaderRegistryImpl)getContext().getPackageLoaderRegistry()).addToExtClassLoader(jarFileName, jarUrl);
    }

    protected List<SemanticType> removeFromExtClassLoader(String jarFileName, boolean scrub) throws Exception {
        return ((RuntimeLoaderRegistryImpl)getContext().getPackageLoaderRegistry()).removeFromExtClassLoader(jarFileName, scrub);
    }

    protected void addExtArchive(String archiveName, byte[] content) throws RepositoryException, RepositoryAccessorException {
        getContext().addExtensionArchive(archiveName, content);
    }

    //==================================================================================================================
    // Caches
    //==================================================================================================================
    protected abstract long getIoTimeout();

    protected abstract void setIoTimeout(long timeout) throws TFCacheException;

    //==================================================================================================================
    // Misc
    //==================================================================================================================
    protected void nextVersion(com.alvitra.repository.pkg.Package pkg) {
        // The version counter lives on the package, and this method only gives subclasses a hook
        // to advance it.
        pkg.nextVersion();
    }
}
