/*
 * Wraps a JsonGenerator and keeps the output context it had when wrapped, so code writing deep
 * inside a document can still reach that top-level context.
 */
package com.alvitra.omf.json.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonStreamContext;
import com.fasterxml.jackson.core.util.JsonGeneratorDelegate;

/**
 * Implementation of {@link JsonGeneratorDelegate} that allows to get root
 * json context of generator.
 * 
 */
public class JsonGeneratorRootWrapper extends JsonGeneratorDelegate {

    private final JsonStreamContext rootContext;

    public JsonGeneratorRootWrapper(JsonGenerator delegate) {
        super(delegate);
        rootContext = delegate.getOutputContext();
    }

    public JsonStreamContext getRootContext() {
        return rootContext;
    }
    
    @Override
    public JsonStreamContext getOutputContext() {
        // Delegates every call, so this reports the current nesting level, unlike getRootContext.
        return delegate.getOutputContext();
    }
}
