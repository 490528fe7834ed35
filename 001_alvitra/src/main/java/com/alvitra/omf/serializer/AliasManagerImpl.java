package com.alvitra.omf.serializer;

import com.alvitra.Trace;
import com.alvitra.lib.numalloc.ShortNumberAllocatorSimple;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.omf.FactoryManagerException;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.sdo.ErrorMessages;
import com.alvitra.sef.dispatcher.AbstractAliasManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

/**
 * This class represents service that manages class aliases.
 */
public class AliasManagerImpl extends AbstractAliasManager implements AliasManager {
	
	/**
	 * A map used to contain fully qualified class name to semantic type mappings.
	 */
	private final Map<String, SemanticType> classToType = new ConcurrentHashMap<String, SemanticType>();
	
	/**
	 * A map used to contain alias to semantic type mappings.
	 */
	private final Map<String, SemanticType> aliasToType = new ConcurrentHashMap<String, SemanticType>();
	
	/**
	 * Filled only for system and hidden types, which are the only ones given serial ids.
	 */
	private final Map<Short, SemanticType> serialIdToType = new ConcurrentHashMap<Short, SemanticType>();
	
	/**
	 * Hidden types are looked up by class name only and never appear among the aliases.
	 */
	private final Map<String, SemanticType> classToHiddenType = new ConcurrentHashMap<String, SemanticType>();
	
	/**
	 * Plain HashSet: only aliasImmutableType writes to it, and that method is not synchronized.
	 */
	private final Set<Class> immutableClasses = new HashSet<>();
	
	/**
	 * Keyed by ancestor type name; lists are plain ArrayLists, changed inside synchronized alias
	 * and unalias.
	 */
	private final Map<String, List<SemanticType>> typesByAncestor = new ConcurrentHashMap<>();
	
	private ClassLoaderProvider classLoaderProvider;
	
	protected AliasManagerImpl(ClassLoaderProvider classLoaderProvider) {
		this.classLoaderProvider = classLoaderProvider;
	}

	/**
	 * Only fills an empty provider and never replaces one already set.
	 */
	protected void checkClassLoaderProvider(ClassLoaderProvider classLoaderProvider) {
		if (this.classLoaderProvider == null)
			this.classLoaderProvider = classLoaderProvider;
	}

	
	@Override
    protected SemanticType doLookupSemanticType(String typeName) {
		return aliasToType.get(typeName);
	}
	
	@Override
    protected SemanticType doLookupSemanticClass(Class objectClass) {
		return doLookupSemanticClass(objectClass.getName());
	}
	
	@Override
    protected SemanticType doLookupSemanticClass(String className) {
		return classToType.get(className);
	}
	
	protected SemanticType doLookupSemanticClassFull(String className) {
		SemanticType type = classToType.get(className);
		return type != null ? type : classToHiddenType.get(className);
	}
	
	@Override
    protected SemanticType doLookupSemanticType(short serialId) {
		return serialIdToType.get(serialId);
	}
	
	/**
	 * Returns a clone, so callers cannot change the registered entry.
	 */
	protected SemanticType lookupSemanticType(String typeName) {
		SemanticType type = doLookupSemanticType(typeName);
		return type != null ? type.clone() : null;
	}
	
	protected SemanticType lookupSemanticClass(Class objectClass) {
		return lookupSemanticClass(objectClass.getName());
	}
	
	protected SemanticType lookupSemanticClass(String className) {
		SemanticType type = doLookupSemanticClass(className);
		return type != null ? type.clone() : null;
	}
	
	/**
	 * Alias the class specified by <code>objectClass</code> to the alias specified by <code>typeName</code>.
	 * 
	 * @param typeName
	 *            a alias
	 * @param objectClass
	 *            a class
	 */
	@Override
	public void alias(String typeName, Class objectClass) throws FactoryManagerException {
		// The type is built as not hidden, and the description marks it as transient.
		SemanticType semanticType = createSemanticType(typeName, objectClass, false);
		semanticType.setDescription("Generated (transient) alias definition.");
		alias(semanticType);
	}

