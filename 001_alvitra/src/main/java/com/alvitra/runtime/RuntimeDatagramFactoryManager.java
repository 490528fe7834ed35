/*
 * Keeps datagram factory registrations in the SemanticObjectReferenceStore, bound by factory name
 * under /sys/datagram/factory. The constructor ensures that namespace and /sys/datagram/prototype
 * exist before adding factories. The protected register path tolerates a name that is already
 * bound: it compares serial version UIDs and, on a mismatch, clears and rebinds. The store is used
 * through static calls, so each access sets the factory reference context inside a
 * beginXact/commitXact pair. Unregistering removes the factory's cached prototypes, its prototype
 * namespace and its binding.
 */
package com.alvitra.runtime;

import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.repository.object.ReferenceContext;
import com.alvitra.runtime.mf.admin.obj.ObjectConfigurationException;
import com.alvitra.runtime.mf.admin.obj.SemanticObjectReferenceStore;
import com.alvitra.sdo.AbstractDatagramFactoryManager;
import com.alvitra.sdo.AbstractDatagramPrototypeFactory;
import com.alvitra.sdo.IAbstractDatagramFactory;
import com.alvitra.sdo.mf.admin.DatagramFactory;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sdo.mf.admin.DatagramFactoryManagerException;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Manages the datagram factories registered with the Runtime Context.
 */
