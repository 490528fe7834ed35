package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.lib.loader.ClassLoaderRegistry;
import com.alvitra.lib.loader.FabricClassLoader;
import com.alvitra.lib.loader.PackageLoaderRegistry;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.lib.utils.Pair;
import com.alvitra.repository.enums.PackageType;
import com.alvitra.repository.pkg.Package;
import com.alvitra.repository.types.AbstractSemanticFactory;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.pkg.AbstractPackageManifest;
import com.alvitra.sef.pkg.PackageDescriptor;
import com.alvitra.sef.pkg.PackageManifestException;
import com.alvitra.sef.pkg.PackageManifestManager;
import com.alvitra.sef.utils.SemanticUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.naming.NamingException;

/**
 * Contains package management methods that are common for Domain and Runtime Package Manifest Manager.
 */
public abstract class AbstractPackageManifestManager extends AbstractSemanticFactory implements PackageManifestManager {

	/**
	 * Current Runtime Context. 
	 */
	protected RuntimeContext context;
	/**
	 * Current loader registry. 
	 */
	protected LoaderRegistry loaderRegistry;
	/**
	 * Current manifest instance. 
	 */
	protected AbstractPackageManifest manifest;
	/**
	 * Indicates that packages load are initiated during manifest init/destroy. 
	 */
	protected boolean initOrDestroyInProgress = false;
	
	/**
	 * Constructor. 
	 * 
	 * @param context - initial Runtime context
	 */
	public AbstractPackageManifestManager(RuntimeContext context) {
		this.context = context;
	}
	/**
	 * Hook for adding a ComponentManifestManager; does nothing by default. 
	 * 
	 * @param componentManifestManager - {@link ComponentManifestManager} to add
	 */
	protected void addComponentManifestManager(ComponentManifestManager componentManifestManager) {}
	/**
	 * Hook for removing a ComponentManifestManager; does nothing by default. 
	 * 
	 * @param componentManifestManager - {@link ComponentManifestManager} to remove
	 */
	protected void removeComponentManifestManager(ComponentManifestManager componentManifestManager) {}
	/**
	 * Returns list of registered packages. 
	 * 
	 * @return - list of package full names
	 */
	@Override
	public List<String> listPackages() {
		return this.manifest.listPackages();
	}
	/**
	 * Returns the descriptor of a package with the specified name. 
	 * 
	 * @param fullName - package full name
	 * @return - package descriptor
	 * @throws NamingException - if there are invalid characters or format
	 */
	@Override
	public PackageDescriptor getPackage(String fullName) throws NamingException {
		return this.doCopy(this.getPackageFromManifest(fullName));
	}
	/**
	 * Returns the descriptor of a package with the specified full name.
	 * 
	 * @param fullName - package full name
	 * @return - package descriptor
	 * @throws NamingException - if there are invalid characters or format
	 */
	PackageDescriptor getPackageFromManifest(String fullName) throws NamingException {
		Pair<PackageType, String> parsedName = Package.parseFullName(fullName);
		return this.getPackageFromManifest(parsedName.first, parsedName.second);
	}
	/**
	 * Returns the descriptor of a package with the specified type and name. 
	 * 
	 * @param packageType - package type
	 * @param packageName - package name
	 * @return - package descriptor
	 */
	PackageDescriptor getPackageFromManifest(PackageType packageType, String packageName) {
		return this.manifest.get(packageType, packageName);
	}
	/**
	 * Returns the descriptor of a package with the specified full name.
	 * 
	 * @param fullName - package full name
	 * @return - package descriptor
	 */
	PackageDescriptor getPackageFromManifestSafe(String fullName) {
		return this.manifest.get(fullName);
	}
	/**
	 * Returns position of a package with the specified descriptor in manifest. 
	 * 
	 * @param packageDescriptor - package descriptor
	 * @return - position of the package in manifest
	 */
	public int getPosition(PackageDescriptor packageDescriptor) {
		return this.manifest.getPosition(packageDescriptor);
	}
	/**
	 * Returns position of a package with the specified full name in manifest. 
	 * 
	 * @param packageName - package full name
	 * @return - position of the package in manifest
	 * @throws NamingException - if there are invalid characters or format
	 */
	@Override
	public int getPackagePosition(String packageName) throws NamingException {
		PackageDescriptor packageDesc = this.getPackageFromManifest(packageName);
		// Returns -1 for a name that is not registered, instead of throwing.
		return packageDesc != null ? this.manifest.getPosition(packageDesc) : -1;
	}
	/**
	 * Returns position of the specified package in manifest. 
	 * 
	 * @param packageDesc - package descriptor
	 * @return - position of the package in manifest
	 */
	@Override
	public int getPackagePosition(PackageDescriptor packageDesc) {
		return this.manifest.getPosition(packageDesc);
	}
	/**
	 * Checks a package with the specified full name is registered. 
	 * 
	 * @param fullName - package full name
	 * @return - true if the package is registered
	 * @throws NamingException - if there are invalid characters or format
	 */
	@Override
	public boolean existsPackage(String fullName) throws NamingException {
		Pair<PackageType, String> parsedName = Package.parseFullName(fullName);
		return this.existsPackage(parsedName.first, parsedName.second);
	}
	/**
	 * Checks a package with the specified type and name is registered. 
	 * 
	 * @param packageType - package type
	 * @param packageName - package name
	 * @return - true if the package is registered
	 */
	boolean existsPackage(PackageType packageType, String packageName) {
		return this.manifest.existsPackage(packageType, packageName);
	}
	/**
	 * Adds package to end of manifest. 
	 * If the descriptor has <code>autoload=true</code>, 
	 * the package is automatically loaded and validated at the end of this method.
	 * To register a package without loading it, set <code>autoload=false</code>. 
	 * A package can also be loaded and unloaded in a separate step using {@link #loadPackage} and {@link #unloadPackage}.
	 * 
	 * @param packageDesc - package descriptor
	 * @throws PackageManifestException - if the descriptor is in manifest or if the package is not found in Repository
	 * @throws PackageManifestException - if the package loading fails
	 */
	@Override
	public void addPackage(PackageDescriptor packageDesc) throws PackageManifestException {
		// Positions are 1-based, so size() + 1 is the slot just past the last package. For a
		// manifest of 4, the new package goes to position 5.
		this.addPackageAt(this.manifest.size() + 1, packageDesc);
	}
	/**
	 * Adds package to specified position in manifest. 
	 * If the descriptor has <code>autoload=true</code>, 
	 * the package is automatically loaded and validated at the end of this method.
	 * To register a package without loading it, set <code>autoload=false</code>. 
	 * A package can also be loaded and unloaded in a separate step using {@link #loadPackage} and {@link #unloadPackage}.
	 * 
	 * @param position - new position in manifest
	 * @param packageDesc - package descriptor
	 * @throws PackageManifestException - if the descriptor is in manifest or if the package is not found in Repository
	 * @throws PackageManifestException - if the package loading fails
	 */
	@Override
	public void addPackageAt(int position, PackageDescriptor packageDesc) throws PackageManifestException {
		this.doAddPackageAt(position, packageDesc, false);
	}
	/**
	 * Adds the specified package to the specified position in manifest.
	 * SDO or Collection packages are passed to the Coherence exchange if this is requested
	 * and a Coherence agent is bound; otherwise the package is added locally.
	 * 
	 * @param position - new position of a descriptor within manifest
	 * @param packageDescriptor - package descriptor
	 * @param performCoherence - indicates whether the operation is passed to the Coherence exchange
	 * @throws PackageManifestException - if a Repository exception occurs while obtaining the package
	 */
	protected void doAddPackageAt(int position, PackageDescriptor packageDescriptor, boolean performCoherence) throws PackageManifestException {
		checkPackageType(packageDescriptor);
		// The operation is done locally unless all three hold: coherence was requested, a
		// Coherence agent is bound, and the package is SDO or Collection.
		if (!performCoherence || !context.isCoherenceAgentBound() || !isPackageGeneric(packageDescriptor)) {
			this.doAddPackageAtCore(position, packageDescriptor, false);
		}
		else {
			try {
				context.exchange.addPackage(this, position, packageDescriptor);
			} catch (Exception exc) {
				// A PackageManifestException from the exchange is passed through as it is. Any
				// other exception is wrapped.
				if (exc instanceof PackageManifestException) {
					throw (PackageManifestException) exc;
				}
				throw new PackageManifestException("Unexpected exception.", exc);
			}
		}
	}
	/**
	 * Checks package type acceptable for current Package Manifest. 
	 * 
	 * @param packageDescriptor - package descriptor
	 * @throws PackageManifestException - if invalid package type
	 */
	protected void checkPackageType(PackageDescriptor packageDescriptor) throws PackageManifestException {}
	/**
	 * Adds the specified package to the specified position in manifest and loads it if it has <code>autoload</code> = true. 
	 * 
	 * @param position - package position
	 * @param packageDescriptor  - package descriptor
	 * @param performCoherence - indicates whether package archives are checked, the package is updated in Repository and reply data is returned
	 * @return - descriptor and package data from Repository (only if performCoherence=true)
	 * @throws PackageManifestException - if the descriptor is in manifest or if the package is not found in Repository
	 * @throws PackageManifestException - if the package loading fails
	 */
	synchronized RuntimeExchange.PackageData doAddPackageAtCore(int position, PackageDescriptor packageDescriptor, boolean performCoherence) 
			throws PackageManifestException {
		// Duplicates are detected by type and name, and the check runs before Repository is
		// contacted.
		if (this.manifest.existsPackage(packageDescriptor.getPackageType(), packageDescriptor.getPackageName()))
			throw new PackageManifestException("Package '" + packageDescriptor + "' already registered.");
		// Adding a package that is non-chained but marked as root fails here, and the descriptor
		// is marked invalid.
		checkNonChainedRoot(packageDescriptor);
		Package pkg = this.getPackageData(packageDescriptor, performCoherence);
		this.checkGlobalPackage(packageDescriptor, pkg);
		// Only the coherence path writes the descriptor's autoload and global settings back to
		// Repository.
		if (performCoherence)
			this.checkPackageOnAdd(packageDescriptor, pkg);
		// The descriptor is inserted before loading, because loading reads its manifest position
		// to choose the loader parent.
		this.manifest.addAt(position, packageDescriptor);
		if (packageDescriptor.isAutoload())
			this.doLoadPackageCore(packageDescriptor, true);
		
		this.doSaveManifest();
		Trace.logInfo(this, "Package '" + packageDescriptor + "' added.");
		
		// Package data for the exchange is returned only on the coherence path. Otherwise the
		// result is null.
		return performCoherence ? new RuntimeExchange.PackageData(packageDescriptor, position, pkg, pkg.listJARs()) : null;
	}
	
