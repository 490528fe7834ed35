/*
 * Keeps a named registry of configuration objects for one namespace, filled from persistent
 * storage through a Configurator. Subclasses declare the types they manage in addSupportedTypes;
 * getSupportedTypes builds that list once, on first call, and listSupportedModels derives a sorted
 * list of names from it. init must run before any registry method, since it creates the objects
 * map and the configurator, then loads one default object per supported type, then the other bound
 * names, then calls completeInit. Each loaded object is initialized with the factory's context
 * before it enters the map.
 */
package com.alvitra.sef.network.mf.config;

import com.alvitra.Trace;
import com.alvitra.omf.xml.XSerializerException;
import com.alvitra.repository.cache.TFCacheException;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.obj.ObjectConfigurationException;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.dispatcher.AbstractRuntimeFactory;
import com.alvitra.sef.utils.Configurator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class for Object Factory
 */
public abstract class AbstractObjectFactory extends AbstractRuntimeFactory implements ObjectFactory<ConfigurationObject> {
	/**
	 * An instance field, not static final, so it is read and changed only through its getter and
	 * setter rather than serving as the serialization version of the class.
	 */
	protected long serialVersionUID = 9969000000302071L;
	
	/**
	 * Factory name.
	 */
	protected String factoryName;
	/**
	 * Ancestor type name.
	 */
	protected String ancestorType;
	/**
	 * Object namespace.
	 */
	protected String namespace;
	/**
	 * List of supported model names. 
	 */
	protected List<String> supportedModels;

    /**
	 * Object semantic type.
	 */
	protected transient SemanticType semanticType;
	/**
	 * List of supported semantic types.
	 */
	protected transient List<SemanticType> supportedTypes;
	/**
	 * List of registered objects.
	 */
	protected transient Map<String, ConfigurationObject> objects;
	/**
	 * Configurator object for access to objects storage.
	 */
	protected transient Configurator<ConfigurationObject> configurator;


	/**
	 * Public constructor.
	 */
	public AbstractObjectFactory() {
		checkContext();
	}

	/**
	 * Public constructor.
	 *
	 * @param factoryName  factory name.
	 * @param ancestorType ancestor type name.
	 * @param namespace    object namespace.
	 */
	public AbstractObjectFactory(String factoryName, String ancestorType, String namespace) {
		checkContext();
		this.factoryName = factoryName;
		this.ancestorType = ancestorType;
		this.namespace = namespace;
		// This call fills supportedTypes and supportedModels by calling the subclass's
		// addSupportedTypes before the subclass constructor body has run, so that method must not
		// rely on subclass fields. The no-argument constructor skips it and leaves the name,
		// ancestor type and namespace null.
		listSupportedModels();
	}

	public long getSerialVersionUID() {
		return serialVersionUID;
	}

	protected void setSerialVersionUID(long serialVersionUID) {
		this.serialVersionUID = serialVersionUID;
	}

	/**
	 * Inherited from ConfigurationObject interface.
	 */
	public void init(RuntimeContext context) throws FabricException {
		checkContext();
		try {
			// The map is recreated on every init call, so a second init drops all objects
			// registered before it.
			objects = new HashMap<String, ConfigurationObject>();
			configurator = new Configurator<ConfigurationObject>(namespace);
			// Defaults load first, so registerOtherTypes finds them already registered or
			// recognised as default names and skips them.
			registerDefaultTypes();
			registerOtherTypes();
			completeInit(context);
		} catch (Exception e) {
			// Any failure in the steps above, including one rethrown by processException, reaches
			// the caller wrapped with the factory name, and the info log is not written.
			throw new FabricException("Initialization of " + factoryName + " failed.", e);
		}
		Trace.logInfo(this, getName() + " initialized.");
	}

	protected void completeInit(RuntimeContext context) throws Exception {
	}

	/**
	 * Inherited from ConfigurationObject interface.
	 */
	public void destroy() {
	}

	/**
	 * Inherited from ObjectFactory interface.
	 */
	public String getName() {
		return factoryName;
	}

	/**
	 * Inherited from ObjectFactory interface.
	 */
	public String getNamespace() {
		return namespace;
	}

	/**
	 * Inherited from ObjectFactory interface.
	 */
	public SemanticType getSemanticType() {
		return semanticType;
	}

	void setSemanticType(SemanticType semanticType) {
		this.semanticType = semanticType;
	}

	/**
	 * The ancestor is always "AcceptorFactory" here, whereas addSupportedType uses the
	 * ancestorType field.
	 */
	static SemanticType createSemanticType(String typeName, Class managedClass) {
		SemanticType semanticType = AbstractRuntimeFactory.createSemanticType(typeName, managedClass, true);
		semanticType.setAncestorType("AcceptorFactory");
		semanticType.setDescription("Acceptor Factory Type.");
		return semanticType;
	}

