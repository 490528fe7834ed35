package com.alvitra.runtime.mf.admin.glv;

import com.alvitra.repository.globals.GlobalVariable;
import com.alvitra.repository.globals.GlobalVariableCollection;
import com.alvitra.repository.globals.UnresolvedVariableException;

import java.util.List;

/**
    Provides CRUD operations on global variables.
*/
public interface GlobalVariableFactory
{
	/**
	    @return GlobalVariableCollection representing current collection of loaded literal pools
	*/
	GlobalVariableCollection getGlobalVariables();

	/**
	    Adds new Literal Pool to the collection of known literal pools.
	    @param poolname Name of the Literal pool to be added
	    @throws UnresolvedVariableException if no Literal Pool with specified name exists in metadatabase
	    @throws GlobalVariableFactoryException on any other exception, including transaction abort failures.
	*/
	void addLiteralPool (String poolname)
	throws UnresolvedVariableException, GlobalVariableFactoryException;

	/**
	    Removes Literal Pool from the collection of known Literal pools.
	    @param poolname Name of the Literal pool to be removed
	    @throws UnresolvedVariableException if no Literal Pool with specified name does exist in metadatabase
	    @throws GlobalVariableFactoryException on any other exception, including transaction abort failures.
	*/
	void removeLiteralPool (String poolname)
	throws UnresolvedVariableException, GlobalVariableFactoryException;

	/**
	    Checks Literal Pool existence in collection of known Literal pools.
	*/
	boolean existsLiteralPool (String poolname);

	/**
	    Lists names of known Literal Pools.
	*/
	List<String> listLiteralPools();

	/**
	    Lists variables defined in specified Literal Pool
	*/
	List<String> listLiteralPoolVariables (String poolName)
	throws UnresolvedVariableException;

	/**
	    Lists variables defined in specified Literal Pool
	*/
	List<GlobalVariable> getLiteralPoolVariables (String poolName)
	throws UnresolvedVariableException;

	/**
	    Adds variable with specified qualified name (like "hash.key")
	    to the collection of known global hash variables.
	    @param qualifiedName Qualified name of the variable to be added to the collection of global entities.
	*/
	void addVariable (String qualifiedName)
	throws UnresolvedVariableException, GlobalVariableFactoryException;

	/**
	    Adds variable with specified literal name to the collection of known global hash variables.
	    @param poolName Name of the Literal Pool containing variable to be added to collection of known global entities.
	    @param varName Name of the Literal Variable to be added to the collection of global entities.
	*/
	void addVariable (String poolName, String varName)
	throws UnresolvedVariableException, GlobalVariableFactoryException;

	/**
	    Removes variable with specified qualified name (like "hash.key")
	    from the collection of known global variables.
	    @param qualifiedName Qualified name of the variable to be removed from the collection of global entities.
	*/
	void removeVariable (String qualifiedName)
	throws UnresolvedVariableException, GlobalVariableFactoryException;

	/**
	    Removes variable with specified literal name from the collection of known global hash variables.
	    @param poolName Name of the Literal Pool containing variable to be removed from collection of known global entities.
	    @param varName Name of the Literal Variable to be removed from the collection of global entities.
	*/
	void removeVariable (String poolName, String varName)
	throws UnresolvedVariableException, GlobalVariableFactoryException;

	/**
	    Sets global variable value.
	*/
	void setVariable (String qualifiedName, String value)
	throws UnresolvedVariableException, GlobalVariableFactoryException;

	/**
	    Sets global variable value.
	*/
	void setVariable (String poolName, String varName, String value)
	throws UnresolvedVariableException, GlobalVariableFactoryException;

	/**
	    Checks for global variable existence
	*/
	boolean existsVariable (String qualifiedName)
	throws UnresolvedVariableException;

	/**
	    Checks for global variable existence
	*/
	boolean existsVariable (String poolName, String varName)
	throws UnresolvedVariableException;

	/**
	    Returns global variable for specified qualified name
	*/
	String getVariable (String qualifiedName)
	throws UnresolvedVariableException;

	/**
	    Returns global variable for specified pool and variable name
	*/
	String getVariable (String poolName, String varName)
	throws UnresolvedVariableException;
}