	@Override
	public void aliasImmutableType(SemanticType semanticType) throws FactoryManagerException {
		try {
			aliasImmutableType(ClassUtils.loadClass(semanticType.getClassName(), doGetClassLoader()));
		} catch (ClassNotFoundException exception) {
			throw new FactoryManagerException(3025, "Class not found for semantic type '" + semanticType.getTypeName() + "'.");
		}
	}

	@Override
	public void aliasImmutableType(Class objectClass) {
		// The check before the add keeps the debug log to one line per class.
		if (!immutableClasses.contains(objectClass)) {
			immutableClasses.add(objectClass);
			Trace.logDebug(this, "Class '" + objectClass.getName() + "' aliased as immutable type.");
		}
	}

	@Override
	public boolean isImmutableTypeAliased(Class objectClass) {
		return immutableClasses.contains(objectClass);
	}

	final ShortNumberAllocatorSimple serialIdAllocator = new ShortNumberAllocatorSimple();
	
	/**
	 * Alias the class of the semantic type specified by <code>semanticType</code> to its type name.
	 * 
	 * @param semanticType
	 *            a class/alias mapping
	 */
	@Override
	public synchronized void alias(SemanticType semanticType) throws FactoryManagerException {
		// Stores a clone, so later changes to the caller's object do not affect the registry.
		semanticType = semanticType.clone();
		
		// Type names and class names must each be unique; a duplicate of either is rejected before
		// anything is stored.
		if (aliasToType.containsKey(semanticType.getTypeName())) {
			throw new FactoryManagerException(3021, "Semantic type '" + semanticType.getTypeName() + "' already exists.");
		}
		if (classToType.containsKey(semanticType.getClassName())) {
			throw new FactoryManagerException(3026, "Semantic type ('" + classToType.get(semanticType.getClassName()) + "') already exists for class '" + semanticType.getClassName() + "'.");
		}
		// Only system types get a serial id, taken from the same allocator that hidden types use.
		if (semanticType.isSystem()) {
			setSerialId(semanticType, serialIdAllocator.getNumber());
			serialIdToType.put(getSerialId(semanticType), semanticType);
		}
		aliasToType.put(semanticType.getTypeName(), semanticType);
		classToType.put(semanticType.getClassName(), semanticType);
		if (semanticType.getAncestorType() != null) {
			typesByAncestor.computeIfAbsent(semanticType.getAncestorType(), k -> new ArrayList<>()).add(semanticType);
		}
		
		Trace.logDebug(this, "Class '" + semanticType.getClassName() + "' aliased as '" + semanticType.getTypeName() + "'.");
	}
	
	/**
	 * Remove alias of the class specifed by <code>semanticType</code> to the typeName specifed by <code>semanticType</code> .
	 * If the alias does not exist--a FactoryManagerException will be thrown.
	 * 
	 * @param semanticType
	 *            a class/alias mapping.
	 */
	@Override
    public void unalias(SemanticType semanticType) throws FactoryManagerException {
		unalias(semanticType.getTypeName());
	}
	
	/**
	 * Remove alias of the class specifed by <code>typeName</code>. If the alias does not exist--a
	 * FactoryManagerException will be thrown.
	 * 
	 * @param typeName
	 *            a typeName.
	 */
	@Override
	public synchronized void unalias(String typeName) throws FactoryManagerException {
		// Throws 3022 when the name is unknown, so the get below is never null.
		checkSemanticType(typeName);
		
		SemanticType semanticType = aliasToType.get(typeName);
		// System types cannot be removed; their serial id entry is kept either way.
		if (semanticType.isSystem())
			throw new FactoryManagerException(5017, ErrorMessages.format("System semantic type [%1$s] cannot be removed.", typeName));
		aliasToType.remove(typeName);
		String className = semanticType.getClassName();
		if (className != null)
			classToType.remove(className);
		if (semanticType.getAncestorType() != null) {
			List<SemanticType> types = typesByAncestor.get(semanticType.getAncestorType());
			if (types != null)
				types.remove(semanticType);
		}
		// Drops the list of types that named this one as ancestor; those types stay registered.
		typesByAncestor.remove(semanticType.getTypeName());
		
		Trace.logDebug(this, "Semantic type '" + typeName + "' unaliased.");
	}
	
