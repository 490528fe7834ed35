/*
 * Defines ABORT TASKLIST on the shared execution-operation base. setAction admits the command only
 * in the RUNNING and TASK_RUNNING states. The until clause is left out, and its description and
 * time format are empty. doInvoke asks the session's Scheduler to abort the Task List named in the
 * statement and returns an empty response. The thread name and description are given to the base
 * class.
 */
package com.alvitra.runtime.mf.operation.scheduler.tasklist;

import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.sef.scheduler.TaskListState;
import com.alvitra.slex.MFSession;

/// Aborts the specified Task List while it or one of its Tasks is running.
public class AbortTaskListOperation extends AbstractExecOperation {

  public static final String  NAME = "abort tasklist";

  public AbortTaskListOperation() {
    super(NAME);
  }

  @Override
  protected void setAction() {
    // Passing RUNNING and TASK_RUNNING ties the abort to a Task List that is running itself or has
    // a Task running.
    setAction("ABORT",
               TaskListState.RUNNING,
               TaskListState.TASK_RUNNING);
  }

  /**
   * Left empty so the command has no until clause. getUntilDescription and doGetTimeFormat return
   * empty strings to match.
   */
  @Override
  protected void addUntilModifier() {
  }
  
  @Override
  protected String doGetDescription() {
    return "Tries to forcibly interrupt execution of a specified Task List.";
  }

  @Override
  protected String getUntilDescription() {
    return "";
  }

  @Override
  protected String doGetExamples() {
    return "abort tasklist Test";
  }

  @Override
  protected String doGetTimeFormat() {
    return "";
  }

  @Override
  protected String getThreadName() {
    return "FSYS:SLANG.AbortTaskList";
  }

  @Override
  protected String getThreadDescription() {
    return "Tries to directly abort a Task List.";
  }

  @Override
  protected SLResponse doInvoke(AbstractSchedulerOperation.Definition definition, 
                                MFSession         session   , 
                                long              timeout   ) throws Exception {
    getScheduler(session).abortTaskList(getTaskListName(definition.statement));
    return new SLResponse();
  }
      
}
