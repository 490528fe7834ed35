/*
 * Integer error codes that repository code passes as the first argument to RepositoryException,
 * grouped by area: general and parameter errors first, then context state, security, transactions,
 * object bindings, and named resources such as services, factories, literal pools, globals,
 * packages, artifacts and wizards.
 */
package com.alvitra.repository;

/*
 * Error codes used by the Repository Service.
 */
public class ErrorCodes {

	public static final int REP_GENERAL_ERROR 										= 4000; 
	/**
	 * AbstractRepositoryContext.rollbackXact throws this on every call, after it has already
	 * released the lock and cleared the transaction state.
	 */
	public static final int REP_OPERATION_NOT_SUPPORTED 							= 4001; 
	/**
	 * The RepositoryException constructor that wraps a TFCacheException assigns this code, so
	 * cache failures carry it instead of a code chosen by the caller.
	 */
	public static final int REP_OPERATION_FAILED 									= 4002; 
	public static final int REP_NULL_PARAMETER 										= 4003; 
	/**
	 * RepositoryContextFactory.createRepositoryContext raises this when INITIAL_CONTEXT_FACTORY is
	 * missing or has length zero, before any class is loaded.
	 */
	public static final int REP_NULL_OR_EMPTY_PARAMETER 							= 4004; 
	/**
	 * beginXact uses this for a negative timeout; a timeout of zero passes the check and makes
	 * tryLock fail at once when another thread holds the lock.
	 */
	public static final int REP_INVALID_PARAMETER_FORMAT 							= 4005; 
	public static final int REP_INVALID_PARAMETER_VALUE 							= 4006; 
	public static final int REP_NULL_NAME 											= 4007; 
	public static final int REP_INVALID_NAME_FORMAT 								= 4008; 
	public static final int REP_NULL_VALUE 											= 4009; 
	public static final int REP_INVALID_REPOSITORY_PROVIDER_URL 					= 4010; 
	public static final int REP_INVALID_REPOSITORY_SECURITY_TOKEN 					= 4011; 
	public static final int REP_NULL_REPOSITORY_PROPERTY 							= 4012; 
	public static final int REP_REPOSITORY_CONTEXT_ALREADY_INITIALIZED 				= 4013; 
	/**
	 * The factory wraps a UtilitiesException in this code, which happens only when both the named
	 * class and the default MFContext fail to instantiate.
	 */
	public static final int REP_REPOSITORY_CONTEXT_INITIALIZATION_FAILED 			= 4014; 
	/**
	 * AbstractRepositoryContext.checkOpened throws this whenever isOpen() returns false.
	 */
	public static final int REP_REPOSITORY_CONTEXT_NOT_OPENED						= 4015; 
	public static final int REP_REPOSITORY_CONTEXT_ILLEGAL_STATE					= 4016; 
	public static final int REP_REPOSITORY_NOT_EXISTS 								= 4017; 
	public static final int REP_SECURITY_ERROR				 						= 4018; 
	public static final int REP_INSUFFICIENT_RIGHTS					 				= 4019; 
	/**
	 * allowedToXact throws this, and so do commitXact and rollbackXact through it, when the
	 * calling thread does not hold the lock, whether no transaction is open or another thread
	 * opened it.
	 */
	public static final int REP_TRANSACTION_NOT_ALLOWED								= 4020; 
	/**
	 * beginXact raises this when the current thread already holds the lock; the lock is reentrant,
	 * so without this check a nested begin would succeed and need two unlocks.
	 */
	public static final int REP_TRANSACTION_ALREADY_STARTED							= 4021; 
	/**
	 * beginXact raises this when tryLock cannot obtain the fair lock within the given
	 * milliseconds.
	 */
	public static final int REP_TRANSACTION_TIMEOUT_EXPIRED							= 4022; 
	public static final int REP_TRANSACTION_THREAD_INTERRUPTED						= 4023; 
	public static final int REP_OBJECT_NOT_BOUND								 	= 4024; 
	public static final int REP_OBJECT_ALREADY_BOUND							 	= 4025; 
	public static final int REP_OBJECT_PROTOTYPE_NOT_EXISTS							= 4026; 
	public static final int REP_OBJECT_TYPE_IN_USE									= 4027; 
	public static final int REP_CONFIGURATION_OBJECT_NOT_PROTOTYPE					= 4028; 
	public static final int REP_EXPORTED_OBJECT_ALREADY_EXISTS 						= 4029; 
	public static final int REP_IMPORTED_OBJECT_NOT_EXISTS 							= 4030;
	public static final int REP_SERVICE_ALREADY_EXISTS 								= 4031; 
	public static final int REP_SERVICE_NOT_EXISTS 									= 4032; 
	public static final int REP_TRANSPORT_FACTORY_ALREADY_EXISTS 					= 4033; 
	public static final int REP_TRANSPORT_FACTORY_NOT_EXISTS 						= 4034; 
	public static final int REP_JDBC_FACTORY_ALREADY_EXISTS 						= 4035; 
	public static final int REP_JDBC_FACTORY_NOT_EXISTS 							= 4036; 
	public static final int REP_CLIENT_FACTORY_ALREADY_EXISTS 						= 4037; 
	public static final int REP_CLIENT_FACTORY_NOT_EXISTS 							= 4038; 
	public static final int REP_LITERAL_POOL_ALREADY_EXISTS 						= 4039; 
	public static final int REP_LITERAL_POOL_NOT_EXISTS 							= 4040; 
	public static final int REP_GLOBAL_VARIABLE_ALREADY_EXISTS 						= 4041; 
	public static final int REP_GLOBAL_VARIABLE_NOT_EXISTS 							= 4042; 
	public static final int REP_PACKAGE_ALREADY_EXISTS 								= 4043; 
	public static final int REP_PACKAGE_NOT_EXISTS 									= 4044; 
	public static final int REP_PACKAGE_LOADED										= 4045; 
	public static final int REP_DIRTY_PACKAGE										= 4046; 
	public static final int REP_PACKAGE_ARCHIVE_NOT_EXISTS 							= 4047; 
	public static final int REP_ARTIFACT_ALREADY_EXISTS 							= 4048; 
	public static final int REP_ARTIFACT_NOT_EXISTS 								= 4049; 
	public static final int REP_INVALID_ARTIFACT 									= 4050; 
	public static final int REP_WIZARD_ALREADY_EXISTS 								= 4051; 
	public static final int REP_WIZARD_NOT_EXISTS 									= 4052; 
	public static final int REP_REPOSITORY_ACCESSOR_CLOSED							= 4053; 
	public static final int REP_PACKAGE_HAS_DEPENDENCIES 							= 4053; 
	public static final int REP_PACKAGE_REGISTERED 									= 4054; 
	public static final int REP_PACKAGE_NOT_GENERIC									= 4055; 
}
