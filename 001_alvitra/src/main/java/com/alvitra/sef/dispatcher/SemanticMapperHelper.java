/*
 * Lets semantic mapper contexts reach the FabricEventDispatcher behind a connection or a
 * component; each helper returns the dispatcher only for the dispatcher package's abstract
 * implementations and null for any other implementation or a null argument.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.omf.mapper.parser.AbstractSemanticMapperContext;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.FabricEventDispatcher;

public abstract class SemanticMapperHelper extends AbstractSemanticMapperContext {
    public SemanticMapperHelper (ClassLoader classLoader) {
        super(classLoader);
    }

    /**
     * For a connection, the dispatcher is reached through the component the connection holds.
     */
    protected static FabricEventDispatcher getDispatcher(FabricConnection connection) {
        return ((connection instanceof AbstractFabricConnection)
            ? ((AbstractFabricConnection) connection).component.dispatcher
            : null);
    }

    protected static FabricEventDispatcher getDispatcher(FabricComponent connection) {
        return ((connection instanceof AbstractFabricComponent)
            ? ((AbstractFabricComponent) connection).dispatcher
            : null);
    }
}
