package com.alvitra.sef.utils;

import com.alvitra.repository.RepositoryException;
import com.alvitra.repository.enums.CachedEntity;
import com.alvitra.repository.object.ReferenceContext;
import com.alvitra.runtime.mf.admin.obj.ObjectConfigurationException;
import com.alvitra.runtime.mf.admin.obj.SemanticObjectReferenceStore;
import com.alvitra.sef.dispatcher.AbstractRepositoryUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A utility class for getting (<code>lookupObject</code>) and setting
 * (<code>bindObject</code>) global configuration objects in the Repository, as
 * well as other operations.
 */
public class RepositoryUtils extends AbstractRepositoryUtils {

	/**
	 * Gets an object with a given name from the Repository. If such an object
	 * exists in context of a given namespace, this object is returned. Otherwise,
	 * the default object is bound (if non null) and returned.
	 * 
	 * @param namespace
	 *            Name space where the object will be published
	 * @param objectName
	 *            Bound name of the Java object for lookup
	 * @param defaultObject
	 *            Default object returned if the object specified by
	 *            <code>objectName</code> does not exist
	 * @return The object with the specified name, or the default object, or null
	 */
	public static synchronized <T> T lookupObject(String namespace, String objectName, T defaultObject) throws ObjectConfigurationException {
		// A missing namespace is created first, so this overload always has a context to bind the
		// default into.
		ReferenceContext context = getReferenceContext(namespace, false, true);
		return doLookup(context, objectName, defaultObject);
	}

	/**
	 * Gets an object with a given name from the Repository. If such an object
	 * exists in a given reference context, this object is returned. Otherwise,
	 * the default object is bound (if non null) and returned.
	 * 
	 * @param referenceContext
	 *            Published name space of the object
	 * @param objectName
	 *            Bound name of the Java object for lookup
	 * @param defaultObject
	 *            Default object returned if the object specified by
	 *            <code>objectName</code> does not exist
	 * @return The object with the specified name, or the default object, or null
	 */
	public static synchronized <T> T lookupObject(ReferenceContext referenceContext, String objectName, T defaultObject) throws ObjectConfigurationException {
		return doLookup(referenceContext, objectName, defaultObject);
	}

	/**
	 * Gets an object with a given name from the Repository. If such an object does not exists in context of
	 * a given namespace, and if the creator is specified, the default object will be created by this 
	 * creator and bound. 
	 * 
	 * @param namespace
	 *            Name space where the object will be published
	 * @param objectName
	 *            Bound name of the Java object for lookup
	 * @param creator The creator for the default object
	 * @return The object with the specified name, or the default object, or null
	 */
	public static synchronized <T> T lookupObject(String namespace, String objectName, DefaultObjectCreator<T> creator) throws ObjectConfigurationException {
		ReferenceContext context = getReferenceContext(namespace, false, true);
		return lookupObject(context, objectName, creator);
	}

	/**
	 * Gets an object with a given name from the Repository. If such an object does not exists in
	 * a given reference context, and if the creator is specified, the default object will be created by this 
	 * creator and bound. 
	 * 
	 * @param referenceContext
	 *            Published name space of the object
	 * @param objectName
	 *            Bound name of the Java object for lookup
	 * @param creator The creator for the default object
	 * @return The object with the specified name, or the default object, or null
	 */
	public static synchronized <T> T lookupObject(ReferenceContext referenceContext, String objectName, DefaultObjectCreator<T> creator) throws ObjectConfigurationException {
		// The first lookup runs in its own transaction, and the creator is only called when
		// nothing is bound under the name.
		T defaultObject = lookupObject(referenceContext, objectName);
		if(defaultObject == null) {
			// The creator runs outside any repository transaction. If another binding appeared in
			// between, doLookup returns the stored object and the newly created one is discarded.
			defaultObject = lookupObject(referenceContext, objectName, creator != null ? creator.createDefaultObject() : null);
		}
		return defaultObject;
	}

	/**
	 * Internal common lookup method. Assigns the default value in the repository
	 * if needed
	 * 
	 * @param context
	 *            Published name space of the object
	 * @param objectName
	 *            Bound name of the Java object for lookup
	 * @param defaultObject
	 *            Default object returned if the object specified by
	 *            <code>objectName</code> does not exist
	 * @return The object with the specified name, or the default object, or null
	 */
	private static <T> T doLookup(ReferenceContext context, String objectName, T defaultObject) throws ObjectConfigurationException {
		// The existence test and the bind happen in one transaction, so the default is only stored
		// when the name is absent.
		T result;
		try {
			SemanticObjectReferenceStore.beginXact();
			SemanticObjectReferenceStore.setReferenceContext(context);
			if(!SemanticObjectReferenceStore.existsBinding(objectName)) {
				result = defaultObject;
				if(defaultObject != null) {
					// Only a non-null default is persisted. A null default is returned but leaves
					// the name unbound, so the next call sees it as missing again.
					SemanticObjectReferenceStore.bind(objectName, defaultObject);
				}
			} else {
				result = (T) SemanticObjectReferenceStore.lookup(objectName);
			}
			SemanticObjectReferenceStore.commitXact();
		} catch(ObjectConfigurationException e) {
			// Every store exception rolls the transaction back before it is rethrown; other
			// runtime exceptions leave it open.
			SemanticObjectReferenceStore.abortXactSafe();
			throw e;
		}
		return(result);
	}

