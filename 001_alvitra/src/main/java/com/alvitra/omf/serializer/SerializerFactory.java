package com.alvitra.omf.serializer;

import com.alvitra.omf.FactoryManagerException;
import com.alvitra.omf.mf.admin.ObjectMediationAliasManager;
import com.alvitra.repository.types.SemanticType;

import java.util.List;

/**
 * Creates and tracks named serializers and handles alias administration for them.
 */
public interface SerializerFactory {
	
	// Serializer administration...

	public String getName();
	
	/**
	 * Creates a serializer under the given name; the one-argument form takes no alias manager.
	 */
	public Serializer createSerializer(String name);

	/**
	 * Creates a serializer that uses the given alias manager for type lookups.
	 */
	public Serializer createSerializer(String name, ObjectMediationAliasManager aliasManager);

	/**
	 * Serializer the factory offers when no name is given.
	 */
	public Serializer getDefaultSerializer();
	
	/**
	 * Discard the serializer specified by <code>serializerName</code>.
	 * 
	 * @param serializerName
	 *            a serializer name.
	 */
	public void discardSerializer(String serializerName) throws FactoryManagerException;
	
	/**
	 * Lookup the serializer specified by <code>serializerName</code>. If there is no such
	 * serializer--<code>null</code> will be returned.
	 * 
	 * @param serializerName
	 *            a serializer name.
	 * @return the serializer.
	 */
	public Serializer lookupSerializer(String serializerName);
	
	/**
	 * Finds a semantic type by its type name.
	 */
	public SemanticType lookupSemanticType(String typeName);
	
	// Alias administration...

	/**
	 * Returns <code>true</code> if the alias specified by <code>alias</code> exists; returns <code>false</code>
	 * otherwise.
	 * 
	 * @param alias
	 *            an alias
	 * @return <code>true</code> if alias exists; <code>false</code> otherwise.
	 */
	public boolean isAliased(String alias);

	/**
	 * Returns <code>true</code> if the class specified by <code>clazz</code> is aliased; returns <code>false</code>
	 * otherwise.
	 * 
	 * @param clazz
	 *            a class
	 * @return <code>true</code> if alias exists; <code>false</code> otherwise.
	 */
	public boolean isAliased(Class clazz);

	/**
	 * Alias the class of the semantic type to the alias specified by <code>type</code>.
	 * 
	 * @param type
	 *            an alias/semantic type mapping
	 */
	public void alias(SemanticType type) throws FactoryManagerException;

	/**
	 * Remove alias the class of the semantic type specifed by <code>type</code>.
	 * 
	 * @param type
	 *            a class/alias mapping.
	 */
	public void unalias(SemanticType type) throws FactoryManagerException;

	/**
	 * Alias the class specified by <code>clazz</code> to the alias specified by <code>alias</code>.
	 * 
	 * @param alias
	 *            an alias
	 * @param clazz
	 *            a class
	 */
	public void alias(String alias, Class clazz) throws FactoryManagerException;

	/**
	 * Loads the type's class and marks it immutable; fails if the class cannot be loaded.
	 */
	public void aliasImmutableType(SemanticType semanticType) throws FactoryManagerException;

	/**
	 * Marks the class immutable directly, with no class loading.
	 */
	public void aliasImmutableType(Class clazz);

	/**
	 * True once the class has been marked immutable.
	 */
	public boolean isImmutableTypeAliased(Class clazz);
	
	/**
	 * Remove alias of the class specifed by <code>alias</code>.
	 * 
	 * @param alias
	 *            an alias.
	 */
	public void unalias(String alias) throws FactoryManagerException;

	/**
	 * Return the alias for the specified <code>clazz</code>. Returns <code>null</code> if not found.
	 * 
	 * @param clazz
	 *            the class.
	 * @return the alias for the specified class; <code>null</code> if not found.
	 */
	public String lookup(Class clazz);

	/**
	 * Return the class name for the specified <code>alias</code>. Returns <code>null</code> if not found.
	 * 
	 * @param alias
	 *            the alias.
	 * @return the class name for the specified alias; <code>null</code> if not found.
	 */
	public String lookup(String alias);

	/**
	 * Resolve the alias for the specified <code>className</code>. Returns <code>null</code> if not found. This method
	 * performs class name resolution.
	 * 
	 * @param className
	 *            the class name.
	 * @return the alias for the specified class name; <code>null</code> if not found.
	 */
	public String resolveClass(String className);

	/**
	 * Return a list of aliases.
	 * 
	 * @return a list of aliases.
	 */
	public List<String> listAliases();

	/**
	 * List named serializers.
	 * 
	 * @return a list of named serializers.
	 */
	public List<String> listSerializers();

	/**
	 * Releases the factory's resources.
	 */
	public void destroy();

}
