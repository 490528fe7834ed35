/*
 * Common base for the task trigger commands. It sets up each command's syntax with the
 * task_trigger tag and a deprecated status, and shows the commands only to sysadmin-visible
 * sessions. It also builds the action together with its trigger-name parameter, supplies a default
 * Definition that holds just the name and statement, and offers setScript to subclasses that
 * accept an RPL body.
 */
package com.alvitra.runtime.mf.operation.scheduler.trigger;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.sef.scheduler.EventTaskTrigger;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

/**
 * Base class for task trigger operations
 */
abstract class AbstractTaskTriggerOperation extends AbstractSchedulerOperation
{
    protected void createDSLSyntax(String operationName)
    {
        super.createDSLSyntax(operationName, true);
        syntax.addTag(OperationTag.task_trigger);
        syntax.setInitialVersion("3.4 Build 21");
        syntax.setStatus("Deprecated! This command is deprecated and will be removed in future releases.\n" +
                         "Do not use this to drive new process logic.");
    }

    public boolean isVisible(MFSession session)
    {
        return isSysadminVisible(session);
    }

    /**
     * Returns the name parameter so a caller can attach a completion adviser; create uses this
     * form and attaches none.
     */
    protected IdentifierParameter setAction(String action)
    {
        IdentifierParameter name = createTriggerNameParameter();
        syntax.setAction(action + " TASK TRIGGER").addActionParameter(name);
        return name;
    }

    /**
     * filterEnabled goes to TriggerNameCompletionAdviser unchanged; the subclasses pass true,
     * false or null.
     */
    protected void setAction(String action, Boolean filterEnabled)
    {
        setAction(action).setCompletionAdviser(new TriggerNameCompletionAdviser(filterEnabled));
    }

    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
    {
        return new Definition(getName(), statement);
    }

    /**
     * Without an RPL parameter the trigger's script is left untouched, which matters for alter.
     * Otherwise text x is stored as "{ x }".
     */
    protected static void setScript(EventTaskTrigger trigger, DSLStatement statement) throws Exception
    {
        if (statement.existsParameter("RPL"))
            trigger.setScript("{ " + statement.getParameter("RPL").getValue() + " }");
    }
}
