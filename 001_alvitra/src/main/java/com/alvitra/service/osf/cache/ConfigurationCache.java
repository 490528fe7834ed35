package com.alvitra.service.osf.cache;

import com.alvitra.lib.loader.PackageLoaderRegistry;
import com.alvitra.omf.xml.XSerializerFactory;
import com.alvitra.repository.cache.IllegalStateException;
import com.alvitra.repository.cache.TFCache;
import com.alvitra.repository.cache.TFCacheException;
import com.alvitra.sdo.sys.SysId;

/**
 * Defines the cache specification for storing configuration objects through TFS.
 */
public class ConfigurationCache extends TFCache {

    /**
     * Configuration cache immutable parameterized constructor.
     *
     * @param dir
     *          Base directory path of configuration cache
     *
     * @param packageLoaderRegistry
     *          Deployed classes and packages registry.
     *
     * @param classFactory
     *          Serializer factory used by the cache.
     */
    protected ConfigurationCache(String dir, PackageLoaderRegistry packageLoaderRegistry, XSerializerFactory classFactory) {
        // Protected, so instances come only from subclasses or this package. All state belongs to
        // TFCache.
        super(dir, packageLoaderRegistry, classFactory);
    }

    /**
     * Opens a TFSC cache and creates all necessary files, attaches it to the specified filesystem handle and
     * configures the filesystem classpath prefix. This method sets the cache in a defined state as a prepratory
     * condition to a completely functional cache that is capable of runtime operations.
     *
     * @param sysId
     *          UUID of the parent filesystem.
     *
     * @param force
     *          A value of <code>true</code> will force the open cache creation regardless of any existing corruption
     *          or partial data structures.
     *
     * @param isUseUnknownUserForCorruptedOwnersTable
     *         Determines whether Unknown or Administrator will be used as the default owner when no owner table available or corrupted.
     *
     * @throws TFCacheException
     *          Incompatibility with existing filesystems or undetermined access to underlying filesystem resources.
     *          Please check the configuration data, access permissions and classpath parameters.
     */
    public synchronized void open(SysId sysId, boolean force, final boolean isUseUnknownUserForCorruptedOwnersTable) throws TFCacheException, IllegalStateException {
        // Lifecycle calls are synchronized on this cache, so open, init, close and destroy never
        // overlap on one instance. The order is open, then init, before runtime use.
        super.open(sysId, force, isUseUnknownUserForCorruptedOwnersTable);
    }

    /**
     * Initializes the underlying data structures of the cache.
     *
     * @throws TFCacheException
     *          Internal cache structures could not be initialized.
     *
     */
    public synchronized void init() throws TFCacheException, IllegalStateException {
       // Runs after open has put the cache into a defined state. Whether it fails when called out
       // of order is decided by TFCache.
       super.init();
    }

    /**
     * Closes down the TFSC cache handlers and metadata components while setting the cache in a state of suspension
     * until it is re-opened or re-initialized.
     *
     * @throws IllegalStateException
     *          The configuration cache could not be cleanly closed.
     *
     */
    public synchronized void close() throws  IllegalStateException {
        // Leaves the cache suspended. It can later be opened or initialized again, which destroy
        // does not allow.
        super.close();
    }

    /**
     * Destroys the TFSC Cache files and directory hierarchy. The cache object is no longer usable after a method
     * close() is called.
     *
     * @throws TFCacheException
     *          Security exceptions prevented cache data structures from being completely cleaned up. Data may still
     *          remain in cache files.
     *
     * @throws IllegalStateException
     *          Cache was not in a state capable of performing this operation.
     */
    public synchronized void destroy() throws TFCacheException, IllegalStateException {
        // Removes the files on disk. After this the instance is not usable.
        super.destroy();
    }
}
