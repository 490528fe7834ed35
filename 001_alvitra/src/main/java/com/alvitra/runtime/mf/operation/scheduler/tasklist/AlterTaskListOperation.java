/*
 * Defines the "alter tasklist" command. The constructor builds its DSL syntax, help text and
 * examples. convertDslToSl runs checkParametersPresence before the inherited conversion. doInvoke
 * looks up the task list, applies every requested change to it in a fixed order, and then saves it
 * through the scheduler. The metaset model and the metaset instance share one choice modifier. A
 * statement that changes only the metaset instance is applied to the in-memory task list without
 * the final updateTaskList call.
 */
package com.alvitra.runtime.mf.operation.scheduler.tasklist;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.scheduler.Scheduler;
import com.alvitra.sef.scheduler.TaskList;
import com.alvitra.sef.scheduler.TaskListState;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.DataspaceVariableReferenceParameter;

import java.util.List;

public class AlterTaskListOperation extends AbstractModifyTaskListOperation {

  public static final String NAME = "alter tasklist";
  
  public AlterTaskListOperation() {
    createDSLSyntax(NAME);
    // The state passed with the action word matches the rule in the description that the task list
    // must be disabled before it can be altered.
    setAction("ALTER", TaskListState.DISABLED);
    addNameModifier();
    addOwnerModifier();
    addDescriptionModifier();
    addTaskListWindowModifier();
    addTaskDelayModifier();
    addRetentionIntervalModifier();
    addClearRemovePropertiesModifier();
    addPropertiesModifier(true);
    addClearRemoveTagsModifier();
    addTagsModifier(true);
    addMetasetModifier();
    addMetadataModifier();
    addAutoCompleteModifier(false);
    addUnorderedModifier(false);
    addTransactedModifier(false);
    addEventScopeModifier();
    addModelModifier();
    
    // The help text is assembled from overridable description methods, so the overrides further
    // down change what this string contains.
    syntax.setDescription("Alters a specified Task List. The Task List must be in a disabled state.");
    syntax.setSyntaxDescription("Optional parameters:\n\n"
            + "   name               - New name of the Task List.\n"
            + "   owner              - Owner (user or group) of the Task List.\n"
            + getMainParametersDescription("       ")
            + getMetasetDescription("")
            + getMetadataDescription("       "));
    syntax.setExamples("alter tasklist Test name Test1\n" 
            + "alter tasklist Test description 'Test list.' put properties (name1 = 'value1') clear tags\n"
            + "alter tasklist Test task window 60 seconds resume on (failed)\n"
            + "alter tasklist Test retention interval 10 days\n" 
            + "alter tasklist Test clear properties remove tags ('tags1') add tags ('tag2','tag3')\n" 
            + "alter tasklist Test time window 3 minutes\n" 
            + "alter tasklist Test autocomplete\n" 
            + "alter tasklist Test ordered\n"
            + "alter tasklist Test transacted\n"
            + "alter tasklist Test set metaset model TestMetaset\n"
            + "alter tasklist Test clear metaset model\n"
            + "alter tasklist Test set metaset instance @m1\n"
            + "alter tasklist Test clear metaset instance");
  }

  /**
   * Replaces the inherited metaset modifier with a choice named "Metaset_ModelInstance" that
   * offers four forms: clear or set the model by name (with an adviser), or clear or set the
   * instance through a dataspace variable reference. isMetasetInstanceOnly compares against this
   * choice name, so renaming it here would break that check.
   */
  @Override
  protected void addMetasetModifier() {
    syntax.addModifier(new ChoiceModifier("Metaset_ModelInstance", false)
       .addModifier(new Modifier("CLEAR METASET MODEL"))
       .addModifier(new Modifier("CLEAR METASET INSTANCE"))
       .addModifier(
         new Modifier("SET METASET MODEL")
           .addParameter(createMetasetNameParameterWithAdviser()))
       .addModifier(
         new Modifier("SET METASET INSTANCE")
           .addParameter(new DataspaceVariableReferenceParameter("Metaset")))
       .setCompactSyntax("[{clear metaset model | set metaset model <MetasetName> |\n"
            + "  clear metaset instance | set metaset instance @<Metaset>}]"));
  }
  
  /**
   * Returning an empty string keeps resume-on text out of this command's help, even though one
   * example still uses "resume on".
   */
  @Override
  protected String getResumeOnDescription(String indent) {
    return "";
  }
  
  /**
   * Puts this command's own lead line for the [no] autocomplete form in front of the shared text
   * from doGetAutocompleteDescription.
   */
  @Override
  protected String getAutocompleteDescription() {
    return "   [no] autocomplete  - Indicates if the Tasks should be executed in autocomplete mode or not.\n"
         + "                        No autocomplete means " + doGetAutocompleteDescription();
  }
  
  @Override
  protected String getUnorderedDescription() {
    return "   ordered            - Indicates that the Tasks are chained and will be executed in a predefined order.\n" + 
            super.getUnorderedDescription();
  }
  
