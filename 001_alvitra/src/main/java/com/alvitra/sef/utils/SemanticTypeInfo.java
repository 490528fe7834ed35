package com.alvitra.sef.utils;

import com.alvitra.repository.types.AbstractSemanticFactory;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.sef.pkg.PackageDescriptor;

/**
 * Public class containing info associated with a SemanticType
 */
public class SemanticTypeInfo extends AbstractSemanticFactory {

	/**
	 * Underlying semantic type
	 */
	private SemanticType type;

	/**
	 * External JAR defining this type, if applicable
	 */
	private String extJar;

	/**
	 * Package descriptor defining installed this type, if applicable
	 */
	private PackageDescriptor pkg;
	
	/**
	 * Local JAR defining this type, if applicable
	 */
	private String libJar;
	

	/**
	 * Constructs the info and attaches it to the given type, if any
	 */
	SemanticTypeInfo(SemanticType type, String extJar, PackageDescriptor pkg, String libJar) {
		this.type = type;
		this.extJar = extJar;
		this.pkg = pkg;
		this.libJar = libJar;
		if(type != null) {
			// Registering happens in the constructor, so the info is attached to the type as soon
			// as it is built. A null type is simply not registered.
			setInfo(type, this);
		}
	}
	
	/**
	 * Returns true if this type is global. Otherwise it is local 
	 */
	public boolean isGlobal() {
		// Any one of these makes the type global: a system type, a type from a replicable package,
		// or one that has an extension jar. A library jar alone leaves it local.
		return((type != null && type.isSystem()) || (pkg != null && pkg.isReplicable()) || extJar != null);
	}

	/**
	 * Get the extension jar package associated with this semantic type
	 */
	public String getExtJar() {
		return extJar;
	}
	
	/**
	 * Get the descriptor of the package installed this semantic type
	 */
	public PackageDescriptor getPackage() {
		return pkg;
	}
	
	/**
	 * Get the local jar package associated with this semantic type
	 */
	public String getLibJar() {
		return libJar;
	}
	
}