	protected void checkGlobalPackage(AbstractPackageDescriptor descriptor, AbstractPackage pkg) throws PackageManifestException {
		// A global flag on either the descriptor or the Repository package is rejected unless that
		// side is SDO or Collection.
		if ((descriptor.isGlobal() && !descriptor.isGeneric()) || (pkg.isGlobal() && !pkg.isGeneric())) {
			throw new PackageManifestException("Only SDO or Collection packages can be global.");
		}
	}
	
	protected void checkPackageOnAdd (AbstractPackageDescriptor descriptor, AbstractPackage pkg) throws PackageManifestException {
		boolean needUpdate = false;
		// Repository takes the descriptor's autoload if its own is unset or different. It takes
		// the global flag the same way, but only for SDO or Collection packages. Repository is
		// written once, and only if something changed.
		if (pkg.isAutoloadNotSet() || descriptor.isAutoload() != pkg.isAutoload()) {
			pkg.setAutoload(descriptor.isAutoload());
			needUpdate = true;
		}
		if (descriptor.isGeneric() && (pkg.isGlobalNotSet() || descriptor.isGlobal() != pkg.isGlobal())) {
			pkg.setGlobal(descriptor.isGlobal());
			needUpdate = true;
		}
		if (needUpdate) {
			updatePackageInRepository((Package) pkg);
		}
	}
	/**
	 * Updates the package descriptor and the package data in Repository. 
	 * The method can only be called if the package is not loaded.
	 * 
	 * @param packageDesc - package descriptor
	 * @param pkg - Repository package object
	 * @throws PackageManifestException - if the descriptor is not in manifest or if the package is not found in Repository
	 * @throws PackageManifestException - if the package is loaded
	 */
	@Override
	public void updatePackage(PackageDescriptor packageDesc, Package pkg) throws PackageManifestException {
		this.doUpdatePackageAt(null, packageDesc, pkg, false);
	}
	/**
	 * Updates the package descriptor, changes descriptor position in manifest and updates package data in Repository.
	 * The method can only be called if the package is not loaded.
	 * 
	 * @param newPosition - package position
	 * @param packageDesc  - package descriptor
	 * @param pkg - Repository package object
	 * @throws PackageManifestException - if the descriptor is not in manifest or if the package is not found in Repository
	 * @throws PackageManifestException - if the package is loaded
	 */
	@Override
	public void updatePackageAt(int newPosition, PackageDescriptor packageDesc, Package pkg) 
			throws PackageManifestException {
		this.doUpdatePackageAt(newPosition, packageDesc, pkg, false);
	}
	/**
	 * Updates a package either locally or through the Coherence exchange. 
	 * 
	 * @param position - new position of a descriptor within manifest
	 * @param packageDescriptor - package descriptor
	 * @param pkg - Repository package object
	 * @param performCoherence - indicates whether the operation is passed to the Coherence exchange
	 * @throws PackageManifestException - if a Repository exception occurs while updating the package
	 */
	public void doUpdatePackageAt(Integer position, PackageDescriptor packageDescriptor, Package pkg, boolean performCoherence) 
			throws PackageManifestException {
		// Whether the package is generic is judged from the descriptor when one is given,
		// otherwise from the package object.
		if (!performCoherence || !context.isCoherenceAgentBound() || !this.isPackageGeneric(packageDescriptor, pkg)) {
			this.doUpdatePackageAtCore(position, packageDescriptor, pkg);
		}
		else {
			try {
				context.exchange.updatePackage(this, position, packageDescriptor, pkg);
			} catch (Exception exc) {
				if (exc instanceof PackageManifestException) {
					throw (PackageManifestException) exc;
				}
				throw new PackageManifestException("Unexpected exception.", exc);
			}
		}
	}
	/**
	 * Updates the package descriptor, changes descriptor position in manifest and updates package data in Repository.
	 * The method can only be called if the package is not loaded.
	 * 
	 * @param newPosition - package position
	 * @param newPackageDesc  - package descriptor
	 * @param newPkg - Repository package object
	 * @return - data describing the update
	 * @throws PackageManifestException - if the descriptor is not in manifest or if the package is not found in Repository
	 * @throws PackageManifestException - if the package is loaded
	 */
	synchronized RuntimeExchange.UpdatePackageData doUpdatePackageAtCore(Integer newPosition, PackageDescriptor newPackageDesc, Package newPkg) 
			throws PackageManifestException {
		// At least one of the two must be given. When both are given, their full names must be
		// equal.
		if (newPackageDesc == null && newPkg == null) {
			throw new PackageManifestException("Neither package descriptor nor object is specified.");
		}
		if (newPackageDesc != null && newPkg != null && !newPackageDesc.getFullName().equals(newPkg.getFullName())) {
			throw new PackageManifestException("Package descriptor and object do not match.");
		}
		PackageDescriptor packageDesc = this.getPackageDescriptor(newPackageDesc, newPkg);
		Package pkg = this.getPackageObject(newPackageDesc, newPkg);
		
		RuntimeExchange.UpdatePackageData result = null;
		// No descriptor is registered for this name. A descriptor-only update fails, but a
		// package-only update still goes to Repository.
		if (packageDesc == null) {
			if (newPackageDesc != null) {
				throw new PackageManifestException("Package '" + newPackageDesc.getFullName() + "' is not registered.");
			}
			this.updatePackageInRepository(pkg, newPkg);
		}
		else {
			// Registered packages may be changed only while they are unloaded.
			if (this.isPackageLoaded(packageDesc))
				throw new PackageManifestException("Package '" + packageDesc + "' is loaded and cannot be changed.");
			// The global flag cannot be changed through update, whether from the descriptor or the
			// package object. Only setPackageScope changes it, because scope changes move the
			// package in the manifest.
			if ( ( (newPackageDesc != null && packageDesc.isGlobalNotMatch(newPackageDesc)) || 
					(newPkg != null && pkg.isGlobalNotMatch(newPkg)) )) {
				throw new PackageManifestException("Method \'updatePackage\' cannot be used for changing " 
						+ "\'global\' parameter. Use \'PackageManifestManager::setPackageScope\' instead.");
			}
			if (newPackageDesc != null) {
				this.checkNonChainedRoot(newPackageDesc);
				result = new RuntimeExchange.UpdatePackageData( this.updatePackageInManifest(packageDesc, newPackageDesc, newPosition), 
						null, newPosition);
				if (newPkg != null) {
					updatePackageInRepository(pkg, newPkg, packageDesc.isAutoload(), result);
				}
				else {
					// With only a descriptor given, Repository is still written when its autoload
					// no longer matches the updated descriptor.
					if (pkg.isAutoload() != packageDesc.isAutoload()) {
						updatePackageInRepository(pkg, null, packageDesc.isAutoload(), result);
					}
				}
			}
			else {
				// Position -1 marks that no move is part of this update.
				result = new RuntimeExchange.UpdatePackageData(
						null, 
						null,
						-1
					);
				// An autoload value set on the new package object is copied onto the registered
				// descriptor, and the manifest is saved. An unset value leaves the descriptor as
				// it is.
				if (!newPkg.isAutoloadNotSet() && newPkg.isAutoload() != packageDesc.isAutoload()) {
					packageDesc.setAutoload(newPkg.isAutoload());
					this.doSaveManifest();
					result.descriptor = packageDesc;
				}
				updatePackageInRepository(pkg, newPkg, packageDesc.isAutoload(), result);
			}
		}
		Trace.logInfo(this, "Package '" + packageDesc + "' updated.");
		
		return result;
	}
	/**
	 * The method is called after receiving notification about updating a package. 
	 * 
	 * @param updateData  - object holding all necessary data to update the package
	 * @throws PackageManifestException - if a Repository exception occurs while updating the package
	 */
	void doUpdatePackage(RuntimeExchange.UpdatePackageData updateData) throws PackageManifestException {
		if (updateData.descriptor != null) {
			PackageDescriptor packageDesc = this.doGetPackage(updateData.descriptor.getPackageType(), updateData.descriptor.getPackageName());
			this.updatePackageInManifest(packageDesc, updateData.descriptor, updateData.position);
		}
		if (updateData.pkg != null) {
			this.updateJARsInRepository(updateData);
			this.updatePackageInRepository(updateData.pkg);
		}
	}
	/**
	 * Updates package descriptor and saves the updated manifest. 
	 * 
	 * @param packageDesc - current package descriptor
	 * @param newPackageDesc - package descriptor with updated parameters
	 * @param newPosition - new position of a descriptor within manifest
	 * @return - updated descriptor if package has been changed
	 * @throws PackageManifestException - if saving the manifest fails
	 */
	private PackageDescriptor updatePackageInManifest(PackageDescriptor packageDesc, PackageDescriptor newPackageDesc, Integer newPosition)
			throws PackageManifestException {
		
		boolean manifestUpdated = false;
		if (!packageDesc.equals(newPackageDesc)) {
			packageDesc.update(newPackageDesc);
			manifestUpdated = true;
		}
		// A null or non-positive position keeps the current slot. updatePackage passes null.
		if (newPosition != null && newPosition > 0) {
			this.doUpdatePackageInManifest(packageDesc, newPosition);
			manifestUpdated = true;
		}
		// Returns null when neither fields nor position changed, so callers can tell that nothing
		// was saved.
		if (manifestUpdated) {
			this.doSaveManifest();
			return packageDesc;
		}
		return null;
	}
	private void doUpdatePackageInManifest(PackageDescriptor packageDesc, Integer newPosition) {
		// The descriptor is removed by full name and then reinserted, so newPosition counts
		// positions with this package taken out.
		this.manifest.remove(packageDesc.getFullName());
		this.manifest.addAt(newPosition, packageDesc);

	}
	/**
	 * Updates archives of the specified package in Repository. 
	 * 
	 * @param updateData - object holding all necessary data to update the package
	 * @throws PackageManifestException - if a Repository exception occurs while updating the archives
	 */
	private void updateJARsInRepository(RuntimeExchange.UpdatePackageData updateData) throws PackageManifestException {
		if (updateData.jarDir != null) {
			try {
				// Archives are replaced only when the update names a jar directory. The old
				// entries are removed before the new ones are added from that directory.
				context.repositoryAccessor.doRemoveArchives(updateData.jars);
				context.repositoryAccessor.doAddArchives( context.exchange.getJarDir(updateData.jarDir), updateData.jars );
			} catch (Exception exc) {
				throw new PackageManifestException("Updating archives for package " 
						+ updateData.pkg.getFullName() + " failed.", exc);
			}
		}
	}

