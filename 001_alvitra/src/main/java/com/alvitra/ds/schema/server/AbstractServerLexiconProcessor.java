/*
 * Base for lexicon processors bound to one virtual server: it passes the superclass the runtime
 * context's lexicon manager and a component wrapper that exposes that server as the callable
 * target.
 */
package com.alvitra.ds.schema.server;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.slex.AbstractLexiconProcessor;
import com.alvitra.slex.DSLComponent;

public abstract class AbstractServerLexiconProcessor<T extends AbstractVirtualClientServerObject> extends AbstractLexiconProcessor<T> {

    /**
     * Constructor.
     *
     * @param runtimeContext runtime context
     * @param component virtual server
     */
    protected AbstractServerLexiconProcessor(final RuntimeContext runtimeContext, final T component) {
        // The wrapper calls getServerType on every request, so the reported type follows the
        // server's current value instead of one captured at construction.
        super(
                runtimeContext.getLexiconManager(),
                new DSLComponent<T>() {
                    @Override
                    public String getType() {
                        return component.getServerType();
                    }

                    @Override
                    public T getCallable() {
                        return component;
                    }
                }
        );
    }
}
