package com.alvitra.repository.cli;

import com.alvitra.repository.RepositoryException;
import com.alvitra.repository.enums.PackageType;
import com.alvitra.repository.filesystem.FSFile;
import com.alvitra.repository.object.Binding;
import com.alvitra.repository.object.ReferenceContext;
import com.alvitra.repository.pkg.Package;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.sys.SysId;
import com.alvitra.service.osf.clients.ClientFactory;
import com.alvitra.service.osf.jdbc.JDBCFactory;
import com.alvitra.service.osf.transports.TransportFactory;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

public interface RepositoryAccessor
{
  /**
   * OSF Local Node Name
   * @return Node Name
   */
  public String getNodeName();

  /**
   * Test if accessor state is opened
   * @return true if opened
   */
  public boolean isOpened();

  /**
   * Get OSF SysId
   * @return SysId
   * @throws RepositoryAccessorException
   */
  public SysId getSystemId() throws RepositoryAccessorException;

  /**
   * Return repository provider class
   * @return Provider class
   * @throws RepositoryAccessorException
   */
  public String getProviderClass() throws RepositoryAccessorException;

  /**
   * Return repository vendor
   * @return Vendor
   * @throws RepositoryAccessorException
   */
  public String getVendor() throws RepositoryAccessorException;

  /**
   * Return filesystem location of OSF install
   * @return Install root
   * @throws RepositoryAccessorException
   */
  public String getInstallRoot() throws RepositoryAccessorException;

  /**
   * Test if repository service supports Semantic Types
   * @return true if capable
   * @throws RepositoryAccessorException
   */
  public boolean isTypeResolutionCapable() throws RepositoryAccessorException;

  /**
   * Test if repository service supports Object References
   * @return true if capable
   * @throws RepositoryAccessorException
   */
  public boolean isObjectReferenceCapable() throws RepositoryAccessorException;

  /**
   * Test if repository service supports globals
   * @return true if capable
   * @throws RepositoryAccessorException
   */
  public boolean isGlobalsCapable() throws RepositoryAccessorException;

  /**
   * Test if repository service supports transactions
   * @return true if capable
   * @throws RepositoryAccessorException
   */
  public boolean isTransactionCapable() throws RepositoryAccessorException;

  /**
   * Get mutable environment map
   * @return mutable environment
   * @throws RepositoryAccessorException
   */
  public Map<String,Object> getEnvironment() throws RepositoryAccessorException;

  /**
   * Add entry to environment map
   * @param key Map key
   * @param value Map value
   * @return prior value
   * @throws RepositoryAccessorException
   */
  public Object addEnvironmentVariable( String key, Object value ) throws RepositoryAccessorException;

  /**
   * Remove entry from environment map
   * @param key Map key
   * @return prior value
   * @throws RepositoryAccessorException
   */
  public Object removeEnvironmentVariable( String key ) throws RepositoryAccessorException;

  /**
   * Test if transaction is currently in progress
   * @return true if pending
   * @throws RepositoryAccessorException
   */
  public boolean inXact() throws RepositoryAccessorException;

