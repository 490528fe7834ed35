package com.alvitra.omf.mf.admin;

import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.omf.serializer.AliasManagerImpl;
import com.alvitra.omf.serializer.ClassLoaderProvider;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.sdo.mf.admin.SemanticTypeCache;

import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The alias manager shared by the serializer factories of a context. It is also the context's
 * semantic type cache: every query answers from the aliases registered here.
 */
public class ObjectMediationAliasManager extends AliasManagerImpl implements SemanticTypeCache {

	/**
	 * Without a provider, classes are loaded through the thread context loader until a serializer
	 * registers itself as the provider.
	 */
	public ObjectMediationAliasManager() {
		super(null);
	}

	public ObjectMediationAliasManager(ClassLoaderProvider classLoaderProvider) {
		super(classLoaderProvider);
	}

	@Override
	public SemanticType lookupSemanticType(String typeName) {
		return super.lookupSemanticType(typeName);
	}

	@Override
	public SemanticType lookupSemanticClass(Class objectClass) {
		return super.lookupSemanticClass(objectClass);
	}

	@Override
	public SemanticType lookupSemanticClass(String className) {
		return super.lookupSemanticClass(className);
	}

	@Override
	public boolean existsSemanticType(String typeName) {
		return doLookupSemanticType(typeName) != null;
	}

	@Override
	public boolean existsSemanticClass(Class objectClass) {
		return isClassAliased(objectClass.getName());
	}

	@Override
	public boolean existsSemanticClass(String className) {
		return isClassAliased(className);
	}

	/**
	 * Returns the class name of the type, or null if the type is unknown.
	 */
	@Override
	public String resolveSemanticType(String typeName) {
		return lookup(typeName);
	}

	/**
	 * Returns the type name of the class, or null if no type is registered for it.
	 */
	@Override
	public String resolveSemanticClass(Class objectClass) {
		return resolveClass(objectClass.getName());
	}

	@Override
	public String resolveSemanticClass(String className) {
		return resolveClass(className);
	}

	@Override
	public List<String> listSemanticTypes() {
		return listAliases();
	}

	@Override
	public List<String> listSemanticTypesByAncestor(String ancestor) {
		return listByAncestor(ancestor, false);
	}

	@Override
	public List<String> listUserSemanticTypes() {
		List<String> result = new ArrayList<String>();
		for (SemanticType type : getSemanticTypes()) {
			if (!type.isSystem())
				result.add(type.getTypeName());
		}
		Collections.sort(result);
		return result;
	}

	@Override
	public List<String> listUserSemanticTypesByAncestor(String ancestor) {
		return listByAncestor(ancestor, true);
	}

	/**
	 * The semantic types of every field reachable from the type's class, its superclasses
	 * included, and the types of those superclasses themselves.
	 */
	@Override
	public List<String> listComponentSemanticTypes(String typeName) {
		return new ArrayList<String>(getComponentTypes(typeName));
	}

	/**
	 * The types that hold the given type among their components.
	 */
	@Override
	public List<String> listDependentSemanticTypes(String typeName) {
		return listDependents(typeName, false);
	}

	@Override
	public List<String> listDependentUserSemanticTypes(String typeName) {
		return listDependents(typeName, true);
	}

	@Override
	public boolean isSemanticTypeDependsOn(String typeName, String dependency) {
		return getComponentTypes(typeName).contains(dependency);
	}

	/**
	 * Descendants at any depth, sorted by name.
	 */
	private List<String> listByAncestor(String ancestor, boolean userOnly) {
		List<SemanticType> types = getSemanticTypes();
		Set<String> ancestors = new HashSet<String>();
		ancestors.add(ancestor);
		Set<String> result = new TreeSet<String>();
		boolean added = true;
		while (added) {
			added = false;
			for (SemanticType type : types) {
				if (type.getAncestorType() != null && ancestors.contains(type.getAncestorType()) && ancestors.add(type.getTypeName())) {
					added = true;
					if (!userOnly || !type.isSystem())
						result.add(type.getTypeName());
				}
			}
		}
		return new ArrayList<String>(result);
	}

	private List<String> listDependents(String typeName, boolean userOnly) {
		List<String> result = new ArrayList<String>();
		for (SemanticType type : getSemanticTypes()) {
			if (userOnly && type.isSystem())
				continue;
			if (!type.getTypeName().equals(typeName) && getComponentTypes(type.getTypeName()).contains(typeName))
				result.add(type.getTypeName());
		}
		Collections.sort(result);
		return result;
	}

	/**
	 * An unknown type, or one whose class cannot be loaded, has no components.
	 */
	private Set<String> getComponentTypes(String typeName) {
		Set<String> result = new TreeSet<String>();
		SemanticType type = doLookupSemanticType(typeName);
		if (type == null)
			return result;
		Class typeClass;
		try {
			typeClass = ClassUtils.loadClass(type.getClassName(), doGetClassLoader());
		} catch (Throwable exception) {
			return result;
		}
		addComponentTypes(typeClass, new HashSet<Class>(), result);
		result.remove(typeName);
		return result;
	}

	private void addComponentTypes(Type type, Set<Class> visited, Set<String> result) {
		if (type instanceof ParameterizedType) {
			addComponentTypes(((ParameterizedType) type).getRawType(), visited, result);
			for (Type argument : ((ParameterizedType) type).getActualTypeArguments())
				addComponentTypes(argument, visited, result);
		} else if (type instanceof GenericArrayType) {
			addComponentTypes(((GenericArrayType) type).getGenericComponentType(), visited, result);
		} else if (type instanceof WildcardType) {
			for (Type bound : ((WildcardType) type).getUpperBounds())
				addComponentTypes(bound, visited, result);
		} else if (type instanceof Class) {
			Class objectClass = (Class) type;
			while (objectClass.isArray())
				objectClass = objectClass.getComponentType();
			if (objectClass.isPrimitive() || objectClass == Object.class || !visited.add(objectClass))
				return;
			SemanticType semanticType = doLookupSemanticClass(objectClass);
			if (semanticType != null)
				result.add(semanticType.getTypeName());
			// The JDK's own classes are not walked; their fields are no part of a type's structure.
			if (objectClass.getName().startsWith("java.") || objectClass.getName().startsWith("javax."))
				return;
			for (Field field : objectClass.getDeclaredFields()) {
				if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers()))
					addComponentTypes(field.getGenericType(), visited, result);
			}
			if (objectClass.getSuperclass() != null)
				addComponentTypes(objectClass.getSuperclass(), visited, result);
		}
	}

}
