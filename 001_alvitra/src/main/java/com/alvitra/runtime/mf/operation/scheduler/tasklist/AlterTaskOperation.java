/*
 * Defines the "alter task" command, which changes one task inside a task list. The constructor
 * registers the action parameter (a full List.Task name tied to the disabled state), the
 * modifiers, the help text and the examples. doInvoke looks up the list and the task. The
 * overridden lookupTask rejects parameters that do not fit the task's type. The changes are then
 * applied to the task, and the whole task list is saved through the scheduler.
 */
package com.alvitra.runtime.mf.operation.scheduler.tasklist;

import com.alvitra.lib.utils.Pair;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.scheduler.ActionTask;
import com.alvitra.sef.scheduler.EventTask;
import com.alvitra.sef.scheduler.ExceptionTask;
import com.alvitra.sef.scheduler.Scheduler;
import com.alvitra.sef.scheduler.Task;
import com.alvitra.sef.scheduler.TaskList;
import com.alvitra.sef.scheduler.TaskListState;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.Modifier;

public class AlterTaskOperation extends AbstractModifyTaskOperation<Task> {

  public static final String NAME = "alter task";
  
  public AlterTaskOperation() {
    super(NAME, null);
    syntax.setAction("ALTER TASK")
          .addActionParameter(new FullTaskNameParameterWithException(TaskListState.DISABLED));
    addNameModifier();
    addDescriptionModifier();
    addTaskWindowModifier();
    addResumeOnModifier();
    addClearRemovePropertiesModifier();
    addPropertiesModifier(true);
    addClearRemoveTagsModifier();
    addTagsModifier(true);
    // The after modifier gets a function that reads the task list name from command text. That
    // lets it resolve the sibling tasks named after "after".
    addAfterTaskModifier(AlterTaskOperation::getTaskListNameFromScript);
    addWeightModifier();
    addOtherModifiers();
    addMetadataModifier();

    
    syntax.setDescription("Alters a specified Task in a specified Task List. The Task List must be in a disabled state.");
    syntax.setSyntaxDescription("Optional parameters:\n\n"
            + "   name        - New name of the Task.\n"
            + getMainParametersDescription("") + getSpecificParametersDescription() + getMetadataDescription(""));
    syntax.setExamples(getExamplePrefix() + " name Task2\n"
            + getExamplePrefix() + " after start\n"
            + "alter task TestList.Task1 after Task1\n"
            + getExamplePrefix() + " task window 60 seconds resume on (failed)\n" 
            + getExamplePrefix() + " description 'Test task.' put properties (name1 = 'value1') clear tags\n" 
            + getExamplePrefix() + " clear properties remove tags ('tags1') add tags ('tag2','tag3')\n" 
            + getExamplePrefix() + " weight 20\n"
            + getSpecificExamples());
  }
  
  /**
   * Adds a CLEAR CONDITION form, then the inherited condition modifier. The inherited modifier
   * always receives false, whatever forAdd holds.
   */
  @Override
  protected void addConditionModifier(boolean forAdd) {
    syntax.addModifier(new Modifier("CLEAR CONDITION", false));
    super.addConditionModifier(false);
  }

  /**
   * Groups the modifiers that the help text calls action-task-only. Subclasses can override this
   * to change that set.
   */
  protected void addOtherModifiers() {
    addUndoLimitModifier();
    addModelModifier();
    addScriptModifier(false);
    addEncryptDecryptModifier();
  }
  
  protected static Pair<String, String> getTaskListNameFromScript(String script) {
    // Hands the shared helper this command's NAME along with the text.
    return getFullTaskListNameFromScript(script, NAME);
  }
  
  @Override
  protected String getPropertiesDescription(String indent) {
    return getPropertiesDescriptionForAlter(indent);
  }
  
  @Override
  protected String getTagsDescription(String indent) {
    return getTagsDescriptionForAlter(indent);
  }
  
  /**
   * Appends the action-only options (undo limit, model, as, no rpl, encrypt, decrypt) to the
   * shared parameter help.
   */
  @Override
  protected String getSpecificParametersDescription() {
    return super.getSpecificParametersDescription()
        + "\n"
        + "   undo limit  - Maximum possible number of consecutive calls to the Task API method 'undo' in the RPL script.\n"
        + "   model       - Task model.\n"
        + "   as          - RPL script that is performed during Task execution.\n"
        + "   no rpl      - Removes the RPL script.\n"
        + "   encrypt     - Allows showing the RPL script only to the Task owner or administrator.\n"
        + "   decrypt     - Allows showing the RPL script to any user.\n"
        + "                 Parameters 'undo limit', 'model', 'as', 'encrypt', 'decrypt' are applicable to Action Task only.";
  }
  