  /**
   * Get the repository root directory
   * @return Root
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public FSFile getRootDirectory() throws RepositoryAccessorException, RepositoryException;

  /**
   * Create a new directory in the target parent
   * @param parentDir Parent
   * @param name Directory name
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public void createDirectory( FSFile parentDir, String name ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Create a new directory by path
   * @param pathName Directory path
   * @return Directory details
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public FSFile createDirectory( String pathName ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Create a new file using in-memory byte array buffer
   * @param pathName Target pathname
   * @param content Sourec buffer
   * @param expiration Expiration (seconds) or 0 for non expiring
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public void createFile( String pathName, byte[] content, long expiration ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Create a new file using a source File object as input
   * @param pathName Target pathname
   * @param source Source file
   * @param expiration Expiration (seconds) or 0 for non expiring
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public void createFile( String pathName, File source, long expiration ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Create a new file using a source InputStream as input
   * @param pathName Target pathname
   * @param in InputStream
   * @param bufSize IO buffer fragment size
   * @param expiration Expiration (seconds) or 0 for non expiring
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public void createFile( String pathName, InputStream in, int bufSize, long expiration ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Delete a directory by pathname
   * @param pathName Tareget path
   * @param recursive Recursive delete of contents
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public void deleteDirectory( String pathName, boolean recursive ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Delete a file by pathname
   * @param pathName Target file
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public void deleteFile( String pathName ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Returns whether a file artifact exists within the repository
   * @param pathName Pathname
   * @return true if exists
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public boolean existsFile( String pathName ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Return file content as a string
   * @param pathName Filename
   * @return Content as string
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public String getFileContent( String pathName ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Return file content as a byte array
   * @param pathName Filename
   * @return Content buffer
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public byte[] getFileContentBytes( String pathName ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Copy file contents to target OutputStream
   * @param pathName Filename
   * @param out Target OutputStream
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public void getFileContent( String pathName, OutputStream out ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Get SFobject details for artifact
   * @param pathName Pmathname
   * @return Details
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public FSFile getDetails( String pathName ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Get SFobject details for multiple artifacts
   * @param pathNames Pathnames
   * @return List of details
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public List<FSFile> getDetails( Collection<String> pathNames ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Test if pathname maps to directory
   *
   * @param pathName Path
   * @return true if maps to directory
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public boolean isDirectory( String pathName ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Test if pathname maps to fiule
   *
   * @param pathName Path
   * @return true if maps to file
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public boolean isFile( String pathName ) throws RepositoryAccessorException, RepositoryException;

  /**
   * List files by pathname
   *
   * @param pathName Path
   * @return Files found
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public List<String> listFiles( String pathName ) throws RepositoryAccessorException, RepositoryException;

  /**
   * List directories by pathname
   *
   * @param pathName Path
   * @return Directories found
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public List<String> listDirectories( String pathName ) throws RepositoryAccessorException, RepositoryException;

  /**
   * List all artifacts by pathname
   *
   * @param pathName Path
   * @return All artifacst found
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public List<String> listAllArtifacts( String pathName ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Get file details list by pathname
   *
   * @param pathName Path
   * @return Files found
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public List<FSFile> getFilesDetails( String pathName ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Get directory details list by pathname
   *
   * @param pathName Path
   * @return Directories found
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public List<FSFile> getDirectoriesDetails( String pathName ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Get all artifacts details list by pathname
   *
   * @param pathName Path
   * @return All artifacts found
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public List<FSFile> getAllArtifactsDetails( String pathName ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Rename an artifact by FSFile with new name
   *
   * @param artifact Artifact
   * @param newName New name (not pathname)
   * @return Artifact details
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public FSFile renameArtifact( FSFile artifact, String newName ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Rename an artifact by pathname
   *
   * @param pathName Pathname
   * @param newName  New name (not pathname)
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public void renameArtifact( String pathName, String newName ) throws RepositoryAccessorException, RepositoryException;


  /**
   * Update file content with new byte array buffer
   * @param pathName Filename
   * @param content New content
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public void updateFile( String pathName, byte[] content ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Update file content with new source file
   * @param pathName Filename
   * @param update New content file
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public void updateFile( String pathName, File update ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Update file content with new contents from InputStream source
   * @param pathName Filename
   * @param in New content InputStream
   * @param bufSize IO buffer fragment size
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public void updateFile( String pathName, InputStream in, int bufSize ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Set or reset file expiration
   * @param pathName Filename
   * @param expiration Expiration (seconds) or 0 for non expiring
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public void setFileExpiration( String pathName, long expiration ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Append bytes to file from a byte array buffer
   * @param pathName Filename
   * @param append Source buffer
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public void appendFile( String pathName, byte[] append ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Append bytes to file from a source file
   * @param pathName Filename
   * @param appendFile Source file
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public void appendFile( String pathName, File appendFile ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Append bytes to file from an InputStream source
   * @param pathName Filename
   * @param in InputStream source
   * @param bufSize IO buffer fragment size
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public void appendFile( String pathName, InputStream in, int bufSize ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Save service configuration object
   * @param sco ServiceConfigurationObject instance
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public void saveServiceConfiguration( ServiceConfigurationObject sco ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Load service configuration object
   * @param type Service type
   * @param name Service name
   * @return Instance
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public ServiceConfigurationObject loadServiceConfiguration( String type, String name ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Remove service configuration object
   * @param type Service type
   * @param name Service name
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public void removeServiceConfiguration( String type, String name ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Returns whether a given service configuration object exists
   * @param type Service type
   * @param name Service name
   * @return true if exists
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public boolean existsServiceConfiguration( String type, String name ) throws RepositoryAccessorException, RepositoryException;

  /**
   * List service configuration types
   * @return List of types
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public List<String> listServiceTypes() throws RepositoryAccessorException, RepositoryException;

  /**
   * List service names (all types)
   * @return List of names
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public List<String> listServiceNames() throws RepositoryAccessorException, RepositoryException;

  /**
   * List service names for given type
   * @param type Service type
   * @return Matching names
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public List<String> listServicesByType( String type ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Import external service configuration XML file into repo using file system path
   * @param path Path
   * @param type Service type
   * @param name Service name
   * @param overwrite true to overwrite if exists
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public void importServiceConfiguration( String path, String type, String name, boolean overwrite ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Export existing OSF service configuration to external XML file using file system path
   * @param type Service type
   * @param name Service name
   * @param path Path
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public void exportServiceConfiguration( String type, String name, String path ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Resolve semantic type to severity level
   * @param type Semantic type
   * @return Level (severity name) or blank if not found
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public String resolveSemanticType( String type ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Resolve semantic class to severity level
   * @param className Semantic class name
   * @return Level (severity name) or blank if not found
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public String resolveSemanticClass( String className ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Get semantic type by name
   * @param type Type name
   * @return Instance or null if not found
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public SemanticType getSemanticType( String type ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Test if semantic type exists
   * @param type Type name
   * @return true if exists
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public boolean existsSemanticType( String type ) throws RepositoryAccessorException, RepositoryException;

  /**
   * List all available semantic types by name
   * @return Type names collection
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public List<String> listSemanticTypes() throws RepositoryAccessorException, RepositoryException;

  /**
   * Get all available semantic types
   * @return Instances
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public List<SemanticType> getSemanticTypes() throws RepositoryAccessorException, RepositoryException;

  /**
   * Get root context name to append to any relative context reference
   * @return Root context
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public ReferenceContext getRootContext() throws RepositoryAccessorException, RepositoryException;

  /**
   * Create new environment naming context
   * @param name Context name(reference)
   * @return Created context instance
   * @throws RepositoryAccessorException
   * @throws NamingException
   * @throws RepositoryException
   */
  public ReferenceContext createReferenceContext( String name ) throws RepositoryAccessorException, NamingException, RepositoryException;

