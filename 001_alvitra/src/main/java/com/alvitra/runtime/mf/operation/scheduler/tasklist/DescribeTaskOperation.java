/*
 * Implements the "describe task" command. The constructor declares its grammar, and convertDslToSl
 * parses a statement into a Definition. doInvoke forwards that Definition with its parsed node
 * name, and invokeLocal looks up the task in the session's scheduler and returns a RowSet wrapped
 * in an SLResponse. Each call yields one view, picked by the first option set in this order:
 * description, metadata, properties, tags, RPL, execution. With no option set, it yields a
 * labelled summary that differs for exception tasks and other tasks. Execution views come from
 * describeExec, and listEvents and getStartTime supply derived summary fields.
 */
package com.alvitra.runtime.mf.operation.scheduler.tasklist;

import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.sef.scheduler.ActionTask;
import com.alvitra.sef.scheduler.ExceptionTask;
import com.alvitra.sef.scheduler.NotifyLevel;
import com.alvitra.sef.scheduler.RuleSet;
import com.alvitra.sef.scheduler.ScheduledJob;
import com.alvitra.sef.scheduler.Scheduler;
import com.alvitra.sef.scheduler.Task;
import com.alvitra.sef.scheduler.TaskExecution;
import com.alvitra.sef.scheduler.TaskListState;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * The operation which allows to get task information.
 */
public class DescribeTaskOperation extends AbstractTaskListOperation
{
    /**
     * Command name given to createDSLSyntax; the action keyword and its parameter are set
     * separately below.
     */
    public static final String NAME = "describe task";
    
    public DescribeTaskOperation()
    {
        createDSLSyntax(NAME);
        
        // The task name is the only action parameter. The null is cast to TaskListState[] so the
        // compiler picks the array-typed argument, and no state such as ENABLED is passed, unlike
        // exec task.
        syntax.setAction("DESCRIBE TASK")
            .addActionParameter(new FullTaskNameParameterWithException((TaskListState[])null));
        
        // The options share one ChoiceModifier, and invokeLocal tests them in a single if-else
        // chain, so only the first set option among them takes effect.
        syntax.addModifier(new ChoiceModifier(false)
            .addModifier(new Modifier("EXCEPTION"))
            .addModifier(new Modifier("DESCRIPTION"))
            .addModifier(new Modifier("METADATA"))
            .addModifier(new Modifier("PROPERTIES"))
            .addModifier(new Modifier("TAGS"))
            .addModifier(new Modifier("RPL"))
            .addModifier(new CompoundModifier()
                .addModifier(new Modifier("EXEC"))
                .addModifier(new Modifier("ID", false)
                    .addParameter(new IdentifierParameter("ExecId")))
                .addModifier(new Modifier("FACETS", false))
            )
        );
        
        // Optional target node; its parsed name is read back as Definition.nodeName in doInvoke.
        syntax.addModifier(new AtNodeOrAtDomainModifier(false));
        
        syntax.setDescription(
            "Shows information about a specified Task in the current node.\n" +
            "If the Task name is 'Exception', it shows information about an Exception Task associated with the whole Task List.\n" +
            "If the Task name ends with '.Exception', " +
                    "it shows information about an Exception Task associated with the Task.");
        syntax.setSyntaxDescription(
            "Optional parameters:\n\n" +
            "   description - Shows the Task description.\n" +
            "   metadata    - Shows the Task List metadata.\n" +
            "   properties  - Shows a list of properties of the Task.\n" +
            "   tags        - Shows a list of tags of the Task.\n" +
            "   rpl         - Shows the RPL script of the Task.\n" +
            "                 This parameter is applicable only to ACTION Task.\n" +
            "   exec        - Shows the active Execution of the Task.\n" +
            "      facets   - Shows a list of Completion facets of the active Execution of the Task.\n" +
            "   exec id     - Shows the specified Execution of the Task.\n" +
            "      facets   - Shows a list of Completion facets of the specified Execution of the Task.\n" +
            "   at node     - Shows information about the Task List in the specified node."
        );
        syntax.setExamples(
            "describe task TestList.Task1\n" +
            "describe task TestList.Task1 at node Node1\n" +
            "describe task TestList.Task1 description\n" +
            "describe task TestList.Task1 properties\n" +
            "describe task TestList.Task1 tags\n" +
            "describe task TestList.Task1 rpl\n" +
            "describe task TestList.Task1 exec\n" +
            "describe task TestList.Task1 exec id c3aa9224-6f2d-4212-8e82-fb894f8e10f8\n" +
            "describe task TestList.Task1 exec facets\n" +
            "describe task TestList.Task1 exec id c3aa9224-6f2d-4212-8e82-fb894f8e10f8 facets\n" +
            "describe task TestList.Exception\n" +
            "describe task TestList.Task1.Exception"
        );
    }
    
    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException
    {
        // The option flags are parsed in the Definition constructor, so a malformed statement can
        // fail here with ParsingException before any scheduler is touched.
        return new Definition(this, dslStatement);
    }
    
