package com.alvitra.repository.globals;

import com.alvitra.repository.RepositoryException;

/**
 * This interface is used to load file based literal pools and global variables from the persistent repository
 * and to store them back.
 */
public interface GlobalVariableRepository {


	/**
	 * Must run before globals are read from or written back to the repository.
	 */
	void initGlobalsRepository() throws RepositoryException;

    /**
     * Loads file based global variables literal pools from the repository
     */
    GlobalVariableCollection getGlobalVariables() throws RepositoryException;

    /**
	 * Updates global variables literal pools in repository from the collection
	 */
	void putGlobalVariables(GlobalVariableCollection variablePools) throws RepositoryException;


}
