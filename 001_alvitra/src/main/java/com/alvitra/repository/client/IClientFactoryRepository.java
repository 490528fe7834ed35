/*
 * Declares the storage contract for client factories, which are grouped into factory types that
 * each hold named factories. Callers register or drop types, then save, load, remove and list the
 * factories within them, check that they exist, and import or export a factory's artifact against
 * an artifact path. Failures are reported as RepositoryException, and the lock and unlock
 * operations also declare UnsupportedCapabilityException.
 */
package com.alvitra.repository.client;

import com.alvitra.repository.RepositoryException;
import com.alvitra.repository.UnsupportedCapabilityException;
import com.alvitra.repository.enums.LockType;
import com.alvitra.service.osf.clients.ClientFactory;
import com.alvitra.service.osf.config.ClientFactoryPropertyValue;

import java.util.List;

public interface IClientFactoryRepository {

	// Client Factories repository startup/shutdown
	void initClientFactoryRepository() throws RepositoryException;

	void clearClientFactoryRepository() throws RepositoryException;

	// Client Factory Types
	void addClientFactoryType(final ClientFactory clientFactoryType)
			throws RepositoryException;

	void removeClientFactoryType(final String clientFactoryTypeName)
			throws RepositoryException;

	// Client Factories
	void removeClientFactory(final String clientFactoryTypeName,
			final String clientFactoryName) throws RepositoryException;

	String getClientFactoryArtifact(final String clientFactoryTypeName,
			final String artifactPath) throws RepositoryException;

	/**
	 * There are two ways to load: from a ClientFactoryPropertyValue, or from the type name and
	 * factory name pair that removeClientFactory also takes.
	 */
	ClientFactory loadClientFactory(final ClientFactoryPropertyValue property)
			throws RepositoryException;

	ClientFactory loadClientFactory(final String clientFactoryTypeName,
			final String clientFactoryName) throws RepositoryException;

	void saveClientFactory(final ClientFactory clientFactoryDO)
			throws RepositoryException;

	/**
	 * Existence checks and locking identify the factory by subjectCipher and objectCipher, not by
	 * the type and factory names the other methods take.
	 */
	boolean existsClientFactory(final String subjectCipher,
			final String objectCipher) throws RepositoryException;

	boolean existsClientFactoryType(String type) throws RepositoryException;

	List<String> listClientFactoryTypes() throws RepositoryException;

	List<String> listClientFactoryNames() throws RepositoryException;

	List<String> listClientFactoriesByType(final String type)
			throws RepositoryException;

	/**
	 * lockSpec selects one of EXCLUSIVE, READ_WRITE, READ_ONLY or NONE.
	 */
	void lockClientFactory(final String subjectCipher,
			final String objectCipher, final LockType lockSpec)
			throws RepositoryException, UnsupportedCapabilityException;

	void unlockClientFactory(final String subjectCipher,
			final String objectCipher) throws RepositoryException,
			UnsupportedCapabilityException;

	void importClientFactoryArtifact(final String clientFactoryTypeName,
			final String clientFactoryName, final String artifactPath)
			throws RepositoryException;

	void exportClientFactoryArtifact(final String clientFactoryTypeName,
			final String clientFactoryName, final String artifactPath)
			throws RepositoryException;

}
