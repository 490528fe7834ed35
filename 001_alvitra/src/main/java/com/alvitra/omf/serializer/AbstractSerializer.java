/*
 * Base for serializers that look up semantic types by name, class or serial id through an alias
 * manager and load classes through a replaceable class loader reference. Each type check ends in
 * one validator that throws a coded SerializerException, built by whichever of the three
 * createException variants the subclass supplies. The class loader is resolved once in the
 * constructor and again on each setClassLoader call.
 */
package com.alvitra.omf.serializer;

import com.alvitra.lib.loader.ClassLoaderReference;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.omf.mf.admin.ObjectMediationAliasManager;
import com.alvitra.repository.types.AbstractSemanticFactory;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.sef.dispatcher.AbstractFabricContextFactory;
import com.alvitra.sef.mf.admin.FabricContext;

public abstract class AbstractSerializer extends AbstractSemanticFactory implements Serializer, ClassLoaderProvider {
	
	/**
	 * Every lookup below goes through this manager, and each one returns null while it is null.
	 */
	protected transient ObjectMediationAliasManager aliasManager;
	
	/**
	 * A holder for the current loader, so setClassLoader swaps the loader inside it while the
	 * field keeps pointing at the same holder.
	 */
	protected transient ClassLoaderReference classLoader;

	protected AbstractSerializer(ObjectMediationAliasManager aliasManager) {
		this.aliasManager = aliasManager != null ? aliasManager : new ObjectMediationAliasManager(this);
		this.aliasManager.checkClassLoaderProvider(this);
		this.classLoader = new ClassLoaderReference(doGetClassLoader(null));
	}
	
	/**
	 * Destroy this serializer.
	 */
	@Override
	public void destroy() {
	}
	
	protected void checkSemanticType(String typeName) throws SerializerException {
		getSemanticType(typeName);
	}
	
	protected void checkSemanticType(Object object) throws SerializerException {
		// Uses the full class lookup and passes a null type name, so a missing type is reported by
		// class name instead.
		doCheckSemanticType(lookupSemanticClassFull(object.getClass()), null, object.getClass().getName());
	}
	
	protected SemanticType getSemanticType(String typeName) throws SerializerException {
		// Order matters: a null or empty name fails with 3004 before any lookup, then a missing
		// type fails with 3022 and an invalid one with 3023.
		checkTypeName(typeName);
		SemanticType semanticType = lookupSemanticType(typeName);
		doCheckSemanticType(semanticType, typeName);
		return semanticType;
	}
	
	protected SemanticType lookupSemanticType(String typeName) {
		return aliasManager != null ? aliasManager.doLookupSemanticType(typeName) : null;
	}
	
	protected SemanticType lookupSemanticClass(Class objectClass) {
		return aliasManager != null ? aliasManager.doLookupSemanticClass(objectClass) : null;
	}
	
	protected SemanticType lookupSemanticClass(String className) {
		return aliasManager != null ? aliasManager.doLookupSemanticClass(className) : null;
	}

	protected SemanticType lookupSemanticClassFull(Class objectClass) {
		return aliasManager != null ? aliasManager.doLookupSemanticClassFull(objectClass.getName()) : null;
	}
	
	protected SemanticType lookupSemanticType(short serialId) {
		return aliasManager != null ? aliasManager.doLookupSemanticType(serialId) : null;
	}
	
	/**
	 * A null object always passes. Otherwise the type's class is loaded through the current
	 * loader, and the object must be an instance of it or of a subclass: java.lang.Number accepts
	 * an Integer but rejects a String with 3024. An unloadable class raises 3025.
	 */
	protected void checkSemanticTypeMatch(SemanticType type, Object object, String objectType) throws SerializerException {
		if (object != null) {
			try {
				Class objectClass = ClassUtils.loadClass(type.getClassName(), getClassLoader());
				if (!objectClass.isAssignableFrom(object.getClass()))
					throw createException(3024, "Semantic class '" + type.getClassName() + "' does not match class of " + objectType + " object.");
			} catch (ClassNotFoundException exception) {
				throw createException(3025, exception);
			}
		}
	}

	/**
	 * Same check against a class that is already loaded, so the 3025 case cannot occur here.
	 */
	protected void checkSemanticTypeMatch(Class objectClass, Object object, String objectType) throws SerializerException {
		if (object != null) {
			if (!objectClass.isAssignableFrom(object.getClass()))
				throw createException(3024, "Semantic class '" + objectClass.getName() + "' does not match class of " + objectType + " object.");
		}
	}
	
	private void checkTypeName(String typeName) throws SerializerException {
		if (typeName == null || typeName.length() == 0)
			throw createException(3004, "Semantic type name is null or empty.");
	}
	
	private void doCheckSemanticType(SemanticType semanticType, String typeName) throws SerializerException {
		doCheckSemanticType(semanticType, typeName, null);
	}
	
	private void doCheckSemanticType(SemanticType semanticType, String typeName, String className) throws SerializerException {
		// A non-null className means the caller searched by class, so the message names the class.
		if (semanticType == null)
			throw createException(3022, className == null ? "Semantic type '" + typeName + "' does not exist." : "Semantic type does not exist for class '" + className + "'.");
		if (!semanticType.isValid())
			throw createException(3023, "Semantic type '" + semanticType.getTypeName() + "' is invalid.");
	}
	
	/**
	 * Set the class loader.
	 * 
	 * @param loader
	 *            the class loader
	 */
	@Override
	public void setClassLoader(ClassLoader loader) {
		classLoader.setReference(doGetClassLoader(loader));
	}
	
	/**
	 * Get the class loader.
	 * 
	 * @return the class loader.
	 */
	@Override
	public ClassLoader getClassLoader() {
		return classLoader.getReference();
	}
	
	/**
	 * A non-null loader is returned unchanged. Null falls back to the fabric context's system
	 * class loader chain, or to the thread context loader when getContext returns null.
	 */
	protected ClassLoader doGetClassLoader(ClassLoader loader) {
		if (loader == null) {
			FabricContext context = AbstractFabricContextFactory.getContext();
			loader = context != null ? context.getSystemClassLoaderChain() : Thread.currentThread().getContextClassLoader();
		}
		return loader;
	}

	protected abstract SerializerException createException(int errorCode, String message);

	protected abstract SerializerException createException(int errorCode, Throwable exception);

	protected abstract SerializerException createException(int errorCode, String message, Throwable exception);

}
