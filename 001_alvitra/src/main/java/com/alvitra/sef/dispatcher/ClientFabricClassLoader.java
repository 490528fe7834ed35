package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.lib.loader.FabricClassLoader;
import com.alvitra.lib.loader.net.AbstractURLHandler;
import com.alvitra.lib.loader.net.memory.MemoryJarURLHandler;
import com.alvitra.lib.utils.ArchiveException;
import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.sef.mf.admin.FabricContext;
import com.alvitra.sef.utils.SemanticUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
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
 * Class for managing component dynamic classes on dispatcher side.
 */
@SuppressWarnings("rawtypes")
public class ClientFabricClassLoader extends FabricClassLoader {
    private String protocolName;
    private FabricContext context;
    /**
     * Keyed by archive URL name (archive name plus a millisecond suffix), not by plain archive
     * name; this same map is handed to the memory jar URL handler, so URLs resolve against it.
     */
    private Map<String, byte[]> archives = new ConcurrentHashMap<>();
    /**
     * Maps plain archive name to the current URL name; the entry is replaced on every re-add, so
     * old URLs stop resolving once their content is removed.
     */
    private Map<String, String> archiveUrlNames = new ConcurrentHashMap<>();
    private Map<String, Long> archiveTimestamps = new ConcurrentHashMap<>();
    private final Map<String, FabricClassLoader> loaders = new ConcurrentHashMap<>();
    /**
     * Class name to the child loader that defined it; entries are purged when that loader's
     * archive is removed.
     */
    private final Map<String, FabricClassLoader> cachedClasses = new ConcurrentHashMap<>();
    private final ReadWriteLock archivesLock = new ReentrantReadWriteLock();

    /**
     * Creates a new ClientFabricClassLoader.
     *
     * @param name
     *            The name of the class loader
     * @param parent
     *            The parent class loader
     * @param protocolName
     *            The name of the protocol for in-memory archive handler
     * @param context
     *            Fabric deployment context
     */
    protected ClientFabricClassLoader(String name, ClassLoader parent, String protocolName, FabricContext context)
            throws Exception {
        super(name, new URL[0], parent);
        this.protocolName = protocolName;
        this.context = context;
        // The handler reads the live archives map, so entries put later become reachable through
        // protocolName URLs without re-registering.
        AbstractURLHandler.initHandlers(Collections.singletonList(new MemoryJarURLHandler(protocolName, archives)));
    }

    /**
     * Synchronously adds archive to the class loader. An archive with the same
     * name that has already been added is replaced.
     * 
     * @param archiveName
     *            Name of the archive
     * @param archiveContent
     *            Content of the archive
     * @param timestamp
     *            The logical date/time of the archive creation (-1 if not known)
     * @throws ArchiveException
     *             If archive cannot be added
     */
    public void addArchive(String archiveName, byte[] archiveContent, long timestamp) throws ArchiveException {
        doAddArchive(archiveName, archiveContent, timestamp);
    }

    /**
     * Synchronously adds several archives.
     * 
     * @param archives
     *            A map of archive name to archive content
     * @throws ArchiveException
     *             If archive cannot be added
     */
    public void addArchives(Map<String, byte[]> archives) throws ArchiveException {
        for (Map.Entry<String, byte[]> entry : archives.entrySet()) {
            doAddArchive(entry.getKey(), entry.getValue(), -1);
        }
    }

    /**
     * Returns code archive content by archive name.
     */
    public byte[] getArchive(String archiveName) {
        // Null both when the name is unknown and when the archive was never stored under a URL
        // name.
        String archiveUrlName = archiveUrlNames.get(archiveName);
        return archiveUrlName != null ? archives.get(archiveUrlName) : null;
    }

    /**
     * Checks the archive existence.
     */
    public boolean existsArchive(String archiveName) {
        // Timestamps are written before the loader is created, so this can report an archive whose
        // add then failed.
        return archiveTimestamps.containsKey(archiveName);
    }

    /**
     * Lists archive names.
     */
    public List<String> listArchives() {
        return new ArrayList<>(archiveTimestamps.keySet());
    }

