package com.alvitra.sdo;

import com.alvitra.omf.serializer.AliasManager;
import com.alvitra.sdo.sdrpath.ReferencePathManager;
import com.alvitra.sef.mf.admin.FabricContext;

/**
 * Datagram annotations manager. It is designed to manage annotations
of specific datagram classes.
 */
public class AnnotationManager extends ReferencePathManager {

    /**
     * Constructor.
     * @param fabricContext Runtime context.
     * @param aliasManager Alias manager.
     */
    public AnnotationManager(FabricContext fabricContext, AliasManager aliasManager) {
        // Path and alias handling come from ReferencePathManager; this class adds only the
        // annotation entry point.
        super(fabricContext, aliasManager);
    }

    /**
     * Datagram annotation main method.
     * @param eventDatagram Event datagram to annotate.
     * @return Annotated event.
     */
    public EventDatagram annotate(EventDatagram eventDatagram) throws SDOException{
        // Apply object specific annotations.
        if(eventDatagram instanceof IAbstractDataEvent) {
            ((IAbstractDataEvent) eventDatagram).annotate();
        }

        // The same instance is returned whether or not it was annotated; datagrams that are not
        // IAbstractDataEvent pass through unchanged.
        return eventDatagram;
    }

	
}
