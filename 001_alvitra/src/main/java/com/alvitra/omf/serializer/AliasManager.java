package com.alvitra.omf.serializer;

import com.alvitra.omf.FactoryManagerException;
import com.alvitra.repository.types.SemanticType;

import java.util.List;

/**
 * Maps semantic type names (aliases) to class names and back, and tracks classes marked immutable.
 */
public interface AliasManager {
	
	/**
	 * Returns <code>true</code> if the alias specified by <code>alias</code> exists; returns <code>false</code>
	 * otherwise.
	 * 
	 * @param alias
	 *            an alias
	 * @return <code>true</code> if alias exists; <code>false</code> otherwise.
	 */
	boolean isAliased(String alias);

	/**
	 * Returns <code>true</code> if the class specified by <code>clazz</code> is aliased; returns <code>false</code>
	 * otherwise.
	 * 
	 * @param clazz
	 *            a class
	 * @return <code>true</code> if alias exists; <code>false</code> otherwise.
	 */
	boolean isAliased(Class clazz);

	/**
	 * Matches by class name string, so no class needs to be loaded.
	 */
	boolean isClassAliased(String className);

	/**
	 * Alias the class of the semantic type to the alias specified by <code>type</code>.
	 * 
	 * @param type
	 *            an alias/semantic type mapping
	 */
	void alias(SemanticType type) throws FactoryManagerException;

	/**
	 * Remove alias the class of the semantic type specifed by <code>type</code>.
	 * 
	 * @param type
	 *            a class/alias mapping.
	 */
	void unalias(SemanticType type) throws FactoryManagerException;

	/**
	 * Alias the class specified by <code>clazz</code> to the alias specified by <code>alias</code>.
	 * 
	 * @param alias
	 *            an alias
	 * @param clazz
	 *            a class
	 */
	void alias(String alias, Class clazz) throws FactoryManagerException;

	/**
	 * Loads the type's class and marks it immutable; fails if the class cannot be loaded.
	 */
	void aliasImmutableType(SemanticType semanticType) throws FactoryManagerException;

	/**
	 * Marking an already-marked class again has no effect.
	 */
	void aliasImmutableType(Class clazz);

	boolean isImmutableTypeAliased(Class clazz);
	
	/**
	 * Remove alias of the class specifed by <code>alias</code>.
	 * 
	 * @param alias
	 *            an alias.
	 */
	void unalias(String alias) throws FactoryManagerException;

	/**
	 * Return the alias for the specified <code>clazz</code>. Returns <code>null</code> if not found.
	 * 
	 * @param clazz
	 *            the class.
	 * @return the alias for the specified class; <code>null</code> if not found.
	 */
	String lookup(Class clazz);

	/**
	 * Resolve the alias for the specified <code>className</code>. Returns <code>null</code> if not found. This method
	 * performs class name resolution.
	 * 
	 * @param className
	 *            the class name.
	 * @return the alias for the specified class name; <code>null</code> if not found.
	 */
	String resolveClass(String className);

	/**
	 * Return the class name for the specified <code>alias</code>. Returns <code>null</code> if not found.
	 * 
	 * @param alias
	 *            the alias.
	 * @return the class name for the specified alias; <code>null</code> if not found.
	 */
	String lookup(String alias);

	/**
	 * Return a list of aliases.
	 * 
	 * @return a list of aliases.
	 */
	List<String> listAliases();

}
