/*
 * Declares the storage contract for service configurations, each addressed by a service type and a
 * service name. Types are registered from a ServiceConfigurationObject. Configurations are loaded
 * and saved as ServiceConfigurationObject, or read raw as a String artifact, and can be checked,
 * listed, locked, imported and exported. Every method reports failure through RepositoryException.
 */
package com.alvitra.repository.service;

import com.alvitra.repository.RepositoryException;
import com.alvitra.repository.UnsupportedCapabilityException;
import com.alvitra.repository.enums.LockType;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;

import java.util.List;

public interface IServiceRepository {
    void initServiceRepository() throws RepositoryException;
    void clearServiceRepository() throws RepositoryException;

    void addServiceType(ServiceConfigurationObject type) throws RepositoryException;
    void removeServiceType(final String type) throws RepositoryException;

    void removeService(final String type, final String name) throws RepositoryException;

    /**
     * Returns the stored configuration as a String artifact, whereas loadServiceConfiguration
     * returns the parsed object for the same type and name.
     */
    String getServiceConfigurationArtifact(final String type, final String name) throws RepositoryException;
    ServiceConfigurationObject loadServiceConfiguration(final String type, final String name) throws RepositoryException;
    void saveServiceConfiguration(final ServiceConfigurationObject serviceConfiguration) throws RepositoryException;

    boolean existsService(final String type, final String name) throws RepositoryException;
    boolean existsServiceType(final String type) throws RepositoryException;

    List<String> listServiceTypes() throws RepositoryException;
    /**
     * Takes no type argument, so it lists service names across all types, unlike
     * listServicesByType.
     */
    List<String> listServiceNames() throws RepositoryException;
    List<String> listServicesByType(final String type) throws RepositoryException;

    /**
     * Locking also declares UnsupportedCapabilityException, so callers must be ready for an
     * implementation that cannot lock or unlock.
     */
    void lockServiceConfiguration(final String type, final String name, final LockType lockType) throws RepositoryException, UnsupportedCapabilityException;
    void unlockServiceConfiguration(final String type, final String name) throws RepositoryException, UnsupportedCapabilityException;

    /**
     * Unlike the transport factory import, this import takes a replace flag together with the file
     * path.
     */
    void importServiceConfigurationArtifact(final String type, final String name, final String file, boolean replace) throws RepositoryException;
    void exportServiceConfigurationArtifact(final String type, final String name, final String file) throws RepositoryException;
}
