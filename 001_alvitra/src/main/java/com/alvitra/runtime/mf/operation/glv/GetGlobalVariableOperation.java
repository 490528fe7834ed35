/*
 * Handles "get global variable <Pool>.<Variable>", a read-only command whose definition carries no
 * value. invoke asks the node's global variable factory for the variable and returns a row set
 * with a single Value column and a single row.
 */
package com.alvitra.runtime.mf.operation.glv;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

/**
 * Returns the value of a global variable.
 */
public class GetGlobalVariableOperation extends AbstractGlvOperation {

    public static final String NAME = "get global variable";

    public GetGlobalVariableOperation() {
        // False makes it non-administrative, so it is also visible in diagnostic sessions.
        super(false);
        createDSLSyntax(NAME);
        syntax.setAction("GET GLOBAL VARIABLE").addActionParameter(createVariableNameParameter());
        syntax.setDescription("Returns the value of the specified global variable.");
        syntax.setSyntaxDescription("Parameter VariableName must have the following format: <PoolName>.<VariableName>");
        syntax.setExamples("get global variable SYS.Host");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        // Reading needs no value, so null is stored.
        return createDefinition(statement, null);
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        Definition definition = (Definition) statement;
        // The descriptor is built on each call with one column, matching the one-element row added
        // below.
        RowMetaData descriptor = new RowMetaData();
        addColumn(descriptor, "Value");
        RowSet result = new RowSet(descriptor);
        // An unknown pool or variable is reported by the factory as an unresolved variable.
        result.addToRowSet(new Object[] { skipNull(getFactory().getVariable(definition.getPoolName(), definition.getVariableName())) });
        return new SLResponse(result);
    }
}
