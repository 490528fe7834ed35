package com.alvitra.sef.utils;

import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.repository.object.ReferenceContext;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.mf.admin.obj.ObjectConfigurationException;
import com.alvitra.sdo.mf.admin.SemanticTypeFactoryException;
import com.alvitra.sdo.mf.admin.TypeFactory;
import com.alvitra.sef.dispatcher.AbstractRuntimeFactory;

import java.util.List;

/**
 * A utility class to configure persistent objects available for SEF processing.
 */
public class Configurator<T> extends AbstractRuntimeFactory {

	/**
	 * Storage context for this configurator
	 */
	private ReferenceContext configContext;

	/**
	 * Constructs a configurator for a given namespace in the repository. Creates
	 * this namespace if it does not exist
	 * @param namespace Name of the namespace
	 */
	public Configurator(String namespace) throws ObjectConfigurationException {
		// checkContext runs before the repository is touched, so the context check comes ahead of
		// any namespace being created.
		checkContext();
		// The third argument is true, so a missing namespace is created here and every later call
		// on this configurator uses an existing context.
		this.configContext = RepositoryUtils.getReferenceContext(namespace, false, true);
	}

	/**
	 * Removes an object with a given name from the repository
	 * @param objectName Name of the object
	 */
	public void unbindObject(String objectName) throws ObjectConfigurationException {
		// The boolean result from RepositoryUtils is dropped, so removing a name that is not bound
		// returns normally.
		RepositoryUtils.unbindObject(configContext, objectName);
	}

	/**
	 * Binds a name to a given object. If the the name already exists, it will
	 * be overwritten
	 * @param objectName Name of the object
	 * @param object Java object of any type provided it can be meaningfully
	 * serialized to the repository. Examples include Strings, primitive types,
	 * classes that implement Serializable
	 */
	public void bindObject(String objectName, T object) throws ObjectConfigurationException {
		// An existing binding under the same name is rebound rather than rejected, which gives the
		// overwrite behaviour.
		RepositoryUtils.bindObject(configContext, objectName, object);
	}

	/**
	 * Loads an object with a given name. If the name does not exist, null will
	 * be returned
	 * @param objectName Name of the object in the repository
	 */
	public T loadObject(String objectName) throws ObjectConfigurationException {
		// The two-argument lookup binds nothing, so a missing name leaves the repository
		// unchanged.
		return RepositoryUtils.lookupObject(configContext, objectName);
	}

	/**
	 * Loads an object of an arbitrary Java type with a given name. Throws an exception
	 * if the type class cannot be loaded by the SEF System Class Loader Chain. If the object not
	 * already exists, this method creates and returns a default initial instance of
	 * this object using its default constructor. In this case, the object is
	 * persisted in the repository.
	 * @param objectName Name of the object in the repository
	 * @param objectClassName Fully qualified name of a java object type held by the object
	 * @return Java object of the given type
	 */
	public T getObjectFromStorage(String objectName, final String objectClassName) throws ObjectConfigurationException {
		// The class is resolved lazily inside the creator, so ClassNotFoundException can only
		// occur when no object is bound under the name.
		return doGetObjectFromStorage(objectName, new DefaultObjectCreator<T>() {
			public T createDefaultObject() throws ObjectConfigurationException {
				try {
					// Loading goes through the system class loader chain of the context rather
					// than this class's own loader.
					return doCreateDefaultObject(ClassUtils.loadClass(objectClassName, context.getSystemClassLoaderChain()));
				} catch(ClassNotFoundException e) {
					// The ClassNotFoundException is not passed on as a cause, so only the class
					// name survives in the message.
					throw new ObjectConfigurationException("Creation of default object '" + objectClassName + "' failed.");
				}
			}
		});
	}

	/**
	 * Loads an object of an arbitrary Java type with a given name. If the object not
	 * already exists, this method creates and returns a default initial instance of
	 * this object using its default constructor. In this case, the object is
	 * persisted in the repository.
	 * @param objectName Name of the object in the repository
	 * @param objectClass Java object class
	 * @return Java object of the given type
	 */
	public T getObjectFromStorage(String objectName, final Class objectClass) throws ObjectConfigurationException {
		return doGetObjectFromStorage(objectName, new DefaultObjectCreator<T>() {
			public T createDefaultObject() throws ObjectConfigurationException {
				// The creator is only called when the lookup finds nothing, so an existing object
				// never causes a new instance.
				return doCreateDefaultObject(objectClass);
			}
		});
	}

