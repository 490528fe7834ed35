package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.lib.loader.ClassLoaderReference;
import com.alvitra.lib.loader.ClassLoaderRegistry;
import com.alvitra.lib.loader.FabricClassLoader;
import com.alvitra.lib.loader.FabricURLClassLoader;
import com.alvitra.lib.loader.PackageLoaderRegistry;
import com.alvitra.lib.utils.ArchiveException;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.lib.utils.Pair;
import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.omf.java.JSerializerFactory;
import com.alvitra.repository.pkg.Package;
import com.alvitra.repository.types.SemanticType;

import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Class Loader Registry
 * 
 * Container for all class loaders bound to one node, including loaders
 * registered for packages.
 */

public class LoaderRegistry extends AbstractLoaderRegistry 
	implements PackageLoaderRegistry, ClassLoaderRegistry {

	public static final String SYSTEM_CLASS_LOADER_NAME = "SYS$ClassLoader";
	protected static final String EXT_CLASS_LOADER_NAME = "SYS$ExtClassLoader";

	protected String name;

	/**
	 * The root loader, unwrapped when useRealLoaders is set, is always the first element of
	 * loadersChain. systemClassLoader wraps the root in a reference so that the root can be
	 * swapped later without replacing the object.
	 */
	protected LoaderRegistry(String name, ClassLoader systemClassLoader, boolean useRealLoaders) {
		this.name = name;

		ClassLoader rootLoader = systemClassLoader;
		if (useRealLoaders) {
			rootLoader = ClassLoaderReference.getRealClassLoader(systemClassLoader);
		}
		this.systemClassLoader = new ClassLoaderReference(rootLoader);

		// ROOT of loaders chain
		loadersChain.add(rootLoader);
		logDebug("Class Loader Registry '" + name + "' initialized.");
	}

	protected String getName() {
		return name;
	}

	/**
	 * Change of chain ROOT.
	 * 
	 * @param loader
	 *            - new top of loaders chain
	 */
	@Override
	public synchronized void setSystemClassLoaderChain(ClassLoader loader) {
		// This changes only what the shared reference points to. Anyone holding systemClassLoader
		// sees the new root.
		systemClassLoader.setReference(loader);
	}

	/**
	 * Returns root of loaders chain.
	 * 
	 * @return top class loader
	 */
	@Override
	public ClassLoader getSystemClassLoaderChain() {
		return systemClassLoader;
	}

	/************************************************************
	 * Public API for external operations.
	 ************************************************************/

	/**
	 * Returns list of all names of registered class loaders. This list includes
	 * all loaders - fabric and regular.
	 * 
	 * @return sorted list of registered class loaders' names
	 */
	@Override
	public List<String> listClassLoaders() {
		// Returns a sorted copy, so callers never see the live key set.
		List<String> loaderNameList = new ArrayList<>(loaders.keySet());
		Collections.sort(loaderNameList);

		return loaderNameList;
	}

	/**
	 * Regular class loader creation and registration. A fabric class loader is
	 * created and registered under the given name. The loader name can be
	 * chosen freely, no restrictions on package-based prefix.
	 * 
	 * @param loaderName
	 *            - unique name of new loader in the registry
	 * @param classPath
	 *            - list of .jar files to be used to initialize new loader
	 * @param isSystemLoader
	 *            - shall loader be chained to the system class loader
	 * @param isSecondary
	 *            - shall loader become the new root of the system loaders chain
	 * @return initialized fabric class loader
	 * @throws UtilitiesException -
	 *             in case of any problems with creation registration of loader
	 */
	public synchronized ClassLoader registerClassLoader(String loaderName, URL[] classPath, boolean isSystemLoader,
			boolean isSecondary) throws UtilitiesException {

		// A null parent means addClassLoader leaves the new loader out of loadersChain. It is only
		// registered by name.
		ClassLoader parentLoader = null;
		if (isSystemLoader) {
			// chained loader is direct child of the system loader
			parentLoader = getRealClassLoader(systemClassLoader);
		}

		// toTail is true here, so a registered loader is appended to the end of the chain instead
		// of being placed after its parent.
		return addClassLoader(loaderName, classPath, parentLoader, isSecondary, true);
	}

	/**
	 * Regular class loader creation and registration for a package. The
	 * loader is registered under name related to specified package.
	 * 
	 * @param pkg
	 *            - package to register loader for
	 * @param classPath
	 *            - URLs of the package JARs
	 * @param isSystemLoader
	 *            - shall loader be chained to the system class loader
	 * @param isSecondary
	 *            - shall loader become the new root of the system loaders chain
	 * @return initialized fabric class loader
	 * @throws UtilitiesException -
	 *             in case of any problems with creation registration of loader
	 */
	@Override
	public ClassLoader registerClassLoader(Package pkg, URL[] classPath, boolean isSystemLoader, boolean isSecondary) throws UtilitiesException {
		return registerClassLoader(pkg, classPath, isSystemLoader, isSecondary, false);
	}
	@Override
	public synchronized ClassLoader registerClassLoader(Package pkg, URL[] classPath, boolean isSystemLoader, boolean isSecondary, boolean isTemporary) throws UtilitiesException {

		// checks class path against the package and registers the package
		String name = checkParameters(pkg, classPath, isTemporary);

		// Note that checkParameters already records the package before the loader is created. If
		// creation fails, the package entry stays in packages.
		return registerClassLoader(name, classPath, isSystemLoader, isSecondary);
	}

	/**
	 * Regular class loader creation and registration for a package. The
	 * loader is registered under name related to specified package. Loaders
	 * created by this call will be chained to the parent loader by name or to
	 * the default parent loader if not specified.
	 * 
	 * @param pkg
	 *            - package to register loader for
	 * @param classPath
	 *            - URLs of the package JARs
	 * @param parentLoaderName
	 *            - name of parent class loader to chain from
	 * @param isSystemLoader
	 *            - shall loader become the new root of the system loaders chain
	 * @return initialized fabric class loader
	 * @throws UtilitiesException -
	 *             in case of any problems with creation registration of loader
	 */
	public synchronized ClassLoader registerChainedClassLoader(Package pkg, URL[] classPath, String parentLoaderName, boolean isSystemLoader) throws UtilitiesException {

		// set loader to chain from
		ClassLoader parentLoader;
			
		// If the parent name is unknown, loaders.get returns null, which is passed on to
		// getRealClassLoader.
		parentLoader = (parentLoaderName != null) ? getRealClassLoader(loaders.get(parentLoaderName)) : getDefaultParentLoader();		

		// checks class path against the package and registers the package
		String name = checkParameters(pkg, classPath, false);

		// properly register new chained loader
		return addClassLoader(name, classPath, parentLoader, isSystemLoader, false);
	}
	
	protected ClassLoader getDefaultParentLoader() {
		return loaders.get(EXT_CLASS_LOADER_NAME);
	}

	protected ClassLoader getRealClassLoader(ClassLoader loader) {
		return ClassLoaderReference.getRealClassLoader(loader);
	}

	/**
	 * The registry key is the package full name, with "tmp." in front for temporary packages. A
	 * duplicate key is rejected before anything is stored.
	 */
	private String checkParameters(Package pkg, URL[] classPath, boolean isTemporary) throws UtilitiesException {

		// checks only compliance of class path with package
		String name = getPackageName(pkg.getFullName(), isTemporary);
		if (loaders.containsKey(name)) {
			throw new UtilitiesException("Class loader for package '" + name + "' is already registered.");
		}

		// check whether class path exactly contains all package JARs
		List<String> pkgJars = pkg.listJARs();
		// The number of URLs must equal the number of package JARs, and every URL's last path
		// segment must be one of them. For example, "file:/lib/a.jar" matches the JAR name
		// "a.jar".
		if (pkgJars.size() != classPath.length) {
			throw new UtilitiesException("List of URLs for package '" + name
					+ "' does not match with list of JARs.");
		}

		for (URL jar : classPath) {
			String jarName = jar.toString();
			jarName = jarName.substring(jarName.lastIndexOf('/') + 1);
			if (!pkgJars.contains(jarName)) {
				throw new UtilitiesException("List of URLs for package '" + name
						+ "' does not match with list of JARs.");
			}
		}

		// register the package in a memory with correct name
		packages.put(name, pkg);

		return name;
	}

	private synchronized ClassLoader addClassLoader(String loaderName, URL[] classPath, ClassLoader parentLoader,
			boolean isSecondary, boolean toTail) throws UtilitiesException {

		// create loader - standard way using fabric library loader
		try {
			// Any failure while creating or chaining the loader is wrapped in a UtilitiesException
			// that names the loader.
			FabricClassLoader newLoader = new FabricClassLoader(loaderName, classPath, parentLoader);

			addClassLoader(loaderName, newLoader, parentLoader, toTail);

			// isSecondary makes the new loader the root that is seen through systemClassLoader.
			if (isSecondary) {
				setSystemClassLoaderChain(newLoader);
			}
			
			return newLoader;
			
		} catch (Exception e) {
			throw new UtilitiesException("Registering class loader '" + loaderName
					+ "' failed.", e);
		} 
	}

	/**
	 * An existing entry under the same name is overwritten silently. Only the package paths check
	 * for duplicates first.
	 */
	protected synchronized ClassLoader addClassLoader(String loaderName,
			FabricClassLoader newLoader, ClassLoader parentLoader,
			boolean toTail) throws Exception {
		
		// put to list of loaders
		loaders.put(loaderName, newLoader);

		// manipulation with dynamic list of class loaders
		if (parentLoader != null) {
			if (toTail) {
				loadersChain.add(newLoader);
			} else {
				addLoaderToChain(newLoader, parentLoader);
			}
		}
		return newLoader;
	}
	
	@Override
	public void unregisterClassLoader(String packageName, boolean isTemporary) throws UtilitiesException {

		try {
			unregisterClassLoader(packageName, isTemporary, null);
		} catch (Exception e) {
			throw new UtilitiesException("Unregistering class loader '" + packageName
					+ "' failed.", e);
		}
	}

	/**
	 * Regular class loader de-registration for a package. The loader is
	 * unregistered by name related to specified package and the fabric class
	 * loader is unloaded.
	 * 
	 * @param packageName - name of package used in loader registration process
	 */
	public synchronized void unregisterClassLoader(String packageName, boolean isTemporary, List<SemanticType> semanticTypes) throws Exception {

		// remove from the list of available packages
		packageName = getPackageName(packageName, isTemporary);
		// The package entry is removed before the loader. If the loader removal then throws, the
		// package stays unregistered.
		if (packages.remove(packageName) != null) {
			doUnregisterClassLoader(packageName, semanticTypes);
		} else {
			throw new UtilitiesException("Class loader for package '" + packageName
					+ "' is not registered.");
		}
	}

	private synchronized void doUnregisterClassLoader(String loaderName,
			List<SemanticType> semanticTypes) throws Exception {
		// The extension loader is the default parent for chained package loaders, so it can never
		// be removed.
		if (loaderName.equals(EXT_CLASS_LOADER_NAME)) {
			throw new UtilitiesException("System class loader '" + EXT_CLASS_LOADER_NAME + "'"
					+ " cannot be unregistered.");
		}

		// find registered loader and remove
		ClassLoader cl = loaders.remove(loaderName);
		if (cl == null) {
			throw new UtilitiesException("Class loader '" + loaderName
					+ "' is not registered.");
		} else {
			// remove the loader from loaders chain
			cl = ClassLoaderReference.getRealClassLoader(cl);
			removeLoaderFromChain(cl);

			// protection from damaging main loaders chain
			if (cl.equals(ClassLoaderReference.getRealClassLoader(systemClassLoader))) {
				setSystemClassLoaderChain(cl.getParent());
			}

			// fabric-specific cleanup
			onRemoveFabricClassLoader((FabricClassLoader) cl, semanticTypes);
		}
	}

	/**
	 * Fabric-specific notifications and cleanup.
	 * 
	 * @param loader
	 *            - loader to be unloaded and de-registered
	 * @throws Exception
	 *             - in case of unloading error
	 */
	@Override
	protected void onRemoveFabricClassLoader(FabricClassLoader loader, List<SemanticType> semanticTypes) throws Exception {

		// Serializer entries are dropped before unload, so nothing cached keeps using the unloaded
		// loader.
		JSerializerFactory.getInstance().removeClassLoader(loader, semanticTypes);
		loader.unload();
	}

	/**
	 * returns true if specified loader name is already registered
	 * 
	 * @param loaderName
	 *            - name of loader to be tested
	 * @return - true - loader is already registered
	 */
	@Override
	public boolean existsClassLoader(String loaderName) {

		return loaders.containsKey(loaderName);
	}

	/**
	 * returns true if specified package is already registered
	 * 
	 * @param name
	 *            - name of package to be tested
	 * @return - true - package is already registered
	 */
	@Override
	public boolean existsClassLoader(String name, boolean isTemporary) {

		name = getPackageName(name, isTemporary);
		return existsClassLoader(name);
	}

	/**
	 * Finds class loader registered under specified loader name.
	 * 
	 * @param loaderName
	 *            - name of class loader to find
	 * @return found class loader
	 */
	@Override
	public ClassLoader lookupClassLoader(String loaderName) {

		return loaders.get(loaderName);
	}

	/**
	 * Finds class loader registered under specified package.
	 * 
	 * @param packageName
	 *            - name of package
	 * @return found class loader
	 */
	@Override
	public ClassLoader lookupClassLoader(String packageName, boolean isTemporary) {

		packageName = getPackageName(packageName, isTemporary);
		return lookupClassLoader(packageName);
	}

	/**
	 * Finds package in local list of available packages
	 * 
	 * @param name
	 *            - name of packages
	 * @return found package
	 */
	@Override
	public Package lookupPackage(String name) {
		return lookupPackage(name, false);
	}

	@Override
	public Package lookupPackage(String name, boolean isTemporary) {

		String packageName = getPackageName(name, isTemporary);

		return packages.get(packageName);
	}

	/**
	 * Finds package by class
	 * 
	 * @param clz
	 *            - class present in one of the packages
	 * @return found package
	 */
	@Override
	public Package lookupPackageByClass(Class clz) {
		Package pkg = null;
		for (Package p : packages.values()) {
			ClassLoader pkgLoader = lookupClassLoader(p.getFullName(), false);
			// The match is by loader identity. A class loaded by a parent or child loader of the
			// package loader matches no package.
			if (clz.getClassLoader() == pkgLoader) {
				pkg = p;
				break;
			}
		}
		return pkg;
	}

	/**
	 * Finds package by Semantic Type
	 * 
	 * @param semanticType - semanticType or class present in one of the packages
	 * @return found package
	 */
	@Override
	public Package lookupPackageBySemanticType(SemanticType semanticType) {	
		try {
			// Any load failure, such as an unknown class, gives null instead of an exception.
			return lookupPackageByClass(ClassUtils.loadClass(semanticType.getClassName(), getSystemClassLoaderChain()));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Is package registered?
	 * 
	 * @param name
	 *            - name of package
	 * @return true if package is registered
	 */
	@Override
	public boolean isPackageRegistered(String name) {
		return isPackageRegistered(name, false);
	}

	@Override
	public boolean isPackageRegistered(String name, boolean isTemporary) {
		return packages.containsKey(getPackageName(name, isTemporary));
	}

	/**
	 * Finds class loaders that load classes from specified archive
	 * 
	 * @param archiveName
	 *            - name of JAR
	 * @return names of found class loaders
	 */
	@Override
	public List<String> lookupLoadersByArchive(String archiveName) {
		List<String> loaderNames = new ArrayList<String>();

		for (Map.Entry<String, ClassLoader> loaderEntry : loaders.entrySet()) {
			List<String> loaderJars = ClassUtils
					.getClassLoaderJars(loaderEntry.getValue());
			// One name is added for each matching JAR, so the same loader name can appear more
			// than once. The '/' prefix makes sure "a.jar" does not match "xa.jar".
			loaderNames
					.addAll(loaderJars
							.stream()
							.filter(jar -> jar.endsWith('/' + archiveName))
							.map(jar -> loaderEntry.getKey())
							.collect(Collectors.toList()));
		}

		return loaderNames;
	}

	/**
	 * Finds a package by JAR name that is part of this package
	 * 
	 * @param archiveName
	 *            - name of JAR
	 * @return found package
	 */
	@Override
	public Package lookupPackageByArchive(String archiveName) {

		for (Map.Entry<String, ClassLoader> loaderEntry : loaders.entrySet()) {
			List<String> loaderJars = ClassUtils
					.getClassLoaderJars(loaderEntry.getValue());
			for (String jar : loaderJars) {
				if (jar.endsWith('/' + archiveName)) {
					// The loader key already carries any "tmp." prefix. For temporary keys,
					// lookupPackage adds "tmp." a second time.
					Package pkg = lookupPackage(loaderEntry.getKey(),
							loaderEntry.getKey().startsWith("tmp."));
					if (pkg != null) {
						return pkg;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Adds a URL to the classpath of a registered class loader. Only
	 * FabricURLClassLoader loaders support this.
	 * 
	 * @param loaderName - name of target loader
	 * @param jarURL - URL of additional JAR
	 * @throws UtilitiesException - if class loader is not registered or does not support addition of URLs
	 *
	 */	
	public void addClassLoaderURL(String loaderName, URL jarURL) throws UtilitiesException {
		if (loaderName.equals(EXT_CLASS_LOADER_NAME)) {
			throw new UtilitiesException("System class loader '" + EXT_CLASS_LOADER_NAME + "'"
					+ " cannot be changed directly.");
		}

		// find registered loader and update
		ClassLoader cl = loaders.get(loaderName);
		if (cl == null) {
			throw new UtilitiesException("Class loader '" + loaderName
					+ "' is not registered.");
		} else {
			if (!doAddClassLoaderURL(cl, jarURL)) {
				throw new UtilitiesException("Class loader '" + loaderName
						+ "' does not support addition of URL to classpath.");
			}
		}
	}

	private boolean doAddClassLoaderURL(ClassLoader cl, URL jarURL) {

		// Only a FabricURLClassLoader can take extra URLs. Any other loader type makes the caller
		// throw.
		cl = ClassLoaderReference.getRealClassLoader(cl);
		if (cl instanceof FabricURLClassLoader) {
			((FabricURLClassLoader) cl).addURL(jarURL);
			return true;
		}

		return false;
	}

	/**
	 * Prints the list of URLs of the JARs that are the loader classpath. Works
	 * only if loader is Java URLClassLoader or one of its extensions that
	 * provides list of URLs.
	 * 
	 * @param out
	 *            - output stream to write classpath to
	 */
	@Override
	public void printClassPath(PrintStream out) {

		printClassPath(systemClassLoader, SYSTEM_CLASS_LOADER_NAME, out);
	}

	/**
	 * Prints the list of URLs of the JARs that are the loader classpath. Works
	 * only if loader is Java URLClassLoader or one of its extensions that
	 * provides list of URLs.
	 * 
	 * @param loaderName
	 *            - name of loader in the registry
	 * @param out
	 *            - output stream to write classpath to
	 */
	@Override
	public void printClassPath(String loaderName, PrintStream out) {

		printClassPath(lookupClassLoader(loaderName), loaderName, out);
	}

	/**
	 * Utility method to print classpath of the loader.
	 * 
	 * @param cl
	 *            - ClassLoader instance
	 * @param loaderName
	 *            - name of the loader
	 * @param out
	 *            - output stream to write classpath to
	 */
	private void printClassPath(ClassLoader cl, String loaderName, PrintStream out) {

		List<String> jars = ClassUtils.getClassLoaderJars(cl);
		// An empty list means the loader exposes no URLs, not that its classpath is empty.
		if (jars.size() > 0) {
			out.println("\n--- Class path for Loader: " + loaderName + " ---");
			out.println(" |");
			for (String jar : jars) {
				out.println(" +-- " + jar);
			}
		} else {
			out.println("\n--- Class path for Loader: " + loaderName
					+ " is not available (not a URLClassLoader/FabricClassLoader instance)");
		}
		out.println("\n");
	}

	/**
	 * Prints the list of URLs of all JARs that are in the loader classpath. Works
	 * only if loaders are Java URLClassLoader or one of its extensions that
	 * provides list of URLs.
	 * 
	 * @param out
	 *            - output stream to write classpath to
	 */
	@Override
	public void printAllClassPaths(PrintStream out) {

		printAllClassPaths(systemClassLoader, SYSTEM_CLASS_LOADER_NAME, out);
	}

	/**
	 * Prints the list of URLs of all JARs that are in the loader classpath. Works
	 * only if loaders are Java URLClassLoader or one of its extensions that
	 * provides list of URLs.
	 * 
	 * @param loaderName
	 *            - name of loader in the registry
	 * @param out
	 *            - output stream to write classpath to
	 */
	@Override
	public void printAllClassPaths(String loaderName, PrintStream out) {

		printAllClassPaths(lookupClassLoader(loaderName), loaderName, out);
	}

	/**
	 * Utility method to print all classpaths of the loader path.
	 * 
	 * @param cl
	 *            - ClassLoader instance
	 * @param loaderName
	 *            - name of the starting loader
	 * @param out
	 *            - output stream to write classpath to
	 */
	private void printAllClassPaths(ClassLoader cl, String loaderName, PrintStream out) {

		out.println("\n--- Class path for Loader: " + loaderName + " ---");
		// Walks from the given loader up through its parents to the bootstrap loader, adding one
		// space of indent per level.
		cl = ClassLoaderReference.getRealClassLoader(cl);
		StringBuilder prefix = new StringBuilder(" ");
		while (cl != null) {
			List<String> jars = ClassUtils.getClassLoaderJars(cl);
			if (jars.size() > 0) {
				out.println(prefix + "|");
				for (String jar : jars) {
					out.println(prefix + "+-- " + jar);
				}
			} else {
				out.println(prefix + "|");
				String lname = cl.getClass().getCanonicalName() + " (no URLs info)";
				// Loaders that have no URL list are labelled with their registry name when they
				// are registered under one.
				for (Map.Entry<String, ClassLoader> loader : loaders.entrySet()) {
					if (loader.getValue() == cl) {
						lname = loader.getKey() + " " + lname;
						break;
					}
				}
				out.println(prefix + "+-- <" + lname + ">");
			}
			cl = cl.getParent();
			prefix.append(" ");
		}
	}

	@Override
	public List<Pair<String, List<String>>> getAllClassPaths() {
		List<Pair<String, List<String>>> classPaths = new ArrayList<Pair<String, List<String>>>();

		// Pairs are built from the root up through its parents, then reversed, so the topmost
		// ancestor comes first and the root comes last. A loader that is not registered is
		// labelled by its toString().
		ClassLoader cl = ClassLoaderReference.getRealClassLoader(systemClassLoader);
		while (cl != null) {
			Pair<String, List<String>> classPath = new Pair<String, List<String>>(null, ClassUtils.getClassLoaderJars(cl));
			for (Map.Entry<String, ClassLoader> loaderEntry : loaders.entrySet()) {
				if (loaderEntry.getValue() == cl) {
					classPath.first = loaderEntry.getKey();
					break;
				}
			}
			if (classPath.first == null) {
				classPath.first = cl.toString();
			}
			classPaths.add(classPath);
			cl = cl.getParent();
		}

		Collections.reverse(classPaths);
		return classPaths;
	}

	@Override
	public List<String> listArchivesByClass(String className) throws ArchiveException {
		throw new ArchiveException("Operation is not supported.");
	}

	@Override
	public List<String> listLibArchivesByClass(String className, Set<String> systemLibsExcludeList) throws ArchiveException {
		throw new ArchiveException("Operation is not supported.");
	}

	@Override
	public List<String> listExtArchivesByClass(String className) throws ArchiveException {
		throw new ArchiveException("Operation is not supported.");
	}

	/**
	 * Returns the registry name of a package, prefixed with "tmp." for temporary packages.
	 * @param name - package name
	 * @param isTemporary - temporary package flag
	 * @return - package name
	 */
	private static String getPackageName(String name, boolean isTemporary) {

		// Every package-based lookup, register and unregister goes through this function. That
		// keeps temporary and permanent packages with the same name under separate keys.
		if (isTemporary) {
			name = "tmp." + name;
		}
		
		return name;
	}
	
	protected void logError(String message) { Trace.logError(this, message); }
	protected void logInfo(String message) { Trace.logInfo(this, message); }
	protected void logDebug(String message) { Trace.logDebug(this, message); }
	protected void logException(Throwable exception) { Trace.logException(this, exception, true); }
}