	private PackageDescriptor getPackageDescriptor(PackageDescriptor newPackageDesc, Package newPackage) {
		return (newPackageDesc != null) 
				? this.getPackageFromManifest(newPackageDesc.getPackageType(), newPackageDesc.getPackageName()) 
				: ((newPackage != null) ? this.getPackageFromManifest(newPackage.getType(), newPackage.getName()) : null );
	}

	private Package getPackageObject(PackageDescriptor newPackageDesc, Package newPackage) throws PackageManifestException {
		Package result = null;
		try {
			result = ( (newPackageDesc != null) ? 
					context.repositoryAccessor.getPackage(newPackageDesc.getPackageType(), newPackageDesc.getPackageName()) :
					context.repositoryAccessor.getPackage(newPackage.getType(), newPackage.getName()) );
		}
		catch (Exception exc) {
			// A Repository failure marks the descriptor, if one was given, as invalid before the
			// exception is raised.
			if (newPackageDesc != null) {
				((AbstractPackageDescriptor)newPackageDesc).setValid(false);
			}
			throw new PackageManifestException("Obtaining package '" + newPackageDesc + "' from repository failed.", exc);
		}
		return result;
	}

	private void updatePackageInRepository(Package pkg, Package newPkg, boolean autoload, RuntimeExchange.UpdatePackageData updateData) 
			throws PackageManifestException {
		boolean needUpdate = false;
		if (newPkg != null && !pkg.equalsFully(newPkg)) {
			newPkg.listJARs().stream().filter(jarName -> !pkg.containsJAR(jarName))
					.collect(Collectors.toList());
			pkg.update(newPkg);
			needUpdate = true;
		}
		// Autoload is forced to match the descriptor. The version is bumped here only when no new
		// package object supplied the change.
		if (pkg.isAutoloadNotSet() || (pkg.isAutoload() != autoload)) {
			pkg.setAutoload(autoload);
			if (newPkg == null) {
				pkg.nextVersion();
			}
			needUpdate = true;
		}
		// The changed package is recorded in the update data so the exchange can forward it.
		if (needUpdate) {
			updateData.pkg = pkg;
			this.updatePackageInRepository(pkg);
		}	
	}

	private void updatePackageInRepository(Package pkg, Package newPkg) throws PackageManifestException {
		if (!pkg.equalsFully(newPkg)) {
			pkg.update(newPkg);
			this.updatePackageInRepository(pkg);
		}
	}

