/*
 * Defines the "purge jobs" command, which removes finished jobs through the session's scheduler.
 * The constructor builds the grammar: optional FROM and TO bounds parsed with
 * SCHEDULER_DATE_FORMAT, plus the at-node/at-domain modifier, along with the help text.
 * convertDslToSl wraps the parsed statement in a Definition, and doInvoke passes that Definition's
 * fromTime and toTime to the scheduler's purgeJobs. Both bounds are inherited from
 * AbstractPurgeDefinition, since Definition declares neither.
 */
package com.alvitra.runtime.mf.operation.scheduler.job;

import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.DateParameter;

public class PurgeJobsOperation extends AbstractSchedulerOperation
{
    public static final String NAME = "purge jobs";

    public PurgeJobsOperation()
    {
        // createDSLSyntax must run first, because every later line in the constructor writes to
        // the syntax object it creates.
        createDSLSyntax(NAME);
        
        syntax.setAction("PURGE JOBS");
        // The false flag marks FROM as optional, and the date is parsed with the same scheduler
        // format that getTimeFormat describes in the help text.
        syntax.addModifier(new Modifier("FROM", false).addParameter(new DateParameter("FromTime", SCHEDULER_DATE_FORMAT)).setSyntaxHintSpace());
        syntax.addModifier(new Modifier("TO", false).addParameter(new DateParameter("ToTime", SCHEDULER_DATE_FORMAT)).setSyntaxHintSpace());
        syntax.addModifier(new AtNodeOrAtDomainModifier());

        syntax.setDescription("Removes all finished jobs in the current node.");
        
        syntax.setSyntaxDescription(
            "Optional parameters:\n\n" +
            "   from      - Removes finished jobs scheduled before the specified time (including the boundary).\n" +
            "   to        - Removes finished jobs scheduled after the specified time (including the boundary).\n" +
            "   at node   - Removes all finished jobs in the specified node.\n" +
            "   at domain - Removes all finished jobs in all nodes of the sysplex.\n\n" +
            getTimeFormat());

        syntax.setExamples(
            "purge jobs\n" + 
            "purge jobs from '05-31-2013 08:31:12 PM'\n" +
            "purge jobs to '05-31-2013 08:31:13 PM'\n" +
            "purge jobs from '05-31-2013 08:31:12 PM' to '05-31-2013 08:31:13 PM'\n" +
            "purge jobs at node Node1\n" + 
            "purge jobs at domain");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
    {
        return new Definition(statement);
    }

    @Override
    protected SLResponse doInvoke(SLStatement sl, MFSession session, long timeout) throws Exception
    {
        // The cast holds because convertDslToSl in this class always returns a Definition; an
        // SLStatement of any other type would throw ClassCastException here.
        Definition def = (Definition) sl;

        getScheduler(session).purgeJobs(def.fromTime, def.toTime);

        // The response carries no rows, so success is reported only by the absence of an
        // exception.
        return new SLResponse();
    }

    /**
     * Definition only fixes the operation name to NAME; reading the statement into fromTime and
     * toTime is left to AbstractPurgeDefinition.
     */
    static class Definition extends AbstractPurgeDefinition
    {
        Definition(DSLStatement statement) throws ParsingException
        {
            super(NAME, statement);
        }
    }
}
