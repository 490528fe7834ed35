/*
 * Builds a registry whose system class loader chain starts at a named extension loader,
 * SYS$ExtClassLoader, created over the unwrapped system loader when the registry is constructed.
 * Extension archives are attached to and detached from that loader at run time, each as its own
 * child loader holding one URL. Class loading goes through a cache of class name to defining
 * child, then the children, then the parent, under a read lock, while adding and removing archives
 * take the write lock. Archive searches by class name walk the repository's extension or library
 * archive lists and test each archive URL.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.lib.loader.ClassLoaderReference;
import com.alvitra.lib.loader.FabricClassLoader;
import com.alvitra.lib.utils.ArchiveException;
import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.repository.cache.TFCacheException;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.pkg.PackageManifestException;
import com.alvitra.sef.utils.SemanticUtils;
import com.alvitra.sef.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.BiFunction;

/**
 * Runtime implementation for loader registry that integrates Runtime classloading functionality
 * with TForge class annotations, semantic type library and extensions archive classes.
 */
public class RuntimeLoaderRegistryImpl extends LoaderRegistry {
    /**
     * Used by the extension loader for semantic type lookups and, through its repositoryAccessor,
     * to list archives and resolve their URLs.
     */
    private RuntimeContext context;
    
    /**
     * Creates a runtime loader registry instance and registers the extension class loader.
     * 
     * @param context
     * @param sysLoader
     * @throws PackageManifestException
     */
    public RuntimeLoaderRegistryImpl(RuntimeContext context, ClassLoader sysLoader) throws PackageManifestException {
        super("Runtime.Context", sysLoader, true);
        this.context = context;
        // Runs after context is assigned, so the extension loader always sees a registry with its
        // context in place.
        registerExtClassLoader();
    }
    
    private void registerExtClassLoader() throws PackageManifestException {
        // The unwrapped loader becomes both the parent of the extension loader and the real loader
        // passed with it to addClassLoader.
        ClassLoader realClassLoader = ClassLoaderReference.getRealClassLoader(systemClassLoader);
        try {
            FabricClassLoader urlClassLoader =  new ExtFabricClassLoader(realClassLoader, this);
            addClassLoader("SYS$ExtClassLoader", urlClassLoader, realClassLoader, true);
            setSystemClassLoaderChain(urlClassLoader);
        } catch (Exception ex) {
            // Any failure while building or registering the loader aborts the constructor with
            // this exception.
            throw new PackageManifestException("Registering of system class loader 'SYS$ExtClassLoader' failed.", ex);
        }
    }
    
    /**
     * Returns the semantic types related to the new archive's URL; throws when no loader is
     * registered under the extension name.
     */
    List<SemanticType> addToExtClassLoader(String archiveName, URL url) throws Exception { 
        ClassLoader loader = lookupClassLoader("SYS$ExtClassLoader");
        if (loader != null) {
            return ((ExtFabricClassLoader)loader).addArchive(archiveName, url);
        } else {
            throw new UtilitiesException("Class loader 'SYS$ExtClassLoader' is not registered.");
        }
    }
    
    /**
     * Returns the semantic types that depended on the removed archive, or throws when the
     * extension loader is not registered.
     */
    List<SemanticType> removeFromExtClassLoader(String archiveName, boolean ignoreDependencies) throws Exception { 
        ClassLoader loader = lookupClassLoader("SYS$ExtClassLoader");
        if (loader != null) {
            return ((ExtFabricClassLoader)loader).removeArchive(archiveName, ignoreDependencies);
        } else {
            throw new UtilitiesException("Class loader 'SYS$ExtClassLoader' is not registered.");
        }
    }
    
    /**
     * Holds no URLs of its own; each extension archive becomes a child loader keyed by archive
     * name, and classes and resources are looked up in the children before the parent.
     */
    private static class ExtFabricClassLoader extends FabricClassLoader {
       
        private RuntimeLoaderRegistryImpl registry;
        
