/*
 * Base for fabric group operations: builds the standard DSL syntax through the parent, then adds
 * the group tag to it.
 */
package com.alvitra.runtime.mf.operation.group;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.dispatcher.AbstractOperation;
import com.alvitra.slex.lang.OperationTag;

public abstract class AbstractGroupOperation extends AbstractOperation<RuntimeContext> {

    @Override
    protected void createDSLSyntax(String name) {
        super.createDSLSyntax(name);
        syntax.addTag(OperationTag.group);
    }
}
