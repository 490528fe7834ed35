/*
 * Supplies the semantic mapper with a class loader, SDR manager, type analyzer, macro processor
 * and semantic type cache taken from the runtime. It routes dataspace accessor creation and
 * constraint lookups to the backend it was built with, either a fabric component or a fabric
 * connection. The constructors set up the shared helpers once, and neither backend field has a
 * setter here, so the backend is fixed after construction. Accessor creation checks the component
 * first, while constraint lookups check the connection first.
 */
package com.alvitra.omf.mapper.parser;

import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.lib.analyzer.TypeAnalyzerFactory;
import com.alvitra.lib.utils.MacroProcessor;
import com.alvitra.omf.mapper.SemanticMapperException;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.DomainConstraint;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.RangeConstraint;
import com.alvitra.sef.accessor.FabricComponentAccessorException;
import com.alvitra.sef.dispatcher.AbstractDataspaceComponent;
import com.alvitra.sef.dispatcher.SemanticMapperHelper;
import com.alvitra.sef.service.ServiceContext;

/**
 * Implements helper functionality to access metadata
 * model and create dataspace accessors.
 */
public class LocalSemanticMapperContext extends SemanticMapperHelper {
    /**
     * Set only by the connection constructor and null otherwise, in which case the component
     * branch or the error path is used.
     */
    private FabricConnection connection;
    private FabricComponent component;

    public LocalSemanticMapperContext(ClassLoader cl) {
        // A null loader is replaced with the runtime's system class loader chain, so callers may
        // pass null.
        super((cl != null) ? cl : RuntimeContext.getInstance().getSystemClassLoaderChain());
        doSetSdrManager(RuntimeContext.getInstance().getSDRManagerFactory().createManager());
        doSetTypeAnalyzer(TypeAnalyzerFactory.getInstance().createTypeAnalyzer());
        doSetMacroProcessor(new MacroProcessor(RuntimeContext.getInstance().getModerator()));
        doSetSemanticTypeCache(RuntimeContext.getInstance().getSemanticTypeCache());
    }

    /**
     * Chaining to this(cl) means the shared helpers are set up before the component is stored.
     */
    public LocalSemanticMapperContext(ClassLoader cl, FabricComponent component) {
        this(cl);
        this.component = component;
    }

    public LocalSemanticMapperContext(ClassLoader cl, FabricConnection connection) {
        this(cl);
        this.connection = connection;
    }

    /**
     * Returns null when the component is neither a ServiceContext nor an
     * AbstractDataspaceComponent and no connection is set. A null role selects the overload
     * without a role on whichever backend is used.
     */
    protected DataspaceAccessor doCreateDataspaceAccessor(String role, DataspaceType type, String name)
            throws FabricComponentAccessorException, FabricConnectionException {
        DataspaceAccessor accessor = null;

        if (component instanceof ServiceContext) {
            if (role != null) {
                accessor = ((ServiceContext)component).createDataspaceAccessor(role, type, name);
            } else {
                accessor = ((ServiceContext) component).createDataspaceAccessor(type, name);
            }
        } else if (component instanceof AbstractDataspaceComponent) {
            if (role != null) {
                accessor = ((AbstractDataspaceComponent)component).createDataspaceAccessor(role, type, name);
            } else {
                accessor = ((AbstractDataspaceComponent)component).createDataspaceAccessor(type, name);
            }
        } else if (connection instanceof FabricConnection) {
            if (role != null) {
                accessor = connection.createDataspaceAccessor(role, type, name);
            } else {
                accessor = connection.createDataspaceAccessor(type, name);
            }
        }

        return accessor;
    }

    public DomainConstraint getDomainConstraint(String name)
            throws FabricEventDispatcherException, FabricConnectionException, SemanticMapperException {
        // The connection is used if both fields were set, which is the reverse of the order used
        // for accessors. With neither set, the call ends in error 3013.
        if (connection != null) {
            return connection.getDomainConstraint(name);
        } else if (component != null) {
            // The inherited getDispatcher supplies the component's dispatcher, which answers the
            // lookup.
            return getDispatcher(component).getDomainConstraint(name);
        }
        throw new SemanticMapperException(3013,
            "Failed to get domain constraint, fabric component/connection is not set.");
    }

    public RangeConstraint getRangeConstraint(String name)
            throws FabricEventDispatcherException, FabricConnectionException, SemanticMapperException {
        if (connection != null) {
            return connection.getRangeConstraint(name);
        } else if (component != null) {
            return getDispatcher(component).getRangeConstraint(name);
        }
        throw new SemanticMapperException(3013,
            "Failed to get range constraint, fabric component/connection is not set.");
    }
}
