/*
 * Holds the runtime's global variables in a SysGlobals instance and keeps that instance in step
 * with the repository. The constructor loads it inside a repository transaction, or creates a
 * fresh SysGlobals when no repository context is given. Reads go straight to the in-memory
 * instance. Each public mutator only forwards the name of a do-method and its arguments to the
 * context exchange; invokeOperation runs such a method by reflection and then writes the whole
 * instance back. Repository failures abort the transaction and surface as
 * GlobalVariableFactoryException.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.lib.utils.StringUtils;
import com.alvitra.repository.RepositoryContext;
import com.alvitra.repository.RepositoryException;
import com.alvitra.repository.globals.GlobalVariable;
import com.alvitra.repository.globals.GlobalVariableCollection;
import com.alvitra.repository.globals.UnresolvedVariableException;
import com.alvitra.runtime.mf.admin.glv.GlobalVariableFactory;
import com.alvitra.runtime.mf.admin.glv.GlobalVariableFactoryException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class GlobalVariableFactoryImpl extends AbstractRuntimeFactory
	implements GlobalVariableFactory
{
	SysGlobals sysGlobals;
	RepositoryContext repositoryContext;

	GlobalVariableFactoryImpl(RepositoryContext repositoryContext)
		throws Exception
	{
		this.repositoryContext = repositoryContext;
		// Without a repository context the globals live only in memory, and putSysGlobals skips
		// writing.
		if (repositoryContext != null)
		{
			try
			{
				beginXact();
				// The cast assumes the repository's collection is a SysGlobals.
				sysGlobals = (SysGlobals)repositoryContext.getGlobalVariables();
				commitXact();
			} catch(Exception e)
			{
				// processException aborts the open transaction before its wrapped exception is
				// thrown.
				throw processException(e);
			}
		} else
		{
			sysGlobals = createSysGlobals();
		}
	}
	static SysGlobals createSysGlobals()
	{
		return new SysGlobals();
	}
	public GlobalVariableCollection getGlobalVariables()
	{
		return sysGlobals.clone();
	}
	public void addLiteralPool(String pool)
		throws UnresolvedVariableException, GlobalVariableFactoryException
	{
		// Nothing changes here. The exchange receives the name of doAddLiteralPool and the pool,
		// which invokeOperation can run by name; every mutator below follows the same pattern.
		getContext().exchange.updateGlobalVariables(
			"doAddLiteralPool", pool);
	}
	void doAddLiteralPool(String pool)
		throws UnresolvedVariableException, GlobalVariableFactoryException
	{
		checkPoolName(pool);
		sysGlobals.addLiteralPool(pool);
	}
	public void removeLiteralPool(String pool)
		throws UnresolvedVariableException, GlobalVariableFactoryException
	{
		getContext().exchange.updateGlobalVariables(
			"doRemoveLiteralPool", pool);
	}
	void doRemoveLiteralPool(String pool)
		throws UnresolvedVariableException
	{
		checkPoolName(pool);
		sysGlobals.removeLiteralPool(pool);
	}
	public boolean existsLiteralPool(String pool)
	{
		return sysGlobals.existsLiteralPool(pool);
	}
	public List<String>
		listLiteralPools()
	{
		return sysGlobals.listLiteralPools();
	}
	public List<String>
		listLiteralPoolVariables(String pool)
		throws UnresolvedVariableException
	{
		return sysGlobals.listLiteralPoolVariables(pool);
	}
	public List<GlobalVariable>
		getLiteralPoolVariables(String pool)
		throws UnresolvedVariableException
	{
		return sysGlobals.getLiteralPoolVariables(pool);
	}
	public void addVariable(String name)
		throws UnresolvedVariableException, GlobalVariableFactoryException
	{
		// The qualified name is split into tokens used as pool (qname[0]) and variable (qname[1]),
		// then handled like the two-argument form.
		String [] qname = getVariableNameTokens(name);
		addVariable(qname[0], qname[1]);
	}
	public void addVariable(String pool, String name)
		throws UnresolvedVariableException, GlobalVariableFactoryException
	{
		getContext().exchange.updateGlobalVariables(
			"doAddVariable", pool, name);
	}
	void doAddVariable(String pool, String name)
		throws UnresolvedVariableException, GlobalVariableFactoryException
	{
		// Names are checked only here, inside the do-methods, not in the public forwarding
		// methods.
		checkPoolName(pool);
		checkVariableName(name);
		sysGlobals.addVariable(pool, name);
	}
	public void removeVariable(String name)
		throws UnresolvedVariableException, GlobalVariableFactoryException
	{
		String [] qname = getVariableNameTokens(name);
		removeVariable(qname[0], qname[1]);
	}
	public void removeVariable(String pool, String name)
		throws UnresolvedVariableException, GlobalVariableFactoryException
	{
		getContext().exchange.updateGlobalVariables(
			"doRemoveVariable", pool, name);
	}
	void doRemoveVariable(String pool, String name)
		throws UnresolvedVariableException, GlobalVariableFactoryException
	{
		checkPoolName(pool);
		checkVariableName(name);
		sysGlobals.removeVariable(pool, name);
	}
	public void setVariable(String name, String value)
		throws UnresolvedVariableException, GlobalVariableFactoryException
	{
		String [] qname = getVariableNameTokens(name);
		setVariable(qname[0], qname[1], value);
	}
	public void setVariable(String pool, String name, String value)
		throws UnresolvedVariableException, GlobalVariableFactoryException
	{
		getContext().exchange.updateGlobalVariables(
			"doSetVariable", pool, name, value);
	}
	void doSetVariable(String pool, String name, String value)
		throws UnresolvedVariableException, GlobalVariableFactoryException
	{
		checkPoolName(pool);
		checkVariableName(name);
		checkValue(value);
		sysGlobals.setVariable(pool, name, value);
	}
	public boolean existsVariable(String name)
		throws UnresolvedVariableException
	{
		// The single-name lookups pass the raw name to SysGlobals without the null check that
		// getVariableNameTokens applies.
		return sysGlobals.existsVariable(name);
	}
	public boolean existsVariable(String pool, String name)
		throws UnresolvedVariableException
	{
		return sysGlobals.existsVariable(pool, name);
	}
	public String getVariable(String name)
		throws UnresolvedVariableException
	{
		return sysGlobals.getVariable(name);
	}
	public String getVariable(String pool, String name)
		throws UnresolvedVariableException
	{
		return sysGlobals.getVariable(pool, name);
	}
	/**
	 * Resolves the method from its name and the parameter types computed from the arguments. For
	 * example, ("doSetVariable", "p", "v", "1") selects doSetVariable(String, String, String). The
	 * method's own exception is unwrapped from InvocationTargetException, and the two declared
	 * types are rethrown unchanged. Anything else, including a missing method, is wrapped. The
	 * state is persisted only after a successful call.
	 */
	void invokeOperation(String method, Object... parameters)
		throws UnresolvedVariableException, GlobalVariableFactoryException
	{
		try
		{
			Method m = GlobalVariableFactoryImpl.class.getDeclaredMethod(
				method, InternalUtils.getParameterTypes(parameters));
			m.invoke(this, parameters);
		} catch(Throwable th)
		{
			Throwable toThrow = th;
			if (toThrow instanceof InvocationTargetException)
				toThrow = toThrow.getCause();
			if (toThrow instanceof UnresolvedVariableException)
				throw (UnresolvedVariableException)toThrow;
			if (toThrow instanceof GlobalVariableFactoryException)
				throw (GlobalVariableFactoryException)toThrow;
			throw new GlobalVariableFactoryException(
				"Unexpected exception", toThrow);
		}
		putSysGlobals();
	}
	private void beginXact() throws RepositoryException, InterruptedException
	{
		repositoryContext.beginXact(getContext(),
			getContext().getRepositoryContextTxTimeout());
	}
	private void commitXact() throws RepositoryException
	{
		repositoryContext.commitXact();
	}
	private void putSysGlobals() throws GlobalVariableFactoryException
	{
		if (repositoryContext != null)
		{
			try
			{
				beginXact();
				repositoryContext.putGlobalVariables(sysGlobals);
				commitXact();
			} catch(Exception e)
			{
				throw processException(e);
			}
		}
	}
	/**
	 * Returns rather than throws, so callers write "throw processException(e)". Repository errors
	 * go to the overload below, which unwraps their cause.
	 */
	private GlobalVariableFactoryException processException(Exception e)
		throws GlobalVariableFactoryException
	{
		if (e instanceof RepositoryException)
			return processException((RepositoryException)e);
		// repositoryContext is non-null on both paths that reach this call: the constructor and
		// putSysGlobals.
		repositoryContext.abortXactSafe();
		return new GlobalVariableFactoryException(e);
	}
	private GlobalVariableFactoryException processException(RepositoryException e)
		throws GlobalVariableFactoryException
	{
		repositoryContext.abortXactSafe();
		return new GlobalVariableFactoryException(
			e.getCause() != null ? e.getCause() : e);
	}
	void replaceSysGlobals(SysGlobals source, boolean compare)
		throws GlobalVariableFactoryException
	{
		// With compare false, the source always replaces the state and is persisted. With compare
		// true, an equal source is skipped, avoiding a repository write.
		if (!compare || !sysGlobals.equals(source))
		{
			sysGlobals.replace(source);
			putSysGlobals();
		}
	}
	void mergeSysGlobals(SysGlobals source)
		throws GlobalVariableFactoryException
	{
		// Persists only when merge reports a change.
		if (sysGlobals.merge(source))
			putSysGlobals();
	}
	private static String[] getVariableNameTokens(String name)
		throws UnresolvedVariableException
	{
		if (name == null)
			throw new UnresolvedVariableException(
				"Variable name is null.");
		return (SysGlobals.getVariableNameTokens(name));
	}
	private static void checkPoolName(String pool)
		throws UnresolvedVariableException
	{
		checkName(pool, "Pool");
	}
	private static void checkVariableName(String variable)
		throws UnresolvedVariableException
	{
		checkName(variable, "Variable");
	}
	private static void checkName(String name, String desc)
		throws UnresolvedVariableException
	{
		if (name == null)
			throw new UnresolvedVariableException(
				desc + " name is null.");
		// A name must pass validateSemanticName and contain no '$'. For example, pool "my$pool"
		// fails with "Pool name 'my$pool' has invalid format."
		if (!StringUtils.validateSemanticName(name) ||
			name.indexOf('$') != -1)
			throw new UnresolvedVariableException(
				desc + " name '" + name + "' has invalid format.");
	}
	private static void checkValue(String value)
		throws UnresolvedVariableException
	{
		// checkValue rejects only null.
		if (value == null)
			throw new UnresolvedVariableException("Value is null.");
	}
}
