package com.alvitra.sdo;

import com.alvitra.Trace;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.repository.types.Prototype;
import com.alvitra.sdo.advisory.AdvisoryDatagramFactory;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.OpaqueDatagramFactory;
import com.alvitra.sdo.excp.ExceptionDatagramFactory;
import com.alvitra.sdo.mf.admin.DatagramFactory;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sdo.mf.admin.DatagramFactoryManager;
import com.alvitra.sdo.mf.admin.DatagramFactoryManagerException;
import com.alvitra.sdo.mf.admin.DatagramPrototypeCache;
import com.alvitra.sdo.mf.admin.SemanticTypeFactoryException;
import com.alvitra.sef.mf.admin.FabricContext;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This is the helper implementation of the {@link DatagramFactoryManager}
 * interface - base class to add and remove datagram factories and to
 * manage the prototype cache.
 *
 * @see  DatagramFactoryManager
 * @see  DatagramPrototypeCache
 */
public abstract class AbstractDatagramFactoryManager implements DatagramFactoryManager
{
	/**
	 ** Fabric context, used to access the semantic type factory.
	 */
	protected FabricContext context;
	
	/**
	 ** Prototype factory adds system prototypes of the datagram factories.
	 */
	protected AbstractDatagramPrototypeFactory prototypeFactory;
	
	/**
	 ** Implementation of the prototype cache, which contains all datagram prototypes in the system.
	 */
	protected DatagramPrototypeCacheImpl prototypeCache;

	/**
	 ** Map of registered datagram factories by their name.
	 */
	protected Map<String, DatagramFactory> factories = new ConcurrentHashMap<String, DatagramFactory>();;
	
	/**
	 ** Create and initialize a new registry of datagram factories.
	 */
	protected AbstractDatagramFactoryManager(FabricContext context, AbstractDatagramPrototypeFactory prototypeFactory)
	{
		this.context = context;
		this.prototypeFactory = prototypeFactory;
		// The cast requires the prototype factory's cache to be a DatagramPrototypeCacheImpl, or
		// construction fails with a ClassCastException.
		prototypeCache = (DatagramPrototypeCacheImpl)prototypeFactory.prototypeCache;
	}
	
	/**
	 * Adds the system datagram factories.
	 */
	protected void addFactories() throws Exception
	{
		// add system factories
		addFactory(EventDatagramFactory.class);
		// Each system factory is added in turn; a failure on one stops the rest and leaves earlier
		// ones registered.
		addFactory(OpaqueDatagramFactory.class);
		addFactory(AdvisoryDatagramFactory.class);
		addFactory(ExceptionDatagramFactory.class);
	}
	
	/**
	 * Adds user-defined datagram factory to the fabric.
	 * 
	 * @param  factoryClass  class of the datagram factory
	 *                        to add.
	 * 
	 * @see    #removeDatagramFactory
	 */
	public void addDatagramFactory(Class factoryClass) throws DatagramFactoryManagerException
	{
		// User factories get their semantic type added first; if that fails the factory is never
		// registered.
		logDebug("Adding datagram factory '" + factoryClass + "'...");
		
		// create a new instance of datagram factory
		DatagramFactory factory = getDatagramFactory(factoryClass);
		
		// add custom type to the semantic type factory
		addSemanticType(factory);
		
		// add to the collection of datagram factories
		addFactory(factory, false);
		
		// Reached only when every step succeeded, since each failure throws.
		logInfo("Datagram factory '" + factory.getName() + "' added.");
	}
	
	/**
	 * Adds system factories (core runtime datagram factories).
	 * Throws an exception if any of the system factories can not be created.
	 */
	protected void addFactory(Class factoryClass) throws DatagramFactoryManagerException, SemanticTypeFactoryException
	{
		// System factories go through registerDatagramFactory instead of adding a semantic type,
		// and are added with isSystem true so they skip addSupportedTypes.
		logDebug("Adding datagram factory '" + factoryClass + "'...");
		
		// create a new instance of datagram factory
		DatagramFactory factory = getDatagramFactory(factoryClass);
		
		// register the datagram factory
		registerDatagramFactory((IAbstractDatagramFactory)factory);
		
		// add to the collection of datagram factories
		addFactory(factory, true);
		
		logInfo("Datagram factory '" + factory.getName() + "' added.");
	}
	
	/**
	 * Adds the factory's semantic type to the semantic type factory.
	 */
	void addSemanticType(DatagramFactory factory) throws DatagramFactoryManagerException
	{
		try
		{
			context.getSemanticTypeFactory().addSemanticType(factory.getSemanticType());
		}
		catch (Exception ex)
		{
			// Any failure from the semantic type factory is wrapped with code 5072.
			throw new DatagramFactoryManagerException(5072, ex);
		}
	}
	
