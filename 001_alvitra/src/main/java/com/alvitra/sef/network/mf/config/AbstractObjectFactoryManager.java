package com.alvitra.sef.network.mf.config;

import com.alvitra.lib.utils.Pair;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.obj.ObjectConfigurationException;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.dispatcher.AbstractRuntimeFactory;
import com.alvitra.sef.utils.Configurator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class for ObjectFactoryManager.
 */
public abstract class AbstractObjectFactoryManager<Factory extends AbstractObjectFactory> extends AbstractRuntimeFactory {
	protected String namespace;
	/**
	 * Factories managed by the Manager, by name.
	 */
	protected Map<String, Factory> factories = new HashMap<String, Factory>();
	/**
	 * Configurator object for persistent storage access.
	 */
	protected Configurator<Factory> configurator;

	/**
	 * Public constructor.
	 *
	 * @param namespace namespace for Factories storage.
	 */
	public AbstractObjectFactoryManager(String namespace) {
		checkContext();
		this.namespace = namespace;
	}

	protected void doInit(RuntimeContext context) throws Exception {
		configurator = new Configurator<Factory>(namespace);
		// Default factories first, so a stored factory sharing a default's name is skipped by
		// registerOtherFactories.
		registerDefaultFactories();
		registerOtherFactories();
	}

    /**
	 * Registers default in-box ObjectFactory instances.
	 *
	 * @throws Exception is any error occurs.
	 */
	protected void registerDefaultFactories() throws Exception {
		for (Pair<String, Class> defaultFactory : getDefaultFactories()) {
			doRegisterFactory(defaultFactory.first, defaultFactory.second);
		}
	}

	/**
	 * Registers custom ObjectFactory instances bound in the storage namespace.
	 *
	 * @throws Exception is any error occurs.
	 */
	protected void registerOtherFactories() throws Exception {
		for (String factoryName : configurator.listBoundNames()) {
			if (!isFactoryRegistered(factoryName)) {
				doRegisterFactory(factoryName);
			}
		}
	}

	/**
	 * Destroys all registered factories.
	 */
	protected void destroyFactories(){
		// Factories stay in the map after destroy.
		for (Factory factory : factories.values()) {
			factory.destroy();
		}
	}

	/**
	 * Registers static ObjectFactory provided with the server or can be constructed using default constructor.
	 *
	 * @param typeName       factory name.
	 * @param objectFactory  factory class.
	 */
	protected void doRegisterFactory(String typeName, Class objectFactory) throws Exception {
		// A second registration under the same name fails without touching storage.
		if (isFactoryRegistered(typeName)) {
			throw new ObjectConfigurationException("Factory '" + typeName + "' already registered.");
		}
		Factory factory = (Factory) configurator.getObjectFromStorage(typeName, objectFactory);
		// The semantic type is set before init so init can rely on it; stored custom factories get
		// none here.
		factory.setSemanticType(AbstractObjectFactory.createSemanticType(typeName, objectFactory));
		factory.init(getContext());
		factories.put(typeName, factory);
	}

	/**
	 * Registers custom ObjectFactory, i.e. non in-box instance stored in the storage namespace.
	 *
	 * @param typeName factory name.
	 */
	protected void doRegisterFactory(String typeName) throws Exception {
		// The lookup only confirms the type exists; the factory instance comes from storage.
		SemanticType semanticType = context.getSemanticTypeCache().lookupSemanticType(typeName);
		if (semanticType == null) {
			throw new ObjectConfigurationException("Semantic type '" + typeName + "' not found.");
		}
		Factory factory = (Factory) ((Configurator) configurator).getObjectFromStorage(typeName, (AbstractObjectFactory) null);
		factory.init(getContext());
		factories.put(typeName, factory);
	}

	/**
	 * Unregisters ObjectFactory instance.
	 *
	 * @param typeName factory name.
	 * @throws FabricException              if fails.
	 * @throws ObjectConfigurationException if the Factory with 'typeName' was not registered.
	 */
	protected void doUnregisterFactory(String typeName) throws FabricException, ObjectConfigurationException {
		// Removed from the map first; unbinding errors propagate and leave the factory
		// undestroyed.
		Factory factory = factories.remove(typeName);
		if (factory == null) {
			throw new ObjectConfigurationException("Factory '" + typeName + "' not registered.");
		}
		configurator.unbindObject(typeName);
		factory.destroy();
	}

	/**
	 * Checks whether ObjectFactory instance with name 'typeName' was previously registerd.
	 *
	 * @param typeName factory name.
	 * @return true - if registered; false - otherwise.
	 */
	protected boolean isFactoryRegistered(String typeName) {
		return factories.containsKey(typeName);
	}

	/**
	 * Lists names of all registered ObjectFactory instances.
	 *
	 * @return List of registered Factory names.
	 */
    @SuppressWarnings("unused")
    protected List<String> listRegisteredFactories() {
		return new ArrayList<String>(factories.keySet());
	}

	/**
	 * Returns ObjectFactory instance by name.
	 *
	 * @param typeName factory name.
	 * @return Factory instance or null if not found.
	 */
	@SuppressWarnings("unchecked")
	protected <T> T lookupFactory(String typeName) {
		return (T) factories.get(typeName);
	}

	/**
	 * A list of in-box Factories.
	 *
	 * @return List of Pairs (typeName, objectFactory).
	 */
	protected abstract List<Pair<String, Class>> getDefaultFactories();

}