	private Package updatePackageInRepository(Package pkg) throws PackageManifestException {
		try {
			// Writes the package through the forced Repository update.
			context.repositoryAccessor.updatePackageForced(pkg);
			return pkg;
		} catch (Exception exc) {
			throw new PackageManifestException(exc);
		}
	}
	/**
	 * Sets the scope of a specified package -- global or local.
	 * A package can be changed to global only if it is already loaded. 
	 * A package can be changed to local without loading it.
	 * 
	 * @param packageName			Package full name
	 * @param global				New package scope
	 * @throws PackageManifestException	The registry do not contain descriptor with specified full name
	 * @throws NamingException		Incorrect format of Package name
	 * @throws PackageManifestException		The Package is not an SDO or Collection package
	 */
	@Override
	public void setPackageScope(String packageName, boolean global) throws NamingException, PackageManifestException {
		if (!this.isPackageGeneric(packageName))
			throw new PackageManifestException("Only SDO or Collection packages can change global state.");
		try {
			this.context.exchange.setPackageScope(this, packageName, global);
		} catch (Exception exc) {
			if (exc instanceof PackageManifestException) {
				throw ((PackageManifestException) exc);
			}
			else {
				throw new PackageManifestException("Unexpected exception.", exc);
			}
		}
	}
	/**
	 * Core method to set package scope in a single Package Manifest.
	 * 
	 * @param packageName - package full name
	 * @param global - new package scope
	 * @return - changed descriptor or null if the scope is unchanged
	 * @throws NamingException - if there are invalid characters or format
	 * @throws PackageManifestException - if the package is not registered or cannot be made global
	 */
	synchronized PackageDescriptor doSetPackageScopeCore(String packageName, boolean global) throws NamingException, PackageManifestException {
		PackageDescriptor pkg = this.doGetPackage(packageName);
		// If the scope does not change, nothing is moved or saved, and null tells the caller there
		// was no change.
		if (pkg.isGlobal() != global) {
			if (global) {
				// Only a loaded package may be made global. Making it local has no such rule.
				if (!this.isPackageLoaded(packageName))
					throw new PackageManifestException("Package '" + packageName + "' not loaded and cannot be made global.");
			}
			// The position must be computed while the descriptor still carries its old scope, so
			// this runs before setGlobal. For G, G, L: moving position 1 to local reads 2 leading
			// globals and moves the package to position 2, just behind the remaining global. If
			// the flag were cleared first, the count would be 0.
			updatePackagePosition(pkg, global);
			pkg.setGlobal(global);
			this.doSaveManifest();
			Trace.logInfo(this, "Scope of package '" + packageName + "' changed.");
			return pkg;
		}
		return null;
	}
	
	private void updatePackagePosition(PackageDescriptor pkg, boolean global) throws NamingException, PackageManifestException {
		int lastGlobalPos = this.getLastGlobalPackagePosition();
		int newPosition;
		// Becoming global appends the package to the end of the global block. For G, L, L the
		// block length is 1, so a local package moves to position 2.
		if (global)		// from local to global
			newPosition = lastGlobalPos+1;
		else		// from global to local
			newPosition = lastGlobalPos;
		int currentPos = this.getPosition(pkg);
		if (currentPos != newPosition)
			this.doChangePackagePosition(pkg, newPosition);
	}
	
	/**
	 * Loader parent and root status depend on manifest position. A loaded package is therefore
	 * unloaded, moved, and then loaded again so that its loader is rebuilt for the new place.
	 */
	private void doChangePackagePosition(PackageDescriptor pkg, int newPosition) throws NamingException, PackageManifestException {
		boolean isLoaded = this.isPackageLoaded(pkg.getFullName());
		// Dependency checks are off (false) for this internal unload and reload, because the same
		// package is loaded again immediately.
		if (isLoaded)
			this.doUnloadPackageCore(pkg.getFullName(), false);
		this.doUpdatePackageInManifest(pkg, newPosition);
		if (isLoaded)
			this.doLoadPackageCore(pkg.getFullName(), false);
	}
	
	/**
	 * Counts the unbroken run of global packages at the head of the manifest. This relies on
	 * processGlobalPackages and updatePackagePosition keeping every global package ahead of every
	 * local one. For G, G, L, L the result is 2.
	 */
	private int getLastGlobalPackagePosition() {
		int result = 0;
		for (PackageDescriptor pkg : this.manifest.getPackages()) {
			if (!pkg.isGlobal())
				break;
			++result;
		}
		return result;
	}
	/**
	 * Removes a package with the specified full name. 
	 * It can be invoked only if the package is unloaded.
	 * 
	 * @param packageName - package full name
	 * @throws NamingException - if there are invalid characters or format
	 */
	@Override
	public void removePackage(String packageName) throws NamingException, PackageManifestException {
		this.doRemovePackage(packageName, false);
	}
	/**
	 * Removes a package with the specified full name. 
	 * 
	 * @param packageName - package full name
	 * @param performCoherence - indicates whether the operation is passed to the Coherence exchange
	 * @throws PackageManifestException - if Repository problems occur while obtaining/unloading the package
	 * @throws NamingException - if there are invalid characters or format
	 */
	protected void doRemovePackage(String packageName, boolean performCoherence)
			throws PackageManifestException, NamingException {
		if (!performCoherence || !context.isCoherenceAgentBound() || !this.isPackageGeneric(packageName)) {
			this.doRemovePackageCore(packageName);
		}
		else {
			try {
				context.exchange.removePackage(this, packageName);
			} catch (Exception exc) {
				if (exc instanceof PackageManifestException) {
					throw (PackageManifestException) exc;
				}
				throw new PackageManifestException("Unexpected exception.", exc);
			}
		}
	}
	/**
	 * Removes a package with the specified full name. 
	 * It can be invoked only if the package is unloaded.
	 * 
	 * @param packageName - package full name
	 * @throws PackageManifestException - if Repository problems occur while obtaining/unloading the package
	 * @throws NamingException - if there are invalid characters or format
	 */
	synchronized PackageDescriptor doRemovePackageCore(String packageName) throws PackageManifestException, NamingException 
	{
		PackageDescriptor packageDesc = this.doGetPackage(packageName);
		if (this.isPackageLoaded(packageName)) {
			throw new PackageManifestException("Package '" + packageName + "' is loaded and cannot be removed.");
		}
		
		this.manifest.remove(packageName);
		this.doSaveManifest();
		
		Trace.logInfo(this, "Package '" + packageName + "' removed.");
		
		return packageDesc;
	}
	/**
	 * Returns list of all registered packages. 
	 * 
	 * @return - list of Package Manifest descriptors
	 */
	@Override
	public List<PackageDescriptor> getPackages() {
		return this.manifest.getPackages().stream()
				.map(this::doCopy)
				.collect(Collectors.toList());
	}
	/**
	 * Returns Package Manifest's system class loader chain. 
	 * 
	 * @return - system class loader chain
	 */
	@Override
	public ClassLoader getManifestClassLoader() {
		return this.loaderRegistry.getSystemClassLoaderChain();
	}
	/**
	 * Returns package loader registry of Package Manifest. 
	 * 
	 * @return package loader registry
	 */
	@Override
	public PackageLoaderRegistry getLoaderRegistry() {
		return this.loaderRegistry;
	}
	/**
	 * Returns current class loader registry of Package Manifest. 
	 * 
	 * @return - class loader registry
	 */
	ClassLoaderRegistry getClassLoaderRegistry() {
		return this.loaderRegistry;
	}
	/**
	 * Loads package with the specified full name. 
	 * 
	 * @param packageName - package full name
	 * @throws PackageManifestException - if the package is not registered, has invalid class loader, is already loaded or data in Repository
	 * @throws NamingException - if there are invalid characters or format
	 * @throws PackageManifestException - if the package loading fails
	 */
	@Override
	public void loadPackage(String packageName) throws NamingException, PackageManifestException {
		this.loadPackage(packageName, true);
	}
	/**
	 * Loads package with the specified full name. 
	 * 
	 * @param packageName - package full name
	 * @param checkDependencies - flag of checking dependent packages
	 * @throws PackageManifestException - if the package is not registered, has invalid class loader, is already loaded or data in Repository
	 * @throws PackageManifestException - if a dependent package fails to validate
	 * @throws NamingException - if there are invalid characters or format
	 * @throws PackageManifestException - if the package loading fails
	 */
	@Override
	public void loadPackage(String packageName, boolean checkDependencies) throws NamingException, PackageManifestException {
		this.doLoadPackage(packageName, checkDependencies, false);
	}
	/**
	 * Loads package with the specified full name. 
	 * 
	 * @param packageName - package full name
	 * @param checkDependencies - flag of checking dependent packages
	 * @param performCoherence - indicates whether the operation is passed to the Coherence exchange
	 * @throws PackageManifestException - if the package is not registered, has invalid class loader or data in Repository
	 * @throws PackageManifestException - if a dependent package fails to validate
	 * @throws PackageManifestException - if the package loading fails
	 * @throws NamingException - if there are invalid characters or format
	 */
	protected void doLoadPackage(String packageName, boolean checkDependencies, boolean performCoherence)
			throws NamingException, PackageManifestException {
		if (!performCoherence || !context.isCoherenceAgentBound() || !this.isPackageGeneric(packageName)) {
			this.doLoadPackageCore(packageName, checkDependencies);
		}
		else {
			try {
				context.exchange.loadPackage(this, packageName, checkDependencies);
			} catch (Exception exc) {
				if (exc instanceof PackageManifestException) {
					throw (PackageManifestException) exc;
				}
				throw new PackageManifestException("Unexpected exception.", exc);
			}
		}
	}
	/**
	 * Actual implementation of package loading. 
	 * 
	 * @param packageName - package full name
	 * @throws PackageManifestException - if the package is not registered, has invalid class loader, is already loaded or data in Repository
	 * @throws PackageManifestException - if a dependent package fails to validate
	 * @throws PackageManifestException - if the package loading fails
	 * @throws NamingException - if there are invalid characters or format
	 */
	synchronized RuntimeExchange.LoadPackageData doLoadPackageCore(String packageName, boolean checkDependencies) 
			throws NamingException, PackageManifestException
	{
		return this.doLoadPackageCore(this.doGetPackage(packageName), checkDependencies);
	}
	/**
	 * Actual implementation of package loading. 
	 * 
	 * @param pkgDesc - package descriptor
	 * @throws PackageManifestException - if the package is not registered, has invalid class loader or data in Repository
	 * @throws PackageManifestException - if a dependent package fails to validate
	 * @throws PackageManifestException - if the package loading fails
	 */
	synchronized RuntimeExchange.LoadPackageData doLoadPackageCore(PackageDescriptor pkgDesc, boolean checkDependencies) 
			throws PackageManifestException
	{
		Trace.logDebug(this, "Loading package '" + pkgDesc + "'...");
		Package pkg = this.getPackageObject(pkgDesc, null);
		// The package is read from Repository before the loaded check, so a Repository failure is
		// reported before an "already loaded" error.
		if (this.isPackageLoaded(pkgDesc))
			throw new PackageManifestException("Package '" + pkgDesc.getFullName() + "' already loaded.");
		this.checkNonChainedRoot(pkgDesc);

		try{
			List<SemanticType> loadedEntities = doLoadPackage(pkgDesc, pkg, true);
			//update dependent packages
			if (loadedEntities != null) {
				InternalUtils.checkRelatedEntities(context, loadedEntities, true, !checkDependencies);
			}
		}
		catch (Exception exc) {
			if (exc instanceof PackageManifestException) {
				throw (PackageManifestException)exc;
			}
			throw new PackageManifestException("Loading package '" + pkgDesc.getFullName() + "' failed.", exc);
		}
		
		Trace.logInfo(this, "Package '" + pkgDesc + "' loaded.");
		
		return new RuntimeExchange.LoadPackageData ( pkgDesc, pkg, checkDependencies );
	}

