/*
 * Creates an accessor for a factory-connection component. ComponentModel.FACTORY_CONNECTION is
 * passed as the expected model only when checkComponent is true, and null otherwise. Node lookups
 * go through the owning component's moderator.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sef.accessor.FabricComponentAccessorException;
import com.alvitra.sef.moderator.ComponentModel;
import com.alvitra.sef.moderator.FabricNodeReference;

class FactoryConnectionAccessorImpl extends AbstractComponentAccessor implements AccessibleObjectComponent {
    FactoryConnectionAccessorImpl(AbstractFabricComponent owner, String nodeName, String componentType, String componentName,
                                  boolean checkComponent, SLSessionImpl slSession)
    throws FabricComponentAccessorException {
        super(owner, nodeName, componentType, componentName, checkComponent ? ComponentModel.FACTORY_CONNECTION : null, slSession, null);
    }

    void open() throws FabricComponentAccessorException {
        super.open();
    }

    /**
     * Resolves the node name through the owning component's moderator rather than through this
     * accessor's own session.
     */
    public FabricNodeReference lookupFabricNode(String nodeName) {
        return owningComponent.moderator.lookupFabricNode(nodeName);
    }

}
