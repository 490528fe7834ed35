/*
 * Lexicon processor for web server objects: it reuses the generic server processor and only
 * supplies, as its base DSL provider, a WebServerDSLProvider built from the component's callable.
 */
package com.alvitra.ds.schema.server.web;

import com.alvitra.ds.schema.server.AbstractServerLexiconProcessor;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.slex.DSLComponent;
import com.alvitra.slex.DSLProvider;

public class WebServerLexiconProcessor extends AbstractServerLexiconProcessor<WebServerObject> {

    protected WebServerLexiconProcessor(RuntimeContext context, WebServerObject component) {
        super(context, component);
    }

    @Override
    protected DSLProvider createBaseProvider(DSLComponent<WebServerObject> component) {
        return new WebServerDSLProvider(component.getCallable());
    }

}