	/**
	 * Inherited from ObjectFactory interface.
	 */
	public List<SemanticType> getSupportedTypes() {
		if (supportedTypes == null) {
			// The list is allocated before addSupportedTypes runs because addSupportedType appends
			// to it.
			supportedTypes = new ArrayList<SemanticType>();
			addSupportedTypes();
		}
		return supportedTypes;
	}

	/**
	 * Inherited from ObjectFactory interface.
	 */
	public List<String> listSupportedModels() {
		// Built once; types added to supportedTypes later do not appear. Names are sorted, so
		// types "Tcp" and "Http" give ["Http", "Tcp"].
		if (supportedModels == null) {
			supportedModels = new ArrayList<String>();
			for (SemanticType semanticType : getSupportedTypes()) {
				supportedModels.add(semanticType.getTypeName());
			}
			Collections.sort(supportedModels);
		}
		return supportedModels;
	}

	/**
	 * Inherited from ObjectFactory interface.
	 */
	public void addObject(String objectName, ConfigurationObject object) throws ObjectConfigurationException {
		// Unlike registerObject, the object is stored as given, with no type check, loading or
		// init.
		if (objects.containsKey(objectName)) {
			throw new ObjectConfigurationException("Object '" + objectName + "' already exists.");
		}
		objects.put(objectName, object);
	}

	/**
	 * Inherited from ObjectFactory interface.
	 */
	public List<ConfigurationObject> getObjects() {
		// Returns a copy, so changes by the caller do not alter the registry.
		return new ArrayList<ConfigurationObject>(objects.values());
	}

	/**
	 * Inherited from ObjectFactory interface.
	 */
	public ConfigurationObject lookupObject(String objectName) {
		return objects.get(objectName);
	}

	/**
	 * Inherited from ObjectFactory interface.
	 */
	public boolean isObjectRegistered(String objectName) {
		return objects.containsKey(objectName);
	}

	/**
	 * Inherited from ObjectFactory interface.
	 */
	public List<String> listRegisteredObjects() {
		return new ArrayList<String>(objects.keySet());
	}

	/**
	 * Inherited from ObjectFactory interface.
	 */
	public ConfigurationObject registerObject(String objectName, ConfigurationObject object) throws FabricException, ObjectConfigurationException {
		// Order: reject a duplicate name, check the type, load from storage using the given
		// object, then init and store. A failure at any step leaves the map unchanged.
		if (isObjectRegistered(objectName))
			throw new ObjectConfigurationException("Object '" + objectName + "' already registered.");
		validateObjectType(object);
		ConfigurationObject newObject = loadObject(objectName, object);
		putObject(objectName, newObject);
		return newObject;
	}

	protected void validateObjectType(ConfigurationObject object) throws ObjectConfigurationException {
		// The type is found from the object's runtime class and matched by type name. For example,
		// a class mapped to "Http" when only "Tcp" is supported fails with "Model 'Http' is not
		// supported."
		SemanticType semanticType = context.getSemanticTypeCache().lookupSemanticClass(object.getClass());
		if (semanticType == null) {
			throw new ObjectConfigurationException("Semantic type not found for class '" + object.getClass().getName() + "'.");
		}
		for (SemanticType supported : getSupportedTypes()) {
			if (semanticType.getTypeName().equals(supported.getTypeName())) {
				return;
			}
		}
		throw new ObjectConfigurationException("Model '" + semanticType.getTypeName() + "' is not supported.");
	}

	protected ConfigurationObject loadObject(String objectName, ConfigurationObject object) throws ObjectConfigurationException {
		return configurator.getObjectFromStorage(objectName, object);
	}

	/**
	 * Inherited from ObjectFactory interface.
	 */
	public void unregisterObject(String objectName) throws ObjectConfigurationException {
		// The entry leaves the map before storage is unbound, so if unbinding throws, the object
		// is already unregistered in memory. destroy is not called on it.
		ConfigurationObject object = objects.remove(objectName);
		if (object == null) {
			throw new ObjectConfigurationException("Object '" + objectName + "' is not registered.");
		}
		configurator.unbindObject(objectName);
	}

	/**
	 * Inherited from ObjectFactory interface.
	 */
	public void saveObject(String objectName, ConfigurationObject object) throws ObjectConfigurationException {
		// Writes to storage only; the in-memory map is not touched.
		configurator.bindObject(objectName, object);
	}

	/**
	 * Inherited from ObjectFactory interface.
	 */
	public ConfigurationObject loadObject(String objectName) throws ObjectConfigurationException {
		return configurator.loadObject(objectName);
	}

	/**
	 * Checks whether an object with the given name is stored.
	 */
    public boolean existsObject(final String objectName) throws ObjectConfigurationException {
        return configurator.existsObject(objectName); 
    }

