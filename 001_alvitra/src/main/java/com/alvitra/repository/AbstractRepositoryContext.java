package com.alvitra.repository;

import com.alvitra.Trace;
import com.alvitra.repository.types.AbstractSemanticFactory;
import com.alvitra.sdo.sys.SysId;
import com.alvitra.sef.FabricComponent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Base for repository providers: holds environment and property maps and a fair lock that
 * serializes transactions per context. Subclasses supply open state and storage.
 */
public abstract class AbstractRepositoryContext extends AbstractSemanticFactory implements RepositoryContext {


	/*
	 * Instance variables
	 */
	protected HashMap<String,Object> environment = new HashMap<String,Object>();

	protected HashMap<String,Object> repositoryProperties = new HashMap<String,Object>();

	/**
	 * Fair lock, so threads waiting in beginXact() acquire it in arrival order. Held for the whole
	 * span of a transaction, from beginXact() to its matching close.
	 */
	protected ReentrantLock lock = new ReentrantLock(true);

	/**
	 * Written only while the lock is held, but read without it by inXact(), so other threads may
	 * see a stale value.
	 */
	protected boolean inTransaction = false;

	/**
	 * The component passed to beginXact(). Cleared whenever the transaction is closed.
	 */
	protected FabricComponent transactionComponent = null;

	/**
	 * Stays null until setInstallRoot() is first called with a value.
	 */
	protected String installRoot = null;

	/**
	 * Rebuilt on every init() from the current SECURITY_PRINCIPAL, even when env is null.
	 */
	protected SysId sysId = null;


	/**
	 * Sets the configuration parameters of the initial context.
	 * Each time this operation is executed with a non-null map the previous parameters are erased and new ones set.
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
	public void init(HashMap<String,Object> env) throws RepositoryException{
		// A null props map keeps the repository properties already set.
		init(env, null);
	}

	/**
	 * Sets the configuration parameters of the initial context and repository.
	 * Each time this operation is executed with a non-null map the previous parameters are erased and new ones set.
	 * The system id is derived from the SECURITY_PRINCIPAL environment entry.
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
	 * @param props - A hashtable of repository properties.
	 * @throws RepositoryException 
	 */
	public void init(HashMap<String,Object> env, HashMap<String, Object> props) throws RepositoryException{
		// A null map leaves the current contents in place. A non-null map, even an empty one,
		// replaces them entirely.
		if(env != null){
			environment.clear();
			environment.putAll(env);
		}
		if(props != null){
			repositoryProperties.clear();
			repositoryProperties.putAll(props);
		}
		// The principal is read after the merge, so when env is null the id comes from the earlier
		// environment. A missing principal passes null to SysId.
		sysId = new SysId((String)environment.get(IRepositoryConnector.SECURITY_PRINCIPAL));
	}


	/*-----------------------------------
	 * Property access methods
	 *-----------------------------------*/


	/**
	 * Gets the configuration environment currently in use.
	 * 
	 * @return - The hash table of currently defined configuration parameters
	 * of an initial context of the desired provider using the following string constants:<br>
	 * <ul>
	 * <li>INITIAL_CONTEXT_FACTORY - The name of the initial context factory implementation class</li>
	 * <li>PROVIDER_URL - A URL of the installed repository provider associated with this initial context.</li>
	 * <li>SECURITY_PRINCIPAL - A user name providing authentication credentials corresponding to this context (e.g. "guest")</li>
	 * <li>SECURITY_CREDENTIALS - A byte-array of credentials corresponding to this context.</li>
	 * <li>IO_TIMEOUT - Maximum repository I/O operation timeout.</li>
	 * </ul> 
	 */
	public HashMap<String,Object> getEnvironment(){

		// Returns the live map rather than a copy, so changes made by callers affect this context.
		return environment;
	}


	/**
	 * Gets the currently set repository properties.
	 * @return - The hash table of currently defined repository properties.
	 */
	public HashMap<String,Object> getRepositoryProperties(){

		// Returns the live map, the same as getEnvironment().
		return repositoryProperties;
	}