	/**
	 * Realias the typeName specified by <code>typeName</code> to the class specified by <code>objectClass</code>.
	 * If the alias does not exist--a FactoryManagerException will be thrown.
	 * 
	 * @param typeName
	 *            a class/alias mapping
	 * @param objectClass
	 *            a class
	 */
	protected synchronized void realias(String typeName, Class objectClass) throws FactoryManagerException {
		// The type keeps its name and only its class mapping moves; the old class name stops
		// resolving.
		checkSemanticType(typeName);
		
		SemanticType semanticType = aliasToType.get(typeName);
		classToType.remove(semanticType.getClassName());
		setClassName(semanticType, objectClass.getName());
		classToType.put(semanticType.getClassName(), semanticType);
		
		Trace.logDebug(this, "Class '" + objectClass.getName() + "' aliased as '" + typeName + "'.");
	}
	
	/**
	 * Hidden types use the class name as their type name and are created at most once per class.
	 */
	synchronized void aliasHidden(String className) {
		if (!classToHiddenType.containsKey(className)) {
			SemanticType semanticType = createSemanticType(className, className, true);
			// Each hidden type uses up one serial id from the shared allocator.
			setSerialId(semanticType, serialIdAllocator.getNumber());
			serialIdToType.put(getSerialId(semanticType), semanticType);
			classToHiddenType.put(className, semanticType);
		}
	}

	/**
	 * Return a sorted list of aliases.
	 * 
	 * @return a sorted list of aliases.
	 */
	@Override
	public List<String> listAliases() {
		// The list is a sorted copy, so callers can change it freely.
		List<String> list = new ArrayList<String>(aliasToType.keySet());
		Collections.sort(list);
		return list;
	}
	
	/**
	 * Return a list of aliased semantic types.
	 * 
	 * @return a list of aliased semantic types.
	 */
	protected List<SemanticType> getSemanticTypes() {
		return new ArrayList<SemanticType>(aliasToType.values());
	}
	
	/**
	 * Return the alias for the specified <code>userClass</code>. Returns <code>null</code> if not found.
	 * 
	 * @param userClass
	 *            the class.
	 * @return the alias for the specified class; <code>null</code> if not found.
	 */
	@Override
	public String lookup(Class userClass) {
		return resolveClass(userClass.getName());
	}
	
	/**
	 * Return the class name for the specified <code>alias</code>. Returns <code>null</code> if not found.
	 * 
	 * @param typeName
	 *            the alias.
	 * @return the class nam for the specified alias; <code>null</code> if not found.
	 */
	@Override
	public String lookup(String typeName) {
		SemanticType semanticType = aliasToType.get(typeName);
		return semanticType != null ? semanticType.getClassName() : null;
	}
	
	/**
	 * Resolve the alias for the specified <code>className</code>. Returns <code>null</code> if not found.
	 * 
	 * @param className
	 *            the class name.
	 * @return the alias for the specified class name; <code>null</code> if not found.
	 */
	@Override
	public String resolveClass(String className) {
		SemanticType semanticType = classToType.get(className);
		return semanticType != null ? semanticType.getTypeName() : null;
	}
	
	//
	// Checks
	//
	
	/**
	 * Returns <code>true</code> if the typeName specified by <code>typeName</code> is bound to an alias; returns
	 * <code>false</code> otherwise.
	 * 
	 * @param typeName
	 *            a typeName
	 * @return <code>true</code> if typeName exists; <code>false</code> otherwise.
	 */
	@Override
	public boolean isAliased(String typeName) {
		return aliasToType.containsKey(typeName);
	}
	
	/**
	 * Returns <code>true</code> if the class specified by <code>type</code> is bound to an alias; returns
	 * <code>false</code> otherwise.
	 * 
	 * @param type
	 *            a class
	 * @return <code>true</code> if alias exists; <code>false</code> otherwise.
	 */
	@Override
	public boolean isAliased(Class type) {
		return classToType.containsKey(type.getName());
	}
	
	@Override
	public boolean isClassAliased(String className) {
		return classToType.containsKey(className);
	}
		
