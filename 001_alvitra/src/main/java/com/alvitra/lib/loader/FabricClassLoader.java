package com.alvitra.lib.loader;

import com.alvitra.Trace;
import com.alvitra.sef.pkg.PackageDescriptor;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Named class loader of the fabric: a URL class loader for the jars of a package, of an archive
 * or of the system chain, which also carries the package it was registered for.
 *
 * A loader is loaded from its creation until it is unloaded from its registry. Classes of an
 * unloaded loader are still used while a serializer works with them (see setWorking).
 */
public class FabricClassLoader extends URLClassLoader implements FabricURLClassLoader {

    static {
        ClassLoader.registerAsParallelCapable();
    }

    private PackageDescriptor packageDescriptor;
    private com.alvitra.repository.pkg.Package pkg;
    private volatile boolean loaded = true;
    private volatile boolean working = false;

    public FabricClassLoader(String name, URL[] urls, ClassLoader parent) {
        super(name, urls, parent);
    }

    /**
     * Creates a loader with the name, the class path and the package of the given loader under a
     * new parent; it is used when the loaders chain is rebuilt.
     */
    public FabricClassLoader(FabricClassLoader loader, ClassLoader parent) {
        this(loader.getName(), loader.getURLs(), parent);
        this.packageDescriptor = loader.packageDescriptor;
        this.pkg = loader.pkg;
    }

    /**
     * Public, so that loaders that manage other fabric loaders can load through them.
     */
    @Override
    public Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        return super.loadClass(name, resolve);
    }

    @Override
    public void addURL(URL url) {
        super.addURL(url);
    }

    public PackageDescriptor getPackageDescriptor() {
        return packageDescriptor;
    }

    public com.alvitra.repository.pkg.Package getPackage() {
        return pkg;
    }

    public void setPackage(PackageDescriptor packageDescriptor, com.alvitra.repository.pkg.Package pkg) {
        this.packageDescriptor = packageDescriptor;
        this.pkg = pkg;
    }

    /**
     * False once the loader has been unloaded from its registry: its classes are then old
     * versions.
     */
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Marks the loader as in use (or no longer in use) by a serializer that still works with its
     * old classes.
     */
    public void setWorking(boolean working) {
        this.working = working;
    }

    /**
     * Marks the loader as unloaded. Its classes stay usable for those that still hold them, which
     * is why the class path is not closed here.
     */
    public void unload() {
        loaded = false;
        Trace.logDebug(FabricClassLoader.class, "Class loader '" + getName() + "' unloaded"
            + (working ? ", still in use by a serializer." : "."));
    }
}
