/*
 * Base for service operations: builds the DSL syntax through the parent class and then adds the
 * service tag so these commands are grouped with service operations.
 */
package com.alvitra.sef.service.mf.impl;

import com.alvitra.sef.service.ServiceContext;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.OperationTag;

public abstract class AbstractServiceOperation extends AbstractDSLOperation<ServiceContext> {
    /**
     * {@inheritDoc}
     */
    @Override
    protected void createDSLSyntax(String name) {
        super.createDSLSyntax(name);
        syntax.addTag(OperationTag.service);
    }
}
