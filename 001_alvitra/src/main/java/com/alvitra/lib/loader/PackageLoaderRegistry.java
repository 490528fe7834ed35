/*
 * Declares a registry contract built around package names, Package objects and ClassLoader
 * instances. Callers register a loader for a Package from an array of URLs with parentFirst and
 * force flags, plus an optional crawlDependencies flag, and can later test, look up, list or
 * unregister loaders by package name. Packages can also be looked up by class, semantic type or
 * archive name. Class paths can be printed to a PrintStream or returned as pairs of a string and a
 * list of strings.
 */
package com.alvitra.lib.loader;

import com.alvitra.lib.utils.Pair;
import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.repository.pkg.Package;
import com.alvitra.repository.types.SemanticType;

import java.io.PrintStream;
import java.net.URL;
import java.util.List;

public interface PackageLoaderRegistry {


    ClassLoader getSystemClassLoaderChain();

    void setSystemClassLoaderChain(ClassLoader systemClassLoaderChain);

    ClassLoader registerClassLoader(Package pkg, URL[] urls, boolean parentFirst, boolean force) throws UtilitiesException;

    ClassLoader registerClassLoader(Package pkg, URL[] urls, boolean parentFirst, boolean force, boolean crawlDependencies)
            throws UtilitiesException;

    void unregisterClassLoader(String pkgName, boolean ignore) throws UtilitiesException;

    boolean existsClassLoader(String pkgName, boolean checkParent);

    ClassLoader lookupClassLoader(String pkgName, boolean allowDefault);

    List<String> listClassLoaders();

    Package lookupPackage(String pkgName);

    Package lookupPackageByClass(Class clazz);

    Package lookupPackageBySemanticType(SemanticType semanticType);

    Package lookupPackage(String pkgName, boolean includeParents);

    boolean isPackageRegistered(String pkgName);

    boolean isPackageRegistered(String pkgName, boolean checkParent);

    Package lookupPackageByArchive(String archiveName);

    void printClassPath(PrintStream printStream);

    void printClassPath(String pkgName, PrintStream printStream);

    void printAllClassPaths(PrintStream printStream);

    void printAllClassPaths(String prefixString, PrintStream printStream);

    List<Pair<String, List<String>>> getAllClassPaths();
}
