package com.alvitra.lib.loader;

import com.alvitra.lib.utils.ArchiveException;

import java.util.List;
import java.util.Set;

/**
 * Class loaders of one context, registered by name, and the archives that hold their classes.
 */
public interface ClassLoaderRegistry {

    boolean existsClassLoader(String loaderName);

    /**
     * Returns null when no loader is registered under the name.
     */
    ClassLoader lookupClassLoader(String loaderName);

    /**
     * Returns the names of the loaders whose class path holds the named archive.
     */
    List<String> lookupLoadersByArchive(String archiveName);

    /**
     * Returns the names of the extension and library archives that hold the class.
     */
    List<String> listArchivesByClass(String className) throws ArchiveException;

    /**
     * Returns the names of the library archives that hold the class, leaving out those in
     * archivesToSkip (which may be null).
     */
    List<String> listLibArchivesByClass(String className, Set<String> archivesToSkip) throws ArchiveException;

    /**
     * Returns the names of the extension archives that hold the class.
     */
    List<String> listExtArchivesByClass(String className) throws ArchiveException;
}
