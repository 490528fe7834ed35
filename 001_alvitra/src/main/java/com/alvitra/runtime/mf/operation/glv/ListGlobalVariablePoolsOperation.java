/*
 * Handles "list global variable pools", which takes no parameters. convertDslToSl therefore yields
 * a Definition that sets only the command name. invoke copies the factory's pool names, sorts
 * them, and returns one Pool/Variables row per pool, where Variables is the size of that pool's
 * variable list.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the pools of global variables with the number of variables in each.
 */
public class ListGlobalVariablePoolsOperation extends AbstractGlvOperation {

    public static final String NAME = "list global variable pools";

    public ListGlobalVariablePoolsOperation() {
        super(false);
        createDSLSyntax(NAME);
        syntax.setAction("LIST GLOBAL VARIABLE POOLS");
        syntax.setDescription("Returns a list of the pools of global variables.");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        return new Definition(NAME, null, null, null);
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        GlobalVariableFactory factory = getFactory();
        // Copied into a new ArrayList so that sorting never reorders the collection the factory
        // returned.
        List<String> pools = new ArrayList<String>(factory.listLiteralPools());
        // Natural String order, which is case-sensitive: "SYS" sorts before "myPool" because
        // upper-case letters come first.
        Collections.sort(pools);

        RowMetaData descriptor = new RowMetaData();
        addColumn(descriptor, "Pool");
        addColumn(descriptor, "Variables");
        RowSet result = new RowSet(descriptor);
        for (String pool : pools)
            result.addToRowSet(new Object[] { pool, factory.listLiteralPoolVariables(pool).size() });
        return new SLResponse(result);
    }
}
