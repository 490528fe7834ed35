package com.alvitra.ds;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.mf.admin.FabricContext;

/**
 * Holds the runtime context that the dataspace stores of this process work in. Inside a node it
 * is the node's context; a stand-alone JDBC driver sets the context it creates.
 */
public final class DataspaceStoreManager {

    private static volatile RuntimeContext runtimeContext;

    private DataspaceStoreManager() {}

    /**
     * Returns the context that was set, or else the runtime context of the process, which is
     * kept for the later calls.
     */
    public static RuntimeContext getRuntimeContext() {

        RuntimeContext context = runtimeContext;

        if (context == null) {
            context        = RuntimeContext.getInstance();
            runtimeContext = context;
        }

        return context;
    }

    /**
     * Returns the same context as {@link #getRuntimeContext()}, seen as a fabric context.
     */
    public static FabricContext getContext() {
        return getRuntimeContext();
    }

    /**
     * Sets the context to use; null makes the next call fall back to the runtime context of the
     * process.
     */
    public static void setRuntimeContext(RuntimeContext context) {
        runtimeContext = context;
    }
}