        ExtFabricClassLoader(ClassLoader realParent, RuntimeLoaderRegistryImpl registry) throws Exception {
            super("SYS$ExtClassLoader", new URL[0], realParent);
            this.registry = registry;
        }

        /**
         * The write lock waits for in-flight loadClass calls and blocks new ones while the map
         * changes; a duplicate name throws and leaves the existing child untouched.
         */
        List<SemanticType> addArchive(String archiveName, URL url) throws Exception { 
            archivesLock.writeLock().lock();
            try {
                if (!loaders.containsKey(archiveName)) {
                    // The child's parent is this loader, so a child that delegates upward comes
                    // back through loadClass or get here.
                    FabricClassLoader loader = new ChildExtFabricClassLoader(archiveName, new URL[] {url}, this);
                    loaders.put(archiveName, loader);
                    return SemanticUtils.getRelatedSemanticTypes(Arrays.asList(loader.getURLs()), registry.context);
                } else {
                    throw new UtilitiesException("Archive '" + archiveName + "' already exists in class loader " +
                            "'SYS$ExtClassLoader' .");
                }
            } finally {
                archivesLock.writeLock().unlock();
            }
        }

        List<SemanticType> removeArchive(String archiveName, boolean ignoreDependencies) throws Exception { 
            FabricClassLoader relatedLoader = null;
            List<SemanticType> relatedTypes = null;
            archivesLock.writeLock().lock();
            try {
                // A missing archive throws UtilitiesException; an archive with related semantic
                // types throws TFCacheException unless ignoreDependencies is set.
                relatedLoader = loaders.get(archiveName);
                if (relatedLoader != null) {
                    relatedTypes = SemanticUtils.getRelatedSemanticTypes(Arrays.asList(relatedLoader.getURLs()), registry.context);
                    if (relatedTypes.isEmpty() || ignoreDependencies) {
                        loaders.remove(archiveName);
                        // Drops every cached class name that points at the removed child, so
                        // doLoadClass never routes a later load to it.
                        Iterator<Map.Entry<String, FabricClassLoader>> iter = cachedClasses.entrySet().iterator();
                        while(iter.hasNext()) {
                            Map.Entry<String, FabricClassLoader> entry = iter.next();
                            if (entry.getValue() == relatedLoader) iter.remove();
                        }
                    } else {
                        throw new TFCacheException("Extension archive '" + archiveName + "' has dependencies and cannot be removed.");
                    }
                } else {
                    throw new UtilitiesException("Archive '" + archiveName + "' does not exist in class loader " +
                            "'SYS$ExtClassLoader'.");
                }
            } finally {
                archivesLock.writeLock().unlock();
            }
            // Called after the write lock is released, passing the removed child and the related
            // types computed under the lock.
            registry.onRemoveFabricClassLoader(relatedLoader, relatedTypes);
            return relatedTypes;
        }
        
        /**
         * Ids of threads currently searching the children; a thread found here is sent straight to
         * the parent.
         */
        private final Set<Long> loadingInProgressMap = Collections.synchronizedSet(new HashSet<>());
        
        @Override
        public Class loadClass(String name, boolean resolve) 
        throws ClassNotFoundException {
            // The read lock lets many threads load at once but excludes addArchive and
            // removeArchive for the whole load.
            archivesLock.readLock().lock();
            try {
                Class result = null;
                if (isLoadingAllowed()) {
                    try {
                        result = doLoadClass(name, resolve);
                        if (result != null) return result;
                    } finally {
                        // allow further loading through child loaders by this thread
                        loadingInProgressMap.remove(Thread.currentThread().getId());
                    }
                }
                // Reached when there are no children, the thread is already searching them, or no
                // child found the class; resolve is not passed on.
                return getParent().loadClass(name);
            } finally {
                archivesLock.readLock().unlock();
            }
         }
        
