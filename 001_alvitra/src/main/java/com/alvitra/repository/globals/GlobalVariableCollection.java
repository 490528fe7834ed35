package com.alvitra.repository.globals;

import java.util.List;

/**
 * The interface declaring set of methods necessary for read-only retrieval of literal pools and global
 * variables stored in the static data repository.
 */
public interface GlobalVariableCollection {

    /** Returns true if the specified literal pool exists in the collection */
    boolean existsLiteralPool(String name);

    /**
     * Returns the list of names of all literal pools in the collection
     * @return list of names of all literal pools
     */
    List<String> listLiteralPools();

    /**
     * Returns the list of global variable names in the specified literal pool
     * @param poolName the name of the pool
     * @return list of variable names of the specified literal pool
     */
    List<String> listLiteralPoolVariables(String poolName) throws UnresolvedVariableException;

    /**
     * Returns the list of global variables in the specified literal pool
     * @param poolName the name of the pool
     * @return list of variables of the specified literal pool
     */
    List<GlobalVariable> getLiteralPoolVariables(String poolName) throws UnresolvedVariableException;

    /**
     * Returns true if variable with the given name exists
     *
	 * @param name the name of the variable
     * @see #listLiteralPools()
	 */
    boolean existsVariable(String name) throws UnresolvedVariableException;

    /**
     * Returns true if variable with the given name exists in the specified literal pool
     *
     * @param poolName the name of the literal pool
     * @param variableName the name of the variable within the given literal pool
     * @see #listLiteralPools()
     */
    boolean existsVariable(String poolName, String variableName) throws UnresolvedVariableException;

    /**
	 * Returns value of variable with the given name
	 * 
	 * @param name the name of the variable
     * @see #listLiteralPools()
     * @see #listLiteralPoolVariables(String)
	 */
	String getVariable(String name) throws UnresolvedVariableException;

    /**
     * Returns value of variable with the given name in a given literal pool
     *
     * @param poolName the name of the literal pool
     * @param variableName the name of the variable within the given literal pool
     * @see #listLiteralPools()
     * @see #listLiteralPoolVariables(String)
     */
    String getVariable(String poolName, String variableName) throws UnresolvedVariableException;

}
