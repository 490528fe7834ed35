package com.alvitra.runtime.mf.admin.obj;

import com.alvitra.Trace;
import com.alvitra.repository.RepositoryContext;
import com.alvitra.repository.cache.MFContext;
import com.alvitra.repository.object.ReferenceContext;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.dispatcher.AbstractRuntimeFactory;
import com.alvitra.service.osf.config.ObjectPropertyValue;

import java.util.List;

/**
    Exposes the object and namespace referencing functionality
    @see RepositoryContext
    @see ReferenceContext
*/
public class SemanticObjectReferenceStore
extends AbstractRuntimeFactory
{
	/**
	    Decides whether the Configuration Panel should be shown or
	    not.
	*/
	public static final String SHOW_CONFIGURATION_PANEL
	= "wizard.object.configuration.panel.show";

	/**
	    "true" in case of the default object
	*/
	public static final String DEFAULT_OBJECT
	= "wizard.object.default";

	/**
	    "true" in case of prototype
	*/
	public static final String PROTOTYPE
	= "prototype";

	/**
	   Repository context
	*/
	private static RepositoryContext repositoryContext = null;

	/**
	   Root reference context
	*/
	private static ReferenceContext rootReferenceContext = null;

	/**
	   Owner component
	*/
	private static FabricComponent ctxComponent = null;

	/**
	    Sets the shared repository context used by all static operations.
	*/
	public SemanticObjectReferenceStore (RepositoryContext repositoryContext)
	{
		// Assigns a static field, so every new instance replaces the repository context used by
		// all static methods in this class.
		SemanticObjectReferenceStore.repositoryContext = repositoryContext;
	}

	/**
	    Begins single transaction for specified component.
	    @param ctxComponent Component responsible for this transaction.
	    @throws ObjectConfigurationException on any exception.
	*/
	public synchronized static void beginXact (FabricComponent ctxComponent)
	throws ObjectConfigurationException
	{
		checkContext();
		checkBoundRepository (getContext());
		// The owning component is recorded before the transaction starts, so it stays set even if
		// beginXact then fails.
		SemanticObjectReferenceStore.ctxComponent = ctxComponent;

		try
		{
			// The transaction timeout comes from the current runtime context, not from the
			// component passed in.
			repositoryContext.beginXact
			(ctxComponent, getContext().getRepositoryContextTxTimeout());

			// The reference context at transaction start is kept as the root, so commit and abort
			// can restore it after namespace changes.
			rootReferenceContext =
			repositoryContext.getReferenceContext();

		} catch (Throwable px)
		{ processException (repositoryContext, px); }
	}

	/**
	    Begins single transaction for current component.
	*/
	public synchronized static void beginXact()
	throws ObjectConfigurationException
	{ beginXact (getContext()); }

	/**
	    Commits current extraction transaction
	*/
	public synchronized static void commitXact()
	throws ObjectConfigurationException
	{
		checkContext();
		checkBoundRepository (getContext());

		try
		{
			// Restoring the root before commit means the next transaction does not start in a
			// namespace left over from this one.
			repositoryContext.setReferenceContext (rootReferenceContext);
			ctxComponent = null;
			repositoryContext.commitXact();

		} catch (Throwable px)
		{ processException (repositoryContext, px); }
	}

	/**
	    Aborts current transaction after restoring the root reference context.
	*/
	public synchronized static void abortXact()
	{
		checkContext();
		checkBoundRepository (getContext());
		doAbortXact();
	}

	/**
	    Aborts current transaction if any is running
	    (no exception thrown)
	*/
	public synchronized static void abortXactSafe()
	{
		checkContext();
		checkBoundRepository (getContext());

		// Only a transaction owned by the calling thread is aborted; transactions of other threads
		// are left running.
		if (repositoryContext.inXactByCurrentThread())
		{ doAbortXact(); }
	}

	/**
	    Aborts Transaction internally
	*/
	private static void doAbortXact()
	{
		try
		{
			// Restoring the root must succeed before the abort; if it fails a RuntimeException is
			// thrown and the repository transaction is not aborted.
			repositoryContext.setReferenceContext
			(rootReferenceContext);

		} catch (Throwable px)
		{
			throw new RuntimeException
			("Restoring of root Reference Context failed.", px);
		}

		// ctxComponent is cleared only after the abort call returns.
		repositoryContext.abortXactSafe();
		ctxComponent = null;
	}

	/**
	    @return true if any transaction is running for any thread
	*/
	public synchronized static boolean inXact()
	{
		checkContext();
		checkBoundRepository (getContext());
		return repositoryContext.inXact();
	}

	/**
	    @return true if any transaction belongs to current thread
	*/
	public synchronized static boolean inXactByCurrentThread()
	{
		checkContext();
		checkBoundRepository (getContext());
		return repositoryContext.inXactByCurrentThread();
	}

	/**
	    Check binding for specified name to exist in the repository.
	    @param name Name of the binding to check existence of.
	*/
	public synchronized static boolean existsBinding (String name)
	throws ObjectConfigurationException
	{
		// Empty names are rejected together with null, so the repository is never asked about "".
		if (name == null || name.length() == 0)
		{
			throw new ObjectConfigurationException
			("Null semantic type name specified.");
		}

		checkContext();
		checkBoundRepository (getContext());

		try
		{ return repositoryContext.existsBinding (name); }
		catch (Throwable px)
		{ processException (px); return false; }
	}

	/**
	    Set reference context for the current transaction
	    (e.g. change the Current Namespace)
	    @param refCtx The new reference context.
	* @throws ObjectConfigurationException In case of any exception.
	*/
	public synchronized static void setReferenceContext (ReferenceContext refCtx)
	throws ObjectConfigurationException
	{
		checkContext();
		checkBoundRepository (getContext());

		try
		{ repositoryContext.setReferenceContext (refCtx); }
		catch (Throwable px)
		{ processException (px); }
	}

	/**
	    Get current Reference Context.
	    @return Actually used transaction reference context
	    @throws ObjectConfigurationException on any other exception.
	*/
	public synchronized static ReferenceContext getReferenceContext()
	throws ObjectConfigurationException
	{
		checkContext();
		checkBoundRepository (getContext());

		try
		{ return repositoryContext.getReferenceContext(); }
		catch (Throwable px)
		{ processException (px); return null; }
	}

	/**
	    Get root reference context.
	    @return Root reference context
	    @throws ObjectConfigurationException on any other exception.
	*/
	public synchronized static ReferenceContext getRootContext()
	throws ObjectConfigurationException
	{
		checkContext();
		checkBoundRepository (getContext());

		try
		{ return repositoryContext.getRootContext(); }
		catch (Throwable px)
		{ processException (px); return null; }
	}

	/**
	    Creates new subcontext from reference context namespace specified.
	    @param ctxNamespace The absolute namespace of the context to bind.
	    @return      The subcontext that was created.
	    @throws ObjectConfigurationException on any other exception.
	*/
	public synchronized static ReferenceContext createSubcontextFromNamespace
	(final String ctxNamespace)
	throws ObjectConfigurationException
	{
		if (ctxNamespace == null || ctxNamespace.length() == 0)
		{
			throw new ObjectConfigurationException
			("Null or empty reference context Namespace specified.");
		}

		checkContext();
		checkBoundRepository (getContext());

		try
		{
			return repositoryContext.createSubcontext
			(ctxNamespace);

		} catch (Throwable px)
		{ processException (px); return null; }
	}

	/**
	    Creates new subcontext.
	    @param parentContext The parent reference context for creating subcontext.
	* @param subName The name of the subcontext to create.
	    @return      The subcontext that was created.
	* @throws ObjectConfigurationException on any other exception.
	*/
	public synchronized static ReferenceContext createSubcontext
	(ReferenceContext parentContext, String subName)
	throws ObjectConfigurationException
	{
		// Only null is rejected here; an empty subcontext name is passed on to the repository.
		if (subName == null)
		{
			throw new ObjectConfigurationException
			("Null reference context Namespace specified.");
		}

		checkContext();
		checkBoundRepository (getContext());

		try
		{
			return repositoryContext.createSubcontext
			(parentContext, subName);

		} catch (Throwable px)
		{ processException (px); return null; }
	}

	/**
	    Destroys the specified reference context.
	    @param refCtx The reference context to destroy.
	* @throws ObjectConfigurationException on any other exception.
	*/
	public synchronized static void destroySubcontext (ReferenceContext refCtx)
	throws ObjectConfigurationException
	{
		if (refCtx == null)
		{
			throw new ObjectConfigurationException
			("Null reference context specified.");
		}

		checkContext();
		checkBoundRepository (getContext());

		try
		{ repositoryContext.destroySubcontext (refCtx); }
		catch (Throwable px)
		{ processException (px); }
	}

	/**
	    Lists names bound in the current reference context.
	    @param typeFilter Semantic Type filter
	    @return Names list.
	* @throws ObjectConfigurationException on any other exception.
	*/
	public static List<String> listBoundNames (final String typeFilter)
	throws ObjectConfigurationException
	{
		checkContext();
		checkBoundRepository (getContext());

		try
		{ return repositoryContext.listBoundNames (typeFilter); }
		catch (Throwable px)
		{ processException (px); return null; }
	}

	/**
	    Lists child contexts names.
	    @return Context names list.
	* @throws ObjectConfigurationException on any other exception.
	*/
	public static List<String> listSubcontexts()
	throws ObjectConfigurationException
	{
		checkContext();
		checkBoundRepository (getContext());

		try
		{ return repositoryContext.listSubcontexts(); }
		catch (Throwable px)
		{ processException (px); return null; }
	}

	/**
	    Retrieves object stored in the repository
	    with name specified in the current reference context
	    @param name Name of the object, stored in the repository
	* @return object bound to the name in reference context
	* @throws ObjectConfigurationException on any other exception.
	*/
	public static synchronized Object lookup (String name)
	throws ObjectConfigurationException
	{
		if (name == null || name.length() == 0)
		{
			throw new ObjectConfigurationException
			("Null object name specified.");
		}

		checkContext();
		checkBoundRepository (getContext());

		try
		{ return repositoryContext.lookup (name); }
		catch (Throwable px)
		{ processException (px); return null; }
	}

	/**
	    Retrieves Reference context with namespace specified.
	    @param ctxNamespace Namespace of the context.
	* @return reference context bound to the namespace
	* @throws ObjectConfigurationException on any other exception.
	*/
	public synchronized static ReferenceContext lookupReferenceContext (String ctxNamespace)
	throws ObjectConfigurationException
	{
		if (ctxNamespace == null || ctxNamespace.length() == 0)
		{
			throw new ObjectConfigurationException
			("Null Namespace specified.");
		}

		checkContext();
		checkBoundRepository (getContext());

		try
		{ return repositoryContext.lookupReferenceContext (ctxNamespace); }
		catch (Throwable px)
		{ processException (px); return null; }
	}

	/**
	    Binds specified object to the specified name in current transaction reference context
	    (e.g binding
		hashMap object to "hashMap" name
	    in descendant reference context of the root reference context will be
	    stored in repository as descendant1.descendant2.hashMap).
	    @param name Name under which new object should be bound.
	    @param obj  Object to be bound to the name.
	* @throws ObjectConfigurationException on any other exception.
	*/
	public synchronized static void bind (String name, Object obj)
	throws ObjectConfigurationException
	{
		if (name == null || name.length() == 0)
		{
			throw new ObjectConfigurationException
			("Null binding name specified.");
		}

		if (obj == null)
		{
			throw new ObjectConfigurationException
			("Null binding object specified.");
		}

		checkContext();
		checkBoundRepository (getContext());
		Trace.logDebug (SemanticObjectReferenceStore.class,
		                "Binding object '" + name + "' to repository..."
					   );

		try
		{ repositoryContext.bind (name, obj); }
		catch (Throwable px)
		{ processException (px); }
	}

	/**
	    Rebinds specified object to the specified name in current transaction reference context
	    (e.g rebinding
		hashMap object to "hashMap" name
	    in descendant reference context of the root reference context will be
	    stored in repository as descendant1.descendant2.hashMap)
	    @param name Name in reference context under which rebind should be performed.
	    @param obj  Object to be rebound to the name.
	* @throws ObjectConfigurationException on any other exception.
	*/
	public synchronized static void rebind (String name, Object obj)
	throws ObjectConfigurationException
	{
		if (name == null || name.length() == 0)
		{
			throw new ObjectConfigurationException
			("Null re-binding name specified.");
		}

		if (obj == null)
		{
			throw new ObjectConfigurationException
			("Null re-binding object specified.");
		}

		checkContext();
		checkBoundRepository (getContext());
		Trace.logDebug (SemanticObjectReferenceStore.class,
		                "Re-binding object '" + name + "' to repository..."
					   );

		try
		{ repositoryContext.rebind (name, obj); }
		catch (Throwable px)
		{ processException (px); }
	}

	/**
	    Renames specified binding.
	@param oldName Old binding name
	@param newName New binding name
	* @throws ObjectConfigurationException on any other exception.
	*/
	public synchronized static void rename (String oldName, String newName)
	throws ObjectConfigurationException
	{
		if (oldName == null || oldName.length() == 0)
		{
			throw new ObjectConfigurationException
			("Null old name specified.");
		}

		if (newName == null || newName.length() == 0)
		{
			throw new ObjectConfigurationException
			("Null new name specified.");
		}

		checkContext();
		checkBoundRepository (getContext());

		try
		{ repositoryContext.rename (oldName, newName); }
		catch (Throwable px)
		{ processException (px); }
	}

	/**
	    Unbinds specified object bound to the specified name from current transaction reference context
	    (e.g unbinding
		hashMap object bound to "hashMap" name
	    in descendant reference context of the root reference context will be
	    removed from namespace descendant1.descendant2.hashMap)
	    @param name Name to unbind from.
	* @throws ObjectConfigurationException on any other exception.
	*/
	public synchronized static void unbind (String name)
	throws ObjectConfigurationException
	{
		if (name == null || name.length() == 0)
		{
			throw new ObjectConfigurationException
			("Null name specified.");
		}

		checkContext();
		checkBoundRepository (getContext());
		// getReferenceContext is called inside the log message, so it also runs the context checks
		// and can throw before the unbind is attempted.
		Trace.logDebug (SemanticObjectReferenceStore.class, "Unbinding repository object '"
		                + name + "' from context '" + getReferenceContext() + "'...");

		try
		{ repositoryContext.unbind (name); }
		catch (Throwable px)
		{ processException (px); }
	}

	/**
	    Loads shared object from the repository according to parameters passed
	* @param scoParameterValue Shared object Identifier
	* @throws ObjectConfigurationException on any other exception.
	*/
	public synchronized static Object loadObject (ObjectPropertyValue scoParameterValue)
	throws ObjectConfigurationException
	{
		if (scoParameterValue == null)
		{
			throw new ObjectConfigurationException
			("Null configuration parameter specified.");
		}

		// Unlike the other operations, no bound-repository check is made before loading.
		checkContext();

		try
		{ return repositoryContext.loadObject (scoParameterValue); }
		catch (Throwable px)
		{ processException (px); return null; }
	}

	/**
	    Moves specified object to the junk namespace.
	* @param objectName Object name to be moved.
	* @throws ObjectConfigurationException on any other exception.
	*/
	public synchronized static void moveObjectToJunk (String objectName)
	throws ObjectConfigurationException
	{
		// objectName is not checked for null or empty. The cast requires the repository context to
		// be an MFContext; otherwise the ClassCastException is caught and rethrown wrapped.
		checkContext();
		checkBoundRepository (getContext());

		try
		{ ( (MFContext) repositoryContext).moveObjectToJunk (objectName); }
		catch (Throwable px)
		{ processException (px); }
	}

	/**
	   Aborts the current thread's transaction, if any, and rethrows the failure wrapped.
	*/
	private static void processException (Throwable px)
	throws ObjectConfigurationException
	{
		// Runs the public abortXactSafe, which repeats the context checks and aborts only a
		// transaction held by the current thread; this always throws.
		abortXactSafe();
		throw new ObjectConfigurationException (px);
	}

	/**
	    Processes any failure that could be caused in Repository Context.
	*/
	private static void processException
	(RepositoryContext ctx, Throwable px)
	throws ObjectConfigurationException
	{
		// Aborts on the given context directly, with no current-thread check; this always throws.
		ctx.abortXactSafe();
		throw new ObjectConfigurationException (px);
	}
}