	/**
	 * Both the type and its ancestor must be registered; true when the ancestor's class is
	 * assignable from the type's class.
	 */
	public boolean isInstanceOfAncestor(String typeName) throws FactoryManagerException {
		SemanticType type = aliasToType.get(typeName);
		checkSemanticType(type, typeName);
		SemanticType ancestorType = aliasToType.get(type.getAncestorType());
		checkSemanticType(ancestorType, type.getAncestorType());
		Class typeClass;
		try {
			typeClass = ClassUtils.loadClass(type.getClassName(), doGetClassLoader());
		} catch (ClassNotFoundException exception) {
			throw new FactoryManagerException(3025, "Class not found for semantic type '" + type.getTypeName() + "'.");
		}
		Class ancestorClass;
		try {
			ancestorClass = ClassUtils.loadClass(ancestorType.getClassName(), doGetClassLoader());
		} catch (ClassNotFoundException exception) {
			throw new FactoryManagerException(3025, "Class not found for semantic type '" + ancestorType.getTypeName() + "'.");
		}
		return ancestorClass.isAssignableFrom(typeClass);
	}
	
	private void checkSemanticType(String typeName) throws FactoryManagerException {
		if (!aliasToType.containsKey(typeName)) {
			throw new FactoryManagerException(3022, "Semantic type '" + typeName + "' does not exist.");
		}
	}
	
	private void checkSemanticType(SemanticType semanticType, String typeName) throws FactoryManagerException {
		if (semanticType == null) {
			throw new FactoryManagerException(3022, "Semantic type '" + typeName + "' does not exist.");
		}
	}
	
	/**
	 * classToHiddenType is not cleared, so hidden types and their classes stay registered.
	 */
	@Override
    protected void clear() {
		classToType.clear();
		aliasToType.clear();
		serialIdToType.clear();
		immutableClasses.clear();
		typesByAncestor.clear();
	}
	
	/**
	 * Falls back to the thread context loader when no provider is set.
	 */
	protected ClassLoader doGetClassLoader() {
		return classLoaderProvider != null ? classLoaderProvider.getClassLoader() : Thread.currentThread().getContextClassLoader();
	}

	public Map<String, Object> getAncestorTree() {
		return doGetAncestorTree(this::addAncestors);
	}
	
	private void addAncestors(Set<String> typeNames, Map<String, Object>tree) {
		for (String typeName : typeNames) {
			List<SemanticType> semanticTypes = typesByAncestor.get(typeName);
			if (semanticTypes == null)
				tree.put(typeName, null);
			else {
				Map<String, Object>subtree = new TreeMap<>();
				addAncestors(semanticTypes.stream().map(SemanticType::getTypeName).collect(Collectors.toSet()), subtree);
				tree.put(typeName, subtree);
			}
		}
	}
	
	public Map<String, Object> getUserAncestorTree() {
		return doGetAncestorTree(this::addUserAncestors);
	}
	
	private void addUserAncestors(Set<String> typeNames, Map<String, Object>tree) {
		for (String typeName : typeNames) {
			List<SemanticType> semanticTypes = typesByAncestor.get(typeName);
			if (semanticTypes == null) {
				// A leaf that is a system type is left out; a type with no user descendants is
				// dropped by the subtree check below.
				if (!doLookupSemanticType(typeName).isSystem())
					tree.put(typeName, null);
			} else {
				Map<String, Object>subtree = new TreeMap<>();
				addUserAncestors(semanticTypes.stream().map(SemanticType::getTypeName).collect(Collectors.toSet()), subtree);
				if (!subtree.isEmpty())
					tree.put(typeName, subtree);
			}
		}
	}
	
	/**
	 * Roots are ancestor names that are not registered types themselves, giving the top of each
	 * hierarchy.
	 */
	private Map<String, Object> doGetAncestorTree(BiConsumer<Set<String>, Map<String, Object>> func) {
		Map<String, Object> tree = new TreeMap<>();
		// TreeMap sorts each level of the tree by type name.
		func.accept(typesByAncestor.keySet().stream().filter(type -> !isAliased(type)).collect(Collectors.toSet()), tree);
		return tree;
	}

}
