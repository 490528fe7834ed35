/*
 * Defines the "disable tasklist" command. The constructor declares the DISABLE action on a task
 * list name, an optional FORCE keyword and help text. convertDslToSl wraps the statement in the
 * generic scheduler Definition, and doInvoke passes the list name and whether FORCE was given to
 * the session's scheduler.
 */
package com.alvitra.runtime.mf.operation.scheduler.tasklist;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.sef.scheduler.TaskListState;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.Modifier;

/**
 * The operation to disable a task list.
 */
public class DisableTaskListOperation extends AbstractTaskListOperation
{
    public static final String NAME = "disable tasklist";

    public DisableTaskListOperation()
    {
        createDSLSyntax(NAME);
        // Registered with TaskListState.ENABLED, whereas enable tasklist and drop tasklist in this
        // package register DISABLED.
        setAction("DISABLE", TaskListState.ENABLED);
        // FORCE is optional and takes no parameter; doInvoke tests only whether it is present.
        syntax.addModifier(new Modifier("FORCE", false).setSyntaxHintSpace());
        
        syntax.setDescription(
            "Disables the specified Task List if it's not running.\n" +
            "Disabled Task List can be modified, but cannot be executed (directly or by Job)."
        );
        syntax.setSyntaxDescription(
            "Optional parameters:\n\n" +
            "   force - Disables the Task List even if it's running.\n" + 
            "           This option is intended for extreme" +
                    " situations only and should not be used on a regular basis."
        );
        syntax.setExamples(
            "disable tasklist Test\n" +
            "disable tasklist Test force"
        );
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException
    {
        return new AbstractSchedulerOperation.Definition(NAME, dslStatement);
    }

    @Override
    protected SLResponse doInvoke(SLStatement slStatement, MFSession session, long timeout) throws Exception
    {
        AbstractSchedulerOperation.Definition def = (AbstractSchedulerOperation.Definition)slStatement;
        // existsModifier turns FORCE into a boolean, so a plain disable passes false. The command
        // produces no rows, so an empty SLResponse is returned.
        getScheduler(session).disableTaskList(getTaskListName(def), def.statement.existsModifier("FORCE"));
        return new SLResponse();
    }
}
