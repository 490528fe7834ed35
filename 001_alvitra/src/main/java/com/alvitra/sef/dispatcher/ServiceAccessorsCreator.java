/*
 * Builds, names and closes ServiceAccessor objects for one service, identified by type and name
 * and optionally by node, for the objects creator base class. createNewObject asks the owning
 * component for a new accessor, and closeObject closes one that is no longer needed.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.cli.service.ServiceAccessor;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.accessor.FabricComponentAccessorException;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.sef.pool.AbstractNodeObjectsCreator;

public class ServiceAccessorsCreator extends AbstractNodeObjectsCreator<ServiceAccessor> {

    private String serviceType;
    private String serviceName;

    public ServiceAccessorsCreator(FabricComponent serverComponent, String nodeName, String serviceType, String serviceName) {
        super(serverComponent, nodeName);
        this.serviceType = serviceType;
        this.serviceName = serviceName;
    }

    @Override
    public String getOwnerComponentName() {
        return component.getName();
    }

    @Override
    public String getObjectType() {
        return "ServiceAccessor";
    }

    @Override
    public String getComponentFullName() {
        // The full name joins node, type and service name, so creators for the same service on
        // different nodes get different names.
        return ModeratorUtils.makeComponentFullName(nodeName, serviceType, serviceName);
    }

    @Override
    public ServiceAccessor createNewObject() throws FabricComponentAccessorException {
        // A null node name selects the overload without a node; both paths require the owning
        // component to be an AbstractFabricComponent.
        return (nodeName == null ? ((AbstractFabricComponent)component).createServiceAccessor(serviceType, serviceName) :
                                   ((AbstractFabricComponent)component).createServiceAccessor(nodeName, serviceType, serviceName));
    }

    @Override
    public void closeObject(ServiceAccessor object) {
        object.close();
    }
}
