/*
 * Keeps data constraints for the runtime exchange: each added domain or range is registered with
 * the exchange, and each add, update or removal is mirrored into a DataConstraintPersistentStore.
 * init must supply that store before load or any change hook runs, since they all call it. load
 * first tries constraints in an older repository layout under /sys/constraint, reading four
 * sub-namespaces through reflectively looked-up loader methods and writing each loaded constraint
 * into the persistent store. Only when that layout is absent or loading it fails does load read
 * the persistent store instead.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.lib.dispatcher.EventDispatcherException;
import com.alvitra.repository.object.ReferenceContext;

import java.lang.reflect.Method;

class RuntimeDataConstraintStore extends ExchangeDataConstraintStore
{
	private RuntimeExchange exchange;
	private DataConstraintPersistentStore persistentStore;
	
	// reflective loaders for old-format constraints
	private static final Method INIT_DOMAIN;
	private static final Method INIT_RANGE;
	
	static
	{
		try 
		{			
			// Both lookups run once at class load; renaming either loader method makes class
			// initialization fail with the RuntimeException below.
			INIT_DOMAIN = RuntimeDataConstraintStore.class.getDeclaredMethod("loadDomainConstraint", String.class);
			INIT_RANGE = RuntimeDataConstraintStore.class.getDeclaredMethod("loadRangeConstraint", String.class);
		}
		catch (Throwable e)
		{
			throw new RuntimeException("RuntimeDataConstraintStore initialization failed.", e);
		}
	}
	private static final String CONSTRAINT_NAMESPACE = "/sys/constraint";
	
	//============================================================================
	RuntimeDataConstraintStore(RuntimeExchange exchange)
	{
		super();
		this.exchange = exchange;
	}
	
	//============================================================================
	void init(DataConstraintPersistentStore persistentStore)
	{
		this.persistentStore = persistentStore;
	}
	
	//============================================================================
	void load() throws Exception
	{
		// Old-format loading returns true only when it ran to the end, so the persistent store is
		// read only if the old layout is absent or loading it failed.
		if (!loadDataConstraintsFromOldFormat()) 
		{
			persistentStore.load();
		}
	}
	
	//============================================================================
	void addDomain(ExchangeDomainConstraint domain) throws EventDispatcherException, ExchangeException
	{
		// Wraps the constraint built from the argument in a reference tagged with this node's
		// fabric address and registers that reference with the exchange.
		exchange.addDataConstraintReference(new DomainConstraintReferenceImpl(createDomainConstraint(domain), exchange.node.getFabricAddress()));
	}
	
	//============================================================================
	void addRange(ExchangeRangeConstraint range) throws EventDispatcherException, ExchangeException
	{
		exchange.addDataConstraintReference(new RangeConstraintReferenceImpl(createRangeConstraint(range), exchange.node.getFabricAddress()));
	}
	
	//============================================================================
	@Override
	protected void onAddConstraint(ExchangeDataConstraint constraint) throws ExchangeException
	{
		// Store exceptions propagate to the caller here, unlike removal below, where they are
		// logged and swallowed.
		persistentStore.addConstraint(constraint);
	}

	//============================================================================
	@Override
	protected void onRemoveConstraint(ExchangeDataConstraint constraint)
	{
		try
		{
			// A failure is logged and swallowed, so removal never throws to the caller.
			persistentStore.removeConstraint(constraint);
		}
		catch (Exception e)
		{
			Trace.logException(this, e, true);
			Trace.logError(this, "Removing " + constraint.getModel() + " '" + constraint.getModel() + "' from persistent store.");
		}
	}

	//============================================================================
	@Override
	protected void onUpdateConstraint(ExchangeDataConstraint constraint) throws ExchangeException
	{
		persistentStore.updateConstraint(constraint);
	}

	//============================================================================
	private boolean loadDataConstraintsFromOldFormat()
	{
		try 
		{			
			ReferenceContext constraintContext= exchange.context.repositoryAccessor.lookupReferenceContext(CONSTRAINT_NAMESPACE);
			// With no old-format root context there is nothing to load, and returning false makes
			// load read the persistent store.
			if (constraintContext == null)
			{
				return false;
			}
	
			try 
			{
				// Order is global then observable, domains before ranges; a failure in one
				// sub-namespace skips the rest, and constraints already added stay registered.
				loadDataConstraints(CONSTRAINT_NAMESPACE + "/global/domain", INIT_DOMAIN);										
				loadDataConstraints(CONSTRAINT_NAMESPACE + "/observable/domain", INIT_DOMAIN);										
				loadDataConstraints(CONSTRAINT_NAMESPACE + "/global/range", INIT_RANGE);										
				loadDataConstraints(CONSTRAINT_NAMESPACE + "/observable/range", INIT_RANGE);										
			} 
			finally 
			{
				// Runs even when a sub-namespace load throws, so the root context looked up above
				// is released on every path past the null check.
				exchange.context.repositoryAccessor.destroyReferenceContext(constraintContext);
			}
			
			return true;
		}
		catch (Throwable e)
		{
			// Any failure becomes false, so load then reads the persistent store as well.
			Trace.logException(this, e, true);
			Trace.logError(this, "Loading Data Constraints from old format failed.");
			return false;
		}
	}
	
	//============================================================================
	private void loadDataConstraints(String namespace, Method initMethod) throws ExchangeException
    {
		try 
		{						
			// Saved so the finally block can restore it after the loop, whether or not anything
			// inside throws.
			ReferenceContext oldReferenceContext = exchange.context.repositoryAccessor.getReferenceContext();
			ReferenceContext referenceContext = exchange.context.repositoryAccessor.lookupReferenceContext(namespace);
			if (referenceContext != null)
			{
				exchange.context.repositoryAccessor.setReferenceContext(referenceContext);
				try {
					for (String name : exchange.context.repositoryAccessor.listObjectNames(null))
					{
						// The loaders catch every Throwable themselves, so one bad entry is logged
						// and the loop moves on to the next name.
						initMethod.invoke(this, name);
					}
				}
				finally {
					exchange.context.repositoryAccessor.setReferenceContext(oldReferenceContext);
				}
			}
		}
		catch(Exception e)
		{
			throw new ExchangeException("Loading Data Constraints from old format failed.", e);
		}
    }
	
	//============================================================================
	private void loadDomainConstraint(String name)
	{
		try 
		{
			ExchangeDomainConstraint domain = (ExchangeDomainConstraint)exchange.context.repositoryAccessor.lookupObject(name);
			// Registers the constraint with the exchange before persisting it; if registration
			// throws, nothing is written to the persistent store.
			addDomain(domain);
			onAddConstraint(domain);
		}
		catch (Throwable e)
		{
			Trace.logException(this, e, false);
			Trace.logError(this, "Loading Domain '" + name + "' from old format failed.");
		}
	}
	
	//============================================================================
	private void loadRangeConstraint(String name)
	{
		try 
		{
			Object object = exchange.context.repositoryAccessor.lookupObject(name);
			// Objects of any other type, and a null lookup result, fail both instanceof tests and
			// are skipped without a log entry.
			if (object instanceof ExchangeNumericRangeConstraint)
			{
				addNumericRange((ExchangeNumericRangeConstraint)object);
			}
			else if (object instanceof ExchangeDateRangeConstraint)
			{
				addDateRange((ExchangeDateRangeConstraint)object);
			}
		}
		catch (Throwable e)
		{
			Trace.logException(this, e, false);
			Trace.logError(this, "Loading Range '" + name + "' from old format failed.");
		}
	}
	
	//============================================================================
	void addNumericRange(ExchangeNumericRangeConstraint oldRange)
	{
		try {
			// Converts the old numeric range into the current range type, keeping name,
			// description, minimum and maximum, then registers and persists it in the same order
			// used for domains.
			ExchangeRangeConstraint range = new ExchangeRangeConstraint(oldRange.getName(), oldRange.getDescription(), oldRange.getMinValue(), oldRange.getMaxValue());
			addRange(range);
			onAddConstraint(range);
		} catch (Throwable e) 
		{
			Trace.logException(this, e, false);
			Trace.logError(this, "Loading Range '" + oldRange.getName() + "' from old format failed.");			
		}
	}
	
	//============================================================================
	void addDateRange(ExchangeDateRangeConstraint oldRange)
	{
		try {
			// The same conversion as for numeric ranges, applied to the old date range type.
			ExchangeRangeConstraint range = new ExchangeRangeConstraint(oldRange.getName(), oldRange.getDescription(), oldRange.getMinValue(), oldRange.getMaxValue());
			addRange(range);
			onAddConstraint(range);
		} catch (Throwable e) 
		{
			Trace.logException(this, e, false);
			Trace.logError(this, "Loading Range '" + oldRange.getName() + "' from old format failed.");			
		}
	}
}