	/*
	 ** Returns datagram factory object given its class.
	 */
	protected DatagramFactory getDatagramFactory(Class factoryClass) throws DatagramFactoryManagerException
	{
		// Class checks run before reflection so null or non-factory classes get their own error
		// codes.
		checkFactoryClass(factoryClass);
		DatagramFactory factory;
		
		// obtain the factory through its static getInstance method
		try
		{
			// The class must declare its own no-argument getInstance; an inherited one is not
			// found by getDeclaredMethod.
			Method getInstance = factoryClass.getDeclaredMethod("getInstance");
			// A null target means getInstance is called as a static method.
			factory = (DatagramFactory)ClassUtils.invokeMethod(factoryClass, getInstance, null);
		}
		catch (Exception ex)
		{
			throw new DatagramFactoryManagerException(5072, ex);
		}
		
		return factory;
	}
	
	/**
	 * Empty hook for subclasses; it runs only for system factories.
	 */
	protected void registerDatagramFactory(IAbstractDatagramFactory factory) throws DatagramFactoryManagerException
	{
	}
	
	/*
	 ** Adds datagram factory to the collection of registered datagram factories.
	 */
	void addFactory(DatagramFactory factory, boolean isSystem) throws DatagramFactoryManagerException
	{
		try
		{
			// initialize datagram factory
			initDatagramFactory(factory, isSystem);
			
			// add to the collection of datagram factories
			doAddFactory(factory);
		}
		catch (Exception ex)
		{
			// Every failure, including the duplicate name error 5065, is rewrapped with code 5072.
			throw new DatagramFactoryManagerException(5072, ex);
		}
	}
	
	/**
	 * Rejects null with code 5004 and classes not assignable to DatagramFactory with code 5069.
	 */
	protected void checkFactoryClass(Class factoryClass) throws DatagramFactoryManagerException
	{
		// check for null factory class
		if (factoryClass == null)
			throw new DatagramFactoryManagerException(5004, "Datagram factory class is null.");
		
		// verify that it is indeed of type DatagramFactory
		if (!DatagramFactory.class.isAssignableFrom(factoryClass))
			throw new DatagramFactoryManagerException(5069, "Datagram factory class '" + factoryClass.getName() + "' is not an instance of '" + DatagramFactory.class.getName() + "'.");
	}
	
	protected void initDatagramFactory(DatagramFactory factory, boolean isSystem) throws DatagramFactoryException
	{
		logDebug("Initializing datagram factory...");
		
		// only custom datagram factories add their supported types
		if (factory instanceof IAbstractDatagramFactory)
		{
			if (!isSystem)
				((IAbstractDatagramFactory)factory).addSupportedTypes();
			
			// Runs for both system and custom factories.
			doInitDatagramFactory((IAbstractDatagramFactory)factory);
		}
		
		logDebug("Datagram factory '" + factory.getName() + "' initialized.");
	}
	
	protected void doInitDatagramFactory(IAbstractDatagramFactory factory) throws DatagramFactoryException
	{
		// The cache must be set before system prototypes are added, since they are added into it.
		setPrototypeCache(factory);
		
		// add system prototypes
		prototypeFactory.addSystemPrototypes(factory);
	}
	
	protected void setPrototypeCache(IAbstractDatagramFactory factory) throws DatagramFactoryException
	{
		factory.setPrototypeCache(prototypeCache);
	}
	
	/**
	 * Not called anywhere in this class; left for subclasses.
	 */
	protected void initFactoryInstance(IAbstractDatagramFactory factory) throws DatagramFactoryException
	{
		factory.init();
	}
	
	/*
	 ** Stores the datagram factory in the registry.
	 */
	protected void doAddFactory(DatagramFactory factory) throws DatagramFactoryManagerException
	{
		// The check and put are separate steps, so two concurrent adds of the same name can both
		// pass and the later put replaces the earlier.
		if (factories.containsKey(factory.getName()))
			throw new DatagramFactoryManagerException(5065, "Datagram factory '" + factory.getName() + "' already exists.");
		
		factories.put(factory.getName(), factory);
	}
	