        /**
         * Marks the current thread as loading through the child loaders. Prevents the same thread
         * from re-entering loading through the child loaders while a load is in progress.
         * @return true if loading is permitted
         */
        private synchronized boolean isLoadingAllowed() {
            if (loaders.isEmpty())
                return false;
            if (!loadingInProgressMap.contains(Thread.currentThread().getId())) {
                loadingInProgressMap.add(Thread.currentThread().getId());
                return true;
            } else {
                return false;
            }
        }

        /**
         * Tries the cached defining child first, then each child in turn; ClassNotFoundException
         * from any child is swallowed and null is returned when nothing matches.
         */
        private Class doLoadClass(String name, boolean resolve) {
            Class result = null;
            FabricClassLoader preferred = cachedClasses.get(name);
            if (preferred != null) {
                try {
                    result = preferred.loadClass(name, resolve);
                } catch (ClassNotFoundException e) {}
            }
            if (result == null) {
                // ConcurrentHashMap has no fixed iteration order, so when two archives hold the
                // same class the first child to define it is kept stable through the cache.
                for (FabricClassLoader loader : loaders.values()) {
                    try {
                        result = loader.loadClass(name, resolve);
                        if (result != null) {
                            // A class that a child only obtained from its parent has a different
                            // defining loader and is returned without being cached.
                            if (result.getClassLoader() == loader) { // means, actually loaded 
                                cachedClasses.put(name, loader);
                            }
                            return result;
                        }
                    } catch (ClassNotFoundException e) {}
                }
            }
            return result;
        }
        
        /**
         * The union of every child's URLs, which is empty when no archive is attached.
         */
        @Override
        public URL[] getURLs() {
            List<URL> result = new ArrayList<>();
            for (FabricClassLoader loader : loaders.values()) {
                result.addAll(Arrays.asList(loader.getURLs()));
            }
            return result.toArray(new URL[0]);
        }
        
        /**
         * Archive name to its child loader.
         */
        private final Map<String, FabricClassLoader> loaders = new ConcurrentHashMap<>();
        
        /**
         * Class name to the child that defined it; entries are added by doLoadClass and removed
         * with their archive.
         */
        private final Map<String, FabricClassLoader> cachedClasses = new ConcurrentHashMap<>();
        
        private final ReadWriteLock archivesLock = new ReentrantReadWriteLock();

        static {
            // Lets the JVM lock loads of different class names separately on instances of this
            // class.
            ClassLoader.registerAsParallelCapable();
        }
        
        /**
         * operationInProgress is one flag for all threads, so the whole child search runs under
         * operationMutex and a nested call from a child delegating here returns null at once.
         */
        private <Result> Result doGet(String name, BiFunction<ClassLoader, String, Result> getter) {
            synchronized (operationMutex) {
                if (operationInProgress || loaders.isEmpty()) {
                    return null;
                }
                operationInProgress = true;
                try {
                    Result result = findInChildLoaders(name, getter);
                    if (result != null) {
                        return result;
                    }
                } finally {
                    operationInProgress = false;
                }
            }
            return null;
        }

        /**
         * Returns the first non-null answer in the map's iteration order, or null if every child
         * returns null.
         */
        private <Result> Result findInChildLoaders(String name, BiFunction<ClassLoader, String, Result> getter) {
            return loaders.values().stream()
                    .map(childLoader -> getter.apply(childLoader, name))
                    .filter(Objects::nonNull)
                    .findFirst().orElse(null);
        }

        @Override
        public URL getResource(String name) {
            return get(name, (childLoader, n) -> childLoader.getResource(name));
        }

        @Override
        public InputStream getResourceAsStream(String name) {
            return get(name, (childLoader, n) -> childLoader.getResourceAsStream(name));
        }

        /**
         * The getter cannot throw a checked exception, so a child's IOException travels wrapped in
         * a RuntimeException and is unwrapped and rethrown here.
         */
        @Override
        public Enumeration<URL> getResources(String name) throws IOException {
            try {
                return get(name, (childLoader, n) -> {
                    try {
                        return childLoader.getResources(name);
                    } catch (IOException ioException) {
                        throw new RuntimeException(ioException);
                    }
                });
            } catch (RuntimeException e) {
                if (e.getCause() instanceof IOException) {
                    throw (IOException) e.getCause();
                } else {
                    throw e;
                }
            }
        }