	/**
	 * Adds or sets a single configuration parameter to a provider.  If the configuration
	 * parameter already exists in this context's environment, its value is replaced by the
	 * value given as argument.  
	 * <p>
	 * The call is not synchronized. Changing a parameter that an operation in progress
	 * relies on may break that operation.
	 * 
	 * @param propName The name of the configuration properties to add or modify.
	 * @param propVal The configuration value.
	 * @return The previous value of the specified property in the configuration environment.
	 */
	public Object addToEnvironment(String propName, Object propVal){

		return environment.put(propName, propVal);
	}


	/**
	 * Removes a single configuration parameter from this provider instance.  If the configuration
	 * parameter already exists in this context's environment, it is removed and its previous 
	 * value is returned.  
	 * <p>
	 * The call is not synchronized. Removing a parameter that an operation in progress
	 * relies on may break that operation.
	 * 
	 * @param propName The name of the configuration properties to remove.
	 * @return The previous value of the specified property in the configuration environment.
	 */
	public Object removeFromEnvironment(String propName){

		return environment.remove(propName);
	}


	/**
	 * Prints all environment variables to standard output.
	 */
	public void printEnvironment(){

		// The provider class shown in the header is null when INITIAL_CONTEXT_FACTORY is unset.
		System.out.println("Repository Context Properties: " + getProviderClass());
		System.out.println("-----------------------------");
		for (Map.Entry<String, Object> entry : getEnvironment().entrySet()) {
			String prop = entry.getKey();
			String val = String.valueOf(entry.getValue());	
			// The separator is the literal text "/t", not a tab character.
			System.out.println(prop  + "/t: " + val);
		}
	}


	/*-----------------------------------
	 * Transaction support methods
	 *-----------------------------------*/


	/**
	 * Issued at the beginning of a transaction. After issuing this call every operation
	 * of this context is performed transactionally, i.e. it must be finished with "Commit" or "Abort"
	 * in order to complete or undo changes respectively.
	 * A thread may not start a second transaction before its current one is closed.
	 * <p>
	 * This method obtains lock and must be balanced with a commitXact(), rollbackXact() or abortXact(). 
	 * 
	 * @param token the component that opened this transaction.
	 * @param timeout in milliseconds. If the lock cannot be obtained within this timeout an exception is thrown.
	 * @throws InterruptedException  if waiting for the lock fails due to interruption of the current thread.
	 * @throws RepositoryException  if the timeout is negative, a transaction is already started by this thread or the timeout expired.
	 */
	public void beginXact(FabricComponent token, long timeout) throws InterruptedException, RepositoryException{

		// Checked before touching the lock, so a bad timeout never blocks the caller.
		if(timeout < 0){
			throw new RepositoryException(ErrorCodes.REP_INVALID_PARAMETER_FORMAT, "Transaction timeout is invalid.");
		}
		// The lock is reentrant, so without this check a nested begin would succeed and leave a
		// hold count that one commit could not release.
		if(lock.isHeldByCurrentThread()){
			throw new RepositoryException(ErrorCodes.REP_TRANSACTION_ALREADY_STARTED, "Transaction already started by this thread.");
		}else if(!lock.tryLock(timeout, TimeUnit.MILLISECONDS)){
			throw new RepositoryException(ErrorCodes.REP_TRANSACTION_TIMEOUT_EXPIRED, "Transaction timeout expired.");
		}
		// Set only after the lock is acquired. No failure path above changes the state.
		inTransaction = true;
		transactionComponent = token;
	}


	/**
	 * Closes the transaction started by this thread and releases its lock.
	 * Should be called for every entry into beginXact().
	 *  
	 * @throws RepositoryException if no transaction is started by this thread.
	 */
	public void commitXact()throws RepositoryException{

		// Throws before unlock(), so a thread without the lock never reaches unlock() and its
		// IllegalMonitorStateException.
		allowedToXact();
		lock.unlock();
		inTransaction = false;
		transactionComponent = null;
	}


