package com.alvitra.cli.http;

import com.alvitra.sef.dispatcher.ClientFabricClassLoader;
import com.alvitra.sef.mf.admin.FabricContext;

import java.util.Map;

/**
 * Client class loader using HTTP to retrieve jars
 * 
 */
public class HTTPClassLoader extends ClientFabricClassLoader {

    /**
     * The name of the protocol used in jar files
     */
    public static final String PROTOCOL_NAME = "httpmemjar";

    /**
     * Uses the current thread's context class loader as parent.
     */
    HTTPClassLoader() throws Exception {
        // The parent is the context loader of whichever thread constructs this, not the loader of
        // this class.
        this(Thread.currentThread().getContextClassLoader());
    }

    /**
     * Creates the loader without a fabric context.
     */
    HTTPClassLoader(ClassLoader parentClassLoader) throws Exception {
        this(parentClassLoader, null);
    }

    HTTPClassLoader(ClassLoader parentClassLoader, FabricContext fctx) throws Exception {
        // Fixed loader name plus the jar protocol name are passed up; fctx may be null when built
        // through the shorter constructors.
        super("SYS$HTTPClientClassLoader", parentClassLoader, PROTOCOL_NAME, fctx);
    }

    @Override
    protected Map<String, Long> getArchiveTimestamps()
    {
        return super.getArchiveTimestamps();
    }

}
