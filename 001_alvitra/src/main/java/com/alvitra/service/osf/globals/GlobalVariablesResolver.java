package com.alvitra.service.osf.globals;

import com.alvitra.repository.globals.UnresolvedVariableException;
import com.alvitra.service.osf.clients.ClientFactory;
import com.alvitra.service.osf.config.ConfigurationObject;
import com.alvitra.service.osf.config.ServiceConfigurationException;
import com.alvitra.service.osf.config.ServiceConfigurationProperty;
import com.alvitra.service.osf.jdbc.JDBCFactory;
import com.alvitra.service.osf.transports.TransportFactory;

import java.util.List;

/**
 * The interface for an instance which resolves global variables to actual values, provided by a GlobalVariableCollection.
 */
public interface GlobalVariablesResolver {
    /**
     * Check if the the configurationObject has one or more global variables to resolve.
     * @param sco The to-be-checked configurationObject.
     * @return True if one or more global variables exist.
     */
    public boolean hasGlobalVariableDefinitions(ConfigurationObject sco);
    /**
     * Get a list propeties that have a global variable definition in their value.
     * @param sco
     * @return The property list.
     */
    List<ServiceConfigurationProperty> getPropertiesWithVariables(final ConfigurationObject sco);
    /**
     * Return a list of all Global Variables that this ConfigurationObject defines.
     *
     * @param sco The ConfigurationObject to get the global variable definitions from.
     * @return The list of global variable names.
     */
    List<String> getVariableDefinitions(final ConfigurationObject sco);
    /**
     * Resolves all in the sco.serviceConfigurationProperties to a real value using com.alvitra.repository.globals.GlobalVariableCollectionIF.
     * The input sco is unchanged, a clone is resolved.
     *
     * @param sco The ServiceConfiguration to resolve
     * @return The resolved ServiceConfiguration.
     * @throws ResolutionException if something goes wrong while resolving.
     * @throws ServiceConfigurationException
     * @throws UnresolvedVariableException if any of the global variables required by this sco could not be resolved.
     */
    public ConfigurationObject resolveVariables(ConfigurationObject sco) throws ResolutionException, ServiceConfigurationException, UnresolvedVariableException;
    /**
     * Resolves all in the factory to a real value using com.alvitra.repository.globals.GlobalVariableCollectionIF.
     * The input factory is changed, and the resolved values are set.
     *
     * @param factory The ClientFactory to resolve.
     * @return The resolved factory.
     * @throws ResolutionException if something goes wrong while resolving.
     */
    ClientFactory resolveVariables(final ClientFactory factory) throws ResolutionException;
    /**
     * Resolves all in the factory to a real value using com.alvitra.repository.globals.GlobalVariableCollectionIF.
     * The input factory is changed, and the resolved values are set.
     *
     * @param factory The JDBCFactory to resolve.
     * @return The resolved factory.
     * @throws ResolutionException if something goes wrong while resolving.
     */
    JDBCFactory resolveVariables(final JDBCFactory factory) throws ResolutionException;
    /**
     * Resolves all in the factory to a real value using com.alvitra.repository.globals.GlobalVariableCollectionIF.
     * The input factory is changed, and the resolved values are set.
     *
     * @param factory The TransportFactory to resolve.
     * @return The resolved factory.
     * @throws ResolutionException if something goes wrong while resolving.
     */
    TransportFactory resolveVariables(final TransportFactory factory) throws ResolutionException;
}