  /**
   * Create new environment naming context
   * @param parent Parent environment context
   * @param name Context reference rooted at parent
   * @return Context instance
   * @throws RepositoryAccessorException
   * @throws NamingException
   * @throws RepositoryException
   */
  public ReferenceContext createReferenceContext( ReferenceContext parent, String name ) throws RepositoryAccessorException, NamingException, RepositoryException;

  /**
   * Destroy an environment naming context
   * @param context Context to destroy
   * @throws RepositoryAccessorException
   * @throws NamingException
   * @throws RepositoryException
   */
  public void destroyReferenceContext( ReferenceContext context ) throws RepositoryAccessorException, NamingException, RepositoryException;

  /**
   * Push an exisitng naming context as the active current context
   * @param context Naming context to set belo top of stack as address for further relative references
   * @throws RepositoryAccessorException
   * @throws NamingException
   * @throws RepositoryException
   */
  public void setReferenceContext( ReferenceContext context ) throws RepositoryAccessorException, NamingException, RepositoryException;

  /**
   * Pop the active current context
   * @throws RepositoryAccessorException
   * @throws NamingException
   * @throws RepositoryException
   */
  public void resetReferenceContext() throws RepositoryAccessorException, NamingException, RepositoryException;

  /**
   * Get the currently active context
   * @return Current naming context
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public ReferenceContext getReferenceContext() throws RepositoryAccessorException, RepositoryException;

  /**
   * Resolve an environment naming context reference
   * @param name Reference name
   * @return Naming context (extant)
   * @throws RepositoryAccessorException
   * @throws NamingException
   * @throws RepositoryException
   */
  public ReferenceContext lookupReferenceContext( String name ) throws RepositoryAccessorException, NamingException, RepositoryException;

