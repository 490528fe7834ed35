/*
 * Handles "add global variable <Pool>.<Variable> [value '<v>']" as an administrative command.
 * convertDslToSl splits the qualified name through createDefinition and keeps the optional value.
 * invoke applies the definition to the node's global variable factory in order: it creates the
 * pool if missing, adds the variable, then sets the value only when one was given.
 */
package com.alvitra.runtime.mf.operation.glv;

import com.alvitra.runtime.mf.admin.glv.GlobalVariableFactory;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.StringParameter;

/**
 * Adds a global variable, creating its pool when the pool does not exist yet.
 */
public class AddGlobalVariableOperation extends AbstractGlvOperation {

    public static final String NAME = "add global variable";

    public AddGlobalVariableOperation() {
        super(true);
        createDSLSyntax(NAME);
        syntax.setAction("ADD GLOBAL VARIABLE").addActionParameter(createVariableNameParameter());
        syntax.addModifier((AbstractModifier) new Modifier("VALUE", false).addParameter(new StringParameter("Value")).setSyntaxHintSpace());
        syntax.setDescription("Adds a global variable to the specified pool; the pool is created if it does not exist.");
        syntax.setSyntaxDescription(
                  "Parameter VariableName must have the following format: <PoolName>.<VariableName>\n\n"
                + "Optional parameters:\n\n"
                + "   value - Initial value of the variable.");
        syntax.setExamples(
                  "add global variable SYS.Host\n"
                + "add global variable MyPool.Port value '5000'");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        // When the VALUE modifier is omitted, invoke treats the null value as "no initial value".
        return createDefinition(statement, statement.getParameter("Value").getValue());
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        Definition definition = (Definition) statement;
        GlobalVariableFactory factory = getFactory();
        // Checked first so addLiteralPool is called only for a pool that does not exist yet; the
        // pool must exist before addVariable puts the variable into it.
        if (!factory.existsLiteralPool(definition.getPoolName()))
            factory.addLiteralPool(definition.getPoolName());
        factory.addVariable(definition.getPoolName(), definition.getVariableName());
        // Without a value the variable is added but setVariable is never called, so it keeps
        // whatever value addVariable gives it.
        if (definition.getValue() != null)
            factory.setVariable(definition.getPoolName(), definition.getVariableName(), definition.getValue());
        // An empty response signals success; failures reach the caller as exceptions from the
        // factory.
        return new SLResponse();
    }
}
