/*
 * Supplies a class loader; AliasManagerImpl loads type classes through it.
 */
package com.alvitra.omf.serializer;

public interface ClassLoaderProvider {

	public ClassLoader getClassLoader();
	
}
