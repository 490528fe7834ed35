/*
 * Implements "remove task", which deletes either a regular Task or an Exception Task from a Task
 * List and then stores the changed list through the scheduler's updateTaskList. The parsed name is
 * first resolved to a Task object, and that object's runtime type decides which removal method of
 * TaskList is called.
 */
package com.alvitra.runtime.mf.operation.scheduler.tasklist;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.scheduler.ExceptionTask;
import com.alvitra.sef.scheduler.Scheduler;
import com.alvitra.sef.scheduler.Task;
import com.alvitra.sef.scheduler.TaskList;
import com.alvitra.sef.scheduler.TaskListState;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

public class RemoveTaskOperation extends AbstractTaskListOperation
{
    public static final String NAME = "remove task";

    public RemoveTaskOperation()
    {
        createDSLSyntax(NAME);
        // The DISABLED state passed to the name parameter matches the description's requirement
        // that the Task List be disabled.
        syntax.setAction("REMOVE TASK").addActionParameter(new FullTaskNameParameterWithException(TaskListState.DISABLED));

        syntax.setDescription(
            "Removes a specified Task from a specified Task List." + "\n"
            + "The Task List must be in a disabled state."
            + "\n\n"
            + "If a Rule Set is attached to the Task, this Rule Set will be removed." + "\n"
            + "If there is a State Transition between the Task and another Task, this State Transition will be removed." + "\n"
            + "If the Task is specified as an Exec Task in any Rule, this Rule will be removed."
            + "\n\n"
            + "If the Task name is 'Exception', it removes an Exception Task associated with the whole Task List.\n"
            + "If the Task name ends with '.Exception', it removes an Exception Task associated with the Task.");

        syntax.setExamples(
            "remove task TestList.Task1"
            + "\nremove task TestList.Exception"
            + "\nremove task TestList.Task1.Exception");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement operation) throws ParsingException
    {
        return new Definition(NAME, operation);
    }

    @Override
    protected SLResponse doInvoke(SLStatement sl, MFSession session, long connectionId) throws Exception
    {
        Definition operation = (Definition) sl;
        Scheduler scheduler = getScheduler(session);

        TaskList taskList = lookupTaskList(scheduler, operation);

        Task task = lookupTask(taskList, operation);
        // An ExceptionTask attached to the whole list is removed with the no-argument call, and
        // one attached to a single task is removed by the found task's getName(). Any other Task
        // goes through removeTask, which by the description also drops its Rule Set, its state
        // transitions and any Rules that name it as an Exec Task.
        if (task instanceof ExceptionTask)
        {
            if (((ExceptionTask) task).isForTaskList())
                taskList.removeExceptionTask();
            else
                taskList.removeExceptionTask(task.getName());
        }
        else
            taskList.removeTask(task.getName());

        // Every branch reaches this single update, so the changed list is handed back whichever
        // kind of task was removed.
        scheduler.updateTaskList(taskList);
        return new SLResponse();
    }
}
