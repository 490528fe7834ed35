package com.alvitra.repository;

import com.alvitra.repository.client.IClientFactoryRepository;
import com.alvitra.repository.filesystem.IFileRepository;
import com.alvitra.repository.globals.GlobalVariableRepository;
import com.alvitra.repository.jdbc.IJDBCFactoryRepository;
import com.alvitra.repository.listeners.RepositoryArtifactChangeListener;
import com.alvitra.repository.listeners.RepositoryStateChangeListener;
import com.alvitra.repository.object.IObjectReferenceRepository;
import com.alvitra.repository.pkg.IPackageRepository;
import com.alvitra.repository.service.IServiceRepository;
import com.alvitra.repository.transports.ITransportFactoryRepository;
import com.alvitra.repository.types.ISemanticTypeRepository;
import com.alvitra.sdo.sys.SysId;

/**
 * Single facade combining every per-artifact repository interface. A provider must implement all
 * of them.
 */
public interface RepositoryContext extends IRepositoryConnector, IServiceRepository, GlobalVariableRepository, ITransportFactoryRepository, IJDBCFactoryRepository, IClientFactoryRepository, 
                                           ISemanticTypeRepository, IPackageRepository, IObjectReferenceRepository, IFileRepository {

	// ------ Generic Repository edit constants ------
	public static final String REPO_PARAMETER_IO_THREAD_CYCLE   = "IoThreadCycle";
	public static final String REPO_PARAMETER_IO_THREAD_GC      = "IoThreadGc";


	// ------- General Repository actions ------


	/**
	 * Returns a system identification based on principal name. 
	 * Obtaining the system id does not require repository to be open.
	 * 
	 * @return a system id object of this repository.
	 */
	public SysId getSystemId();
	
	/**
	 * Returns a provider Class Name implementing this repository context.
	 * 
	 * @return a provider Fully Qualified Class Name.
	 */
	public String getProviderClass();
	
	/** 
	 * Returns a vendor specific versioning string of this repository.
	 * 
	 * @return a provider Name, version and copyright string.
	 */
    public String getVendorString();
	
	
	/**
	 * Returns true if this repository supports type resolution.
	 * 
	 * @return true if type resolution is supported by this provider, false otherwise.
	 */
	public boolean isTypeResolutionCapable();
	
	/**
	 * Returns true if this repository supports object references.
	 * 
	 * @return true if object references are supported by underlying repository, false otherwise.
	 */
	public boolean isObjectReferenceCapable();
	
	
	/**
	 * Returns true if this repository supports global variables.
	 * 
	 * @return true if globals are supported by this provider, false otherwise.
	 */
	public boolean isGlobalsCapable();
	
	
	/**
	 * Returns true if this repository supports the transactional mechanism,
	 * i.e. beginXact(), commitXact() and abortXact().
	 * 
	 * @return true if transactions are supported by underlying repository, false otherwise.
	 */
	public boolean isTransactionCapable();
	
	
	/**
	 * Returns true if this repository supports sudo()/unsudo().
	 * 
	 * @return true if sudo is supported by this provider, false otherwise.
	 */
	public boolean isSudoCapable();
	
	
	/**
	 * Returns true if this repository is cached.
	 * 
	 * @return true if the repository is cached, false otherwise.
	 */
	public boolean isCached();
	
	
	/** 
	 * Sets a listener for repository state changes.
	 * 
	 * @param listener a state change listener.
	 * @throws RepositoryException if this call fails.
	 */
	public void setRepositoryStateChangeListener(RepositoryStateChangeListener listener) throws RepositoryException;
	
	
	/** 
	 * Sets a listener for repository artifact changes.
	 * 
	 * @param listener an artifact change listener.
	 * @throws RepositoryException if this call fails.
	 */
	public void setRepositoryArtifactChangeListener(RepositoryArtifactChangeListener listener) throws RepositoryException;
	
	
	/**
	 * Sets the security manager used by this repository.
	 * 
	 * @param mgr the security manager.
	 * @throws RepositoryException if this call fails.
	 */
	public void setSecurityManager(com.alvitra.sef.security.SecurityManager mgr) throws RepositoryException;
	
	
	/**
	 * Effectively defines the current client of the provider.
	 * 
	 * @param user a new principal name to be used in this repository.
	 * @return the previous user name the repository was working as.
	 * @throws RepositoryException if this call fails.
	 */
	public String setCurrentUser(String user)throws RepositoryException;

}
