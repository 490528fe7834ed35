/*
 * Runs sysadmin-only debug actions that change the runtime exchange's token settings. The DSL
 * parser turns the "DEBUG <Action>" statement into a Definition holding the integer action, and
 * invoke switches on that number. Action 1 saves the current token destination in an instance
 * field before clearing it, and action 2 puts the saved value back, so the two actions only work
 * as a pair on the same operation instance.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.parameter.IntegerParameter;

public class DebugOperation extends AbstractExchangeOperation {

    public static final String NAME = "debug";

    /**
     * Holds the destination saved by the latest action 1. Until action 1 has run, it is still
     * null, and action 2 would pass that null on.
     */
    private FabricAddress tokenDestination;

    public DebugOperation() {
        super(true, false);

        createDSLSyntax(NAME);
        this.syntax.setAction("DEBUG").addActionParameter(new IntegerParameter("Action"));
        this.syntax.setDescription("Executes a debug action.");
    }

    @Override
    public boolean isVisible(MFSession session) {
        return isSysadminVisible(session);
    }

    @Override
    @SuppressWarnings("PMD.UnnecessaryCaseChange")
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
        // The "Action" parameter text is parsed as a decimal int, for example "3" becomes 3. Any
        // range check happens only later, in invoke.
        return new Definition(Integer.parseInt(dslStatement.getParameter("Action").getValue()));
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession context, long time) throws Exception {
        Definition def = (Definition)statement;
        switch (def.action) {
            case 1:
                // The current destination must be read before it is replaced by
                // FabricAddress.NULL, otherwise action 2 would have nothing to restore.
                tokenDestination = ((RuntimeContext) callable).exchange.getTokenDestination();
                ((RuntimeContext) callable).exchange.setTokenDestination(FabricAddress.NULL);
                break;
            case 2:
                ((RuntimeContext) callable).exchange.setTokenDestination(tokenDestination);
                break;
            case 3:
                ((RuntimeContext) callable).exchange.tokenDelay = 90000L;
                break;
            case 4:
                ((RuntimeContext) callable).exchange.tokenDelay = 10;
                break;
            // Actions 5 to 9 are accepted and return an empty response without doing anything.
            // Only values outside 1 to 9 reach the default branch.
            case 5:
                break;
            case 6:
                break;
            case 7:
                break;
            case 8:
                break;
            case 9:
                break;
            default:
                throw new Exception("Unknown action!");
        }
        return new SLResponse();
    }

    /**
     * Carries the parsed action number from convertDslToSl to invoke.
     */
    public static class Definition extends AbstractSLStatement {
        int action;
        public Definition(int action) {
            super(NAME);
            this.action = action;
        }
    }

}