  /**
   * Test if a context reference exists
   * @param name Reference to resolve
   * @return true if exists
   * @throws RepositoryAccessorException
   * @throws NamingException
   * @throws RepositoryException
   */
  public boolean existsReferenceContext( String name ) throws RepositoryAccessorException, NamingException, RepositoryException;

  /**
   * List all environment context names at roots
   * @return Context names
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public List<String> listReferenceContexts() throws RepositoryAccessorException, RepositoryException;

  /**
   * Bind an object to the repository at the given reference
   * @param name Name in current root to bind object to (can be relative)
   * @param object Instance to bind
   * @throws RepositoryAccessorException
   * @throws NamingException
   * @throws RepositoryException
   */
  public void bindObject( String name, Object object ) throws RepositoryAccessorException, NamingException, RepositoryException;

  /**
   * (Re)bind an object to the repository at the given reference -- binding refreshed if already bound
   * @param name Name in current root to bind object to (can be relative)
   * @param object Instance to bind
   * @throws RepositoryAccessorException
   * @throws NamingException
   * @throws RepositoryException
   */
  public void rebindObject( String name, Object object ) throws RepositoryAccessorException, NamingException, RepositoryException;

  /**
   * Undbind a named object reference
   * @param name Object to unbind
   * @throws RepositoryAccessorException
   * @throws NamingException
   * @throws RepositoryException
   */
  public void unbindObject( String name ) throws RepositoryAccessorException, NamingException, RepositoryException;

  /**
   * Rename bound object reference
   * @param oldName Current qualified name
   * @param newName New qualified name
   * @throws RepositoryAccessorException
   * @throws NamingException
   * @throws RepositoryException
   */
  public void renameObject( String oldName, String newName ) throws RepositoryAccessorException, NamingException, RepositoryException;

  /**
   * Lookup named object in current root context
   * @param name Reference
   * @return Object instance
   * @throws RepositoryAccessorException
   * @throws NamingException
   * @throws RepositoryException
   */
  public Object lookupObject( String name ) throws RepositoryAccessorException, NamingException, RepositoryException;

  /**
   * Lookup named object in given root
   * @param rootName Root context to use
   * @param name Reference
   * @return Object instance
   * @throws RepositoryAccessorException
   * @throws NamingException
   * @throws RepositoryException
   */
  public Object lookupObject( String rootName, String name ) throws RepositoryAccessorException, NamingException, RepositoryException;

  /**
   * Lookup named object in given root
   * @param root Root context to use
   * @param name Reference
   * @return Object instance
   * @throws RepositoryAccessorException
   * @throws NamingException
   * @throws RepositoryException
   */
  public Object lookupObject( ReferenceContext root, String name ) throws RepositoryAccessorException, NamingException, RepositoryException;

  /**
   * Test existence of reference under current root
   * @param name Reference to look up under current root
   * @return true if exists
   * @throws RepositoryAccessorException
   * @throws NamingException
   * @throws RepositoryException
   */
  public boolean existsObject( String name ) throws RepositoryAccessorException, NamingException, RepositoryException;

  /**
   * List all objects under the current root context as fully qualified names
   * @return Objects
   * @throws RepositoryAccessorException
   * @throws NamingException
   * @throws RepositoryException
   */
  public List<String> listQualifiedObjectNames() throws RepositoryAccessorException, NamingException, RepositoryException;

