/*
 * Handles "remove global variable <Pool>.<Variable>", an administrative command. invoke first asks
 * the factory whether the variable exists and, if it does not, returns a failed response with a
 * message. Otherwise it removes the variable and returns an empty response.
 */
package com.alvitra.runtime.mf.operation.glv;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

/**
 * Removes a global variable from its pool; the pool itself stays.
 */
public class RemoveGlobalVariableOperation extends AbstractGlvOperation {

    public static final String NAME = "remove global variable";

    public RemoveGlobalVariableOperation() {
        super(true);
        createDSLSyntax(NAME);
        syntax.setAction("REMOVE GLOBAL VARIABLE").addActionParameter(createVariableNameParameter());
        syntax.setDescription("Removes the specified global variable.");
        syntax.setSyntaxDescription("Parameter VariableName must have the following format: <PoolName>.<VariableName>");
        syntax.setExamples("remove global variable MyPool.Port");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        // Removal needs no value, so null is stored.
        return createDefinition(statement, null);
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        Definition definition = (Definition) statement;
        // An unknown pool is reported by the factory; an unknown variable is reported here.
        if (!getFactory().existsVariable(definition.getPoolName(), definition.getVariableName()))
            return new SLResponse("Variable not found.", false);
        // Reached only after existsVariable has returned true for the same pool and variable.
        getFactory().removeVariable(definition.getPoolName(), definition.getVariableName());
        return new SLResponse();
    }
}