    protected void registerDefaultTypes() throws Exception {
		for (SemanticType semanticType : getSupportedTypes()) {
			String objectName = getDefaultName(semanticType);
			// Exceptions from this storage read propagate directly; only init failures from
			// putObject go through processException.
			ConfigurationObject object = configurator.getObjectFromStorage(objectName, semanticType.getClassName());
			try {
				putObject(objectName, object);
			} catch (Exception e) {
				processException(e, object);
			}
		}
	}

	protected void registerOtherTypes() throws Exception {
		for (String objectName : configurator.listBoundNames()) {
			// Default names and names already in the map are skipped.
			if (!isDefaultName(objectName) && !isObjectRegistered(objectName)) {
				ConfigurationObject object;
				try {
					object = loadObject(objectName);
				} catch (Throwable t) {
					Trace.logException(this, t, false);
					String message;
					// The message differs only by cause: a ClassCastException or a class mismatch
					// found by isClassMismatch gives the "not TLP Acceptor" text.
					if (t instanceof ClassCastException || isClassMismatch(t))
						message = "Object '" + objectName + "' is not TLP Acceptor. Skipping.";
					else
						message = "Object '" + objectName + "' is invalid. Skipping.";
					Trace.logError(this, message);
					String destObjectName = null;
					Throwable tt = t.getCause();
					while (tt != null) {
						if (tt instanceof TFCacheException) {
							destObjectName = ((TFCacheException) tt).getArtifact();
							break;
						}
						tt = tt.getCause();
					}
					if (destObjectName != null) {
						configurator.moveObjectToJunk(destObjectName);
					}
					continue;
				}
				try {
					putObject(objectName, object);
				} catch (Exception e) {
					processException(e, object);
				}
			}
		}
	}
	/**
	 * Walks to the deepest cause and matches only an XSerializerException with error code 3024
	 * there; a matching exception higher in the chain does not count.
	 */
	private static boolean isClassMismatch(Throwable t) {
		while(t.getCause() != null)
			t = t.getCause();
			
		return t instanceof XSerializerException
				&& ((XSerializerException) t).getErrorCode() == 3024;
	}

	protected String getDefaultName(SemanticType semanticType) {
		return semanticType.getTypeName();
	}

	protected boolean isDefaultName(String objectName) {
		// Uses the overridable getDefaultName, so a subclass that changes default names also
		// changes which stored names registerOtherTypes skips.
		return getSupportedTypes().stream().anyMatch(st -> getDefaultName(st).equals(objectName));
	}

	/**
	 * Skips the duplicate check and type validation that the public registerObject performs, so an
	 * existing entry is replaced.
	 */
	protected void registerObject(String objectName) throws ObjectConfigurationException {
		ConfigurationObject load = loadObject(objectName);
		putObject(objectName, load);
	}

	protected void putObject(String objectName, ConfigurationObject object) throws ObjectConfigurationException {
		// Init runs before the put, so an object whose init fails never enters the map.
		initObject(object);
		objects.put(objectName, object);
	}

	/**
	 * Initializes a ConfigurationObject instance.
	 *
	 * @param object instance to initialize.
	 * @throws ObjectConfigurationException if fails.
	 */
	protected void initObject(ConfigurationObject object) throws ObjectConfigurationException {
		try {
			object.init(getContext());
		} catch (Exception e) {
			// The message names the class and the object, e.g. "Initialization of HttpAcceptor
			// 'main' failed.", with the original exception as its cause.
			throw new ObjectConfigurationException("Initialization of " + object.getClass().getSimpleName() + " '" + object.getName() + "' failed.", e);
		}
	}

	/**
	 * Inherited from ConfigurationObject interface.
	 *
	 * @return true
	 */
	public boolean abortOnFailure() {
		return true;
	}

	protected void processException(Exception e, ConfigurationObject object) throws Exception {
		// The failing object's own setting decides: true rethrows, and init then fails with
		// FabricException; false only logs, and loading goes on with the next object.
		if (object.abortOnFailure())
			throw e;
		else
			Trace.logException(this, e, true);
	}

	/**
	 * Adds supported types that can be managed with the Factory.
	 */
	protected abstract void addSupportedTypes();

	/**
	 * Adds a new supported type to supportedTypes list,
	 *
	 * @param typeName    type name.
	 * @param objectClass managed class.
	 * @param description type description.
	 */
	protected void addSupportedType(String typeName, Class objectClass, String description) {
		// Must be called only from addSupportedTypes, since supportedTypes is null until
		// getSupportedTypes allocates it. ancestorType is null if the no-argument constructor was
		// used.
		SemanticType semanticType = AbstractRuntimeFactory.createSemanticType(typeName, objectClass, true);
		semanticType.setDescription(description);
		semanticType.setAncestorType(ancestorType);
		supportedTypes.add(semanticType);
	}

}
