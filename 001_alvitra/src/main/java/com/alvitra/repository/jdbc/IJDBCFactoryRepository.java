/*
 * Declares the storage contract for JDBC factories, shaped like the client factory repository.
 * Factory types are registered or removed, and named factories are saved, loaded, removed and
 * listed per type. Artifacts can be imported and exported, and there are existence checks and
 * locking. Every method reports failure through RepositoryException, and the lock and unlock
 * methods also declare UnsupportedCapabilityException.
 */
package com.alvitra.repository.jdbc;

import com.alvitra.repository.RepositoryException;
import com.alvitra.repository.UnsupportedCapabilityException;
import com.alvitra.repository.enums.LockType;
import com.alvitra.service.osf.config.JDBCFactoryPropertyValue;
import com.alvitra.service.osf.jdbc.JDBCFactory;

import java.util.List;

public interface IJDBCFactoryRepository {

	// JDBC Factories repository startup/shutdown
	void initJDBCFactoryRepository() throws RepositoryException;

	void clearJDBCFactoryRepository() throws RepositoryException;

	// JDBC Factory Types
	void addJDBCFactoryType(final JDBCFactory jdbcFactoryType)
			throws RepositoryException;

	void removeJDBCFactoryType(final String jdbcFactoryTypeName)
			throws RepositoryException;

	// JDBC Factories
	void removeJDBCFactory(final String jdbcFactoryTypeName,
			final String jdbcFactoryName) throws RepositoryException;

	/**
	 * Artifact lookup takes the type name and a path, with no factory name, and returns a String.
	 */
	String getJDBCFactoryArtifact(final String jdbcFactoryTypeName,
			final String artifactPath) throws RepositoryException;

	/**
	 * Loads either from a JDBCFactoryPropertyValue or from a type name and factory name pair.
	 */
	JDBCFactory loadJDBCFactory(final JDBCFactoryPropertyValue property)
			throws RepositoryException;

	JDBCFactory loadJDBCFactory(final String jdbcFactoryTypeName,
			final String jdbcFactoryName) throws RepositoryException;

	void saveJDBCFactory(final JDBCFactory jdbcFactoryDO)
			throws RepositoryException;

	/**
	 * Existence and lock calls identify the factory by subjectCipher and objectCipher, not by its
	 * type and factory name.
	 */
	boolean existsJDBCFactory(final String subjectCipher,
			final String objectCipher) throws RepositoryException;

	boolean existsJDBCFactoryType(String type) throws RepositoryException;

	List<String> listJDBCFactoryTypes() throws RepositoryException;

	List<String> listJDBCFactoryNames() throws RepositoryException;

	List<String> listJDBCFactoriesByType(final String type)
			throws RepositoryException;

	void lockJDBCFactory(final String subjectCipher,
			final String objectCipher, final LockType lockSpec)
			throws RepositoryException, UnsupportedCapabilityException;

	void unlockJDBCFactory(final String subjectCipher,
			final String objectCipher) throws RepositoryException,
			UnsupportedCapabilityException;

	void importJDBCFactoryArtifact(final String jdbcFactoryTypeName,
			final String jdbcFactoryName, final String artifactPath)
			throws RepositoryException;

	void exportJDBCFactoryArtifact(final String jdbcFactoryTypeName,
			final String jdbcFactoryName, final String artifactPath)
			throws RepositoryException;

}
