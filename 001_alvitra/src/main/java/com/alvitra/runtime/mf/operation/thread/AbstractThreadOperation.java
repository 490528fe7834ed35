/*
 * Base for thread-management operations: it fixes the second superclass flag to true, lets
 * subclasses choose the first flag (false by default), and adds the thread tag to every syntax it
 * builds.
 */
package com.alvitra.runtime.mf.operation.thread;

import com.alvitra.sdo.operation.SLCallable;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.OperationTag;

abstract class AbstractThreadOperation<T extends SLCallable> extends AbstractDSLOperation<T> {

    AbstractThreadOperation() {
        super(false, true);
    }

    AbstractThreadOperation(boolean isAdministrative) {
        super(isAdministrative, true);
    }

    @Override
    protected void createDSLSyntax(final String name) {
        super.createDSLSyntax(name);
        syntax.addTag(OperationTag.thread);
    }
}
