/*
 * Holds an image's string properties, keyed by the public constants, together with a set of
 * excluded paths and a transient validity flag. Both collections are created on the first add.
 * Readers treat a missing collection as empty: getProperty returns null, and getExcludePaths
 * returns a new sorted copy, so changing the result never changes the manifest. The mutators are
 * synchronized and the readers are not.
 */
package com.alvitra.tools.mnode.activator;

import com.alvitra.sdo.CloneableDataObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * 	Image manifest.
 */
public class ImageManifest extends CloneableDataObject {
	
	//===================================
	//
	// Constants
	//
	//===================================

	public static final String NAME_PROPERTY = "Name";

	public static final String RELEASE_DATE_PROPERTY = "ReleaseDate";

	public static final String VERSION_PROPERTY = "Version";

	public static final String BUILD_PROPERTY = "Build";

	public static final String PLATFORM_PROPERTY = "Platform";

	public static final String JDK_PROPERTY = "JDK";

	public static final String IMPORT_DATE_PROPERTY = "ImportDate";

	public static final String ARCHIVE_PROPERTY = "Archive";
	
	//===================================
	//
	// Private fields
	//
	//===================================

	private Map<String, String> properties;

	private Set<String> excludePaths;

	/**
	 * Transient, so Java serialization leaves it out. Only setValid in this package can change it,
	 * and only to true.
	 */
	private transient boolean isValid = false;

	//===================================
	//
	// Accessors
	//
	//===================================

	public synchronized void addProperty(String key, String value) {
		initProperties();
		properties.put(key, value);
	}

	/**
	 * Removing a key or a path before anything was added does nothing.
	 */
	public synchronized void removeProperty(String key) {
		if (properties != null) {
			properties.remove(key);
		}
	}

	public String getProperty(String key) {
		return properties != null ? properties.get(key) : null;
	}

	private void initProperties() {
		if (properties == null) {
			properties = new HashMap<String, String>();
		}
	}

	public synchronized void addExcludePath(String path) {
		initExcludePaths();
		excludePaths.add(path);
	}
	
	public synchronized void removeExcludePath(String path) {
		if (excludePaths != null) {
			excludePaths.remove(path);
		}
	}

	public Set<String> getExcludePaths() {
		// Always returns a new TreeSet, so the caller gets sorted order and edits to it never
		// reach the manifest. Use addExcludePath and removeExcludePath to change the stored set.
		return (excludePaths != null ? new TreeSet<String>(excludePaths) : new TreeSet<String>());
	}

	private void initExcludePaths() {
		if (excludePaths == null) {
			excludePaths = new TreeSet<String>();
		}
	}

	public boolean isValid() {
		return isValid;
	}

	/**
	 * One-way switch: no method clears the flag again.
	 */
	void setValid() {
		isValid = true;
	}
}
