/*
 * Builds one ClientFabricClassLoader at construction and passes every archive operation straight
 * through to it. The loader is registered under SYS$ClientClassLoader. Its parent is the class
 * loader that ClassLoaderReference resolves from systemClassLoader, and it is set as the system
 * class loader chain. Any failure during this setup aborts the constructor with a
 * RuntimeException. Packages are tracked by name only: addPackage adds a package's archives and
 * then records the name, and existsPackage checks that set.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.cli.ClientLoaderRegistry;
import com.alvitra.lib.loader.ClassLoaderReference;
import com.alvitra.lib.utils.ArchiveException;
import com.alvitra.sef.mf.admin.FabricContext;
import com.alvitra.sef.pkg.PackageManifestException;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of LoaderRegistry class.
 */
public class ClientLoaderRegistryImpl extends LoaderRegistry implements ClientLoaderRegistry {

    /**
     * System class loader name.
     */
    static final String CLIENT_CLASS_LOADER_NAME = "SYS$ClientClassLoader";

    FabricContext context;
    /**
     * A plain HashSet, read and written only inside the synchronized addPackage and existsPackage.
     */
    private Set<String> packages = new HashSet<>();
    private ClientFabricClassLoader loader;

    ClientLoaderRegistryImpl(FabricContext context, ClassLoader loader) {
        super("Client.Context", loader, true);
        this.context = context;
        try {
            registerClientClassLoader();
        } catch (Exception exception) {
            // Wraps the checked PackageManifestException, so construction fails with an unchecked
            // exception.
            throw new RuntimeException("Initialization of " + ClientLoaderRegistry.class.getSimpleName() + " failed.",
                    exception);
        }
    }

    /**
     * Initializes system class loader and sets the chain.
     */
    private void registerClientClassLoader() throws PackageManifestException {
        ClassLoader parentLoader = ClassLoaderReference.getRealClassLoader(systemClassLoader);
        try {
            loader = new ClientFabricClassLoader(CLIENT_CLASS_LOADER_NAME, parentLoader, "memjar",
                    context);
            addClassLoader(CLIENT_CLASS_LOADER_NAME, loader, parentLoader, true);
            // Runs only after addClassLoader returns, so a registration failure leaves the chain
            // call unmade.
            setSystemClassLoaderChain(loader);
        } catch (Exception exception) {
            throw new PackageManifestException(
                    "Registering of system class loader '" + CLIENT_CLASS_LOADER_NAME + "' failed.", exception);
        }
    }

    @Override
    public void addArchive(String archiveName, byte[] archiveContent, long timestamp) throws ArchiveException {
        // An archive with the same name is replaced. The timestamp is -1 when unknown.
        loader.addArchive(archiveName, archiveContent, timestamp);
    }

    @Override
    public byte[] getArchive(String archiveName) {
        return loader.getArchive(archiveName);
    }

    @Override
    public boolean existsArchive(String archiveName) {
        return loader.existsArchive(archiveName);
    }

    @Override
    public List<String> listArchives() {
        return loader.listArchives();
    }

    @Override
    public List<String> listArchivesByClass(String className) throws ArchiveException {
        return loader.listArchivesByClass(className);
    }

    /**
     * Adds package of archives to class loader.
     */
    synchronized void addPackage(String packageName, Map<String, byte[]> archives) throws ArchiveException {
        // Each archive is added with timestamp -1. The name is recorded only if every archive was
        // added, but archives added before a failing one stay in the loader.
        loader.addArchives(archives);
        packages.add(packageName);
    }

    /**
     * Checks the package existence in class loader.
     */
    synchronized boolean existsPackage(String packageName) {
        return packages.contains(packageName);
    }

    /**
     * Returns a copy of map of archive name to timestamp.
     */
    Map<String, Long> getArchiveTimestamps() {
        // The copy is taken under the loader's lock, so callers may change it freely.
        return loader.getArchiveTimestamps();
    }

}
