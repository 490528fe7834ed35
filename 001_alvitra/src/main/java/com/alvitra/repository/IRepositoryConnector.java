package com.alvitra.repository;

import com.alvitra.sef.FabricComponent;

import java.util.HashMap;

/**
 * Connection, configuration, session and transaction contract shared by every repository provider.
 */
public interface IRepositoryConnector  {
	/**
	 * An interface field is implicitly public, static and final, so every implementor inherits
	 * this value as a constant.
	 */
	static final long serialVersionUID = -3627482732056931635L;

	// ------  Generic Naming constants ------
	public static final String INITIAL_CONTEXT_FACTORY = "alvitra.naming.factory.initial";
	public static final String BATCHSIZE               = "alvitra.naming.batchsize";
	public static final String PROVIDER_URL            = "alvitra.naming.provider.url";
	public static final String REFERRAL                = "alvitra.naming.referral";
	public static final String SECURITY_PRINCIPAL      = "alvitra.naming.security.principal";
	public static final String SECURITY_CREDENTIALS    = "alvitra.naming.security.credentials";

	// ------  Generic Repository constants ------
	public static final String PROVIDER_JAR                  = "alvitra.repository.provider.jar";
	public static final String AUTHENTICATION_MODULE         = "alvitra.repository.authentication.module";
	public static final String CONNECTION_RETRY              = "alvitra.repository.connection.retry";
	public static final String CONNECTION_TIMEOUT            = "alvitra.repository.connection.timeout";
	public static final String IO_TIMEOUT                    = "alvitra.repository.io.timeout";
	public static final String DISCOVERY_PROTOCOL            = "alvitra.repository.discovery.protocol";
	public static final String LOCAL_PATH                    = "alvitra.repository.local.path";
	public static final String AUTO_BIND                     = "alvitra.repository.auto.bind";
	public static final String CTX_TIMEOUT                   = "alvitra.repository.tx.timeout";
	public static final String REPO_PARAMETERS               = "alvitra.repository.parameters";

	// ------ Generic Repository accessor constants ------
	public static final String PACKAGE_LOADER_REGISTRY      = "PACKAGE_LOAD_REGISTRY_OBJ";
	public static final String LOADED_PACKAGES_PROVIDER     = "LOADED_PACKAGES_PROVIDER";


	/**
	 * Gets the configuration environment currently in use.
	 *
	 * @return - A hash table of currently defined configuration parameters
	 * of an initial context of the desired provider using the following string constants:<br>
	 * <ul>
	 * <li>INITIAL_CONTEXT_FACTORY - The name of the initial context factory implementation class</li>
	 * <li>PROVIDER_URL - A URL of the installed repository provider associated with this initial context.</li>
	 * <li>SECURITY_PRINCIPAL - A user name providing authentication credentials corresponding to this context (e.g. "guest")</li>
	 * <li>SECURITY_CREDENTIALS - A byte-array of credentials corresponding to this context.</li>
	 * <li>IO_TIMEOUT - Maximum repository I/O operation timeout.</li>
	 * </ul>
	 */
	public HashMap<String,Object> getEnvironment();
	
	/**
	 * Gets the currently set repository properties.
	 * @return - A hash table of currently defined repository properties.
	 */
	public HashMap<String,Object> getRepositoryProperties();	
	
	/**
	 * Adds or sets a single configuration parameter to a provider.  If the configuration
	 * parameter already exists in this context's environment, its value is replaced by the
	 * value given as argument.  
	 *
	 * @param propName The name of the configuration properties to add or modify.
	 * @param propVal The configuration value.
	 * @return The previous value of the specified property in the configuration environment.
	 */
	public Object addToEnvironment(String propName, Object propVal);
	
	
	/**
	 * Removes a single configuration parameter from this provider instance.  If the configuration
	 * parameter already exists in this context's environment, it is removed and its previous 
	 * value is returned.  
	 * 
	 * @param propName The name of the configuration properties to remove.
	 * @return The previous value of the specified property in the configuration environment.
	 */
	public Object removeFromEnvironment(String propName);


	/**
	 * Sets the configuration parameters of the initial context.
	 * Alternative method to the constructor. 
	 * 
	 * @param env - A hashtable of parameters used for the creation of the initial context of the desired provider using
	 *              the following string constants:<br>
	 *              <ul>
	 *                  <li>INITIAL_CONTEXT_FACTORY - The name of the initial context factory implementation class</li>
	 *                  <li>PROVIDER_URL - A URL of the installed repository provider associated with this initial context.</li>
	 *                  <li>SECURITY_PRINCIPAL - A user name providing authentication credentials corresponding to this context (e.g. "guest")</li>
	 *                  <li>SECURITY_CREDENTIALS - A byte-array of credentials corresponding to this context.</li>
	 *              </ul> 
	 * @throws RepositoryException 
	 */
	public void init(HashMap<String,Object> env) throws RepositoryException;
	
	
	/**
	 * Sets the configuration parameters of the initial context and repository.
	 * Alternative method to the constructor. 
	 * 
	 * @param env - A hashtable of parameters used for the creation of the initial context of the desired provider using
	 *              the following string constants:<br>
	 *              <ul>
	 *                  <li>INITIAL_CONTEXT_FACTORY - The name of the initial context factory implementation class</li>
	 *                  <li>PROVIDER_URL - A URL of the installed repository provider associated with this initial context.</li>
	 *                  <li>SECURITY_PRINCIPAL - A user name providing authentication credentials corresponding to this context (e.g. "guest")</li>
	 *                  <li>SECURITY_CREDENTIALS - A byte-array of credentials corresponding to this context.</li>
	 *              </ul> 
	 * @param props - a collection of repository properties.
	 * 
	 * @throws RepositoryException 
	 */
	public void init(HashMap<String,Object> env, HashMap<String, Object> props) throws RepositoryException;
	
	
	/**
	 * Checks whether the repository exists and is accessible.
	 * 
	 * @return true if the repository exists, false otherwise.
	 */
	public boolean exists();
	