  /**
   * Builds the text the same way as the autocomplete help: a command-specific first line followed
   * by the shared doGetTransactedDescription text.
   */
  @Override
  protected String getTransactedDescription() {
    return "   [no] transacted    - Indicates if the RPL scripts all of Action Tasks should be executed in transacted mode or not.\n"
         + "                        Transacted means " + doGetTransactedDescription();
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
   * The indent argument widens the option-name column and pads the continuation lines. The
   * constructor passes an empty string, so the names sit at the base column.
   */
  @Override
  protected String getMetasetDescription(String indent) {
    return "\n"
        + "   metaset model " + indent + "     - Metaset model associated with the Task List.\n" 
        + indent + "                        Any Metaset instance used during the Task List execution must match this model.\n" 
        + indent + "                           set   - Sets the specified Metaset model to the Task List.\n"
        + indent + "                           clear - Removes an existing Metaset model from the Task List.\n" 
        + "   metaset instance " + indent + "  - Metaset instance associated with the Task List. It's used by default during the Task List execution.\n"
        + indent + "                        This instance must match the Metaset model associated with the Task List.\n" 
        + indent + "                           set   - Sets the specified Metaset instance to the Task List.\n"
        + indent + "                           clear - Removes an existing Metaset instance from the Task List.";
  }
  
  /**
   * The presence check runs on the raw DSL statement, before the parent class builds the SL
   * statement.
   */
  @Override
  public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
    checkParametersPresence(statement);
    return super.convertDslToSl(statement);
  }
  
  /**
   * Each setter is called whether or not its modifier was given. The setters themselves decide
   * whether anything changes.
   */
  @Override
  protected SLResponse doInvoke(SLStatement statement, MFSession session, long timeout) throws Exception {
    Definition def = (Definition) statement;
    Scheduler scheduler = getScheduler(session);
    TaskList taskList = lookupTaskList(scheduler, def);
    // The owner setter receives the scheduler rather than the task list, unlike every other setter
    // here.
    setOwner(scheduler, def);
    setName(taskList, def);
    setDescription(taskList, def);
    setTaskListWindow(taskList, def);
    setTaskDelay(taskList, def);
    setRetentionInterval(taskList, def);
    // For both properties and tags, clear runs before remove, and remove runs before put or add.
    // In "clear properties put properties (name1 = 'value1')", the list therefore ends up holding
    // only name1.
    clearProperties(taskList, def);
    removeProperties(taskList, def);
    setProperties(taskList, def);
    clearTags(taskList, def);
    removeTags(taskList, def);
    addTags(taskList, def);
    setMetaset(taskList, def);
    // This call needs the session because the instance comes from an @variable reference, which
    // getMetaset resolves.
    setMetasetInstance(taskList, def, session);
    setMetadata(taskList, def);
    setAutoComplete(taskList, def);
    setUnordered(taskList, def);
    setTransacted(taskList, def);
    setEventScope(taskList, def);
    setModel(taskList, def);
    // For "alter tasklist Test set metaset instance @m1", the modifier list can only be action
    // verb, metaset choice and an option containing INSTANCE. In that case the scheduler update is
    // skipped.
    if (!isMetasetInstanceOnly(def)) {
      scheduler.updateTaskList(taskList);
    }
    return new SLResponse();
  }
  
  /**
   * The check depends on both the count and the order of the listed modifiers. Any extra modifier,
   * such as "name", makes the size larger than 3, so the result is false and the list is saved.
   */
  private boolean isMetasetInstanceOnly(Definition def) {
    List<String> modifiers = def.statement.listModifiers();
    return (modifiers.size() == 3) 
        && (modifiers.get(0).equals("ACTION_VERB")) 
        && (modifiers.get(1).equals("Metaset_ModelInstance")) 
        && (modifiers.get(2).contains("INSTANCE"));
  }

  /**
   * CLEAR is tested first and sets the model to null. SET defers to the inherited lookup. If
   * neither modifier is given, the model is left unchanged.
   */
  @Override
  protected void setMetaset(TaskList taskList, Definition def) throws Exception {
    if (def.statement.existsModifier("CLEAR METASET MODEL")) {
      taskList.setMetaset(null);
    }
    else if (def.statement.existsModifier("SET METASET MODEL")) {
      super.setMetaset(taskList, def);
    }
  }
  
  /**
   * Mirrors setMetaset for the instance: clear sets null, set resolves the referenced variable
   * through the session, and with neither modifier nothing changes.
   */
  private void setMetasetInstance(TaskList taskList, Definition def, MFSession session) throws Exception {
    if (def.statement.existsModifier("CLEAR METASET INSTANCE")) {
      taskList.setMetasetInstance(null);
    }
    else if (def.statement.existsModifier("SET METASET INSTANCE")) {
      taskList.setMetasetInstance(getMetaset(def, session));
    }
  }

}
