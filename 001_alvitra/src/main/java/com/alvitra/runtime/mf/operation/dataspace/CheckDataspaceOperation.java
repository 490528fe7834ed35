/*
 * Check dataspace operation: it reuses the shared syntax and execution. After parsing, it records
 * the CHOICE mode and the STORE flag, then moves a force word from the dataspace name into the
 * consistency mode.
 */
package com.alvitra.runtime.mf.operation.dataspace;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.lang.DSLStatement;

public class CheckDataspaceOperation extends AbstractCheckDescribeDataspaceOperation {

    public static class Definition extends AbstractCheckDescribeDataspaceOperation.Definition {


        private String mode;

        public Definition(String dataspaceName) {
            super(Type.CHECK.getCommand(), dataspaceName);
        }

        public void setMode(String mode) {
            this.mode = mode;
        }

        public String getMode() {
            return mode;
        }
    }

    public CheckDataspaceOperation() {
        super(Type.CHECK);
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        Definition definition = ((Definition) super.convertDslToSl(statement));
        definition.setMode(statement.getModifier("CHOICE").getToken());
        definition.setStore(statement.getModifier("STORE").isPresent());
        // With STORE, force is parsed as the dataspace name. So "check dataspace store consistency
        // force" becomes mode consistency force with an empty name, which invokeLocal replaces
        // with its default.
        if ((definition.isStore()) && definition.mode.equalsIgnoreCase("consistency") && definition.dataspaceName.equalsIgnoreCase("force")) {
            definition.mode = "consistency force";
            definition.dataspaceName = "";
        } else if ((!definition.isStore()) && definition.mode.equalsIgnoreCase("consistency") && definition.dataspaceName.toLowerCase().startsWith("force ")) {
            definition.mode = "consistency force";
            definition.dataspaceName = definition.dataspaceName.substring("force ".length());
        }
        return definition;
    }

    @Override
    protected Definition createDefinition(String dataspaceName) {
        return new Definition(dataspaceName);
    }
}