	/**
	 * Gets an object with a given name from the Repository. If such an object
	 * does not exist in a given reference context, <code>null</code> is
	 * returned
	 * 
	 * @param context
	 *            Published name space of the object
	 * @param objectName
	 *            Bound name of the Java object for lookup
	 * @return The object with the specified name, or null
	 */
	public static synchronized <T> T lookupObject(ReferenceContext context, String objectName) throws ObjectConfigurationException {
		// Unlike the default-object overloads, a missing name gives null without any binding.
		T result = null;
		try {
			SemanticObjectReferenceStore.beginXact();
			SemanticObjectReferenceStore.setReferenceContext(context);
			result = (T) SemanticObjectReferenceStore.lookup(objectName);
			SemanticObjectReferenceStore.commitXact();
		} catch(ObjectConfigurationException e) {
			SemanticObjectReferenceStore.abortXactSafe();
			throw e;
		}
		return(result);
	}

	/**
	 * Gets an object with a given name from the Repository. If such an object
	 * does not exist in context of a given namespace, <code>null</code> is
	 * returned. Throws an exception if the namespace does not exist
	 * 
	 * @param namespace
	 *            Name space of the object
	 * @param objectName
	 *            Bound name of the Java object for lookup
	 * @return The object with the specified name, or null
	 */
	public static synchronized <T> T lookupObject(String namespace, String objectName) throws ObjectConfigurationException {
		// The third argument is false, so an unknown namespace is an error here rather than being
		// created.
		ReferenceContext context = getReferenceContext(namespace, false, false);
		if(context != null) {
			// The context is looked up a second time instead of using the one just found, which
			// costs another repository round trip.
			return lookupObject(getReferenceContext(namespace, false, false), objectName);
		}
		throw new ObjectConfigurationException("Namespace '" + namespace + "' does not exist.");
	}

	/**
	 * Binds a given object to the repository in context of a given namespace.
	 * Binds this object to its simple class name
	 * 
	 * @param namespace
	 *            Name space where the object will be published
	 * @param object
	 *            Object to bind
	 */
	public static synchronized void bindObject(String namespace, Object object) throws ObjectConfigurationException {
		// The name is the simple class name, so objects of different classes with the same simple
		// name overwrite each other.
		bindObject(namespace, object.getClass().getSimpleName(), object);
	}

	/**
	 * Binds a given object to the repository in context of a given namespace
	 * under a given name
	 * 
	 * @param namespace
	 *            Name space where the object will be published
	 * @param objectName
	 *            Bound name of the Java object for lookup
	 * @param object
	 *            Java object of any type provided it can be meaningfully
	 *            serialized to the repository. Examples include Strings,
	 *            primitive types, classes that implement
	 *            <code>Serializable</code>
	 */
	public static synchronized void bindObject(String namespace, String objectName, Object object) throws ObjectConfigurationException {
		bindObject(getReferenceContext(namespace, false, true), objectName, object);
	}

	/**
	 * Binds a given object to the repository in a given reference context
	 * under a given name
	 * 
	 * @param context
	 *            Reference context where the object will be published
	 * @param objectName
	 *            Bound name of the Java object for lookup
	 * @param object
	 *            Java object of any type provided it can be meaningfully
	 *            serialized to the repository. Examples include Strings,
	 *            primitive types, classes that implement
	 *            <code>Serializable</code>
	 */
	public static synchronized void bindObject(ReferenceContext context, String objectName, Object object) throws ObjectConfigurationException {
		// If the calling thread already has a transaction, this bind joins it and leaves commit to
		// the caller.
		boolean inXact = SemanticObjectReferenceStore.inXactByCurrentThread();
		try {
			if(!inXact) {
				// The context switch below also happens inside an outer transaction, so the
				// caller's current context changes.
				SemanticObjectReferenceStore.beginXact();
			}
			SemanticObjectReferenceStore.setReferenceContext(context);
			if(SemanticObjectReferenceStore.existsBinding(objectName)) {
				// An existing name is rebound rather than failing, which is the overwrite rule
				// callers depend on.
				SemanticObjectReferenceStore.rebind(objectName, object);
			} else {
				SemanticObjectReferenceStore.bind(objectName, object);
			}
			if(!inXact) {
				SemanticObjectReferenceStore.commitXact();
			}
		} catch(ObjectConfigurationException e) {
			// On failure the transaction is aborted even when it was the caller's, so an outer
			// transaction is rolled back too.
			SemanticObjectReferenceStore.abortXactSafe();
			throw e;
		}
	}

