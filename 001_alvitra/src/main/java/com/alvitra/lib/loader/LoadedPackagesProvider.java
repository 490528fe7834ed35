package com.alvitra.lib.loader;

import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.repository.enums.PackageType;
import com.alvitra.repository.pkg.Package;

import javax.naming.NamingException;

/**
 * Tells the repository which packages the node has loaded (a class loader is registered for
 * them) and which it has registered in a package manifest.
 */
public interface LoadedPackagesProvider {

    boolean isPackageLoaded(Package pkg) throws UtilitiesException;

    boolean isPackageLoaded(PackageType type, String name) throws UtilitiesException;

    boolean isPackageRegistered(Package pkg) throws NamingException;

    boolean isPackageRegistered(PackageType type, String name) throws NamingException;
}