	private List<SemanticType> doLoadPackage(PackageDescriptor pkgDesc, Package pkg, 
			boolean getAffectedTypes) throws Exception {
		try{
			List<String> jars = pkg.listJARs();
			
			URL[] pkgjars = new URL[jars.size()];
			for (int i=0;i<jars.size();i++) {
				pkgjars[i] = context.getRepositoryAccessor().getArchiveURL(jars.get(i));
			}
			FabricClassLoader loader;
			// The position must be read after the descriptor is in the manifest. This is why
			// doAddPackageAtCore calls addAt before loading.
			int position = manifest.getPosition(pkgDesc);
			// A package that is not last and uses a chained loader gets its parent and root status
			// from its neighbours in the manifest. The last package, or a non-chained one, uses
			// the flags on its own descriptor.
			if (position < manifest.size() && pkgDesc.useChainedLoader()) {
				PackageDescriptor parentPkgDesc = findParentLoadedPackage(position);
				loader = (FabricClassLoader) loaderRegistry.registerChainedClassLoader(pkg, pkgjars, 
							(parentPkgDesc != null ? parentPkgDesc.getFullName() : null), 
							loadAsRoot( position ) );
			}
			else {
				loader = (FabricClassLoader) loaderRegistry.registerClassLoader(pkg, pkgjars, 
						pkgDesc.useChainedLoader(), pkgDesc.loadAsRoot());
			}
			loader.setPackage(pkgDesc, pkg);
			List<SemanticType> result = null;
			// Affected semantic types are looked up only outside init/destroy and only when the
			// caller asks for them. Otherwise the result is null.
			if (!initOrDestroyInProgress && getAffectedTypes)
				result = SemanticUtils.getRelatedSemanticTypes(Arrays.asList(pkgjars), context);
			((AbstractPackageDescriptor)pkgDesc).setValid(true);
			return result;
		}
		catch (Exception exc) {
			((AbstractPackageDescriptor)pkgDesc).setValid(false);
			throw exc;
		}
	}
	
	Package getPackageData(PackageDescriptor pkgDesc, boolean performCoherence) throws PackageManifestException 
	{
		Package pkg;
		Map<String,byte[]> jarsData = null;
		try {
			pkg = this.context.repositoryAccessor.getPackage(pkgDesc.getPackageType(),
				pkgDesc.getPackageName());
			// Archive existence is checked only on the coherence path. Any failure marks the
			// descriptor invalid.
			if (performCoherence)
				this.checkJARs(pkg);
		} catch (Exception exc) {
			((AbstractPackageDescriptor)pkgDesc).setValid(false);
			throw new PackageManifestException("Obtaining package '" + pkgDesc + "' from Repository failed.", exc);
		}
		return pkg;
	}
	
	private void checkJARs(Package pkg) throws Exception {
		for (String archiveName : pkg.listJARs())
			if (!this.context.repositoryAccessor.existsArchive(archiveName))
				throw new PackageManifestException("Archive '" + archiveName + "' does not exist.");
	}

	private PackageDescriptor findParentLoadedPackage(int packagePos) {
		// Walks backwards from the package's own 1-based position and stops before 0. It returns
		// the nearest earlier package that is loaded, or null when none is. That package becomes
		// the parent of the new chained loader.
		while(--packagePos > 0) {
			PackageDescriptor result = manifest.get(packagePos);
			if (isPackageLoaded(result))
				return result;
		}
		return null;
	}

