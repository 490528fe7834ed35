/*
 * Defines ABORT TASK on the shared execution-operation base. The action comes from
 * setCompleteTaskAction, and the example addresses the Task as TestList.Task1. No until clause is
 * offered, so its description and time format are empty. doInvoke passes the Task List name and
 * Task name from the statement to the Scheduler's abortTask and returns an empty response.
 */
package com.alvitra.runtime.mf.operation.scheduler.tasklist;

import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.slex.MFSession;

/// Aborts the specified Task of a Task List.
public class AbortTaskOperation extends AbstractExecOperation {

  public static final String  NAME = "abort task";

  public AbortTaskOperation() {
    super(NAME);
  }

  @Override
  protected void setAction() {
    setCompleteTaskAction("ABORT");
  }

  /**
   * Left empty so the command takes no until clause, which matches the empty getUntilDescription
   * and doGetTimeFormat.
   */
  @Override
  protected void addUntilModifier() {
  }

  @Override
  protected String doGetDescription() {
    return "Tries to forcibly interrupt execution of a specified Task.";
  }

  @Override
  protected String getUntilDescription() {
    return "";
  }

  @Override
  protected String doGetExamples() {
    return "abort task TestList.Task1";
  }

  @Override
  protected String doGetTimeFormat() {
    return "";
  }

  @Override
  protected String getThreadName() {
    return "FSYS:SLANG.AbortTask";
  }

  @Override
  protected String getThreadDescription() {
    return "Tries to directly abort a Task.";
  }

  @Override
  protected SLResponse doInvoke(AbstractSchedulerOperation.Definition definition, 
                                MFSession         session    , 
                                long              timeout    ) throws Exception {
    // Both names are read from the same parsed statement, and the Task List name comes first in
    // the call.
    getScheduler(session).abortTask(getTaskListName(definition.statement),
                                    getTaskName(definition.statement));
    return new SLResponse();
  }
      
}