	/**
	 * Removes user defined datagram factory from the fabric.
	 * 
	 * @param  factoryName  name of the datagram factory
	 *                      to remove.
	 * 
	 * @see    #addDatagramFactory
	 * @see    #lookupDatagramFactory
	 */
	public void removeDatagramFactory(String factoryName) throws DatagramFactoryManagerException
	{
		// lookup factory
		DatagramFactory factory = factories.get(factoryName);
		// Unknown names, including a null name, are reported as code 5066.
		if (factory == null)
			throw new DatagramFactoryManagerException(5066, "Datagram factory '" + factoryName + "' does not exist.");
		
		// cannot remove system factories
		if (isSystem(factory))
			throw new DatagramFactoryManagerException(5075, "System datagram factory '" + factoryName + "' cannot be removed.");
		
		logDebug("Removing datagram factory '" + factoryName + "'..");
		
		// remove all prototypes of this factory's ancestor type
		removePrototypesFromCache(factories.remove(factoryName));
	}
	
	protected void removeSystemPrototypes(IAbstractDatagramFactory factory) throws Exception
	{
		factory.removeSystemPrototypes(factory, prototypeCache);
	}
	
	/*
	 ** Returns true for system datagram factories, which cannot be removed.
	 */
	static boolean isSystem(DatagramFactory factory)
	{
		// System status is decided by type, so subclasses of these factories also cannot be
		// removed.
		return (
			factory instanceof AdvisoryDatagramFactory
			|| factory instanceof EventDatagramFactory
			|| factory instanceof ExceptionDatagramFactory
			|| factory instanceof OpaqueDatagramFactory);
	}
	
	/*
	 ** Removes from the cache all prototypes of the factory's ancestor type.
	 */
	protected void removePrototypesFromCache(DatagramFactory factory) throws DatagramFactoryManagerException
	{
		// Stops at the first prototype that fails, keeping its original error code.
		for (Prototype prototype : prototypeCache.getPrototypesByAncestor(factory.getAncestorType()))
		{
			try
			{
				logDebug("Removing datagram prototype '" + prototype + "'...");
				
				prototypeCache.removePrototype(prototype);
			}
			catch (DatagramFactoryException ex)
			{
				throw new DatagramFactoryManagerException(ex.errorCode, ex);
			}
		}
	}
	
	/**
	 * Returns prototype cache, which contains all the prototypes in the system.
	 * 
	 * @return - prototype cache.
	 */
	public DatagramPrototypeCache getPrototypeCache()
	{
		return prototypeCache;
	}
	
	/**
	 * Returns datagram factory for the given factory name.
	 * 
	 * @param  factoryName  name of the datagram factory.
	 * 
	 * @return - datagram factory.
	 */
	public DatagramFactory lookupDatagramFactory(String factoryName)
	{
		return factories.get(factoryName);
	}
	
	/**
	 ** Looks up a datagram factory by ancestor type name.
	 */
	public DatagramFactory lookupDatagramFactoryByAncestor(String ancestorName)
	{
		for (DatagramFactory factory : factories.values())
		{
			// Returns the first match in map iteration order, which ConcurrentHashMap does not
			// fix; null if none match.
			if (factory.getAncestorType().equals(ancestorName))
				return factory;
		}
		
		return null;
	}
	
	/**
	 * Returns datagram factory that supports the prototype data model name.
	 * 
	 * @param  modelName  data model name.
	 * 
	 * @return - datagram factory that supports the prototype data model name.
	 */
	public DatagramFactory lookupDatagramFactoryByModel(String modelName)
	{
		for (DatagramFactory factory : factories.values())
		{
			// Returns the first factory that supports the model, in unspecified order; null if
			// none does.
			if (factory.supportsModel(modelName))
				return factory;
		}
		
		return null;
	}
	
	/**
	 ** Lists names of all registered datagram factories.
	 * 
	 * @return - list of datagram factories.
	 */
	public List<String> listDatagramFactories()
	{
		// Returns a copy, so callers can change it without affecting the registry.
		return new ArrayList<String>(factories.keySet());
	}
	
	/**
	 ** Returns list of data model names supported by registered datagram factories.
	 * 
	 * @return - Prototype model names.
	 */
	public List<String> listPrototypeModels()
	{
		List<String> result = new ArrayList<String>();
		
		for (DatagramFactory factory : factories.values())
			result.addAll(factory.listPrototypeModels());
		
		return result;
	}
	
	protected Collection<DatagramFactory> getFactories()
	{
		// A live view of the registry, not a copy.
		return factories.values();
	}
	
	protected void logException(Throwable ex)
	{
		Trace.logException(this, ex, true);
	}
	
	protected void logError(String msg)
	{
		Trace.logError(this, msg);
	}
	
	protected void logInfo(String msg)
	{
		Trace.logInfo(this, msg);
	}
	
	protected void logDebug(String msg)
	{
		Trace.logDebug(this, msg);
	}
}
