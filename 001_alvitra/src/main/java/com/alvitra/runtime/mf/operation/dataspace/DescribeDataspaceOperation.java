/*
 * Describe dataspace operation: it gives the shared parser and executor a DESCRIBE definition and
 * sets only the STORE flag. Describe has no CHOICE modifier, so invokeLocal sends the command with
 * at most a store suffix.
 */
package com.alvitra.runtime.mf.operation.dataspace;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.lang.DSLStatement;

public class DescribeDataspaceOperation extends AbstractCheckDescribeDataspaceOperation {

    public static class Definition extends AbstractCheckDescribeDataspaceOperation.Definition {

        public Definition(String dataspaceName) {
            super(Type.DESCRIBE.getCommand(), dataspaceName);
        }
    }

    public DescribeDataspaceOperation() {
        super(Type.DESCRIBE);
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        Definition definition = ((Definition) super.convertDslToSl(statement));
        definition.setStore(statement.getModifier("STORE").isPresent());
        return definition;
    }

    @Override
    protected Definition createDefinition(String dataspaceName) {
        return new Definition(dataspaceName);
    }
}
