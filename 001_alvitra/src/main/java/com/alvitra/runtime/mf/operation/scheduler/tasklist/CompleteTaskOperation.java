/*
 * Defines the "complete task" command, which raises a completion event for one task. It reuses the
 * parent's shared helpers for the facets modifier, the help text and the value extraction.
 * doInvoke sends the node, task list and task names, together with the facet values, to the
 * scheduler's completeTask.
 */
package com.alvitra.runtime.mf.operation.scheduler.tasklist;

import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.slex.MFSession;

import java.util.Map;

public class CompleteTaskOperation extends AbstractCompleteOperation {

  public static final String NAME = "complete task";

  public CompleteTaskOperation() {
    super(NAME);
    syntax.setInitialVersion("3.8 Build 39");
  }

  @Override
  protected void setAction() {
    // setCompleteTaskAction is used here instead of setAction with task-list states, so the action
    // takes a full List.Task target such as TestList.Task1.
    setCompleteTaskAction("COMPLETE");
  }
  
  @Override
  protected void addFacetsModifier() {
    doAddFacetsModifier();
  }

  @Override
  protected String doGetDescription() {
    return "Completes a specified Task by raising a Completion Event (<b>[event.Scheduler.Completion]</b>).";
  }

  @Override
  protected String getFacetsDescription() {
    return doGetFacetsDescription();
  }

  @Override
  protected String getExampleObjectName() {
    return "TestList.Task1";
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
    // The values map comes from getValues, which the parent class evaluates before calling this
    // method.
    getScheduler(session).completeTask(getNodeName(def), getTaskListName(def), getTaskName(def), values);
    return new SLResponse();
  }

}
