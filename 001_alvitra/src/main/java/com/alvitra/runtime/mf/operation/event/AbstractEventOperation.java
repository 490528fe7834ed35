/*
 * Base for runtime event operations. It forwards the administrative flag to AbstractOperation with
 * the second argument fixed to false, and it adds the event tag to every DSL syntax it creates.
 */
package com.alvitra.runtime.mf.operation.event;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.dispatcher.AbstractOperation;
import com.alvitra.slex.lang.OperationTag;

public abstract class AbstractEventOperation extends AbstractOperation<RuntimeContext> {

    protected AbstractEventOperation() {
    }

    protected AbstractEventOperation(boolean isAdministrative) {
        super(isAdministrative, false);
    }

    @Override
    protected void createDSLSyntax(String name) {
        super.createDSLSyntax(name);
        syntax.addTag(OperationTag.event);
    }

}
