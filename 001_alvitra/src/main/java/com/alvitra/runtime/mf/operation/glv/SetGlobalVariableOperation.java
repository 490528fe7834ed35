/*
 * Handles "set global variable <Pool>.<Variable> value '<v>'". convertDslToSl splits the qualified
 * name through createDefinition and carries the value. invoke hands the pool, variable and value
 * to the factory's setVariable in a single call. Unlike add, it creates neither the pool nor the
 * variable.
 */
package com.alvitra.runtime.mf.operation.glv;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.StringParameter;

/**
 * Sets the value of a global variable of an existing pool.
 */
public class SetGlobalVariableOperation extends AbstractGlvOperation {

    public static final String NAME = "set global variable";

    public SetGlobalVariableOperation() {
        super(true);
        createDSLSyntax(NAME);
        syntax.setAction("SET GLOBAL VARIABLE").addActionParameter(createVariableNameParameter());
        // VALUE is declared with the one-argument Modifier constructor, whereas add passes false
        // for its optional VALUE modifier.
        syntax.addModifier((AbstractModifier) new Modifier("VALUE").addParameter(new StringParameter("Value")).setSyntaxHintSpace());
        syntax.setDescription("Sets the value of the specified global variable.");
        syntax.setSyntaxDescription("Parameter VariableName must have the following format: <PoolName>.<VariableName>");
        syntax.setExamples("set global variable SYS.Host value 'localhost'");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        return createDefinition(statement, statement.getParameter("Value").getValue());
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        Definition definition = (Definition) statement;
        // No existence check is made here, unlike remove; a missing pool or variable is left to
        // setVariable to report.
        getFactory().setVariable(definition.getPoolName(), definition.getVariableName(), definition.getValue());
        return new SLResponse();
    }
}
