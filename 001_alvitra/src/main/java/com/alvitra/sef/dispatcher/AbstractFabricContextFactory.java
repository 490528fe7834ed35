/*
 * Holds the single FabricContext shared statically by every factory subclass and reports which
 * runtime mode is active. checkContext throws unless runtime or client state is active.
 * checkBoundRepository throws unless the context is a RuntimeContext with a bound repository.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.cli.ClientState;
import com.alvitra.repository.types.AbstractSemanticFactory;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.RuntimeState;
import com.alvitra.sef.mf.admin.FabricContext;
import com.alvitra.sef.mf.admin.FabricContextType;

public abstract class AbstractFabricContextFactory extends AbstractSemanticFactory
{
    protected static FabricContext context;


    protected static void checkContext ()
    {
        if (!RuntimeState.isActive() && !ClientState.isActive()) 
            throw new RuntimeException ("No valid Fabric Context detected.");
    }
    
    public static FabricContextType getContextType ()
    {
        // Client state is checked first, so if both are active the type reported is CLIENT.
        if (ClientState.isActive()) return FabricContextType.CLIENT;
        else if (RuntimeState.isActive()) return FabricContextType.RUNTIME;
        else return FabricContextType.UNDEFINED;
    }

    public static boolean hasContext ()
    {
        return context != null;
    }
    /**
     * Package-private; because the field is static, replacing it affects every factory at once.
     */
    static void setContext (FabricContext context)
    {
        AbstractFabricContextFactory.context = context;
    }
    public static FabricContext getContext ()
    {
        return context;
    }
    

    protected static void checkBoundRepository (FabricContext context)
    {
        if (!(context instanceof RuntimeContext) || !((RuntimeContext)context).isRepositoryBound())
            throw new RuntimeException ("No suitable persistence mechanism available.");
    }
}
