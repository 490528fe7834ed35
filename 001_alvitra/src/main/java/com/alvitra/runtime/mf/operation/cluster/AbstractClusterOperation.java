/*
 * Base for cluster operations: it tags each operation's syntax as a cluster command and offers a
 * guard that subclasses call before reading moderator data, failing with a FabricException when
 * the sysplex is not clustered.
 */
package com.alvitra.runtime.mf.operation.cluster;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.dispatcher.AbstractOperation;
import com.alvitra.slex.lang.OperationTag;

public abstract class AbstractClusterOperation extends AbstractOperation<RuntimeContext> {
    protected AbstractClusterOperation() {
        super(false, true);
    }

    @Override
    protected void createDSLSyntax(String statement) {
        super.createDSLSyntax(statement);
        this.syntax.addTag(OperationTag.cluster);
    }

    protected void checkIsClustered() throws Exception {
        if (!callable.isClustered()) {
            throw new FabricException("Sysplex is not clustered.");
        }
    }

}