class RuntimeDatagramFactoryManager 
	extends AbstractDatagramFactoryManager
{
	
	RuntimeDatagramFactoryManager(RuntimeContext runtimeContext, AbstractDatagramPrototypeFactory datagramPrototypeFactory) 
		throws Exception
	{
		super(runtimeContext, datagramPrototypeFactory);
		
		// Both contexts are created before addFactories runs, because registration binds into the
		// factory namespace.
		this.createReferenceContext("/sys/datagram/factory", "factory reference context");
		this.createReferenceContext("/sys/datagram/prototype", "datagram prototype cache");
		this.addFactories();
		
		this.logDebug("Datagram Factory Manager initialized.");
	}


	@Override
	protected void doInitDatagramFactory(IAbstractDatagramFactory datagramFactory)
			throws DatagramFactoryException
	{
		super.doInitDatagramFactory(datagramFactory);
		// Runs the superclass initialisation first, then initFactoryInstance on the same factory.
		this.initFactoryInstance(datagramFactory);
	}
	
	
	protected void createReferenceContext(String namespace, String contextName) 
		throws ObjectConfigurationException
	{
		// Does nothing when the namespace already exists, so building a second manager over the
		// same store leaves it unchanged.
		if (SemanticObjectReferenceStore.lookupReferenceContext(namespace) == null)
		{
			this.logDebug("Creating " + contextName + "...");
			SemanticObjectReferenceStore.beginXact();
			SemanticObjectReferenceStore.createSubcontextFromNamespace(namespace);
			SemanticObjectReferenceStore.commitXact();
		}
	}
	
	
	/*
	 * DATAGRAM FACTORY MANAGEMENT - REGISTER FACTORY
	 ************************************************
	 */
	
	
	@Override
	protected void registerDatagramFactory(IAbstractDatagramFactory datagramFactory) 
		throws DatagramFactoryManagerException
	{	
		// Binds only when the name is free, then loads whatever is bound, either the factory just
		// bound or an older one, and validates it.
		if (!this.isDatagramFactoryRegistered(datagramFactory.getName()))
		{
			this.doRegisterDatagramFactory(datagramFactory);
		}
		
		DatagramFactory registeredFactory = this.loadDatagramFactory(datagramFactory.getName());
		this.validateDatagramFactory(datagramFactory, registeredFactory);
	}
	
	
	/**
	 * Validates the datagram factory against already registered
	 * datagram factory (if any). If the validation is
	 * unsuccessful the registered factory is overwritten with the new one.
	 */
	protected void validateDatagramFactory(IAbstractDatagramFactory datagramFactory, DatagramFactory registeredFactory)
		throws DatagramFactoryManagerException
	{		
		this.logDebug("Validating datagram factory version for '" + datagramFactory.getName() + "'...");
		// The two serial version UIDs are compared as numbers: for example, bound 1 against new 2
		// triggers a clear and rebind, while equal values keep the existing binding.
		if (datagramFactory.getSerialVersionUID() != registeredFactory.getSerialVersionUID())
		{
			this.logDebug("Warning: Serial Version mismatch for factory '" + datagramFactory.getName() + "'. Synchronizing...");
			// Clearing first removes the old system prototypes, cached prototypes and binding, so
			// the rebind starts from an empty entry.
			this.clearDatagramFactory(datagramFactory);
			this.doRegisterDatagramFactory(datagramFactory);
		}
	}
	
	
	/**
	 * Clears existing datagram factory to prepare it for the re-registration.
	 */
	protected void clearDatagramFactory(IAbstractDatagramFactory datagramFactory) 
		throws DatagramFactoryManagerException
	{
		this.logDebug("Clearing datagram factory '" + datagramFactory.getName() + "'..." );
		
		try 
		{
			this.removeSystemPrototypes(datagramFactory);
		} 
		catch(Exception ex) 
		{
			// A failure while removing system prototypes stops the clear before the cache and the
			// binding are touched.
			throw new DatagramFactoryManagerException(5002, ex);
		}
		
		this.removePrototypesFromCache(datagramFactory);
		this.removeFactoryContext(datagramFactory.getName());
		
		this.logDebug("Datagram factory '" + datagramFactory.getName() + "' cleared.");
	}
	

	/**
	 * Returns the instance of the class extending the DatagramFactory abstract class.
	 */
	protected DatagramFactory getDatagramFactoryInstance(Class factoryClass)
		throws DatagramFactoryManagerException
	{
		// getDeclaredMethod finds only a getInstance declared on this exact class, and it is
		// invoked with a null target, so it must be static; any failure becomes error 5071.
		this.checkFactoryClass(factoryClass);
		
		try
		{
			Method m = factoryClass.getDeclaredMethod("getInstance");
			return (DatagramFactory)ClassUtils.invokeMethod(factoryClass, m, null);
		} 
		catch(Exception ex) 
		{
			throw new DatagramFactoryManagerException(5071, ex);
		}
	}
	
	/*
	 *  DATAGRAM FACTORY MANAGEMENT - REGISTER FACTORY
	 *************************************************
	 */
	
	/**
	 * Registers the factory class with the Runtime Context.
	 */
	public void registerDatagramFactory(Class factoryClass) 
			throws DatagramFactoryManagerException
	{	
		this.checkFactoryClass(factoryClass);
		this.logDebug("Registering datagram factory class '" + factoryClass.getName() + "'...");
		
		DatagramFactory datagramFactory = this.getDatagramFactory(factoryClass);
		
		// Unlike the protected registerDatagramFactory, this public overload rejects a name that
		// is already bound, with error 5067.
		if (this.isDatagramFactoryRegistered(datagramFactory.getName()))
		{
			throw new DatagramFactoryManagerException(5067, "Datagram Factory '" + datagramFactory.getName() + "' already registered.");
		}
		
		this.doRegisterDatagramFactory(datagramFactory);
	}
	
	
	protected void doRegisterDatagramFactory(DatagramFactory datagramFactory) 
			throws DatagramFactoryManagerException
	{
		this.logDebug("Registering datagram factory '" + datagramFactory.getName() + "'...");
		
		try
		{
			SemanticObjectReferenceStore.beginXact();
			// Sets the factory context inside the transaction, so the bind lands under
			// /sys/datagram/factory whatever context an earlier call left.
			SemanticObjectReferenceStore.setReferenceContext(SemanticObjectReferenceStore.lookupReferenceContext("/sys/datagram/factory"));
			SemanticObjectReferenceStore.bind(datagramFactory.getName(), datagramFactory);
			SemanticObjectReferenceStore.commitXact();
		}
		catch(Exception ex)
		{
			throw new DatagramFactoryManagerException(5073, ex);
		}
		
		this.logDebug("Datagram factory '" + datagramFactory.getName() + "' registered.");
	}
	

	/*
	 * DATAGRAM FACTORY MANAGEMENT - UNREGISTER FACTORY
	 **************************************************
	 */


	/**
	 * Unregisters the factory and its prototypes.
	 */
	public void unregisterDatagramFactory(String factoryName) 
		throws DatagramFactoryManagerException
	{
		this.logDebug("Un-registering datagram factory '" + factoryName + "'...");
		
		// The null check comes before any store access, so a null name never reaches
		// existsBinding.
		if (factoryName == null)
		{	
			throw new DatagramFactoryManagerException(5004, "Datagram factory name is null.");	
		}
		
		if (!this.isDatagramFactoryRegistered(factoryName))
		{
			throw new DatagramFactoryManagerException(5068, "Datagram factory '" + factoryName + "' is not registered.");
		}

		try 
		{
			// The entry leaves the in-memory factories map here, before the store steps below,
			// even if one of them later fails.
			DatagramFactory datagramFactory  = this.factories.remove(factoryName);
			
			// Not held in memory: load it from the reference store and get its instance
			if (datagramFactory == null)
			{
				datagramFactory  = this.loadDatagramFactory(factoryName);
				// Replaces the loaded object with the instance its class's getInstance returns, so
				// the ancestor type and prototype namespace come from that instance.
				datagramFactory  = this.getDatagramFactoryInstance(datagramFactory .getClass());
			}
			
			// Every cached prototype whose ancestor is the factory's ancestor type is removed
			// before its namespace is destroyed.
			List<String> ids = this.context.getDatagramPrototypeCache().listEventIdsByAncestor(datagramFactory.getAncestorType());
			
			for(Iterator<String> i = ids.iterator(); i.hasNext();)
			{
				this.context.getDatagramPrototypeFactory().removePrototype(i.next());
			}
				
			SemanticObjectReferenceStore.beginXact();
			SemanticObjectReferenceStore.destroySubcontext(SemanticObjectReferenceStore.lookupReferenceContext(datagramFactory.getPrototypeNamespace()));
			SemanticObjectReferenceStore.commitXact();
			// The binding is removed last, so if an earlier step fails the name stays bound in the
			// store and isDatagramFactoryRegistered still reports it.
			this.removeFactoryContext(factoryName);
			
			this.logDebug("Datagram factory '" + factoryName + "' unregistered.");
		} 
		catch(Exception ex)
		{
			throw new DatagramFactoryManagerException(5074, ex);
		}	
	}
	
	
	protected void removeFactoryContext(String factoryName)
			throws DatagramFactoryManagerException
	{
		try 
		{
			SemanticObjectReferenceStore.beginXact();
			SemanticObjectReferenceStore.setReferenceContext(SemanticObjectReferenceStore.lookupReferenceContext("/sys/datagram/factory"));
			
			// Unbinding only an existing name lets this step succeed and commit when the factory
			// was never bound.
			if (SemanticObjectReferenceStore.existsBinding(factoryName))
			{
				SemanticObjectReferenceStore.unbind(factoryName);
			}
			
			SemanticObjectReferenceStore.commitXact();
		} 
		catch(Exception ex)
		{
			throw new DatagramFactoryManagerException(5002, ex);
		}	
	}


	public boolean isDatagramFactoryRegistered(String factoryName)
			throws DatagramFactoryManagerException
	{
		boolean isRegistered = false;
		
		try
		{
			SemanticObjectReferenceStore.beginXact();
			ReferenceContext factoryReferenceContext = SemanticObjectReferenceStore.lookupReferenceContext("/sys/datagram/factory");
			SemanticObjectReferenceStore.setReferenceContext(factoryReferenceContext);
			
			if (SemanticObjectReferenceStore.existsBinding(factoryName))
			{
				isRegistered = true;
			}
			
			// Commits whether or not the name is bound; any store failure becomes error 4002.
			SemanticObjectReferenceStore.commitXact();
		} 
		catch (Exception ex) 
		{
			throw new DatagramFactoryManagerException(4002, ex);
		}
		
		return isRegistered;
	}
	

	protected DatagramFactory loadDatagramFactory(String factoryName)
			throws DatagramFactoryManagerException
	{
		this.logDebug("Loading datagram factory '" + factoryName + "'...");
		DatagramFactory factory = null;
		
		try 
		{
			SemanticObjectReferenceStore.beginXact();
			SemanticObjectReferenceStore.setReferenceContext(SemanticObjectReferenceStore.lookupReferenceContext("/sys/datagram/factory"));
			// A failed lookup or a bound object that is not a DatagramFactory becomes error 4002.
			factory = (DatagramFactory)SemanticObjectReferenceStore.lookup(factoryName);
			SemanticObjectReferenceStore.commitXact();
		} 
		catch(Exception ex) 
		{
			throw new DatagramFactoryManagerException(4002, ex);
		}
		
		return factory;
	}
	

	public List<String> listRegisteredFactories()
			throws DatagramFactoryManagerException
	{
		List<String> factories = null;
		
		try
		{
			SemanticObjectReferenceStore.beginXact();
			SemanticObjectReferenceStore.setReferenceContext(SemanticObjectReferenceStore.lookupReferenceContext("/sys/datagram/factory"));
			// Lists every name bound in the factory context and sorts it in place after the
			// commit.
			factories = SemanticObjectReferenceStore.listBoundNames(null);
			SemanticObjectReferenceStore.commitXact();
			Collections.sort(factories);
		}
		catch(ObjectConfigurationException  ex)
		{
			throw new DatagramFactoryManagerException(4002, ex);
		}
		
		return factories;
	}

}
