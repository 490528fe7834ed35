/*
 * Handles "list global variables [in pool <PoolName>]". convertDslToSl stores only the pool name
 * in the Definition. invoke lists either that single pool or every pool, sorts the pools and,
 * within each pool, the variable names. It emits one Pool/Name/Value row per variable, so rows
 * come out grouped by pool in sorted order.
 */
package com.alvitra.runtime.mf.operation.glv;

import com.alvitra.runtime.mf.admin.glv.GlobalVariableFactory;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the global variables of all pools, or of one pool, with their values.
 */
public class ListGlobalVariablesOperation extends AbstractGlvOperation {

    public static final String NAME = "list global variables";

    public ListGlobalVariablesOperation() {
        super(false);
        createDSLSyntax(NAME);
        syntax.setAction("LIST GLOBAL VARIABLES");
        // IdentifierParameter takes a bare pool name, not the <PoolName>.<VariableName> form the
        // other global variable commands use.
        syntax.addModifier((AbstractModifier) new Modifier("IN POOL", false).addParameter(new IdentifierParameter("PoolName")).setSyntaxHintSpace());
        syntax.setDescription("Returns a list of global variables and their values.");
        syntax.setSyntaxDescription(
                  "Optional parameters:\n\n"
                + "   in pool - Lists only the variables of the specified pool.");
        syntax.setExamples(
                  "list global variables\n"
                + "list global variables in pool SYS");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        // The definition carries the pool alone; a null pool lists every pool.
        return new Definition(NAME, statement.getParameter("PoolName").getValue(), null, null);
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        Definition definition = (Definition) statement;
        GlobalVariableFactory factory = getFactory();
        // A named pool is passed on to the factory without an existence check, so an unknown pool
        // is reported by the factory's listing call.
        List<String> pools = definition.getPoolName() != null
                ? Collections.singletonList(definition.getPoolName())
                : new ArrayList<String>(factory.listLiteralPools());
        // For example, pools [SYS, MyPool] become [MyPool, SYS], because 'M' sorts before 'S'.
        Collections.sort(pools);

        RowMetaData descriptor = new RowMetaData();
        addColumn(descriptor, "Pool");
        addColumn(descriptor, "Name");
        addColumn(descriptor, "Value");
        RowSet result = new RowSet(descriptor);
        for (String pool : pools) {
            // Copied before sorting for the same reason as the pool list: the factory's own
            // collection stays untouched.
            List<String> variables = new ArrayList<String>(factory.listLiteralPoolVariables(pool));
            Collections.sort(variables);
            for (String variable : variables)
                result.addToRowSet(new Object[] { pool, variable, skipNull(factory.getVariable(pool, variable)) });
        }
        return new SLResponse(result);
    }
}
