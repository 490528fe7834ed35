/*
 * Reports the scheduler's configuration parameters as rows of name and value, optionally for a
 * named node. Parsing captures the target node from the at-node modifier. doInvoke passes that
 * node to the inherited invoke rather than reading any scheduler itself. invokeLocal builds the
 * rows from the scheduler of the session it is given.
 */
package com.alvitra.runtime.mf.operation.scheduler.template;

import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.sef.scheduler.Scheduler;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

/**
 * DESCRIBE SCHEDULER PROPERTIES operation.
 */
public class DescribeSchedulerPropertiesOperation extends AbstractSchedulerOperation {

    public static final String NAME = "describe scheduler properties";

    public DescribeSchedulerPropertiesOperation() {
        createDSLSyntax(NAME);
        syntax.setAction("DESCRIBE SCHEDULER PROPERTIES");
        syntax.addModifier(new AtNodeOrAtDomainModifier(false));
        syntax.setDescription("Shows a list of the Scheduler configuration properties.");
        syntax.setSyntaxDescription(NAME + "                     - Shows the Scheduler properties in the current node.\n"
            + NAME + " at node <NodeName>  - Shows the Scheduler properties in the specified node.");
    }

    /**
     * Converts a DSL statement into an executable SL statement.
     */
    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
        // Records whatever AtNodeOrAtDomainModifier yields for this statement; per the syntax
        // description, leaving out "at node" targets the current node.
        return new Definition(AtNodeOrAtDomainModifier.getValue(dslStatement));
    }

    @Override
    protected SLResponse doInvoke(final SLStatement statement, MFSession session, long timeout) throws Exception {
        // Hands the parsed node name to the inherited invoke, so the statement can address the
        // node named after "at node".
        return invoke(((Definition)statement).nodeName, statement, session, timeout, false, false);
    }

    @Override
    public SLResponse invokeLocal(FabricNodeReference nodeRef, SLStatement statement, AbstractMFSession session, long timeout) throws Exception {
        Scheduler scheduler = getScheduler(session);
        RowSet rowSet = new RowSet(createSimpleResultDescriptor());

        // Adds one row per parameter, in the order listParameters returns them; a scheduler with
        // no parameters yields an empty row set.
        for (String key: scheduler.listParameters())
            addValues(rowSet, key, scheduler.getParameter(key));

        return new SLResponse(rowSet);
    }

    static class Definition extends AbstractSLStatement {
        /**
         * Target node as parsed; consumed only by doInvoke.
         */
        private String nodeName;

        Definition(String nodeName) {
            super(NAME);
            this.nodeName = nodeName;
        }
    }
}