  /**
   * List all objects under the given root context as fully qualified names
   * @param context Root context
   * @return Objects
   * @throws RepositoryAccessorException
   * @throws NamingException
   * @throws RepositoryException
   */
  public List<String> listQualifiedObjectNames( ReferenceContext context ) throws RepositoryAccessorException, NamingException, RepositoryException;

  /**
   * List all object references under the given root context
   * @param root Context reference from which to list object name. Must exist and be rooted to global root
   * @return Object names within the root
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public List<String> listObjectNames( String root ) throws RepositoryAccessorException, RepositoryException;

  /**
   * List all object references under the given root context
   * @param root Context contained within current active context. May be relative
   * @param name Context reference from which to list object name. Must exist
   * @return Object names within the root
   * @throws RepositoryAccessorException
   * @throws NamingException
   * @throws RepositoryException
   */
  public List<String> listObjectNames( ReferenceContext root, String name ) throws RepositoryAccessorException, NamingException, RepositoryException;

  /**
   * List all object references undet the global root context
   * @return Object references (fully qualified)
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public List<Binding> listBindings() throws RepositoryAccessorException, RepositoryException;

  /**
   * List all object references under the given name context
   * @param name Context reference from which object references to list must exist. Reference relative to global root
   * @return Object references (fully qualified)
   * @throws RepositoryAccessorException
   * @throws NamingException
   * @throws RepositoryException
   */
  public List<Binding> listBindings( ReferenceContext name ) throws RepositoryAccessorException, NamingException, RepositoryException;

  /**
   * Add package to repository and register contained objects
   * @param pckg Package
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public void addPackage( Package pckg ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Add package to repository and register contained objects along with File objects contained
   * @param pckg Package
   * @param files Contained files
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public void addPackage( Package pckg, File[] files ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Get package of given type and registered name
   * @param type Package type
   * @param registeredName Package registered name
   * @return Instance
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public Package getPackage( PackageType type, String registeredName ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Get package by registered name
   * @param registeredName Package registered name
   * @return Instance
   * @throws RepositoryAccessorException
   * @throws NamingException
   * @throws RepositoryException
   */
  public Package getPackage( String registeredName ) throws RepositoryAccessorException, NamingException, RepositoryException;

  /**
   * Get package by archive name
   * @param archiveName Package registered archive name
   * @return Instance
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public Package getPackageByArchive( String archiveName ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Remove filtered package
   * @param type Package type
   * @param registeredName Registered name
   * @param removeArchives true to also remove all contained and registered archives
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public void removePackage( PackageType type, String registeredName, boolean removeArchives ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Remove package
   * @param registeredName Registered name
   * @param removeArchives true to also remove all contained and registered archives
   * @throws RepositoryAccessorException
   * @throws NamingException
   * @throws RepositoryException
   */
  public void removePackage( String registeredName, boolean removeArchives ) throws RepositoryAccessorException, NamingException, RepositoryException;

  /**
   * Test if filtered package exists
   * @param type Package type
   * @param registeredName Registered name
   * @return true if exists
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public boolean existsPackage( PackageType type, String registeredName ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Test if package exists
   * @param registeredName Registered name
   * @return true if exists
   * @throws RepositoryAccessorException
   * @throws NamingException
   * @throws RepositoryException
   */
  public boolean existsPackage( String registeredName ) throws RepositoryAccessorException, NamingException, RepositoryException;

  /**
   * Update a given package in the repository and names registry
   * @param pckg Package
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public void updatePackage( Package pckg ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Import a package (deep) into repository from a filesystem location for encapsulating archive
   * @param path Source filesystem location of jar archive
   * @param type Package type
   * @param registeredName Registered package name
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public void importPackage( String path, PackageType type, String registeredName ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Import a package (deep) into repository from a filesystem location for encapsulating archive
   * @param path Source filesystem location of jar archive
   * @param registeredName Registered package name
   * @throws RepositoryAccessorException
   * @throws NamingException
   * @throws RepositoryException
   */
  public void importPackage( String path, String registeredName ) throws RepositoryAccessorException, NamingException, RepositoryException;