	/**
	 * Opens the repository and allocates a session.
	 * Failure is indicated by an exception thrown.
	 * 
	 * @param stored a provider specific open flag.
	 * @return a unique session identifier.
	 * @throws RepositoryException if operation failed.
	 * @throws IllegalStateException if the context is in a state that does not allow opening.
	 */
	public long open(boolean stored) throws RepositoryException, IllegalStateException;
	

	/**
	 * Terminates the repository session and releases allocated resources.
	 * Failure is indicated by an exception thrown.
	 * 
	 * @param sudoId a unique identifier of the session that is being closed.
	 * @throws IllegalStateException if the context is in a state that does not allow closing.
	 * @throws RepositoryException if operation failed.
	 */
	public void close(long sudoId) throws RepositoryException, IllegalStateException;
		
	
	/**
	 * Switches the session to privileged access.
	 * 
	 * @param sudoId a unique session identifier.
	 * @throws RepositoryException if the operation is not permitted or fails.
	 */
	public void sudo(long sudoId)throws RepositoryException;
	
	
	/**
	 * Leaves privileged access previously entered by sudo().
	 * 
	 * @param sudoId a unique session identifier.
	 * @throws RepositoryException if the operation fails.
	 */
	public void unsudo(long sudoId)throws RepositoryException;

	
	/**
	 * Returns whether the repository is currently open.
	 *
	 * @return true if this context is open at the moment of issuing, false otherwise.
	 */
	public boolean isOpen();
	
	
	/**
	 * Issued at the beginning of a transaction. After issuing this call every operation
	 * of this context is performed transactionally, i.e. it must be finished with "Commit" or "Abort"
	 * in order to complete or undo changes respectively.
	 * <p>
	 * This method obtains lock and must be balanced with a commitXact(), rollbackXact() or abortXact(). 
	 * 
	 * @param transactionsToken the component that opened this transaction.
	 * @param timeout in milliseconds. If a repository is unable to start the transaction within this timeout an exception is thrown.
	 * @throws InterruptedException  if waiting for the lock fails due to interruption of the current thread.
	 * @throws RepositoryException  if this call fails
	 */
	public void beginXact(FabricComponent transactionsToken, long timeout) throws InterruptedException, RepositoryException;
	
	/**
	 * Closes the transaction started by this thread and commits its changes.
	 * Should be called for every entry into beginXact().
	 *  
	 * @throws RepositoryException if this call fails.
	 */
	public void commitXact()throws RepositoryException;
	
	/**
	 * Terminates the transaction started by this thread and, if supported, undoes its operations.
	 * Should be called for every entry into beginXact().
	 *   
	 * @throws RepositoryException  if this call fails or rollback is not supported.
	 */
	public void rollbackXact()throws RepositoryException;

	/**
	 * Closes/aborts the transaction of this thread and does not save any of the changes.
	 * It can also be issued by the client upon failure of commit or rollback.
	 */
	public void abortXact();
	
	
	/**
	 * Only aborts a transaction if the current thread has one open, no exception is thrown.
	 * Identical to checking if the transaction is started by the current thread and issuing abortXact() if yes.
	 */
	public void abortXactSafe();
	
	
	/**
	 * Only returns if a transacion is started by this thread.
	 * 
	 * @throws RepositoryException if transaction is not started for this thread.
	 */
	public void allowedToXact() throws RepositoryException;
	
	
	/**
	 * Returns true if a transaction was opened
	 * and no commit/rollback was yet issued.
	 * 
	 * @return true if transaction was opened and not yet closed.
	 */
	public boolean inXact();
	
	
	/**
	 * Returns true if a transaction was opened by this thread
	 * and no commit/rollback was yet issued.
	 * 
	 * @return true if transaction was opened by this thread and not yet closed.
	 */
	public boolean inXactByCurrentThread();
	
	
	/**
	 * Sets the installation path of the repository.
 	 * 
	 * @param rootDir an installation path of the repository.
	 */
	public void setInstallRoot(String rootDir);
	
	
	/**
	 * return the repository install directory or path.
 	 * 
	 * @return the installation path of the repository.
	 */
	public String getInstallRoot();
	
	
	/**
	 * Removes all elements of a repository.
	 * 
	 * @throws RepositoryException  if this call fails
	 */	
	public void removeAll() throws RepositoryException;


}
