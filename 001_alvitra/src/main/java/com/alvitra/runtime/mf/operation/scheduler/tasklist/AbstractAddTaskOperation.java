/*
 * Base for the ADD <type> TASK commands, built for a TaskType with T as the matching Task class.
 * The constructor assembles the whole syntax at once: an action with an optional task name, the
 * shared modifiers plus those a subclass adds, help text and examples. doInvoke then runs a fixed
 * sequence. It finds the target Task List, lets checkParameters reject the statement, has the
 * subclass create the Task, applies each modifier's value to that Task, and finally passes the
 * changed Task List to the Scheduler through updateTaskList.
 */
package com.alvitra.runtime.mf.operation.scheduler.tasklist;

import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.sef.scheduler.Scheduler;
import com.alvitra.sef.scheduler.SchedulerException;
import com.alvitra.sef.scheduler.Task;
import com.alvitra.sef.scheduler.TaskList;
import com.alvitra.sef.scheduler.TaskType;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.parameter.AbstractParameter;

abstract class AbstractAddTaskOperation<T extends Task>
  extends AbstractModifyTaskOperation<T> {

  /**
   * The constructor calls overridable methods such as addOtherModifiers, doGetDescription and
   * getSpecificExamples. Overrides in a subclass therefore run before that subclass's own fields
   * are initialised and must not rely on those fields.
   */
  protected AbstractAddTaskOperation(  String       operationName, 
                                       TaskType   taskType     ) {
    super(operationName,taskType);
    addAction();
    addModifiers();
    syntax.setDescription(doGetDescription());
    syntax.setSyntaxDescription("Optional parameters:\n" +
                                "\n" +
                                "   TaskName    - Task name. If not specified, it will be automatically generated.\n" +
                                "   like        - Creates a new Task based on the existing Task.\n" + 
                                getMainParametersDescription("") +
                                getSpecificParametersDescription() +
                                getMetadataDescription(""));
    syntax.setExamples(getExamplePrefix() + "\n" +
                        getExamplePrefix(false) + "\n" +
                        getExamplePrefix() + " like TestList1.Task2\n" +
                        getExamplePrefix() + " after start\n" +
                        getExamplePrefix() + " after Task2\n" +
                        getExamplePrefix() + " task window 60 seconds " +
                        "resume on (failed)\n" +
                        getExamplePrefix() + " description 'Test task.' " +
                        "properties (name1 = 'value1') tags ('tag1')\n" +
                        getExamplePrefix() + " weight 20\n" +
                        getSpecificExamples());
  }

  protected void addAction() {
    // The name is optional and TO is excluded as a name, so 'add <type> task to TestList' parses
    // with no name instead of taking 'to' as the name. The help text says a missing name is
    // generated automatically.
    syntax.setAction("ADD " + taskType + " TASK")
          .addActionParameter(createTaskNameParameter()
                                  .addExclusionValue("TO")
                                  .setRequired(false));
  }

  protected void addModifiers() {
    addToTaskListModifier();
    addLikeModifier();
    addDescriptionModifier();
    addTaskWindowModifier();
    addResumeOnModifier();
    addPropertiesModifier(false);
    addTagsModifier(false);
    addAfterTaskModifier(null);
    addWeightModifier();
    addOtherModifiers();
    addMetadataModifier();
  }

  protected abstract String doGetDescription();

  @Override
  protected String getPropertiesDescription(String prefix) {
    return getPropertiesDescriptionForCreate(prefix);
  }

  @Override
  protected String getTagsDescription(String prefix) {
    return getTagsDescriptionForCreate(prefix);
  }

  @Override
  protected String getExamplePrefix() {
    return getExamplePrefix(true);
  }

  /**
   * For example, true yields 'add <type> task Task1 to TestList' and false yields 'add <type> task
   * to TestList'. The examples use both forms.
   */
  protected String getExamplePrefix(boolean addTaskName) {
    return "add " + getTaskType() + " task" +
           (addTaskName ? " Task1" : "") +
           " to TestList";
  }

  @Override
  protected AbstractParameter createLikeParameter() {
    // The like source is a full task name split into SourceList and SourceTask and limited to this
    // operation's taskType, as in 'like TestList1.Task2'.
    return new AbstractSchedulerOperation.FullTaskNameParameter("SourceList","SourceTask",taskType);
  }

  protected abstract void addOtherModifiers();

  @Override
  protected SLResponse doInvoke(SLStatement statement, MFSession session, long timeout) throws Exception {
    AbstractSchedulerOperation.Definition definition = (AbstractSchedulerOperation.Definition)statement;
    Scheduler           scheduler        = getScheduler(session);
    TaskList            taskList         = lookupTaskList(scheduler,definition);
    // checkParameters runs before addTask, so a subclass can reject the statement before any Task
    // is created. The default accepts everything.
    checkParameters(definition.statement,taskList);
    // The setters below change the returned Task. If any of them throws, updateTaskList is never
    // reached.
    T                   task             = addTask(taskList,definition.statement,session);
    // setAfterTask also receives the Task List, because an after clause names 'start' or another
    // Task such as Task2.
    setAfterTask(taskList,task,definition);
    setDescription(task,definition);
    setTaskWindow(task,definition);
    setResumeOn(task,definition);
    setProperties(task,definition);
    addTags(task,definition);
    setWeight(task,definition);
    setOtherParameters(task,definition);
    setMetadata(task,definition);
    scheduler.updateTaskList(taskList);
    return new SLResponse();
  }
  
  /**
   * A hook that does nothing by default. Overrides see the parsed statement and the resolved Task
   * List and may throw to stop the add.
   */
  protected void checkParameters(DSLStatement dslStatement, TaskList taskList) throws Exception {
  }
  
  protected abstract T addTask(TaskList      taskList, 
                                 DSLStatement  dslStatement, 
                                 MFSession     session       ) 
    throws SchedulerException;

  protected abstract void setOtherParameters(T task, AbstractSchedulerOperation.Definition definition) throws Exception;
}
