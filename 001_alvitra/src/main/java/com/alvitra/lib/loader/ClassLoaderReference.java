package com.alvitra.lib.loader;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;

/**
 * A class loader that stands for another one and hands every request to it. Holders of the
 * reference follow when the referenced loader is replaced, e.g. when the root of a loaders chain
 * changes.
 */
public class ClassLoaderReference extends ClassLoader {

    private volatile ClassLoader reference;

    public ClassLoaderReference(ClassLoader reference) {
        super(null);
        this.reference = reference;
    }

    public ClassLoader getReference() {
        return reference;
    }

    public void setReference(ClassLoader reference) {
        this.reference = reference;
    }

    /**
     * Unwraps references, also references to references, down to the loader that does the work.
     * Any other loader, and null, is returned as it is.
     */
    public static ClassLoader getRealClassLoader(ClassLoader loader) {
        while (loader instanceof ClassLoaderReference) {
            loader = ((ClassLoaderReference) loader).getReference();
        }
        return loader;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        return reference.loadClass(name);
    }

    @Override
    public URL getResource(String name) {
        return reference.getResource(name);
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        return reference.getResources(name);
    }
}
