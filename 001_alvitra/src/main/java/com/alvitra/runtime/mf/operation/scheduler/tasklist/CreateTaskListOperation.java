/*
 * Defines the CREATE TASKLIST command. The constructor registers its DSL syntax, help text and
 * examples, and doInvoke carries the command out against the session's scheduler. On invocation a
 * task list is first created from the parsed statement. Each optional setting from the statement
 * is then applied to it in turn, and updateTaskList stores the result. If any step after creation
 * throws, the new list is dropped by name and the exception is rethrown.
 */
package com.alvitra.runtime.mf.operation.scheduler.tasklist;

import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.scheduler.Scheduler;
import com.alvitra.sef.scheduler.TaskList;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.parameter.AbstractParameter;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

/**
 * Implements the CREATE TASKLIST operation.
 */
public class CreateTaskListOperation extends AbstractModifyTaskListOperation {

	/**
	 * Keyword text of the command, handed to createDSLSyntax to name the syntax being built.
	 */
	public static final String NAME = "create tasklist";

	public CreateTaskListOperation() {
		createDSLSyntax(NAME);

		setAction("CREATE");

		// Every modifier registered here except like has a matching setter step in doInvoke; like
		// has no step there. The boolean arguments are passed as they stand to the base-class
		// helpers.
		addLikeModifier();
		addOwnerModifier();
		addDescriptionModifier();
		addTaskListWindowModifier();
		addTaskDelayModifier();
		addRetentionIntervalModifier();
		addPropertiesModifier(false);
		addTagsModifier(false);
		addMetasetModifier();
		addMetadataModifier();
		addAutoCompleteModifier(true);
		addUnorderedModifier(true);
		addTransactedModifier(true);
		addEventScopeModifier();
		addModelModifier();
		
		syntax.setDescription(
				"Creates a new Task List with the specified parameters. Task Lists allow users to organize\n" +
				"tasks into process chains. Chains are sequential process steps that may have conditional\n" +
				"logic branching, ideal for expressing multi-step tasks that are dependent on each other.\n\n" +
				"Task Lists are best used for pipe-line processing where control logic is not complex and\n" +
				"does not require conditional branching based on external data or correlation. Merge steps,\n" +
				"Recovery and Compensating Actions are not part of Task List functionality. The primary\n" +
				"goal is to attempt execution of a step-by-step pipeline and report on success or failure.\n\n" +
				"Task Lists raise many conditional events that are intended to notify observers when errors\n" +
				"occur, facilitating Exception-based Process Management and human-machine interaction.\n" +
				" \n" +				
				"At least one Task must be added to a Task List before it may be enabled. Task Lists also\n" +
				"store overall status of their current and past execution.\n\n" +
							
				"<b>Retention</b>\n\n" +
				"Users can specify how long to store Task List execution histories. Historical data is stored\n" +
				"in the System Dataspace and available for query using Standard SQL, DSQL and BI reporting tools.\n" +
				"Any tools that support Web, JDBC or OData may connect to the node and query historical results.\n\n" +
				"Specifying a retention interval means that Scheduler Histories will be periodically purged.\n" +
				"Reporting and query may be performed at the Task level, compared and analyzed using standard\n" +
				"aggregate functions such as Standard Deviation or Averages.\n\n" +
				"For more complex analysis that compares Task List effectiveness, Outliers or advanced patterns,\n" +
				"users can easily materialize results into Snapshot Tables and use built-in Statistical Library\n" +
				"functions to analyze K-Means, Regression or Clustering based on Task execution results.\n\n" +
				
				"<b>Event Scope</b>\n\n" +
				"Specifies the scope of the events raised or received by the Task List or its tasks.\n" +
				"OBSERVABLE events may only be seen by the node that is running the Task List,\n" +
				"whereas GLOBAL will be visible to all nodes and components in the SYSPLEX.\n" +
				"CLUSTER is not directly supported at this time. It's intention is to make the\n" +
				"events visible to groups of peer nodes.\n\n" +
				
				"<b>Execution</b>\n\n" +
				"When a Task List is executed, a new dataspace session is created and each Action Task executes\n" +
				"its RPL script in this session. Once execution is complete, the session is closed.\n" +
				"Transient tables can be used inside of the RPL scripts. These table's data will be assigned to\n" +
				"this Task List execution only.\n\n"
				);
		
		// Combines the fixed like and owner lines with text from the shared base-class helpers,
		// each given a seven-space indent string.
		syntax.setSyntaxDescription(
				"Optional parameters:\n\n" +
				"   like               - Creates a new Task List based on the existing list.\n" +
				"   owner              - Owner (user or group) of the Task List.\n" +
				getMainParametersDescription("       ") +
				getMetasetDescription("       ") +
				getMetadataDescription("       "));
		
		syntax.setExamples(
				"create tasklist Test\n" +
				"create tasklist Test1 like Test\n" +
				"create tasklist Test description 'Test list.' properties (name1 = 'value1') tags ('tag1')\n" +
				"create tasklist Test retention interval 30 days\n" +
				"create tasklist Test time window 3 minutes\n" +
				"create tasklist Test no autocomplete\n" +
				"create tasklist Test no autocomplete unordered\n" +
				"create tasklist Test transacted\n" +
				"create tasklist Test metaset TestMetaset");
	}

