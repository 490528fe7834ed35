/*
 * Declares a store for packages keyed by PackageType and name. It also holds two kinds of
 * archives, plain and extension, each of which can be added from a File or from a name with raw
 * bytes, listed, removed and fetched. Adding or removing a plain archive yields the affected
 * Package, while the extension-archive operations yield a list of SemanticType. Every operation
 * reports failure through RepositoryException.
 */
package com.alvitra.repository.pkg;

import com.alvitra.repository.RepositoryException;
import com.alvitra.repository.enums.PackageType;
import com.alvitra.repository.types.SemanticType;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

public interface IPackageRepository {

   /**
    * Named values for a package's dirty flag. Passing DIRTY (true) to Package.setDirty makes
    * Package.isValid return false, and CLEAN (false) makes it return true again.
    */
   public static final boolean DIRTY = true;
   public static final boolean CLEAN = false;
   
   public void initPackageRepository()                                                                                    throws RepositoryException;
   
   public void clearPackageRepository()                                                                                   throws RepositoryException;

   /**
    * Packages are addressed by the same type-and-name pair that Package.getFullName joins into
    * "type.name".
    */
   public boolean existsPackage(final PackageType type, final String pkg)                                                 throws RepositoryException;
   
   public List<String> listPackagesByType (PackageType pkgType)                                                           throws RepositoryException;
   
   public List<String> listPackages ()                                                                                    throws RepositoryException;
   
   /**
    * Package removal and extension-archive removal both take a replication flag; what it triggers
    * is left to the implementation.
    */
   public void removePackage(final PackageType type, final String pkg, boolean replication)                               throws RepositoryException;
   
   /**
    * The argument order differs from exportPackage, which takes the package name first and the
    * owner last. Swapping them still compiles, because both are plain strings.
    */
   public void importPackage(final String owner, final PackageType type, final String pkgName)                            throws RepositoryException;
   
   public void exportPackage(final String pkgName, final PackageType type, final String owner)                            throws RepositoryException;
   
   public void savePackage(final Package pkg)                                                                             throws RepositoryException;
   
   public void savePackage(final Package pkg, final File[] archives)                                                      throws RepositoryException;
   
   public void updatePackage (Package updatedPkg)                                                                         throws RepositoryException;
   
   public Package loadPackage(final PackageType type, final String pkg)                                                   throws RepositoryException;
   
   public boolean existsArchive(final String archive)                                                                     throws RepositoryException;
   
   public boolean existsExtensionArchive(final String archive)                                                            throws RepositoryException;
   
   /**
    * The File and name-with-bytes forms both return a Package. The extension-archive counterparts
    * below return SemanticType lists instead.
    */
   public Package addArchive(final File archive)                                                                          throws RepositoryException;
   
   public Package addArchive(String name, byte[] content)                                                                 throws RepositoryException;
   
   public List<SemanticType> addExtensionArchive(final File archive)                                                      throws RepositoryException;
   
   public List<SemanticType> addExtensionArchive(String name, byte[] content)                                             throws RepositoryException;
   
   public Package removeArchive(final String archive)                                                                     throws RepositoryException;
   
   public List<SemanticType> removeExtensionArchive(final String archive, boolean replication)                            throws RepositoryException;
   
   /**
    * Plain archives are offered as a byte array, a stream or a URL. Extension archives are offered
    * as bytes or a URL, with no stream form.
    */
   public byte[] getArchive(final String archive)                                                                         throws RepositoryException;

   public InputStream getArchiveStream(final String archive)                                                              throws RepositoryException;

   public URL getArchiveURL(final String archive)                                                                         throws RepositoryException;
   
   public List<URL> getArchiveURLs()                                                                                      throws RepositoryException;
   
   public byte[] getExtensionArchive(final String archive)                                                                throws RepositoryException;

   public URL getExtensionArchiveURL(final String archive)                                                                throws RepositoryException;
   
   public List<URL> getExtensionArchiveURLs()                                                                             throws RepositoryException;
   
   public List<String> listArchives()                                                                                     throws RepositoryException;
   
   public List<String> listExtensionArchives()                                                                            throws RepositoryException;
   
}
