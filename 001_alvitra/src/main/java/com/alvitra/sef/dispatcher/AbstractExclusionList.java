/*
 * Keeps four string sets of exclusions (extension archives, packages, semantic types and event
 * prototypes) for subclasses to fill. Each protected add or remove method hands its set to one of
 * two shared synchronized helpers, which report whether the set changed. init() recreates any set
 * that is null, equals compares all four sets, and clone gives the copy its own sets.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.lib.utils.Utils;
import com.alvitra.sdo.CloneableDataObject;

import java.util.HashSet;
import java.util.Set;

abstract public class AbstractExclusionList extends CloneableDataObject {
	protected HashSet<String> extensionArchives = new HashSet<String>();
	protected HashSet<String> packages = new HashSet<String>();
	protected HashSet<String> semanticTypes = new HashSet<String>();
	protected HashSet<String> eventPrototypes = new HashSet<String>();

	protected boolean doAddExtensionArchive(String jarName) {
		return doAddObject(extensionArchives, jarName);
	}

	protected boolean doRemoveExtensionArchive(String jarName) {
		return doRemoveObject(extensionArchives, jarName);
	}

	protected boolean doAddPackage(String pkgName) {
		return doAddObject(packages, pkgName);
	}

	protected boolean doRemovePackage(String pkgName) {
		return doRemoveObject(packages, pkgName);
	}

	protected boolean doAddSemanticType(String typeName) {
		return doAddObject(semanticTypes, typeName);
	}

	protected boolean doRemoveSemanticType(String typeName) {
		return doRemoveObject(semanticTypes, typeName);
	}

	protected boolean doAddEventPrototype(String eventId) {
		return doAddObject(eventPrototypes, eventId);
	}

	protected boolean doRemoveEventPrototype(String eventId) {
		return doRemoveObject(eventPrototypes, eventId);
	}

	// common method for all exclusion sets
	protected synchronized boolean doAddObject(Set<String> objects, String objectName) {
		// check to see if the object is there already
		if (!objects.contains(objectName)) {
			// Returns true only when the name was absent, so adding a duplicate yields false and
			// leaves the set unchanged.
			objects.add(objectName);
			return true;
		}

		return false;
	}
	
	// common method for all exclusion sets
	protected synchronized boolean doRemoveObject(Set<String> objects, String objectName) {
		// Removing a name that is not present returns false and changes nothing.
		if (objects.contains(objectName)) {
			objects.remove(objectName);
			return true;
		}

		return false;
	}
	
	/**
	 * Creates any exclusion set that is null.
	 */
	protected void init() {
		// The add and remove helpers call contains on the set, so a null set would make them throw
		// until this has run.
		if (extensionArchives == null) {
			extensionArchives = new HashSet<String>();
		}
		if (packages == null) {
			packages = new HashSet<String>();
		}
		if (semanticTypes == null) {
			semanticTypes = new HashSet<String>();
		}
		if (eventPrototypes == null) {
			eventPrototypes = new HashSet<String>();
		}
	}


	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		
		// The check is against the abstract base, so lists of two different subclasses with the
		// same entries compare equal.
		if (other instanceof AbstractExclusionList) {
			AbstractExclusionList otherList = (AbstractExclusionList) other;
			return Utils.equalsNullSafe(extensionArchives, otherList.extensionArchives)
				&& Utils.equalsNullSafe(packages, otherList.packages)
				&& Utils.equalsNullSafe(semanticTypes, otherList.semanticTypes)
				&& Utils.equalsNullSafe(eventPrototypes, otherList.eventPrototypes);
		}
		
		return false;
	}
	
	@Override
	public AbstractExclusionList clone() {
		AbstractExclusionList result = (AbstractExclusionList) super.clone();
		// Each non-null set is copied, so adding to or removing from the clone does not change
		// this list's sets, and a null set stays null in the copy.
		result.extensionArchives = (extensionArchives != null ? (HashSet<String>) extensionArchives
				.clone()
				: null);
		result.packages = (packages != null ? (HashSet<String>) packages.clone() : null);
		result.semanticTypes = (semanticTypes != null ? (HashSet<String>) semanticTypes.clone()
				: null);
		result.eventPrototypes = (eventPrototypes != null ? (HashSet<String>) eventPrototypes.clone()
				: null);
		return result;
	}
}