	/**
	 * Internal helper method which uses the supplied creator to do the work
	 * @param objectName Name of the object in the repository
	 * @param creator Used to give the default object
	 * @return Java object of the given type
	 */
	private T doGetObjectFromStorage(String objectName, DefaultObjectCreator<T> creator) throws ObjectConfigurationException {
		// The lookup and the binding of the default run under the RepositoryUtils class lock.
		return RepositoryUtils.lookupObject(configContext, objectName, creator);
	}

	/**
	 * Creates a default object from with the specified class
	 * @param objectClass Class of the object
	 * @return Newly created object with the specified class
	 */
	private T doCreateDefaultObject(Class objectClass) throws ObjectConfigurationException {
		// This relies on a public no-argument constructor; a class without one fails with
		// InstantiationException.
		T object = null;
		try {
			// The cast is unchecked, so an object of the wrong type only fails later at the
			// caller's use site.
			object = (T) objectClass.newInstance();
		} catch(InstantiationException e) {
			throw new ObjectConfigurationException("Creation of default object '" + objectClass.getName() + "' failed.");
		} catch(IllegalAccessException e) {
			throw new ObjectConfigurationException("Creation of default object '" + objectClass.getName() + "' failed.");
		} 
		return(object);
	}

	/**
	 * Loads an object of an arbitrary Java type with a given name. If the object not
	 * exists, this method returns the object argument and persists it in the repository.
	 * @param objectName Name of the object in the repository
	 * @param defaultObject Argument returned if the name does not exist
	 * @return Either the object interpreted from the repository or the object argument
	 */
	public T getObjectFromStorage(String objectName, T defaultObject) throws ObjectConfigurationException {
		// A null default is returned as is and nothing is bound, so a missing name gives null.
		return RepositoryUtils.lookupObject(configContext, objectName, defaultObject);
	}

	/**
	 * Checks if an object with a given name exists
	 * @param objectName Name of the object in the repository
	 * @return true if an object exists, false otherwise
	 */
	public boolean existsObject(String objectName) throws ObjectConfigurationException {
		return RepositoryUtils.existsObject(configContext, objectName);
	}

	/**
	 * Destroys the whole namespace context of this configurator, not just one binding, so later
	 * calls use a destroyed context.
	 */
	public void destroyContext() throws ObjectConfigurationException {
		RepositoryUtils.destroyReferenceContext(configContext);
	}
	
	/**
	 * Lists names of existing configuration objects
	 * @return List of Java Strings with the names
	 */
	public List<String> listBoundNames() throws ObjectConfigurationException {
		return RepositoryUtils.listObjects(configContext);
	}
	
	/**
	 * This overload does not begin its own transaction if the current thread already holds one, so
	 * it joins the caller's.
	 */
	public void moveObjectToJunk(String objectName) throws ObjectConfigurationException {
		RepositoryUtils.moveObjectToJunk(configContext, objectName);
	}
	//
	// === Semantic Types
	//

	/**
	 * Installs a typical global system type with a minimum amount of effort
	 * @param aliasedClass Java class bound to the type
	 * @param description Decription to be associated with this type
	 */
	public static void addSemanticType(Class aliasedClass, String description) throws SemanticTypeFactoryException {
		// The simple class name becomes the alias, so two classes with the same simple name in
		// different packages clash.
		addSemanticType(aliasedClass, aliasedClass.getSimpleName(), description);
	}

	/**
	 * Installs a typical global system type with a minimum amount of effort
	 * @param aliasedClass Java class bound to the type
	 * @param alias Unique name of the semantic type
	 * @param description Decription to be associated with this type
	 */
	public static void addSemanticType(Class aliasedClass, String alias, String description) throws SemanticTypeFactoryException {
		// The third argument is true; the type is built first and the description is set before it
		// is registered with TypeFactory.
		SemanticType type = createSemanticType(alias, aliasedClass, true);
		type.setDescription(description);
		TypeFactory.addSemanticType(type);
	}

}
