package com.alvitra.runtime.mf.operation.glv;

import com.alvitra.repository.globals.UnresolvedVariableException;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.glv.GlobalVariableFactory;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sef.dispatcher.AbstractOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.completion.CompletionAdviser;
import com.alvitra.slex.lang.parameter.ExpressionParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the global variable commands. A variable is named "<PoolName>.<VariableName>", as in
 * macros and in the sys functions of event triggers. Changes go through the node's global
 * variable factory, which synchronizes them with the other nodes of the sysplex.
 */
abstract class AbstractGlvOperation extends AbstractOperation<RuntimeContext> {

    static final String VARIABLE_NAME = "VariableName";

    /**
     * The variable named in the statement, with the value of add and set.
     */
    public static class Definition extends AbstractSLStatement {
        private final String poolName;
        private final String variableName;
        private final String value;

        public Definition(String name, String poolName, String variableName, String value) {
            super(name);
            this.poolName = poolName;
            this.variableName = variableName;
            this.value = value;
        }

        public String getPoolName() {
            return poolName;
        }

        public String getVariableName() {
            return variableName;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Offers the qualified names of all known variables.
     */
    static class VariableNameCompletionAdviser implements CompletionAdviser<RuntimeContext> {
        @Override
        public List<String> getCompletions(String script, String processedScript, RuntimeContext callable, MFSession session) {
            List<String> result = new ArrayList<String>();
            GlobalVariableFactory factory = callable.getGlobalVariableFactory();
            for (String pool : factory.listLiteralPools()) {
                try {
                    for (String variable : factory.listLiteralPoolVariables(pool)) {
                        result.add(pool + "." + variable);
                    }
                } catch (UnresolvedVariableException ignored) {
                    // The pool was removed meanwhile.
                }
            }
            return result;
        }

        @Override
        public boolean isCaseSensitive() {
            return true;
        }
    }

    /**
     * Commands that change variables are administrative; the others are also visible in
     * diagnostic sessions.
     */
    AbstractGlvOperation(boolean isAdministrative) {
        super(isAdministrative, !isAdministrative);
    }

    @Override
    protected void createDSLSyntax(String name) {
        super.createDSLSyntax(name);
        syntax.addTag(OperationTag.glv);
    }

    static ExpressionParameter createVariableNameParameter() {
        return new ExpressionParameter(VARIABLE_NAME).setCompletionAdviser(new VariableNameCompletionAdviser());
    }

    /**
     * Splits "<PoolName>.<VariableName>"; exactly one dot is allowed.
     */
    Definition createDefinition(DSLStatement statement, String value) throws ParsingException {
        String qualifiedName = statement.getParameter(VARIABLE_NAME).getValue();
        String[] tokens = qualifiedName.split("\\.", -1);
        if (tokens.length != 2 || tokens[0].isEmpty() || tokens[1].isEmpty()) {
            throw new ParsingException(getSyntaxErrorMessage("Variable name '" + qualifiedName
                    + "' has invalid format. Must be <PoolName>.<VariableName>."));
        }
        return new Definition(getName(), tokens[0], tokens[1], value);
    }

    GlobalVariableFactory getFactory() {
        return callable.getGlobalVariableFactory();
    }
}
