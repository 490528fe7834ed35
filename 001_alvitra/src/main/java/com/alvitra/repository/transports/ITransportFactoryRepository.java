/*
 * Declares the storage contract for transport factories, mirroring the service repository: each
 * factory is addressed by a type and a name. It covers set-up and clearing, registering types from
 * a TransportFactory, reading a raw String artifact, loading and saving, existence checks,
 * listing, locking, and file import and export. Every method throws RepositoryException.
 */
package com.alvitra.repository.transports;

import com.alvitra.repository.RepositoryException;
import com.alvitra.repository.UnsupportedCapabilityException;
import com.alvitra.repository.enums.LockType;
import com.alvitra.service.osf.config.TransportFactoryPropertyValue;
import com.alvitra.service.osf.transports.TransportFactory;

import java.util.List;

public interface ITransportFactoryRepository {
    void initTransportFactoryRepository() throws RepositoryException;
    void clearTransportFactoryRepository() throws RepositoryException;

    void addTransportFactoryType(final TransportFactory factory) throws RepositoryException;
    void removeTransportFactoryType(final String type) throws RepositoryException;

    void removeTransportFactory(final String type, final String name) throws RepositoryException;

    String getTransportFactoryArtifact(final String type, final String name) throws RepositoryException;
    /**
     * This overload locates a factory from a TransportFactoryPropertyValue rather than from an
     * explicit type and name.
     */
    TransportFactory loadTransportFactory(final TransportFactoryPropertyValue propertyValue) throws RepositoryException;
    TransportFactory loadTransportFactory(final String type, final String name) throws RepositoryException;
    void saveTransportFactory(final TransportFactory factory) throws RepositoryException;

    boolean existsTransportFactory(final String type, final String name) throws RepositoryException;
    boolean existsTransportFactoryType(final String type) throws RepositoryException;

    List<String> listTransportFactoryTypes() throws RepositoryException;
    List<String> listTransportFactoryNames() throws RepositoryException;
    List<String> listTransportFactoriesByType(final String type) throws RepositoryException;

    /**
     * Like the service repository, locking also declares UnsupportedCapabilityException for
     * implementations that cannot lock.
     */
    void lockTransportFactory(final String type, final String name, final LockType lockType) throws RepositoryException, UnsupportedCapabilityException;
    void unlockTransportFactory(final String type, final String name) throws RepositoryException, UnsupportedCapabilityException;

    /**
     * The target is named by an alias, and there is no replace flag, unlike
     * importServiceConfigurationArtifact.
     */
    void importTransportFactoryArtifact(final String type, final String alias, final String file) throws RepositoryException;
    void exportTransportFactoryArtifact(final String type, final String name, final String file) throws RepositoryException;
}
