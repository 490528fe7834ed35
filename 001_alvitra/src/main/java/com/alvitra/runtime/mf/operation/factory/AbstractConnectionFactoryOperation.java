/*
 * Adds the connection_factory tag to the syntax after the base class has built it, so every
 * subclass carries the tag.
 */
package com.alvitra.runtime.mf.operation.factory;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.dispatcher.AbstractOperation;
import com.alvitra.slex.lang.OperationTag;

abstract class AbstractConnectionFactoryOperation extends AbstractOperation<RuntimeContext>
{
    @Override
    protected void createDSLSyntax(String name)
    {
        super.createDSLSyntax(name);
        this.syntax.addTag(OperationTag.connection_factory);
    }
}
