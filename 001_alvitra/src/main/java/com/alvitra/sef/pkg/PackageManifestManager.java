/*
 * Declares how a component's set of packages is managed. Packages are kept in order and can be
 * added or updated at a position, read, removed, or have their scope set. Descriptors are found by
 * full name, by archive name or by semantic type. Packages can be loaded and unloaded by full
 * name, with overloads that take a flag for the owner, and loaded ones can be listed. A manifest
 * class loader and a loader registry are also exposed. Methods that parse a full name or change
 * the manifest declare NamingException or PackageManifestException.
 */
package com.alvitra.sef.pkg;

import com.alvitra.lib.loader.PackageLoaderRegistry;
import com.alvitra.repository.pkg.Package;
import com.alvitra.repository.types.SemanticType;

import java.util.List;

import javax.naming.NamingException;

public interface PackageManifestManager {

  public void addPackage(PackageDescriptor descriptor) throws PackageManifestException;

  public void addPackageAt(int position, PackageDescriptor descriptor) throws PackageManifestException;

  public void updatePackage(PackageDescriptor descriptor, Package pkg) throws PackageManifestException;

  public void updatePackageAt(int position, PackageDescriptor descriptor, Package pkg) throws PackageManifestException;

  public void setPackageScope(String packageName, boolean global) throws NamingException, PackageManifestException;

  public void removePackage(String fullName) throws NamingException, PackageManifestException;

  public PackageDescriptor getPackage(String fullName) throws NamingException;

  public PackageDescriptor getPackageByArchive(String archiveName) throws PackageManifestException;

  public PackageDescriptor getPackageBySemanticType(SemanticType semanticType);

  public int getPackagePosition(String fullName) throws NamingException;

  public int getPackagePosition(PackageDescriptor descriptor);

  public boolean existsPackage(String fullName) throws NamingException;

  List<String> listPackages();

  public List<PackageDescriptor> getPackages();

  public ClassLoader getManifestClassLoader();

  public PackageLoaderRegistry getLoaderRegistry();

  /**
   * PackageLoaderHelper calls existsPackage, then isPackageLoaded, then this method, so it only
   * loads packages that are registered and not yet loaded.
   */
  public void loadPackage(String fullName) throws NamingException, PackageManifestException;

  public void loadPackage(String fullName, boolean loadOwner) throws NamingException, PackageManifestException;

  public void unloadPackage(String fullName) throws NamingException, PackageManifestException;

  public void unloadPackage(String fullName, boolean unloadOwner) throws NamingException, PackageManifestException;

  public boolean isPackageLoaded(String fullName);

  public List<String> listLoadedPackages();

  public void validatePackage(String fullName) throws NamingException, PackageManifestException;

}