	// A package is loaded as root if no package after it in manifest is loaded.
	private boolean loadAsRoot(int packagePos) {
		// Advances past every later position whose package is not loaded. If the scan runs off the
		// end, no later package is loaded. For size 5 and position 3 with packages 4 and 5
		// unloaded, packagePos ends at 6, which is greater than 5, so the result is true.
		while(++packagePos <= manifest.size() 
				&& !isPackageLoaded( manifest.get(packagePos) ) ) {
		}
		return packagePos > manifest.size();
	}
	/**
	 * Unloads package with the specified full name. 
	 * 
	 * @param packageName - package full name
	 * @throws PackageManifestException - if the package is not registered, has invalid class loader, is not loaded or data in Repository
	 * @throws NamingException - if there are invalid characters or format
	 * @throws PackageManifestException - if the package unloading fails
	 */
	@Override
	public void unloadPackage(String packageName) throws NamingException, PackageManifestException {
		this.unloadPackage(packageName, true);
	}
	/**
	 * Unloads package with the specified full name. 
	 * If <code>checkDependencies</code> is set, it validates all packages that depend on unloaded.
	 * 
	 * @param packageName - package full name
	 * @param checkDependencies - flag of checking dependent packages
	 * @throws PackageManifestException - if the package is not registered, has invalid class loader, is not loaded or data in Repository
	 * @throws NamingException - if there are invalid characters or format
	 * @throws PackageManifestException - if the package unloading fails
	 */
	@Override
	public void unloadPackage(String packageName, boolean checkDependencies) throws NamingException, PackageManifestException {
		this.doUnloadPackage(packageName, checkDependencies, false);
	}
	/**
	 * Unloads package with the specified full name. 
	 * If <code>checkDependencies</code> is set, it validates all packages that depend on unloaded.
	 * 
	 * @param packageName - package full name
	 * @param checkDependencies - flag of checking dependent packages
	 * @param performCoherence - indicates whether the operation is passed to the Coherence exchange
	 * @throws PackageManifestException - if the package is not registered, has invalid class loader, is not loaded or data in Repository
	 * @throws NamingException - if there are invalid characters or format
	 * @throws PackageManifestException - if the package unloading fails
	 */
	protected void doUnloadPackage(String packageName, boolean checkDependencies, boolean performCoherence)
			throws NamingException, PackageManifestException {
		// Unload and validate route through the exchange by the replicable flag, where add,
		// update, remove and load use the generic flag.
		if (!performCoherence || !context.isCoherenceAgentBound() || !this.isPackageSynchronizable(packageName)) {
			this.doUnloadPackageCore(packageName, checkDependencies);
		}
		else {
			try {
				context.exchange.unloadPackage(this, packageName, checkDependencies);
			} catch (Exception exc) {
				if (exc instanceof PackageManifestException) {
					throw (PackageManifestException) exc;
				}
				throw new PackageManifestException("Unexpected exception.", exc);
			}
		}
	}
	/**
	 * Actual implementation of package unloading. 
	 * 
	 * @param packageName - package full name
	 * @throws PackageManifestException - if the package is not registered, has invalid class loader, is not loaded or data in Repository
	 * @throws NamingException - if there are invalid characters or format
	 * @throws PackageManifestException - if the package unloading fails
	 */
	synchronized PackageDescriptor doUnloadPackageCore(String packageName, boolean checkDependencies) 
			throws NamingException, PackageManifestException
	{
		PackageDescriptor packageDesc = this.doGetPackage(packageName);
		
		Trace.logDebug(this, "Unloading package '" + packageDesc + "'...");
		try{
			Package pkg = this.context.getRepositoryAccessor().getPackage(packageDesc.getPackageType(), packageDesc.getPackageName());
			if (pkg == null)
				throw new PackageManifestException("Package '" + packageName + "' not found in Repository.");
			// The Repository lookup runs first, so a missing package is reported before "not
			// loaded".
			if (!this.isPackageLoaded(packageName))
				throw new PackageManifestException("Package '" + packageName + "' not loaded.");
			//get related SEs
			List<SemanticType> relatedTypes = null;
			// Related types are collected before the loader is unregistered, because the lookup
			// needs the package's classes.
			if (!initOrDestroyInProgress && checkDependencies)
				relatedTypes = SemanticUtils.getRelatedSemanticTypes(pkg, context);

			//unregister package classloader and unload related SEs
			loaderRegistry.unregisterClassLoader(pkg.getFullName(), false, relatedTypes);

			// Dependent checks are skipped during init and destroy.
			if (!initOrDestroyInProgress) {
				checkDependentPackages(packageDesc);
				if (checkDependencies)
					InternalUtils.checkRelatedEntities(context, relatedTypes, false, false);
			}
		}
		catch (Exception exc) {
			if (exc instanceof PackageManifestException) {
				throw (PackageManifestException)exc;
			}
			throw new PackageManifestException("Unloading package '" + packageName + "' failed.", exc);			
		}
		Trace.logInfo(this, "Package '" + packageDesc + "' unloaded.");
		
		return packageDesc;
	}
	/**
	 * Checks all packages that depend on package being unloaded. 
	 * 
	 * @param pkgDesc - package descriptor
	 */
	protected void checkDependentPackages(PackageDescriptor pkgDesc) {}
	/**
	 * Checks that package with the specified full name is loaded. 
	 * 
	 * @param fullName - package full name
	 * @return - true, if the package is loaded
	 */
	@Override
	public boolean isPackageLoaded(String fullName) {
		return this.loaderRegistry.isPackageRegistered(fullName);
	}
	/**
	 * Checks that package with the specified descriptor is loaded. 
	 * 
	 * @param packageDesc - package descriptor
	 * @return - true, if the package is loaded
	 */
	public boolean isPackageLoaded(PackageDescriptor packageDesc) {
		return this.isPackageLoaded(packageDesc.getFullName());
	}
	/**
	 * Lists loaded packages. 
	 * 
	 * @return - list of full names of loaded packages
	 */
	@Override
	public List<String> listLoadedPackages() {
		// Keeps manifest order, which destroy() relies on to unload in reverse.
		return this.listPackages().stream()
				.filter(this::isPackageLoaded)
				.collect(Collectors.toList());
	}
	/**
	 * Revalidates the package with the specified full name. 
	 * Can be invoked only if the package is loaded.
	 * 
	 * @param packageName - package full name
	 * @throws PackageManifestException - if the package is not SDO or Collection, or validation fails
	 * @throws NamingException - if there are invalid characters or format
	 */
	@Override
	public void validatePackage(String packageName) throws NamingException, PackageManifestException
	{
		PackageDescriptor packageDesc = this.doGetPackage(packageName);
		// Only SDO or Collection packages can be validated through the public method. It always
		// requests the coherence path.
		if (!packageDesc.isGeneric())
			throw new PackageManifestException("Package '" + packageName + "' is not SDO or Collection.");
		this.doValidatePackage(packageName, true);
	}
	/**
	 * Revalidates the package with the specified full name. 
	 * Can be invoked only if the package is loaded.
	 * 
	 * @param packageName - package full name
	 * @param performCoherence - indicates whether the operation is passed to the Coherence exchange
	 * @throws PackageManifestException - if the package is not registered or data in Repository
	 * @throws NamingException - if there are invalid characters or format
	 * @throws PackageManifestException - if the package validation fails
	 */
	protected void doValidatePackage(String packageName, boolean performCoherence) throws NamingException, PackageManifestException
	{
		if (!performCoherence || !context.isCoherenceAgentBound() || !this.isPackageSynchronizable(packageName)) {
			this.doValidatePackageCore(packageName);
		}
		else {
			try {
				context.exchange.validatePackage(this, packageName);
			} catch (Exception exc) {
				if (exc instanceof PackageManifestException) {
					throw (PackageManifestException) exc;
				}
				throw new PackageManifestException("Unexpected exception.", exc);
			}
		}
	}
	/**
	 * Actual implementation of package validating. 
	 * Can be invoked only if the package is loaded.
	 * 
	 * @param packageName - package full name
	 * @throws PackageManifestException - if the package is not registered, has invalid class loader or data in Repository
	 * @throws NamingException - if there are invalid characters or format
	 * @throws PackageManifestException - if the package validation fails
	 */
	synchronized void doValidatePackageCore(String packageName) throws NamingException, PackageManifestException
	{
		PackageDescriptor packageDesc = this.doGetPackage(packageName);
		Trace.logDebug(this, "Validating package '" + packageDesc + "'...");
		try{
			Package pkg = this.context.getRepositoryAccessor().getPackage(packageDesc.getPackageType(), packageDesc.getPackageName());
			if (pkg == null)
				throw new PackageManifestException("Package '" + packageName + "' is not found in repository.");
			if (!this.isPackageLoaded(packageName))
				throw new PackageManifestException("Package '" + packageName + "' is not loaded.");
			
			//get related SEs
			List<SemanticType> relatedTypes = SemanticUtils.getRelatedSemanticTypes(pkg, context);

			InternalUtils.checkRelatedEntities(context, relatedTypes, true, false);

		}
		catch (Exception exc) {
			if (exc instanceof PackageManifestException) {
				throw (PackageManifestException)exc;
			}
			throw new PackageManifestException("Validating package '" + packageName + "' failed.", exc);
		}
		Trace.logInfo(this, "Package '" + packageDesc + "' validated.");
	}
	/**
	 * Obtains the package by the name of a jar archive containing the package. 
	 * 
	 * @param jarName - archive name
	 * @return - package descriptor or null, if the archive does not belong to any package
	 * @throws PackageManifestException - Repository exception (see cause).
	 */
	@Override
	public PackageDescriptor getPackageByArchive(String jarName) throws PackageManifestException
	 {
		try {
			Package pkg = this.context.getRepositoryAccessor().getPackageByArchive(jarName);
			// The package is looked up again by full name in the manifest, so the caller gets a
			// copy. The result is null if Repository knows the archive but the manifest does not.
			return pkg != null ? this.getPackage(pkg.getFullName()) : null;
		}
		catch (Exception exc) {
			if (exc instanceof PackageManifestException) {
				throw (PackageManifestException)exc;
			}
			throw new PackageManifestException("Obtaining package by archive '" +
					jarName + "' failed.", exc);
		}
	}
	/**
	 * Obtains the package that contains the indicated Semantic Type. 
	 * 
	 * @param st - Semantic Type
	 * @return - package descriptor or null, if the Semantic Type does not belong to any package
	 */
	@Override
	public PackageDescriptor getPackageBySemanticType(SemanticType st) {
		PackageDescriptor result = null;
	    try {
	    	ClassLoader loader = ClassUtils
					.loadClass(st.getClassName(), context.getSystemClassLoaderChain())
					.getClassLoader();
	    	// Only a FabricClassLoader carries a package descriptor. Classes from any other
	    	// loader, or any failure to load the class, give null.
	    	if (loader instanceof FabricClassLoader) {
		        FabricClassLoader pcl = (FabricClassLoader)loader;
		        return pcl.getPackageDescriptor() != null ? 
		        		this.doCopy(pcl.getPackageDescriptor()) : null;
	    	}
		} catch (Throwable t) {
		}
	    return result;
	}
	