	/**
	 * Removes an object with a given name from the Repository in context of a
	 * given namespace
	 * 
	 * @param namespace
	 *            Name space where the object will be published
	 * @param objectName
	 *            Bound name of the Java object for lookup
	 * @return true if the object was found, false otherwise
	 */
	public static synchronized boolean unbindObject(String namespace, String objectName) throws ObjectConfigurationException {
		ReferenceContext context = getReferenceContext(namespace, false, false);
		// A missing namespace gives false without creating it.
		return(context != null && unbindObject(context, objectName));
	}

	/**
	 * Removes an object with a given name from the Repository in a given
	 * reference context
	 * 
	 * @param context
	 *            Reference context where the object is published
	 * @param objectName
	 *            Bound name of the Java object for lookup
	 * @return true if the object was found, false otherwise
	 */
	public static synchronized boolean unbindObject(ReferenceContext context, String objectName) throws ObjectConfigurationException {
		boolean result = false;
		try {
			// Unlike bindObject, this always begins its own transaction and does not check for one
			// already in progress.
			SemanticObjectReferenceStore.beginXact();
			SemanticObjectReferenceStore.setReferenceContext(context);
			if(SemanticObjectReferenceStore.existsBinding(objectName)) {
				SemanticObjectReferenceStore.unbind(objectName);
				result = true;
			}
			SemanticObjectReferenceStore.commitXact();
		} catch(ObjectConfigurationException e) {
			SemanticObjectReferenceStore.abortXactSafe();
			throw e;
		}
		return(result);
	}

	/**
	 * Lists names of existing configuration objects in context of a given namespace
	 * 
	 * @return List of Java Strings with the names
	 */
	public static List<String> listObjects(String namespace) throws ObjectConfigurationException {
		ReferenceContext context = getReferenceContext(namespace, false, false);
		// A missing namespace gives an empty mutable list rather than null or an exception.
		return(context != null? listObjects(context) : new ArrayList<String>());
	}

	/**
	 * Lists names of existing configuration objects in a given reference context
	 * 
	 * @return List of Java Strings with the names
	 */
	public static List<String> listObjects(ReferenceContext context) throws ObjectConfigurationException {
		List<String> result;
		try {
			SemanticObjectReferenceStore.beginXact();
			SemanticObjectReferenceStore.setReferenceContext(context);
			// A null filter is passed, so every name bound in the context is listed.
			result = SemanticObjectReferenceStore.listBoundNames(null);
			SemanticObjectReferenceStore.commitXact();
		} catch(ObjectConfigurationException e) {
			SemanticObjectReferenceStore.abortXactSafe();
			throw e;
		}
		return(result);
	}
	/**
	 * Checks if an object with a given name exists in context of a given
	 * namespace
	 * 
	 * @param namespace
	 *            Name space where the object will be published
	 * @param objectName
	 *            Bound name of the Java object for lookup
	 * @return true if the object was found, false otherwise
	 */
	public static synchronized boolean existsObject(String namespace, String objectName) throws ObjectConfigurationException {
		ReferenceContext context = getReferenceContext(namespace, false, false);
		return(context != null && existsObject(context, objectName));
	}

	/**
	 * Checks if an object with a given name exists in a given reference context
	 * 
	 * @param context
	 *            Reference context where the object is published
	 * @param objectName
	 *            Bound name of the Java object for lookup
	 * @return true if the object was found, false otherwise
	 */
	public static synchronized boolean existsObject(ReferenceContext context, String objectName) throws ObjectConfigurationException {
		boolean result = false;
		// A null context gives false without opening a transaction.
		if(context != null) {
			try {
				SemanticObjectReferenceStore.beginXact();
				SemanticObjectReferenceStore.setReferenceContext(context);
				result = SemanticObjectReferenceStore.existsBinding(objectName);
				SemanticObjectReferenceStore.commitXact();
			} catch(ObjectConfigurationException e) {
				SemanticObjectReferenceStore.abortXactSafe();
				throw e;
			}
		}
		return(result);
	}

