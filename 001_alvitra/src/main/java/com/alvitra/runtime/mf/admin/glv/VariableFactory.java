package com.alvitra.runtime.mf.admin.glv;

import com.alvitra.repository.globals.GlobalVariable;
import com.alvitra.repository.globals.GlobalVariableCollection;
import com.alvitra.repository.globals.UnresolvedVariableException;
import com.alvitra.sef.dispatcher.AbstractRuntimeFactory;

import java.util.List;

/**
    Provides API to manage global Literal variables
*/
public class VariableFactory extends AbstractRuntimeFactory
{
	/**
	    This routine returns GlobalVariableCollection representing all literal pools, loaded into session.
	*/
	public static GlobalVariableCollection getGlobalVariables()
	{
		// Every method here resolves the factory through the current runtime context on each call,
		// so the result always reflects whichever context is active at call time rather than one
		// cached when the class was loaded.
		return getContext().getGlobalVariableFactory().getGlobalVariables();
	}

	/**
	    Adds new Literal Pool to the collection of known literal pools.
	    @param poolname Name of the Literal pool to be added
	    @throws UnresolvedVariableException if no Literal Pool with specified name exists in metadatabase
	    @throws GlobalVariableFactoryException on any other exception, including transaction abort failures.
	*/
	public static void addLiteralPool (String poolname)
	throws UnresolvedVariableException, GlobalVariableFactoryException
	{
		// Exceptions from the context's factory pass through unchanged; this class adds no
		// wrapping, retry or transaction handling of its own.
		getContext().getGlobalVariableFactory().addLiteralPool (poolname);
	}

	/**
	    Removes Literal Pool from the collection of known Literal pools.
	    @param poolname Name of the Literal pool to be removed
	    @throws UnresolvedVariableException if no Literal Pool with specified name does exist in metadatabase
	    @throws GlobalVariableFactoryException on any other exception, including transaction abort failures.
	*/
	public static void removeLiteralPool (String poolname)
	throws UnresolvedVariableException, GlobalVariableFactoryException
	{
		// Same pass-through as addLiteralPool: an unknown pool surfaces as
		// UnresolvedVariableException from the underlying factory.
		getContext().getGlobalVariableFactory().removeLiteralPool (poolname);
	}

	/**
	    Checks Literal Pool existence in collection of known literal pools.
	*/
	public static boolean existsLiteralPool (String poolname)
	{
		// Unlike the other lookups this declares no checked exception, so an unknown pool name is
		// reported only through the return value.
		return getContext().getGlobalVariableFactory().existsLiteralPool (poolname);
	}

	/**
	    Lists names of known Literal Pools.
	*/
	public static List<String> listLiteralPools()
	{
		// Returns whatever list the context factory returns; callers should not assume it is a
		// private copy.
		return getContext().getGlobalVariableFactory().listLiteralPools();
	}

	/**
	    Lists variables defined in specified Literal Pool
	*/
	public static List<String> listLiteralPoolVariables (String poolName)
	throws UnresolvedVariableException
	{
		// Names only; use getLiteralPoolVariables when the variable objects themselves are needed.
		return getContext().getGlobalVariableFactory().listLiteralPoolVariables (poolName);
	}

	/**
	    Lists variables defined in specified Literal Pool
	*/
	public static List<GlobalVariable> getLiteralPoolVariables (String poolName)
	throws UnresolvedVariableException
	{
		return getContext().getGlobalVariableFactory().getLiteralPoolVariables (poolName);
	}

	/**
	    Adds variable with specified qualified name (like "hash.key")
	    to the collection of known global hash variables.
	    @param qualifiedName Qualified name of the variable to be added to the collection of global entities.
	*/
	public static void addVariable (String qualifiedName)
	throws UnresolvedVariableException, GlobalVariableFactoryException
	{
		// The single-argument form takes a qualified "pool.variable" name; splitting it is left to
		// the context factory.
		getContext().getGlobalVariableFactory().addVariable (qualifiedName);
	}

	/**
	    Adds variable with specified literal name to the collection of known global hash variables.
	    @param poolName Name of the Literal Pool containing variable to be added to collection of known global entities.
	    @param varName Name of the Literal Variable to be added to the collection of global entities.
	*/
	public static void addVariable (String poolName, String varName)
	throws UnresolvedVariableException, GlobalVariableFactoryException
	{
		getContext().getGlobalVariableFactory().addVariable (poolName, varName);
	}

	/**
	    Removes variable with specified qualified name (like "hash.key")
	    from the collection of known global variables.
	    @param qualifiedName Qualified name of the variable to be removed from the collection of global entities.
	*/
	public static void removeVariable (String qualifiedName)
	throws UnresolvedVariableException, GlobalVariableFactoryException
	{
		// Mirrors addVariable: the qualified form and the pool/variable form reach the same
		// factory through different overloads.
		getContext().getGlobalVariableFactory().removeVariable (qualifiedName);
	}

	/**
	    Removes variable with specified literal name from the collection of known global hash variables.
	    @param poolName Name of the Literal Pool containing variable to be removed from collection of known global entities.
	    @param varName Name of the Literal Variable to be removed from the collection of global entities.
	*/
	public static void removeVariable (String poolName, String varName)
	throws UnresolvedVariableException, GlobalVariableFactoryException
	{
		getContext().getGlobalVariableFactory().removeVariable (poolName, varName);
	}

	/**
	    Sets global variable value.
	*/
	public static void setVariable (String qualifiedName, String value)
	throws UnresolvedVariableException, GlobalVariableFactoryException
	{
		// Only the target variable is resolved here; whether the value is checked or converted is
		// decided by the context factory.
		getContext().getGlobalVariableFactory().setVariable (qualifiedName, value);
	}

	/**
	    Sets global variable value.
	*/
	public static void setVariable (String poolName, String varName, String value)
	throws UnresolvedVariableException, GlobalVariableFactoryException
	{
		getContext().getGlobalVariableFactory().setVariable (poolName, varName, value);
	}

	/**
	    Checks for global variable existence
	*/
	public static boolean existsVariable (String qualifiedName)
	throws UnresolvedVariableException
	{
		// Can still throw UnresolvedVariableException, so a missing pool may surface as an
		// exception rather than a false result.
		return getContext().getGlobalVariableFactory().existsVariable (qualifiedName);
	}

	/**
	    Checks for global variable existence
	*/
	public static boolean existsVariable (String poolName, String varName)
	throws UnresolvedVariableException
	{
		return getContext().getGlobalVariableFactory().existsVariable (poolName, varName);
	}

	/**
	    Returns global variable for specified qualified name
	*/
	public static String getVariable (String qualifiedName)
	throws UnresolvedVariableException
	{
		// Returns the value as a String, not the GlobalVariable object.
		return getContext().getGlobalVariableFactory().getVariable (qualifiedName);
	}

	/**
	    Returns global variable for specified pool and variable name
	*/
	public static String getVariable (String poolName, String varName)
	throws UnresolvedVariableException
	{
		return getContext().getGlobalVariableFactory().getVariable (poolName, varName);
	}
}