	/**
	 * Callers receive clones, so changes they make do not reach the manifest's own descriptors.
	 */
	private PackageDescriptor doCopy(PackageDescriptor packageDesc) {
		return packageDesc != null ? packageDesc.clone() : null;
	}
	/**
	 * Unloads and removes all packages from manifest. 
	 * 
	 * @throws PackageManifestException - if unloading or removing fails
	 * @throws NamingException - if package full name has invalid characters or format
	 */
	protected void clear() throws PackageManifestException, NamingException 
	{
		// Each package is unloaded before it is removed, because removal is refused while a
		// package is loaded.
		for (PackageDescriptor pd : this.manifest.getPackages()) {
			this.unloadPackage(pd.getFullName());
			this.removePackage(pd.getFullName());
		}
		this.doSaveManifest();
	}
	/**
	 * Initializes Package Manifest after loading. 
	 * 
	 * @throws PackageManifestException - if a manifest exception occurs
	 */
	protected void doInit() throws PackageManifestException
	{
		// The flag guards against re-entry. While it is set, loads and unloads skip the
		// semantic-type lookups and dependency checks, and destroy() does nothing.
		if (!this.initOrDestroyInProgress) {
			this.initOrDestroyInProgress = true;
			Trace.logDebug(this, "Initializing " + this.getManifestType() + " Package Manifest" 
					+ this.forComponent() + "...");
			
			// Service packages are dropped first, and globals are then moved to the front. This
			// way the loop below loads packages in their final order, so chained loaders find the
			// right parents.
			processServicePackages();
			processGlobalPackages();
			List<String> invalidPackages = new ArrayList<>();
			// One pair is reused for every package. The first element is overwritten on each pass.
			// The second element only ever turns true, so after the loop it records whether any
			// descriptor changed.
			Pair<AbstractPackage, Boolean> pkg = new Pair<>(null, false);
			for (PackageDescriptor packageDesc : this.manifest.getPackages()) {
				this.checkPackageOnInit(packageDesc, pkg);
	
				if (pkg.first != null) {
					this.checkDependencies((Package) pkg.first);
					// Only autoload packages that are not already loaded are loaded here. All
					// others are only checked for validity.
					if (packageDesc.isAutoload() && !this.isPackageLoaded(packageDesc)) {
						Trace.logDebug(this, "Loading package \'" + packageDesc.getPackageName() + "\'...");
						// During init a non-chained root package is logged and skipped instead of
						// thrown. This lets the remaining packages still initialise.
						if (this.isNonChainedRoot(packageDesc)) {
							Trace.logError(this, "Package \'" + packageDesc.getFullName() + "\' is not chained and can not be registered as root.");
							continue;
						}
						// A load failure for one package is logged and does not stop
						// initialisation of the rest. The package stays in the manifest.
						try {
							this.doLoadPackage(packageDesc, (Package) pkg.first, true);
							Trace.logInfo(this, "Package '" + packageDesc + "' loaded.");
						} catch (Throwable t) {
							Trace.logException(this, t, true);
							Trace.logError(this, "Loading package \'" + packageDesc.getFullName() + "\' failed.");
						}
					}
					else {
						this.checkPackage(packageDesc, (Package) pkg.first);
					}
				}
				else {
					invalidPackages.add(packageDesc.getFullName());
				}
			}
			// Invalid packages are removed only after the loop, so the manifest is not changed
			// while it is being iterated.
			invalidPackages.forEach(pkgName -> {
				Trace.logInfo(this, "WARNING: Invalid package \'" + pkgName + "\' removed from Package Manifest.");
				this.manifest.remove(pkgName);
			});
			
			// The manifest is saved only if some descriptor was changed or some package failed to
			// initialise.
			if (pkg.second)
				this.doSaveManifest();
			
			Trace.logDebug(this, this.getManifestType() + " Package Manifest" + this.forComponent() + " initialized.");
			this.initOrDestroyInProgress = false;
		}
	}

	/**
	 * Packages of type service are not allowed here. They are collected first and removed after
	 * the scan, and the manifest is saved only when at least one was removed.
	 */
	protected void processServicePackages() throws PackageManifestException {
		List<PackageDescriptor> servicePackagesToRemove = new ArrayList<>();
		for (PackageDescriptor pkg : this.manifest.getPackages()) {
			if (pkg.getPackageType() == PackageType.service) {
				Trace.logInfo(this, 
						"WARNING: Package \'" + pkg + 
							"\' cannot be registered in Runtime Package Manifest. Removing...");
				servicePackagesToRemove.add(pkg);
			}
		}
		if (!servicePackagesToRemove.isEmpty()) {
			servicePackagesToRemove.forEach(packageDesc -> this.manifest.remove(packageDesc.getFullName()));
			this.doSaveManifest();
		}
	}