	/**
	 * Gets the reference context by a given virtual namespace
	 * 
	 * @param namespace
	 *            Name of the context
	 * @return System-supplied reference context which can be used to bind new
	 *         objects with the system
	 */
	public static synchronized ReferenceContext getReferenceContext(String namespace, boolean inXact, boolean createIfAbsent) throws ObjectConfigurationException {
		ReferenceContext context;
		boolean inLocalXact = false;
		// Navigation starts from the root, so when the store's current context is not the root, it
		// is reset first.
		ReferenceContext refRoot = SemanticObjectReferenceStore.getReferenceContext();
		if((refRoot == null) || !refRoot.isRoot()) {
			try {
				if(!inXact) {
					// When the caller already holds a transaction (inXact), none is opened here,
					// and commit and abort stay with the caller.
					inLocalXact = beginXact();
				}
				SemanticObjectReferenceStore.setReferenceContext(ReferenceContext.ROOT);
			} catch(ObjectConfigurationException e) {
				if(inLocalXact) {
					SemanticObjectReferenceStore.abortXactSafe();
				}
				throw e;
			}
		}
		context = SemanticObjectReferenceStore.lookupReferenceContext(namespace);
		if((context == null) && createIfAbsent) {
			try {
				// A transaction is opened only if the root switch did not already open one, so at
				// most one local transaction is committed below.
				if(!inLocalXact && !inXact) {
					inLocalXact = beginXact();
				}
				// Creation happens only when createIfAbsent is true; otherwise the result may be
				// null.
				context = SemanticObjectReferenceStore.createSubcontextFromNamespace(namespace);
			} catch(ObjectConfigurationException e) {
				if(inLocalXact) {
					SemanticObjectReferenceStore.abortXactSafe();
				}
				throw e;
			}
		}
		// Only a transaction opened in this method is committed here. A pure lookup that found the
		// root already set opens no transaction.
		if(inLocalXact) {
			try {
				SemanticObjectReferenceStore.commitXact();
			} catch(ObjectConfigurationException e) {
				SemanticObjectReferenceStore.abortXactSafe();
				throw e;
			}
		}
		return(context);
	}
	
	private static boolean beginXact()  throws ObjectConfigurationException {
		try {
			SemanticObjectReferenceStore.beginXact();
			return(true);
		} catch(ObjectConfigurationException e) {
			// The abort on a failed begin tidies up any half-started state before the exception is
			// passed on.
			SemanticObjectReferenceStore.abortXactSafe();
			throw e;
		}
	}

	public static void destroyReferenceContext(ReferenceContext refCtxt) throws ObjectConfigurationException {
		try {
			SemanticObjectReferenceStore.beginXact();
			// Always uses its own transaction, so it must not be called from inside an open one on
			// the same thread.
			SemanticObjectReferenceStore.destroySubcontext(refCtxt);
			SemanticObjectReferenceStore.commitXact();
		} catch(ObjectConfigurationException e) {
			SemanticObjectReferenceStore.abortXactSafe();
			throw e;
		}		
	}

	/**
	 * Moves the object with the given name to the junk area. Nothing happens
	 * if the namespace does not exist.
	 * @param namespace
	 *            Name space where the object is published
	 * @param objectName
	 *            Bound name of the Java object
	 */
	public static void moveObjectToJunk(String namespace, String objectName) throws ObjectConfigurationException {
		ReferenceContext context = getReferenceContext(namespace, false, false);
		if(context != null) {
			moveObjectToJunk(context, objectName);
		}
	}

	/**
	 * Moves the object with the given name to the junk area.
	 * @param context
	 *            Reference context where the object is found
	 * @param objectName
	 *            Bound name of the Java object
	 */
	public static void moveObjectToJunk(ReferenceContext context, String objectName) throws ObjectConfigurationException {
		// Inside an outer transaction the context is not set here, so the caller's current context
		// must already be the one holding the object.
		boolean inXact = SemanticObjectReferenceStore.inXactByCurrentThread();
		try {
			if(!inXact) {
				SemanticObjectReferenceStore.beginXact();
				SemanticObjectReferenceStore.setReferenceContext(context);
			}
			SemanticObjectReferenceStore.moveObjectToJunk(objectName);
			if(!inXact) {
				SemanticObjectReferenceStore.commitXact();
			}
		} catch(ObjectConfigurationException e) {
			// As in bindObject, a failure also aborts an outer transaction the caller owns.
			SemanticObjectReferenceStore.abortXactSafe();
			throw e;
		}
	}
	
	/**
	 * This only delegates to the parent class and does not use the reference-context transaction
	 * handling above.
	 */
	public static void moveToJunk(CachedEntity objectType, String name) throws RepositoryException, InterruptedException {
		AbstractRepositoryUtils.moveToJunk(objectType, name);
	}
	
}