    @Override
    protected SLResponse doInvoke(SLStatement slStatement, MFSession session, long timeout) throws Exception
    {
        // Forwards to the inherited invoke, targeting the node name parsed into the Definition,
        // with the fixed flags true and false.
        return invoke(((Definition)slStatement).nodeName, slStatement, session, timeout, true, false);
    }
    
    @Override
    public SLResponse invokeLocal(FabricNodeReference node, SLStatement slStatement,
            AbstractMFSession session, long timeout) throws Exception
    {
        // The statement is the Definition built by convertDslToSl, which is why this cast holds.
        Definition def = (Definition)slStatement;
        Scheduler scheduler = getScheduler(session);
        // The task is resolved once, and every branch below works on this same instance.
        Task task = lookupTask(scheduler, def);
        
        RowSet rs = null;
        
        if (def.description)
        {
            rs = new RowSet(createResultDescriptorDescription());
            addValues(rs, skipNull(task.getDescription()));
        }
        else if (def.metadata)
        {
            rs = new RowSet(createResultDescriptor("Metadata"));
            addValues(rs, skipNull(task.getMetadata()));
        }
        else if (def.properties)
        {
            rs = new RowSet(createResultDescriptorProperties());
            List<Map.Entry<String, Object>> properties = task.getPropertyList();
            // Entries are sorted alphabetically by key so the rows come out in a stable order
            // whatever getPropertyList returns.
            properties.sort(Map.Entry.comparingByKey());
            // Each row holds the key, the raw value as text and the resolved value for that key,
            // so a maintainer can compare what was stored with what it resolves to.
            for (Map.Entry<String, Object> property : properties)
                addValues(rs, property.getKey(), property.getValue().toString(), skipNull(task.getPropertyResolved(property.getKey())));
        }
        else if (def.tags)
        {
            rs = new RowSet(createResultDescriptorTags());
            // Copying into a TreeSet sorts the tags and drops duplicates before one row per tag is
            // added.
            Set<String> tagSet = new TreeSet<>(task.listTags());
            for (String tag : tagSet)
                addValues(rs, tag);
        }
        else if (def.statement.existsModifier("RPL"))
        {
            // RPL is detected from the raw statement rather than from a Definition flag, and it
            // applies only to an ActionTask; any other task type raises an exception here.
            if (!(task instanceof ActionTask))
                throw new Exception("Task is not ACTION Task.");
            // An encrypted script is shown only when the session owner's name equals the task
            // owner and that owner is an administrator. If either test fails, an exception naming
            // the user is raised before any RowSet is built.
            if (((ActionTask)task).isEncrypted() && 
                    (!task.getOwner().equals(session.getOwnerName()) || !session.getOwner().isAdministrator()))
                throw new Exception("User '" + session.getOwnerName() + "' has insufficient rights for this operation.");
            rs = new RowSet(createResultDescriptorRpl());
            addValues(rs, skipNull(((ActionTask)task).getScript()));
        }
        else if (def.exec != null)
            rs = describeExec(scheduler, task, def);
        else
        {
            // Default summary view, built as one row per labelled field.
            rs = new RowSet(createSimpleResultDescriptor());
            // Exception tasks get a shorter summary with no weight, after-task, rule set, undo or
            // execution rows. Their event scope comes from the owning task list.
            if (task instanceof ExceptionTask)
            {
                rs = new RowSet(createSimpleResultDescriptor());
                ExceptionTask exceptionTask = (ExceptionTask)task;
                // The Node row comes from callable, not from the task.
                addValues(rs, "Node", callable.getName());
                addValues(rs, "Task List", exceptionTask.getTaskList().getName());
                addValues(rs, "Task Name", exceptionTask.getName());
                addValues(rs, "Type", exceptionTask.getType());
                addValues(rs, "Author", exceptionTask.getAuthor());
                addValues(rs, "Created On", formatDate(exceptionTask.getCreationTime()));
                addValues(rs, "Last Modified On", formatDate(exceptionTask.getLastUpdateTime()));
                addValues(rs, "Task Window", formatTaskWindow(exceptionTask));
                addValues(rs, "Event Scope", exceptionTask.getTaskList().getEventScope());
                addValues(rs, "Events", listEvents(exceptionTask));
                addValues(rs, "Encrypted", exceptionTask.isEncrypted());
                addValues(rs, "State", exceptionTask.getState());
            }
            else
            {
                // Rule set of the list whose exec task is this task, or null. It feeds the After
                // Task fallback and the Conditional flag below.
                RuleSet afterRs = task.getTaskList().getRuleSetByExecTask(task.getOID());
                addValues(rs, "Node", callable.getName());
                addValues(rs, "Task List", task.getTaskList().getName());
                addValues(rs, "Name", task.getName());
                addValues(rs, "Type", task.getType());
                addValues(rs, "Author", task.getAuthor());
                addValues(rs, "Created On", formatDate(task.getCreationTime()));
                addValues(rs, "Last Modified On", formatDate(task.getLastUpdateTime()));
                addValues(rs, "Task Window", formatTaskWindow(task));
                addValues(rs, "Resume On", getResumeOn(task));
                addValues(rs, "Exception", task.getExceptionTask() != null);
                addValues(rs, "Weight", formatWeight(task));
                // An explicit after-task wins. Otherwise the triggering rule set's task is used,
                // and if neither exists, null is passed through skipNull. For example, a task with
                // no after-task OID that is the exec task of a rule set on task A shows A and
                // Conditional true.
                addValues(rs, "After Task", skipNull(task.getAfterTaskOID() != null ? task.getAfterTaskName() : 
                    afterRs != null ? afterRs.getTask().getName() : null));
                // True whenever some rule set names this task as its exec task, even if an
                // explicit after-task is also set.
                addValues(rs, "Conditional", afterRs != null);
                addValues(rs, "Rule Set", skipNull(task.getRuleSet() != null ? task.getRuleSet().getName() : null));
                addValues(rs, "Auto Complete", task.getTaskList().isAutoComplete());
                addValues(rs, "Event Scope", task.getTaskList().getEventScope());
                addValues(rs, "Events", listEvents(task));
                // Undo limit, RPL script, encryption and model exist only on ActionTask, so other
                // task types omit these four rows.
                if (task instanceof ActionTask)
                {
                    addValues(rs, "Undo Limit", ((ActionTask)task).getUndoLimit());
                    addValues(rs, "RPL script", formatRplScript(task));
                    addValues(rs, "Encrypted", ((ActionTask)task).isEncrypted());
                    addValues(rs, "Model", skipNull(((ActionTask)task).getModel()));
                }
                addValues(rs, "State", task.getState());
                // Execution rows appear only while the task has an active execution. getStartTime
                // depends on this check, because it reads getExecution() without testing for null.
                if (task.getExecution() != null)
                {
                    addValues(rs, "Execution ID", task.getExecution().getEID());
                    addValues(rs, "Execution Started At", formatExecTime(getStartTime(task)));
                    addValues(rs, "Execution Until", formatExecTime(task.getEndTimeMsec()));
                    addValues(rs, "Execution User", task.getExecution().getCaller());
                }
            }
        }
        return new SLResponse(rs);
    }
    