  /**
   * Adds the "null" choice for "after", which the help says stops the task from being executed at
   * all.
   */
  @Override
  protected String getAfterParameterDescription() {
    return super.getAfterParameterDescription() 
        + "\n"
        + "                    null  - Indicates that the Task will not be executed at all.";
  }
  
  /**
   * Most examples in the constructor start with this prefix. One "after Task1" example is written
   * out in full.
   */
  @Override
  protected String getExamplePrefix() {
    return "alter task TestList.Task1";
  }
  
  @Override
  protected String getSpecificExamples() {
    return getExamplePrefix() + " event scope global\n"
         + getExamplePrefix() + " as { log.info(getCurrentUser()); }\n"
         + getExamplePrefix() + " no rpl\n"
         + getExamplePrefix() + " undo limit 5";
  }
  
  @Override
  public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
    checkParametersPresence(statement);
    return super.convertDslToSl(statement);
  }
  
  /**
   * The task is looked up, and validated inside lookupTask, before any setter runs, so a rejected
   * parameter leaves the task untouched. setAfterTask runs before setName, so it still sees the
   * task under the name it was looked up by.
   */
  @Override
  protected SLResponse doInvoke(SLStatement statement, MFSession session, long timeout) throws Exception {
    Definition def = (Definition) statement;
    Scheduler scheduler = getScheduler(session);
    TaskList taskList = lookupTaskList(scheduler, def);
    Task task = lookupTask(taskList, def);
    setAfterTask(taskList, task, def);
    setName(task, def);
    setDescription(task, def);
    setTaskWindow(task, def);
    setResumeOn(task, def);
    clearProperties(task, def);
    removeProperties(task, def);
    setProperties(task, def);
    clearTags(task, def);
    removeTags(task, def);
    addTags(task, def);
    setWeight(task, def);
    setOtherParameters(task, def);
    setMetadata(task, def);
    // Unlike alter tasklist, this command always saves the task list, whichever modifiers were
    // given.
    scheduler.updateTaskList(taskList);
    return new SLResponse();
  }
  
  /**
   * Event tasks reject all six script-related options. Exception tasks reject only undo limit and
   * model, so "as", "no rpl", encrypt and decrypt remain allowed for them. Any other task type
   * passes through unchecked.
   */
  @Override
  protected Task lookupTask(TaskList taskList, Definition def) throws Exception {
    Task task = super.lookupTask(taskList, def);
    if (task instanceof EventTask) {
      if (def.statement.existsParameter("UndoLimit")) {
        throw new Exception("Parameter 'undo limit' is not applicable to EVENT Task.");
      }
      if (def.statement.existsParameter("Model")) {
        throw new Exception("Parameter 'model' is not applicable to EVENT Task.");
      }
      if (def.statement.existsModifier("NO RPL")) {
        throw new Exception("Parameter 'no rpl' is not applicable to EVENT Task.");
      }
      if (def.statement.existsParameter("RPL")) {
        throw new Exception("Parameter 'as' is not applicable to EVENT Task.");
      }
      if (def.statement.existsModifier("ENCRYPT")) {
        throw new Exception("Parameter 'encrypt' is not applicable to EVENT Task.");
      }
      if (def.statement.existsModifier("DECRYPT")) {
        throw new Exception("Parameter 'decrypt' is not applicable to EVENT Task.");
      }
    }
    else if (task instanceof ExceptionTask) {
      if (def.statement.existsParameter("UndoLimit")) {
        throw new Exception("Parameter 'undo limit' is not applicable to EXCEPTION Task.");
      }
      if (def.statement.existsParameter("Model")) {
        throw new Exception("Parameter 'model' is not applicable to EXCEPTION Task.");
      }
    }
    return task;
  }
  
  /**
   * The nested check implies an ExceptionTask can also be an ActionTask. Such a task gets the
   * script and encryption changes but not undo limit or model, matching lookupTask. Tasks that are
   * not ActionTask instances get none of these changes.
   */
  protected void setOtherParameters(Task task, Definition def) throws Exception {
    if (task instanceof ActionTask) {
      if (!(task instanceof ExceptionTask)) {
        setUndoLimit((ActionTask) task, def);
        setModel((ActionTask) task, def);
      }
      setScript((ActionTask) task, def);
      setEncrypted((ActionTask) task, def); 
    }
  }
}
