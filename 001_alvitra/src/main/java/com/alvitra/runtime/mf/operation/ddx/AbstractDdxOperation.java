/*
 * Base for ddx operations: adds the ddx tag to each operation's syntax, and before a run sets the
 * statement's location to this runtime's ddx path.
 */
package com.alvitra.runtime.mf.operation.ddx;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.deploy.DeployUtils;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractOperation;
import com.alvitra.slex.lang.OperationTag;

abstract class AbstractDdxOperation extends AbstractOperation<RuntimeContext> 
{
    protected void createDSLSyntax(String name) 
    {
        super.createDSLSyntax(name);

        syntax.addTag(OperationTag.ddx);
    }

    /**
     * The statement must be the shared tool definition type, or the cast throws
     * ClassCastException.
     */
    void setLocation(SLStatement statement) throws Exception 
    {
        ((com.alvitra.tools.slang.AbstractDdxOperation.AbstractDefinition)statement).setLocation(DeployUtils.getDdxLocation(callable).getAbsolutePath());
    }
}
