package com.alvitra.sef.dispatcher;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.operation.AbstractDiagnosticOperation;
import com.alvitra.slex.lang.OperationTag;

/**
 * The AbstractSysplexOperation class. When implementing operations which operate on a fabric Sysplex, extend this
 * class instead of AbstractDiagnosticOperation<RuntimeContext>.
 */
abstract class AbstractSysplexOperation extends AbstractDiagnosticOperation<RuntimeContext> {

    AbstractSysplexOperation() {
        super(false);   //if no-arg constructor is called, the operation is not administrative
    }

    AbstractSysplexOperation(boolean isAdministrative) {
        super(isAdministrative);
    }

    /**
     * The diagnostic-only flag is passed through unchanged to the diagnostic operation base.
     */
    AbstractSysplexOperation(boolean isAdministrative, boolean isDiagnosticOnly) {
        super(isAdministrative, isDiagnosticOnly);
    }

    /**
     * This method is called when DSL syntax needs to be created and used. Subclasses which create DSL syntax MUST override
     * this method and call 'super.createDSLSyntax(method)'.
     * @param method the name of the syntax being created.
     */
    @Override
    protected void createDSLSyntax(String method) {
        // The super call must run first so that the syntax object exists before the sysplex tag is
        // added to it.
        super.createDSLSyntax(method);
        // Every subclass syntax gets the sysplex tag, which marks the operation as one that acts
        // on a fabric Sysplex.
        syntax.addTag(OperationTag.sysplex);
    }
}