    /**
     * Lists archives by the name of the class contained within.
     */
    public List<String> listArchivesByClass(String className) throws ArchiveException {
        List<String> result = new ArrayList<>();
        // Returns URL names (name plus ":" plus millis), not plain archive names, since it walks
        // the archives map.
        for (Map.Entry<String, byte[]> entry : archives.entrySet()) {
            if (SemanticUtils.isArchiveContainsClass(entry.getValue(), className)) {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    /**
     * Synchronously adds archive to the class loader. An archive with the same
     * name that has already been added is removed first.
     * 
     * @param archiveName
     *            Name of the archive
     * @param archiveContent
     *            Content of the archive
     * @param timestamp
     *            The logical date/time of the archive creation (-1 if not known)
     * @throws ArchiveException
     *             If archive cannot be added
     */
    protected synchronized void doAddArchive(String archiveName, byte[] archiveContent, long timestamp)
            throws ArchiveException {
        try {
            // removing existing archive
            String oldArchiveUrlName = archiveUrlNames.get(archiveName);
            if (oldArchiveUrlName != null) {
                removeArchive(archiveName);
                archives.remove(oldArchiveUrlName);
                archiveUrlNames.remove(archiveName);
            }
            // store new archive
            archiveTimestamps.put(archiveName, timestamp);
            // A fresh millisecond suffix gives each re-added archive a distinct URL, keeping the
            // replaced content out of any cached URL lookup.
            String archiveUrlName = getArchiveUrlName(archiveName);
            // The child loader is created before its bytes are put in the map; it only reads them
            // when a class or resource is first requested.
            addArchive(archiveName, new URL(protocolName + "://localhost/" + archiveUrlName), archiveContent);
            archives.put(archiveUrlName, archiveContent);
            archiveUrlNames.put(archiveName, archiveUrlName);

            Trace.logInfo(this, "Archive '" + archiveName + "' added.");
        } catch (Exception exception) {
            throw new ArchiveException("Adding archive '" + archiveName + "' failed.", exception);
        }
    }

    /**
     * Returns a copy of map of archive name to timestamp.
     */
    protected synchronized Map<String, Long> getArchiveTimestamps() {
        return new HashMap<>(archiveTimestamps);
    }

    private String getArchiveUrlName(String archiveName) {
        // Example: "core.jar" at 1000 ms becomes "core.jar:1000".
        return archiveName + ":" + System.currentTimeMillis();
    }

    private String extractArchiveName(String archiveUrlName) {
        // Cuts at the first colon, so an archive name that itself contains ':' is truncated.
        return archiveUrlName.substring(0, archiveUrlName.indexOf(":"));
    }

    /**
     * Adds archive to internal list and creates url classloader for it.
     * 
     * @param archiveName
     *            User friendly archive name
     * @param archiveUrl
     *            Internal archive name in URL format
     * @param archiveContent
     *            Archive content bytes
     */
    void addArchive(String archiveName, URL archiveUrl, byte[] archiveContent) throws Exception {
        archivesLock.writeLock().lock();
        try {
            // Callers must remove an existing archive first; doAddArchive does this under its own
            // monitor.
            if (loaders.containsKey(archiveName))
                throw new UtilitiesException(
                        "Archive '" + archiveName + "' already exists in class loader '" + getName() + "'.");

            // Each archive gets its own child loader with this loader as parent, so a class can
            // also resolve from its siblings through loadClass here.
            ChildClientClassLoader loader = new ChildClientClassLoader(archiveName, new URL[] { archiveUrl }, this,
                    archiveContent);

            loaders.put(archiveName, loader);
        } finally {
            archivesLock.writeLock().unlock();
        }
    }

    /**
     * Removes archive from internal list.
     *
     * @param jarName
     *            The name of the archive
     * @throws Exception
     */
    void removeArchive(String jarName) throws Exception {

        FabricClassLoader loader = null;
        List<SemanticType> relatedTypes = null;

        archivesLock.writeLock().lock();
        try {
            loader = loaders.get(jarName);

            if (loader == null)
                throw new UtilitiesException(
                        "Archive '" + jarName + "' does not exist in class loader '" + getName() + "'.");

            // get list of semantics types that are upgraded with archive being removed
            if (context != null)
                relatedTypes = SemanticUtils.getRelatedSemanticTypes(((ChildClientClassLoader) loader).archiveContent,
                        context);

            loaders.remove(jarName);

            // delete classes that were loaded using removed archive from cache
            Iterator<Map.Entry<String, FabricClassLoader>> iter = cachedClasses.entrySet().iterator();
            while (iter.hasNext()) {
                if (iter.next().getValue() == loader)
                    iter.remove();
            }
        } finally {
            archivesLock.writeLock().unlock();
        }

        // Notified outside the write lock to avoid holding it during registry callbacks.
        if (context != null) {
            ((LoaderRegistry) context.getClassLoaderRegistry()).onRemoveFabricClassLoader(loader, relatedTypes);
        }
    }

    /**
     * Thread ids currently inside doLoadClass; used to stop re-entrant loading on the same thread.
     */
    private final Set<Long> loadingInProgressMap = Collections.synchronizedSet(new HashSet<>());

    @Override
    public Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // The read lock lets many threads load at once while blocking archive add and remove.
        archivesLock.readLock().lock();
        try {

            // to avoid stack overflow crash we must not execute concurrent class loading
            // request from same thread (i.e. request originated from same thread that is
            // already performing class loading)
            if (isLoadingAllowed()) {
                try {
                    Class result = doLoadClass(name, resolve);
                    if (result != null)
                        return result;
                } finally {
                    // Removed even when isLoadingAllowed returned true and loading threw, so the
                    // thread is never left marked.
                    loadingInProgressMap.remove(Thread.currentThread().getId());
                }
            }
            // Reached when no archives are loaded, on re-entry from the same thread, or when no
            // child found the class.
            return getParent().loadClass(name);
        } finally {
            archivesLock.readLock().unlock();
        }
    }

    private synchronized boolean isLoadingAllowed() {
        // Check and add are done under the monitor, so the test-and-mark is atomic per thread.
        if (!loaders.isEmpty() && !loadingInProgressMap.contains(Thread.currentThread().getId())) {
            loadingInProgressMap.add(Thread.currentThread().getId());
            return true;
        } else {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private Class doLoadClass(String className, boolean resolve) {
        Class result = null;
        // try to use prev used loader first
        FabricClassLoader cachedLoader = cachedClasses.get(className);
        if (cachedLoader != null) {
            try {
                // A ClassNotFoundException here falls through to scanning all loaders.
                result = cachedLoader.loadClass(className, resolve);
            } catch (ClassNotFoundException exc) {
                // ignore
            }
        }

        if (result == null) {
            for (FabricClassLoader loader : loaders.values()) {
                try {
                    // Iteration order of the concurrent map is unspecified, so with duplicate
                    // classes the first match is arbitrary.
                    result = loader.loadClass(className, resolve);
                } catch (ClassNotFoundException exc) {
                    // ignore, trying next loader
                    continue;
                }

                if (result != null) {
                    // add loader to cache only when result was not found by parent's loader
                    if (result.getClassLoader() == loader)
                        cachedClasses.put(className, loader);

                    return result;
                }
            }
        }

        return result;
    }

    @Override
    public URL[] getURLs() {
        List<URL> urls = new ArrayList<>();
        loaders.values().forEach(l -> urls.addAll(Arrays.asList(l.getURLs())));
        return urls.toArray(new URL[0]);
    }

    @Override
    public URL getResource(String name) {
        // The second lambda argument is ignored; the captured name is used instead.
        return get(name, (loader, s) -> loader.getResource(name));
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        return get(name, (loader, s) -> loader.getResourceAsStream(name));
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        try {
            return get(name, (loader, s) -> {
                try {
                    return loader.getResources(name);
                } catch (IOException exception) {
                    // Wrapped because BiFunction cannot throw checked exceptions; it is unwrapped
                    // below.
                    throw new RuntimeException(exception);
                }
            });
        } catch (RuntimeException exception) {
            // Restores the original IOException; other runtime exceptions propagate as they are.
            if (exception.getCause() instanceof IOException)
                throw (IOException) exception.getCause();

            throw exception;
        }
    }

    /**
     * Finds class loader that successfully returns the requested resource. Looks
     * first among the parent's child class loaders, then delegate further to parent
     * class loader.
     */
    private <Result> Result get(String name, BiFunction<ClassLoader, String, Result> getter) {
        Result result = doGet(name, getter);
        // Falls back to the parent whenever no child returned a non-null result, including on
        // re-entry.
        return result != null ? result : getter.apply(getParent(), name);
    }

    /**
     * Guarded by operationMutex; one flag for all threads, so a concurrent lookup from another
     * thread also skips children while one is running.
     */
    private boolean operationInProgress = false;
    private final Object operationMutex = new Object();

    static {
        ClassLoader.registerAsParallelCapable();
    }

    /**
     * Delegates class or resource retrieval to own child class loaders.
     * `operationInProgress` flag is to prevent whole method execution in stack (e.g
     * via own class loading), because Java doesn't prohibit call
     * `ClassLoader.getResource` from `ClassLoader.loadClass`.
     */
    private <Result> Result doGet(String name, BiFunction<ClassLoader, String, Result> getter) {
        // Serialises all resource lookups through child loaders across threads.
        synchronized (operationMutex) {
            if (!operationInProgress && !loaders.isEmpty()) {

                operationInProgress = true;
                try {
                    Result result = findInChildLoaders(name, getter);
                    if (result != null)
                        return result;
                } finally {
                    operationInProgress = false;
                }
            }
            return null;
        }
    }

    /**
     * Delegates class or resource retrieval to own child class loaders.
     */
    private <Result> Result findInChildLoaders(String name, BiFunction<ClassLoader, String, Result> getter) {
        return loaders.values().stream().map(loader -> getter.apply(loader, name)).filter(Objects::nonNull)
                .findFirst().orElse(null);
    }

    /**
     * One per archive; keeps the raw bytes so related semantic types can be found on removal.
     */
    private static class ChildClientClassLoader extends FabricClassLoader {
        private byte[] archiveContent;

        static {
            ClassLoader.registerAsParallelCapable();
        }

        ChildClientClassLoader(String name, URL[] urls, ClassLoader parent, byte[] archiveContent) throws Exception {
            super(name, urls, parent);
            this.archiveContent = archiveContent;
        }

        @Override
        protected Object getClassLoadingLock(String className) {
            // by default class loading lock is this instance of class loader,
            // but it will cause deadlock when parent-first and child-first loaders
            // try to load different classes simultaneously, that's why this workaround
            return getParent();
        }
    }
}
