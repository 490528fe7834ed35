package com.alvitra.sef.dispatcher;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLCallable;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.pool.AccessorsPool;
import com.alvitra.sef.pool.ObjectsPool;
import com.alvitra.sef.pool.PoolObjectsCreator;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;

import java.util.Collections;
import java.util.List;

/**
 * Lists the pools of accessors and SL sessions (see the exchange property accessorPoolSize) that
 * the current component holds. In a node session it lists the pools of every component bound to
 * the node.
 */
public class ListAccessorPoolsOperation<T extends SLCallable> extends AbstractDSLOperation<T> {

    public static final String NAME = "list accessor pools";

    public ListAccessorPoolsOperation() {
        createDSLSyntax(NAME);

        syntax.setAction("LIST ACCESSOR POOLS");

        syntax.setDescription("Returns a list of pools of accessors and SL sessions used by the component (dataspace or service).\n" +
                "In the node context the pools of all components of the node are listed.");

        syntax.addTag(OperationTag.accessor);
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        return new Definition();
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        RowSet result = new RowSet(createResultDescriptor("Owner", "Object Type", "Target", "Max Size", "Size", "Available"));

        for (Object component : getComponents()) {
            AccessorsPool accessorsPool = component instanceof AbstractFabricComponent ?
                    ((AbstractFabricComponent) component).getAccessorsPool() : null;
            if (accessorsPool != null) {
                for (ObjectsPool<?> pool : accessorsPool.listPoolMaps()) {
                    PoolObjectsCreator<?> creator = pool.getPoolObjectsCreator();
                    addValues(result, creator.getOwnerComponentName(), creator.getObjectType(),
                            creator.getComponentFullName(), pool.getMaxPoolSize(), pool.getCurrentPoolSize(),
                            pool.getAvailableObjectsCount());
                }
            }
        }

        return new SLResponse(result);
    }

    private List<?> getComponents() {
        return callable instanceof RuntimeContext ?
                ((RuntimeContext) callable).getBoundComponents() : Collections.singletonList(callable);
    }

    public static class Definition extends AbstractSLStatement {
        public Definition() {
            super(NAME);
        }
    }
}