    /**
     * Builds the Events row. The two fixed scheduler event ids always come first, the email event
     * follows only when the job qualifies, and then come the task's own ids. For example, a job
     * with notify on at level TASK and a task with ids [x] gives advisory.Scheduler,
     * exception.Scheduler, event.Scheduler.Email, x.
     */
    private List<String> listEvents(Task task)
    {
        List<String> result = new ArrayList<>();
        result.add("advisory.Scheduler");
        result.add("exception.Scheduler");
        
        ScheduledJob job = task.getTaskList().getJob();
        // A null job, notify turned off, or any notify level other than TASK leaves the email
        // event out.
        if (job != null && job.isNotify() && job.getNotifyLevel() == NotifyLevel.TASK)
            result.add("event.Scheduler.Email");
        
        result.addAll(task.listEventIds());
        return result;
    }
    
    /**
     * Builds either the facet table or the field summary of one execution, chosen by
     * def.exec.facets.
     */
    private RowSet describeExec(Scheduler scheduler, Task task, Definition def) throws Exception
    {
        RowSet rs = null;
        TaskExecution exec = task.getExecution();
        // An explicit execution id overrides the active execution: getExecution resolves it from
        // the Definition, and the task's entry is taken by task name. With no id and no active
        // execution, an empty RowSet without columns is returned instead of an error.
        if (def.exec.eid != null)
            exec = getExecution(scheduler, def).getTaskExecution(task.getName());
        else if (exec == null)
            return new RowSet();
        
        if (def.exec.facets)
        {
            rs = new RowSet(createResultDescriptor("Key", "Type", "Value"));
            // Facet names are sorted so the table order does not depend on the order listFacets
            // returns.
            List<String> facetNames = exec.listFacets().stream().sorted().collect(Collectors.toList());
            for (String facetName : facetNames)
            {
                Object facetObj = exec.getFacet(facetName);
                // A facet whose type resolveType cannot recognise gets null and prints as n/a,
                // while its raw value is still shown.
                AbstractDSLOperation.PropertyValue.Type type = AbstractDSLOperation.PropertyValue.Type.resolveType(facetObj);
                addValues(rs, facetName, type != null ? type.toPrintString() : "n/a", facetObj);
            }
        }
        else
        {
            rs = new RowSet(createSimpleResultDescriptor());
            addValues(rs, "Execution ID", exec.getEID());
            addValues(rs, "Caller", exec.getCaller());
            addValues(rs, "Task Name", exec.getTaskName());
            addValues(rs, "Execution Mode", skipNull(exec.getExecutionMode()));
            addValues(rs, "Weight", formatWeight(exec.getWeight(), true));
            addValues(rs, "Auto Complete", exec.isAutoComplete());
            // Undo limit and count are shown only when the described task is an ActionTask.
            if (task instanceof ActionTask)
            {
                addValues(rs, "Undo Limit", exec.getUndoLimit());
                addValues(rs, "Undo Count", exec.getUndoCount());
            }
            // Completion rows appear only once a completion state exists, and execution rows only
            // once an execution state exists. The error message appears only when set, and the
            // error code only when non-zero. An execution with none of these shows six rows, or
            // eight for an ActionTask.
            if (exec.getCompletionState() != null)
            {
                addValues(rs, "Completion Start Time", formatExecTime(exec.getCompletionStartTime()));
                addValues(rs, "Completion End Time", formatExecTime(exec.getCompletionEndTime()));
                addValues(rs, "Completion State", exec.getCompletionState());
            }
            if (exec.getState() != null)
            {
                addValues(rs, "Execution Start Time", formatExecTime(exec.getStartTime()));
                addValues(rs, "Execution End Time", formatExecTime(exec.getEndTime()));
                addValues(rs, "Execution State", exec.getState());
            }
            if (exec.getErrorMessage() != null)
                addValues(rs, "Error Message", exec.getErrorMessage());
            if (exec.getErrorCode() != 0)
                addValues(rs, "Error Code", exec.getErrorCode());
        }
        return rs;
    }
    
    
    /**
     * Picks the time shown as Execution Started At. An auto-complete task uses the execution's
     * start time; any other task uses the completion start time. The caller must ensure
     * getExecution() is non-null.
     */
    private Date getStartTime(Task task)
    {
        return task.isAutoComplete() ? task.getExecution().getStartTime() : 
            task.getExecution().getCompletionStartTime();
    }
    
    
    /**
     * Thin subclass. The fields that invokeLocal, doInvoke and describeExec read (description,
     * metadata, properties, tags, exec, nodeName, statement) are inherited.
     */
    static class Definition extends AbstractDescribeDefinition
    {
        Definition(AbstractSchedulerOperation operation, DSLStatement statement) throws ParsingException
        {
            super(operation, statement);
        }
    }
}