        /**
         * Falls back to the parent whenever the children yield null, including when none are
         * attached or a search is already running.
         */
        private <Result> Result get(String name, BiFunction<ClassLoader, String, Result> getter) {
            Result result = doGet(name, getter);
            return result != null ? result : getter.apply(getParent(), name);
        }

        private boolean operationInProgress = false;

        private final Object operationMutex = new Object();
    }
    
    /**
     * Returns the parent from getClassLoadingLock for every class name, so any superclass code
     * that locks on it uses one monitor shared by all children of the same extension loader.
     */
    private static class ChildExtFabricClassLoader extends FabricClassLoader {

        static {
            ClassLoader.registerAsParallelCapable();
        }

        ChildExtFabricClassLoader(String name, URL[] urls, ClassLoader parent) throws Exception {
            super(name, urls, parent);
        }

        @Override
        protected Object getClassLoadingLock(String className) {
            return getParent();
        }
    }
    
    /**
     * Returns a new ComponentLoaderRegistry built from the key and this registry's system loader;
     * it is not stored here.
     */
    synchronized LoaderRegistry addComponentRegistry(String key) {
       return new ComponentLoaderRegistry(key, systemClassLoader);
    }
    /**
     * For Runtime context looks in 2 archives groups:
     * extension and library archives and if is not found in both, returns empty list.
     */
    @Override
    public List<String> listArchivesByClass(String className) throws ArchiveException {
        // Extension archive names come first, then library names with nothing skipped; an empty
        // list means neither group holds the class.
        List<String> names = new ArrayList<>();
        names.addAll(listExtArchivesByClass(className));
        names.addAll(listLibArchivesByClass(className, null));
        return names;
    }
    
    /**
     * @param className
     * @return ArchiveType.EXTENSION
     * @throws ArchiveException
     */
    @Override
    public List<String> listExtArchivesByClass(String className) throws ArchiveException {
        // Searches every extension archive in the repository; no skip set applies.
        return doListArchivesByClass(className, null, 
                () -> context.repositoryAccessor.listExtensionArchives(),
                archiveName -> context.repositoryAccessor.getExtensionArchiveURL(archiveName));
    }
    
    
    /**
     * @param className
     * @param archivesToSkip if archive name contained in this collection, it will be skipped
     * @return ArchiveType.LIBRARY
     * @throws ArchiveException
     */
    @Override
    public List<String> listLibArchivesByClass(String className, Set<String> archivesToSkip) throws ArchiveException {
        // Searches the repository's library archives, leaving out names in archivesToSkip.
        return doListArchivesByClass(className, archivesToSkip, 
                () -> context.repositoryAccessor.listArchives(),
                archiveName -> context.repositoryAccessor.getArchiveURL(archiveName));
    }
    
    /**
     * A null archivesToSkip skips nothing; any Throwable from listing, URL lookup or the class
     * check is wrapped in one ArchiveException, so a partial result is never returned.
     */
    private List<String> doListArchivesByClass(String className, Set<String> archivesToSkip, 
            Utils.Supplier<List<String>> archiveListGetter, 
            Utils.Function<String, URL> urlGetter) throws ArchiveException  {
        try {
            List<String> names = new ArrayList<>();
            List<String> archiveNames = archiveListGetter.get();
            for (String name : archiveNames) {
                if (archivesToSkip != null && archivesToSkip.contains(name)) continue;
                URL archiveURL = urlGetter.apply(name);
                if (SemanticUtils.existsClassInArchive(className, archiveURL))
                    names.add(name);
            }
            return names;
        } catch (Throwable ex) {
            throw new ArchiveException("Operation with archives in Repository failed.", ex);
        }
    }
}
