/*
 * Package-private base for converter commands; the one behavior it adds is tagging each command's
 * syntax as a converter operation.
 */
package com.alvitra.runtime.mf.operation.converter;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.dispatcher.AbstractOperation;
import com.alvitra.slex.lang.OperationTag;

abstract class AbstractConverterOperation extends AbstractOperation<RuntimeContext> {

    @Override
    protected void createDSLSyntax(String statement) {
        super.createDSLSyntax(statement);
        this.syntax.addTag(OperationTag.converter);
    }

}
