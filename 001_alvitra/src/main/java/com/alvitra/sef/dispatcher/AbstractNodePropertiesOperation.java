/*
 * Base for operations on a runtime context that add the moderator and sysplex tags to their DSL
 * syntax and read or change the I/O timeout of the context's TF cache.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.slex.lang.OperationTag;

public abstract class AbstractNodePropertiesOperation extends
            AbstractOperation<RuntimeContext> {

    protected AbstractNodePropertiesOperation(boolean administrative, boolean diagnostic) {
        super(administrative, diagnostic);
    }

    @Override
    protected void createDSLSyntax(String name) {
        super.createDSLSyntax(name);
        syntax.addTag(OperationTag.moderator);
        syntax.addTag(OperationTag.sysplex);
    }

    protected long getCacheIoTimeout() {
         return callable.getTFCache().getIoTimeout();
    }

    /**
     * The timeout is passed through in milliseconds, and any exception from the cache goes back to
     * the caller.
     */
    protected void setCacheIOTimeout(long ioTimeoutInMillis) throws Exception {
        callable.getTFCache().setIoTimeout(ioTimeoutInMillis);
    }
}