	/**
	 * Terminates the transaction started by this thread and releases its lock.
	 * Rollback is not supported, so an exception is always thrown after the transaction is released.
	 *   
	 * @throws RepositoryException if no transaction is started by this thread, or always once the transaction is released.
	 */
	public void rollbackXact()throws RepositoryException{

		allowedToXact();
		// Unlock happens before the exception is thrown, so callers never need to abort after a
		// failed rollback.
		lock.unlock();
		inTransaction = false;
		transactionComponent = null;
		throw new RepositoryException(
				ErrorCodes.REP_OPERATION_NOT_SUPPORTED,
				"Rollback is not supported. Transactional sequence is aborted.");
	}


	/**
	 * Closes/aborts the transaction of this thread and does not save any of the changes.
	 * If the lock is not held by the current thread an error is logged and nothing else happens.
	 */
	public void abortXact(){

		// Never throws, so this is safe to call from cleanup paths.
		if(lock.isHeldByCurrentThread()){
			lock.unlock();
			inTransaction = false;
			transactionComponent = null;
		}else{ 
			// Covers both a transaction held by another thread and no transaction at all.
			Trace.logError(this, 
					"Transaction abort failed: transaction was started by another thread."); 
		}
	}


	/**
	 * Leads to closing of the transaction if the current thread has one associated.
	 * Identical to checking if the transaction is started by the current thread and issuing abortXact() if yes.
	 * Throws no exception and does nothing otherwise.
	 */
	public void abortXactSafe(){

		// Also requires inTransaction, so a lock held without the flag set is left alone.
		if(inXactByCurrentThread()){
			abortXact();
		}
	}


	/**
	 * Only returns if a transacion is started by this thread.
	 * 
	 * @throws RepositoryException if transaction is not started for this thread.
	 */
	public void allowedToXact() throws RepositoryException{

		if(lock.isHeldByCurrentThread()){
			return;
		}else{
			throw new RepositoryException(
					ErrorCodes.REP_TRANSACTION_NOT_ALLOWED, 
					"Transaction not started or started by another thread.");
		}
	}


	/**
	 * Returns true if a transaction was opened
	 * and no commit/rollback was yet issued.
	 * 
	 * @return true if transaction was opened and not yet closed.
	 */
	public boolean inXact(){

		// Reports transactions of any thread. Read without the lock.
		return inTransaction;
	}


	/**
	 * Returns true if a transaction was opened by this thread
	 * and no commit/rollback was yet issued.
	 * 
	 * @return true if transaction was opened by this thread and not yet closed.
	 */
	public boolean inXactByCurrentThread(){

		return inTransaction && lock.isHeldByCurrentThread();
	}


	// The install root can only be set once.
	public void setInstallRoot(String rootDir){

		// Later calls are ignored, including calls made while the root is still null.
		if(installRoot == null){
			installRoot = rootDir;
		}
	}


	public String getInstallRoot(){
		return installRoot;
	}


	/**
	 * Returns a system identification based on principal name. 
	 * Obtaining the system id does not require repository to be open.
	 * 
	 * @return a system id object of this repository.
	 */
	public SysId getSystemId(){

		return sysId;
	}


	/**
	 * Returns a provider Class Name implementing this repository context.
	 * 
	 * @return a provider Fully Qualified Class Name.
	 */
	public String getProviderClass(){

		// environment is initialized at construction and never reassigned here, so the ".." branch
		// is not reached through this class.
		return environment != null? (String)environment.get(IRepositoryConnector.INITIAL_CONTEXT_FACTORY) : "..";
	}


	/**
	 * For subclasses to call as a guard before operations that need an open repository.
	 */
	protected void checkOpened() throws RepositoryException{

		if(!isOpen()){
			throw new RepositoryException(
					ErrorCodes.REP_REPOSITORY_CONTEXT_NOT_OPENED, "Repository context is not opened.");
		}
	}
}
