/*
 * Configuration record for a discovery module: it passes its construction data to
 * ModuleConfiguration, narrows the module it returns to DiscoveryModule and lists the discovery
 * parameters in a fixed order ahead of any others.
 */
package com.alvitra.sef.discovery;

import com.alvitra.sef.mf.admin.module.ModuleConfiguration;
import com.alvitra.sef.mf.admin.module.ModuleException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DiscoveryModuleConfiguration extends ModuleConfiguration {

    DiscoveryModuleConfiguration(String name, String description, String moduleClass, Map<String, String> parameters) {
        super(name, description, moduleClass, parameters);
    }

    /**
     * The cast throws ClassCastException if the stored module does not implement DiscoveryModule.
     */
    @Override
    protected DiscoveryModule getModule() {
        return (DiscoveryModule) super.getModule();
    }

    @Override
    protected void doSetParameter(String name, String value) throws ModuleException {
        super.doSetParameter(name, value);
    }

    /**
     * Moves the four known discovery parameters, when present, to the front in the order
     * directory, multicast enabled, address, waiting time; the rest follow in their original
     * order, so [x, multicastAddress, fabricDirectory] becomes [fabricDirectory, multicastAddress,
     * x].
     */
    @Override
    public List<String> listParameters() {
        List<String> parameters = super.listParameters();
        List<String> result = new ArrayList<>();
        if (parameters.remove(DiscoveryModuleParameters.FABRIC_DIRECTORY_PARAMETER)) {
            result.add(DiscoveryModuleParameters.FABRIC_DIRECTORY_PARAMETER);
        }
        if (parameters.remove(DiscoveryModuleParameters.MULTICAST_ENABLED_PARAMETER)) {
            result.add(DiscoveryModuleParameters.MULTICAST_ENABLED_PARAMETER);
        }
        if (parameters.remove(DiscoveryModuleParameters.MULTICAST_ADDRESS_PARAMETER)) {
            result.add(DiscoveryModuleParameters.MULTICAST_ADDRESS_PARAMETER);
        }
        if (parameters.remove(DiscoveryModuleParameters.MULTICAST_WAITING_TIME_PARAMETER)) {
            result.add(DiscoveryModuleParameters.MULTICAST_WAITING_TIME_PARAMETER);
        }
        result.addAll(parameters);
        return result;
    }

}
