/*
 * Defines the "complete tasklist" command, which raises a completion event for a whole task list.
 * The action, facets modifier, help text and value extraction all come from the shared doXxx
 * helpers of the parent class. doInvoke passes the node name, the task list name and the facet
 * values to the scheduler's completeTaskList.
 */
package com.alvitra.runtime.mf.operation.scheduler.tasklist;

import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sef.scheduler.TaskListState;
import com.alvitra.slex.MFSession;

import java.util.Map;

public class CompleteTaskListOperation extends AbstractCompleteOperation {

  public static final String NAME = "complete tasklist";

  public CompleteTaskListOperation() {
    super(NAME);
    syntax.setInitialVersion("3.8 Build 39");
  }

  @Override
  protected void setAction() {
    // Completion is accepted only while the list is RUNNING or TASK_RUNNING, not while it is
    // disabled.
    setAction("COMPLETE", TaskListState.RUNNING, TaskListState.TASK_RUNNING);
  }
  
  @Override
  protected void addFacetsModifier() {
    doAddFacetsModifier();
  }

  @Override
  protected String doGetDescription() {
    return "Completes a specified Task List by raising a Completion Event (<b>[event.Scheduler.Completion]</b>)\n"
        + "with the 'taskName' parameter set to null.";
  }

  @Override
  protected String getFacetsDescription() {
    return doGetFacetsDescription();
  }

  @Override
  protected String getExampleObjectName() {
    return "TestList";
  }

  @Override
  protected String getFacetsExample() {
    return doGetFacetsExample();
  }
  
  @Override
  protected Map<String, Object> getValues(Definition def) throws Exception {
    return doGetValues(def);
  }

  @Override
  protected SLResponse doInvoke(Definition def, MFSession session, long timeout, Map<String, Object> values) 
      throws Exception {
    // Unlike complete task, no task name is passed, which matches the description's null
    // 'taskName' in the raised event.
    getScheduler(session).completeTaskList(getNodeName(def), getTaskListName(def), values);
    return new SLResponse();
  }
  
}