	/**
	 * Reorders the manifest so that globals come first and locals follow, each group keeping its
	 * relative order. A rewrite happens only when a global appears after some local. For L, G, L
	 * the result is G, L, L and the manifest is saved. For G, L it is left as it is.
	 */
	protected void processGlobalPackages() throws PackageManifestException {
		List<PackageDescriptor> globals = new ArrayList<>();
		List<PackageDescriptor> locals = new ArrayList<>();
		boolean modified = false;
		for (PackageDescriptor pkg : this.manifest.getPackages()) {
			if (pkg.isGlobal()) {
				globals.add(pkg);
				// If a global is seen after at least one local, the order is out of line with the
				// globals-first rule.
				if (!locals.isEmpty())
					modified = true;
			}
			else
				locals.add(pkg);
		}
		if (modified) {
			manifest.clear();
			globals.forEach(manifest::add);
			locals.forEach(manifest::add);
			this.doSaveManifest();
		}
	}
	/**
	 * Checks that package references or depends on other packages in manifest. 
	 * 
	 * @param pkg - Repository package object
	 * @throws PackageManifestException - if a manifest exception occurs
	 */
	protected void checkDependencies(Package pkg) throws PackageManifestException {
	}
	/**
	 * Checks that package with the specified descriptor can be loaded. 
	 * 
	 * @param packageDesc - package descriptor
	 * @throws PackageManifestException - if the package cannot be loaded
	 */
	void checkNonChainedRoot(PackageDescriptor packageDesc) throws PackageManifestException {
		if (this.isNonChainedRoot(packageDesc)) {
			((AbstractPackageDescriptor)packageDesc).setValid(false);
			throw new PackageManifestException("Package \'" + packageDesc.getFullName() + "\' is not chained and can not be loaded as root.");			
		}
	}
	/**
	 * Checks whether package is not chained but is to be loaded as root. 
	 * 
	 * @param packageDesc - package descriptor
	 * @return - true, if the package is not chained and is to be loaded as root
	 */
	boolean isNonChainedRoot(PackageDescriptor packageDesc) {
		// A package that does not use a chained loader cannot be the root.
		return !packageDesc.useChainedLoader() && packageDesc.loadAsRoot();
	}
	/**
	 * Obtains the package during manifest initialization. 
	 * 
	 * @param packageDesc - package descriptor
	 * @param result - flags of obtaining package from Repository and whether descriptor has been changed
	 */
	protected void checkPackageOnInit(PackageDescriptor packageDesc, Pair<AbstractPackage, Boolean> result) {
		try {
			result.first = this.context.getRepositoryAccessor()
					.getPackage(packageDesc.getPackageType(), packageDesc.getPackageName());
			this.doCheckPackageOnInit(packageDesc, result);
		}
		catch (Throwable t) {
			// A null package tells doInit to drop this descriptor. The flag is set so that the
			// shrunken manifest gets saved.
			result.first = null;
			result.second = true;
			Trace.logException(this, t, true);
			Trace.logError(this, "Initialization of package \'" + packageDesc.getFullName()
					+ "\' failed. It will be removed from Package Manifest.");
		}
	}
	/**
	 * Synchronizes <code>global</code> and <code>autoload</code> settings of the descriptor 
	 * and the Repository package during manifest initialization.
	 * 
	 * @param packageDesc - package descriptor
	 * @param result - Repository package and flag whether descriptor has been changed
	 * @throws Exception - if updating the package in Repository fails
	 */
	protected void doCheckPackageOnInit(AbstractPackageDescriptor packageDesc, Pair<AbstractPackage, Boolean> result) 
			throws Exception {
		boolean needUpdate = false;
		// Service packages are always forced to autoload, both in the descriptor and in
		// Repository.
		if (((Package) result.first).getType() == PackageType.service) {
			if (!packageDesc.isAutoload()) {
				packageDesc.setAutoload(true);
				result.second = true;
			}
			if (!result.first.isAutoload()) {
				result.first.setAutoload(true);
				needUpdate = true;
			}
		}
		// An unset value in Repository is filled from the descriptor. If the descriptor is unset
		// too, the package's own default is used. Afterwards the descriptor is made to follow
		// Repository, so Repository wins whenever both are set and disagree.
		if (result.first.isGlobalNotSet()) {
			if (packageDesc.isGlobalNotSet()) {
				result.first.setGlobal();
			}
			else {
				result.first.setGlobal(packageDesc.isGlobal());
			}
			needUpdate = true;
		}
		// When both sides are unset, autoload defaults to false.
		if (result.first.isAutoloadNotSet()) {
			if (packageDesc.isAutoloadNotSet()) {
				result.first.setAutoload(false);
			}
			else {
				result.first.setAutoload(packageDesc.isAutoload());
			}
			needUpdate = true;
		}
		if (needUpdate) {
			updatePackageInRepository((Package) result.first);
		}
		// Any change to the descriptor sets the flag, so doInit knows to save the manifest.
		if (packageDesc.isGlobalNotSet() || (packageDesc.isGlobal() != result.first.isGlobal())) {
			packageDesc.setGlobal(result.first.isGlobal());
			result.second = true;
		}
		if (packageDesc.isAutoloadNotSet() || (packageDesc.isAutoload() != result.first.isAutoload())) {
			packageDesc.setAutoload(result.first.isAutoload());
			result.second = true;
		}
	}
	
	private void checkPackage(AbstractPackageDescriptor packageDesc, Package pkg) {
		try {
			if (!pkg.isValid()) {
				Trace.logError(this, "Package '" + pkg.getFullName() + "' is invalid.");
				packageDesc.setValid(false);
			}
			else {
				packageDesc.setValid(true);
			}
		}
		catch (Exception exc) {
			Trace.logException(this, exc, true);
			packageDesc.setValid(false);
		}
	}
	/**
	 * Loads and initializes Package Manifest.
	 * 
	 * @throws Exception - if loading or initialization fails
	 */
	void load() throws Exception {
		Trace.logDebug(this, "Loading " + this.getManifestType() + " Package Manifest"
				 +this.forComponent()+ "...");
		this.doLoadManifest();
		this.doInit();
		Trace.logInfo(this, this.getManifestType() + " Package Manifest" +this.forComponent()+ " loaded.");
	}
	/**
	 * Unloads all loaded packages and completes destroy. 
	 */
	void destroy() {
		if (!this.initOrDestroyInProgress) {
			this.initOrDestroyInProgress = true;
			Trace.logDebug(this, "Destroying " + this.getManifestType() + " Package Manifest"
					 +this.forComponent()+ "...");
			List<String> packages = listLoadedPackages();
			// Unloads in reverse manifest order, so that later packages, whose chained loaders may
			// hang off earlier ones, go first. listLoadedPackages keeps manifest order. A failure
			// on one package is logged and the rest are still unloaded.
			for (int i=packages.size()-1;i>=0;i--) {//reverse order
				String pkgName = packages.get(i);
				try{
					unloadPackage(pkgName);
				} 
				catch (Exception exc) {
					Trace.logException(this, exc, true);
					Trace.logError(this, "Unloading package '" + pkgName + "' failed.");
				}
			}
			this.completeDestroy();
			Trace.logInfo(this, this.getManifestType() + " Package Manifest" +this.forComponent()+ " destroyed.");
			this.initOrDestroyInProgress = false;
		}
	}
	/**
	 *  Completes destroy operation after unloading all packages.
	 */
	protected void completeDestroy() {
	}
	/**
	 * Saves the current manifest after changes. 
	 * 
	 * @throws PackageManifestException - if a manifest exception occurs
	 */
	protected abstract void doSaveManifest() throws PackageManifestException;
	/**
	 * Loads manifest of package. 
	 * 
	 * @throws PackageManifestException - if a manifest exception occurs
	 */
	protected abstract void doLoadManifest() throws PackageManifestException;
	/**
	 * Returns type of current Package Manifest. 
	 * 
	 * @return - manifest type
	 */
	protected abstract String getManifestType();

	static boolean isPackageGeneric(PackageDescriptor packageDesc) {
		return packageDesc.isGeneric();
	}
	
	static boolean isPackageGeneric(PackageDescriptor packageDesc, Package pkg) {
		// When no descriptor is given, the package object decides.
		return packageDesc != null ? packageDesc.isGeneric() : pkg.isGeneric();
	}
	
	boolean isPackageGeneric(String packageName) throws NamingException, PackageManifestException {
		return isPackageGeneric(doGetPackage(packageName));
	}

	static boolean isPackageSynchronizable(PackageDescriptor pkgDesc) {
		return pkgDesc.isReplicable();
	}

	static boolean isPackageSynchronizable(PackageDescriptor packageDesc, Package pkg) {
		return packageDesc != null ? packageDesc.isReplicable() : pkg.isReplicable();
	}
	
	boolean isPackageSynchronizable(String packageName) throws NamingException, PackageManifestException {
		return isPackageSynchronizable(doGetPackage(packageName));
	}
	
	/**
	 * Unlike getPackageFromManifest, this throws for an unregistered name instead of returning
	 * null.
	 */
	private synchronized PackageDescriptor doGetPackage(final String packageName) throws NamingException, PackageManifestException {
		PackageDescriptor packageDesc = this.getPackageFromManifest(packageName);
		
		return this.checkPackageExistence(packageDesc, packageName);		
	}
	
	private synchronized PackageDescriptor doGetPackage(final PackageType packageType, final String packageName) throws PackageManifestException {
		PackageDescriptor packageDesc = this.getPackageFromManifest(packageType, packageName);

		return this.checkPackageExistence(packageDesc, 
				Package.getFullName(packageType, packageName));
	}
	
	private PackageDescriptor checkPackageExistence (PackageDescriptor packageDesc, String fullName) 
			throws PackageManifestException {
		if (packageDesc == null)
			throw new PackageManifestException("Package '" + fullName + "' is not registered.");
		return packageDesc;
	}
	
	protected String forComponent() {
		return "";
	}
	
}