  /**
   * Export package contents including archive to a filesystem location as a jar archive
   * @param registeredName Package name
   * @param type Package type
   * @param path Target filesystem location to deposit jar archive
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public void exportPackage( String registeredName, PackageType type, String path ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Export package contents including archive to a filesystem location as a jar archive
   * @param registeredName Package name
   * @param path Target filesystem location to deposit jar archive
   * @throws RepositoryAccessorException
   * @throws NamingException
   * @throws RepositoryException
   */
  public void exportPackage( String registeredName, String path ) throws RepositoryAccessorException, NamingException, RepositoryException;

  /**
   * List all registered package names
   * @return List of package names (all types)
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public List<String> listPackages() throws RepositoryAccessorException, RepositoryException;

  /**
   * List all registered package names of given type
   * @param type Package type
   * @return List of package names of the given type
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public List<String> listPackagesByType( PackageType type ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Add file archive to system repository
   * @param archive Archive
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public void addArchive( File archive ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Add a filesystem archive to system repository
   * @param name Archive name
   * @param contents Content buffer
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public void addArchive( String name, byte[] contents ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Remove archive from system repository
   * @param name Archive name
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public void removeArchive( String name ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Test if archive with given name exists in repository
   * @param name Archive name
   * @return true if exists
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public boolean existsArchive( String name ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Get archive contents
   * @param name Archive name
   * @return Byte array buffer as archive contents (actual jar bytes)
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public byte[] getArchive( String name ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Get archive InputStream
   * @param name Arcjhive name
   * @return Archive InputStream
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public InputStream getArchiveStream( String name ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Get archive URL
   * @param name Archive name
   * @return URL
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public URL getArchiveURL( String name ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Get archive URLs
   * @return URL List
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public List<URL> getArchiveURLs() throws RepositoryAccessorException, RepositoryException;

  /**
   * List all archive names
   * @return Archive names
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public List<String> listArchives() throws RepositoryAccessorException, RepositoryException;

  /**
   * Add file extension archive to system repository
   * @param extension Extension archive
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public void addExtensionArchive( File extension ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Add a filesystem archive to system repository
   * @param name Archive name
   * @param contents Content buffer
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public void addExtensionArchive( String name, byte[] contents ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Remove archive from system repository
   * @param name Archive name
   * @param removePackage true to remove any installed package as well
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public void removeExtensionArchive( String name, boolean removePackage ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Test if archive with given name exists in repository
   * @param name Archive name
   * @return true if exists
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public boolean existsExtensionArchive( String name ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Get extension archive contents
   * @param name Archive name
   * @return Byte array buffer as archive contents (actual jar bytes)
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public byte[] getExtensionArchive( String name ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Get extension archive URL
   * @param name Archive name
   * @return URL
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public URL getExtensionArchiveURL( String name ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Get extension archive URLs
   * @return URL List
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public List<URL> getExtensionArchiveURLs() throws RepositoryAccessorException, RepositoryException;

  /**
   * List all extension archive names
   * @return Archive names
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  public List<String> listExtensionArchives() throws RepositoryAccessorException, RepositoryException;

  /**
   * Save transport factory to repository
   * @param transportFactory Transport factory intstance
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  void saveTransportFactory( TransportFactory transportFactory ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Load transport factory from repository
   * @param name Transport name
   * @param type Transport type
   * @return Loaded factory instance
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  TransportFactory loadTransportFactory( String name, String type ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Remove transport factory from repository
   * @param name Transport name
   * @param type Transport type
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  void removeTransportFactory( String name, String type ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Test if transport factory exists in repository
   * @param name Transport name
   * @param type Transport type
   * @return true if exists
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  boolean existsTransportFactory( String name, String type ) throws RepositoryAccessorException, RepositoryException;

  /**
   * List all trabsport types by name under given transports root
   * @return Types
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  List<String> listTransportFactoryNames() throws RepositoryAccessorException, RepositoryException;

  /**
   * List all transport types as type belonging to the transports system root
   * @return Type names
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  List<String> listTransportFactoryTypes() throws RepositoryAccessorException, RepositoryException;

  /**
   * List all transport names of the given type
   * @param type Transport type name
   * @return Names of matching type
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  List<String> listTransportFactoriesByType( String type ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Import transport configuration from external XML dump into repository under given name and type
   * @param path File system path to XML file
   * @param name Transport name
   * @param type Transport type
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  void importTransportFactory( String path, String name, String type ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Export transport configuration to external XML dump from repository under given name and type
   * @param path File system path to exported XML file
   * @param name Transport name
   * @param type Transport type
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  void exportTransportFactory( String path, String name, String type ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Save JDBC factory to repository
   * @param jdbcFactory JDBCFactory instance
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  void saveJDBCFactory( JDBCFactory jdbcFactory ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Load JDBC factory from repository
   * @param name JDBC name
   * @param type JDBC type
   * @return Loaded factory instance
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  JDBCFactory loadJDBCFactory( String name, String type ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Remove jdbc factory from repository
   * @param name JDBC name
   * @param type JDBC type
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  void removeJDBCFactory( String name, String type ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Test if jdbx factory exists in repository
   * @param name JDBC name
   * @param type JDBC type
   * @return true if exists
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  boolean existsJDBCFactory( String name, String type ) throws RepositoryAccessorException, RepositoryException;

  /**
   * List all JDBC types by name under given jdbcs root
   * @return Types
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  List<String> listJDBCFactoryNames() throws RepositoryAccessorException, RepositoryException;

  /**
   * List all JDBC types as type belonging to the transports system root
   * @return Type names
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  List<String> listJDBCFactoryTypes() throws RepositoryAccessorException, RepositoryException;

  /**
   * List all JDBC names of the given type
   * @param type JBC type name
   * @return Names of matching type
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  List<String> listJDBCFactoriesByType( String type ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Import JDBC configuration from external XML dump into repository under given name and type
   * @param path File system path to XML file
   * @param name JDBC name
   * @param type JDBC type
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  void importJDBCFactory( String path, String name, String type ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Export JDBC configuration to external XML dump from repository under given name and type
   * @param path File system path to exported XML file
   * @param name JDBC name
   * @param type JDBC type
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  void exportJDBCFactory( String path, String name, String type ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Save ClientFactory factory to repository
   * @param clientFactory ClientFactory instance
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  void saveClientFactory( ClientFactory clientFactory ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Load ClientFactory factory from repository
   * @param name Client name
   * @param type Client type
   * @return Loaded factory instance
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  ClientFactory loadClientFactory( String name, String type ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Remove client factory from repository
   * @param name Client name
   * @param type Client type
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  void removeClientFactory( String name, String type ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Test if client factory exists in repository
   * @param name Client name
   * @param type Client type
   * @return true if exists
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  boolean existsClientFactory( String name, String type ) throws RepositoryAccessorException, RepositoryException;

  /**
   * List all Client types by name under given service root
   * @return Types
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  List<String> listClientFactoryNames() throws RepositoryAccessorException, RepositoryException;

  /**
   * List all Client types as type belonging to the clients system root
   * @return Type names
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  List<String> listClientFactoryTypes() throws RepositoryAccessorException, RepositoryException;

  /**
   * List all Client names of the given type
   * @param type Client type name
   * @return Names of matching type
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  List<String> listClientFactoriesByType( String type ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Import Client configuration from external XML dump into repository under given name and type
   * @param path File system path to XML file
   * @param name Client name
   * @param type Client type
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  void importClientFactory( String path, String name, String type ) throws RepositoryAccessorException, RepositoryException;

  /**
   * Export Client configuration to external XML dump from repository under given name and type
   * @param path File system path to exported XML file
   * @param name Client name
   * @param type Client type
   * @throws RepositoryAccessorException
   * @throws RepositoryException
   */
  void exportClientFactory( String path, String name, String type ) throws RepositoryAccessorException, RepositoryException;
}