	@Override
	protected IdentifierParameter createTaskListNameParameter() {
		// Delegates to the shared base-class factory, so the name parameter is built the same way
		// as in the base class's default.
		return doCreateTaskListNameParameter();
	}
	
	@Override
	protected AbstractParameter createLikeParameter() {
		// The like parameter is an identifier named SourceName with a
		// TaskListNameCompletionAdviser attached for completing the source list's name.
		return new IdentifierParameter("SourceName").setCompletionAdviser(new TaskListNameCompletionAdviser());
	}
	
	/**
	 * Returns an empty string, so this operation contributes no resume-on help text.
	 */
	@Override
	protected String getResumeOnDescription(String indent) {
		return "";
	}

	@Override
	protected String getAutocompleteDescription() {
		// The prefix pads the parameter name to the same column as the like and owner lines. Three
		// spaces, plus "no autocomplete" (15 chars), plus four spaces makes 22 characters before
		// the dash.
		return "   no autocomplete    - Indicates that " + doGetAutocompleteDescription();
	}
	
	@Override
	protected String getTransactedDescription() {
		// Uses the same 22-character padding as the autocomplete line: 3 spaces, plus "transacted"
		// (10), plus 9 spaces.
		return "   transacted         - Indicates that " + doGetTransactedDescription();
	}
	
	@Override
	protected String getPropertiesDescription(String indent) {
		// Uses the create-specific property help rather than the wording for altering an existing
		// list.
		return getPropertiesDescriptionForCreate(indent);
	}
	
	@Override
	protected String getTagsDescription(String indent) {
		return getTagsDescriptionForCreate(indent);
	}
	
	@Override
	protected SLResponse doInvoke(SLStatement statement, MFSession session, long timeout) throws Exception {
		// The statement must be this operation's Definition; any other type fails here with a
		// ClassCastException.
		Definition def = (Definition)statement;
		Scheduler scheduler = getScheduler(session);
		// Creation happens outside the try block, so if it fails the exception propagates without
		// any drop attempt.
		TaskList taskList = createTaskList(scheduler, def);
		try {
			// Owner is applied through the scheduler, not on the TaskList object like the other
			// settings.
			setOwner(scheduler, def);
			setDescription(taskList, def);
			setTaskListWindow(taskList, def);
			setTaskDelay(taskList, def);
			setRetentionInterval(taskList, def);
			setProperties(taskList, def);
			addTags(taskList, def);
			setMetaset(taskList, def);
			setMetadata(taskList, def);
			setAutoComplete(taskList, def);
			setUnordered(taskList, def);
			setTransacted(taskList, def);
			setEventScope(taskList, def);
			setModel(taskList, def);
			// Runs only after every setter has succeeded, so the stored list receives all settings
			// in this one update.
			scheduler.updateTaskList(taskList);
		} catch (Exception ex) {
			// Removes the just-created list so that a failure in any setter or in the update does
			// not leave a partly configured list in the scheduler.
			scheduler.dropTaskList(taskList.getName());
			throw ex;
		}
		// Success returns an empty response with no result rows.
		return new SLResponse();
	}
}
