/*
 * Implements the "describe tasklist" command. The constructor registers the grammar and help text.
 * convertDslToSl turns a parsed statement into a Definition and rejects conflicting exec options.
 * invokeLocal resolves the task list from the session's scheduler and builds one RowSet for the
 * first view modifier present, or a general name/value summary when none is present. Execution
 * views go through describeExec, which chooses executions by id, by a "last" query or as the
 * active execution, then renders a count, summary rows, detailed per-task rows, a metaset or
 * facets. A public static describeExec runs the same execution query from a statement string.
 */
package com.alvitra.runtime.mf.operation.scheduler.tasklist;

import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.sef.scheduler.ExceptionTask;
import com.alvitra.sef.scheduler.JobState;
import com.alvitra.sef.scheduler.RuleSet;
import com.alvitra.sef.scheduler.ScheduledJob;
import com.alvitra.sef.scheduler.Scheduler;
import com.alvitra.sef.scheduler.Task;
import com.alvitra.sef.scheduler.TaskExecution;
import com.alvitra.sef.scheduler.TaskList;
import com.alvitra.sef.scheduler.TaskListExecution;
import com.alvitra.sef.scheduler.TaskListState;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Parsed flags such as description, metadata, exec and nodeName are read from Definition, whose
 * fields come from its base class; this class only reads them and checks combinations.
 */
public class DescribeTaskListOperation extends AbstractTaskListOperation
{
   /**
    * Used as the command keyword passed to createDSLSyntax, so statements must start with this
    * text.
    */
   public static final String NAME = "describe tasklist";

   /**
    * Constructor
    */
   public DescribeTaskListOperation()
   {
      super();

      createDSLSyntax(NAME);
      setAction("DESCRIBE", (TaskListState[]) null);

      // The exec clause comes from the base builder and gains a metaset/facets choice and an ALL
      // flag. getDefinition later checks these options against 'exec last' and 'count'.
      CompoundModifier exec =
            createExecModifier(true, true)
            .addModifier(new ChoiceModifier(false).addPossibleValues("METASET", "FACETS"))
            .addModifier((AbstractModifier) new Modifier("ALL", false).setAlias(null));

      // The view keywords are grouped as alternatives of one choice. invokeLocal does not rely on
      // their order here; it tests them in its own fixed sequence.
      syntax
            .addModifier(new ChoiceModifier(false)
                  .addModifier(new Modifier("DESCRIPTION"))
                  .addModifier(new Modifier("METADATA"))
                  .addModifier(new Modifier("PROPERTIES"))
                  .addModifier(new Modifier("TAGS"))
                  .addModifier(new Modifier("TASKS"))
                  .addModifier(new Modifier("EXCEPTIONS"))
                  .addModifier(new Modifier("RULESETS"))
                  .addModifier(exec))
            .setCompactSyntax(
                  "[{ description | metadata | properties | tags | tasks | rulesets |\n" +
                  "   exec [{ id <ExecId> [{ metaset | facets }] |\n" +
                  "           last [{ <N> | * [count] [[from '<FromTime>'] [to '<ToTime>']] }] [where (<Condition>)] [{ asc | desc }]\n" +
                  "          [all] }]");
      // Supplies the target node; doInvoke passes the parsed nodeName to invoke so the request can
      // run on another node.
      syntax
            .addModifier(new AtNodeOrAtDomainModifier(false));
      syntax.setDescription(
            "Shows information about the specified Task List in the current node.");
      // The time format in this help comes from SCHEDULER_DATE_FORMAT, so the documented pattern
      // matches the format the scheduler operations use.
      syntax.setSyntaxDescription(
            "Optional parameters:\n\n" +
            "   description   - Shows the Task List description.\n" +
            "   metadata      - Shows the Task List metadata.\n" +
            "   properties    - Shows a list of properties of the Task List.\n" +
            "   tags          - Shows a list of tags of the Task List.\n" +
            "   tasks         - Shows a list of all Tasks in the Task List.\n" +
            "   exceptions    - Shows a list of all Exceptions in the Task List.\n" +
            "   rulesets      - Shows a list of all Rule Sets in the Task List.\n" +
            "   exec          - Shows the active Execution of the Task List.\n" +
            "      metaset    - Shows a metaset of the active Execution of the Task List.\n" +
            "      facets     - Shows a list of Completion facets of the active Execution of the Task List.\n" +
            "   exec id       - Shows the specified Execution of the Task List.\n" +
            "      metaset    - Shows a metaset of the specified Execution of the Task List.\n" +
            "      facets     - Shows a list of Completion facets of the specified Execution of the Task List.\n" +
            "   exec last     - Shows the last Execution of the Task List.\n" +
            "   exec last &lt;N&gt; - Shows the specified count of last Executions of the Task List.\n" +
            "      where      - See description below.\n" +
            "      asc | <u>desc</u> - Specifies if the result is sorted in ascending or descending order.\n" +
            "   exec last *   - Shows a list of all Executions of the Task List.\n" +
            "      count      - Shows the number of Executions.\n" +
            "      from       - Shows a list of Executions started at or after the specified time.\n" +
            "      to         - Shows a list of Executions started at or before the specified time.\n" +
            "      where      - Filters the result Executions by the specified condition, which is applied to each Task in the result.\n" +
            "                   This condition uses the Event Selector syntax and takes the Completion Facets as a source of its variables.\n" +
            "                   So, this option filters the Executions whose Tasks have the Completion Facets that match the specified condition.\n" +
            "      <u>asc</u> | desc - Specifies if the result is sorted in ascending or descending order.\n" +
            "   all           - Shows the result Executions in a detailed format.\n" +
            "   at node       - Shows information about the Task List in the specified node.\n" +
            "\nTime format is '" + SCHEDULER_DATE_FORMAT.toPattern() + "' " +
            "(e.g. 05-31-2013 08:31:12 PM).");
      // Each example line should stay parseable by the grammar above, since users copy them as
      // written.
      syntax.setExamples(
            "describe tasklist Test\n" +
            "describe tasklist Test at node Node1\n" +
            "describe tasklist Test tasks\n" +
            "describe tasklist Test tasks at node TestNode1\n" +
            "describe tasklist Test rulesets\n" +
            "describe tasklist Test description\n" +
            "describe tasklist Test properties\n" +
            "describe tasklist Test tags\n" +
            "describe tasklist Test exec\n" +
            "describe tasklist Test exec all\n" +
            "describe tasklist Test exec metaset\n" +
            "describe tasklist Test exec facets\n" +
            "describe tasklist Test exec id c3aa9224-6f2d-4212-8e82-fb894f8e10f8\n" +
            "describe tasklist Test exec id c3aa9224-6f2d-4212-8e82-fb894f8e10f8 all\n" +
            "describe tasklist Test exec id c3aa9224-6f2d-4212-8e82-fb894f8e10f8 metaset\n" +
            "describe tasklist Test exec id c3aa9224-6f2d-4212-8e82-fb894f8e10f8 facets\n" +
            "describe tasklist Test exec last\n" +
            "describe tasklist Test exec last 5\n" +
            "describe tasklist Test exec last 5 asc\n" +
            "describe tasklist Test exec last 5 where (id=12345)\n" +
            "describe tasklist Test exec last *\n" +
            "describe tasklist Test exec last * where (id=12345 and key='xyz')\n" +
            "describe tasklist Test exec last * asc\n" +
            "describe tasklist Test exec last all\n" +
            "describe tasklist Test exec last 5 all\n" +
            "describe tasklist Test exec last * all\n" +
            "describe tasklist Test exec last * where (id=12345) all\n" +
            "describe tasklist Test exec last * all asc\n" +
            "describe tasklist Test exec last * count\n" +
            "describe tasklist Test exec last * from '05-31-2019 08:31:12 PM'\n" +
            "describe tasklist Test exec last * to '06-31-2019 08:31:12 PM'\n" +
            "describe tasklist Test exec last * from '05-31-2019 08:31:12 PM' to '06-31-2019 08:31:12 PM'\n" +
            "describe tasklist Test exec last * from '05-31-2019 08:31:12 PM' to '06-31-2019 08:31:12 PM' where (id=12345)\n" +
            "describe tasklist Test exec last * from '05-31-2019 08:31:12 PM' all\n" +
            "describe tasklist Test exec last * to '06-31-2019 08:31:12 PM' all\n" +
            "describe tasklist Test exec last * count from '05-31-2019 08:31:12 PM' to '06-31-2019 08:31:12 PM'\n" +
            "describe tasklist Test exceptions\n" +
            "describe tasklist Test exceptions at node TestNode1");
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException
   {
      // Delegates to the static getDefinition so the public static describeExec applies exactly
      // the same parsing and validation.
      return getDefinition(this, dslStatement);
   }

   /**
    * Parses first, then rejects option pairs that cannot produce one coherent result. The checks
    * run only when an exec clause is present, because every flag tested lives on def.exec.
    */
   private static Definition getDefinition(DescribeTaskListOperation op, DSLStatement dsl) throws ParsingException
   {
      Definition def = new Definition(op, dsl);
      if (def.exec != null)
      {
         // metaset and facets describe a single execution, while 'exec last' can return many, so
         // the pair is refused at parse time. This is why describeExec can later read only the
         // first element for those views.
         if (def.exec.last)
         {
            if (def.exec.metaset)
               throw new ParsingException(getSyntaxErrorMessage(op, "Parameters 'metaset' and 'exec last' cannot be specified together."));
            if (def.exec.facets)
               throw new ParsingException(getSyntaxErrorMessage(op, "Parameters 'facets' and 'exec last' cannot be specified together."));
         }
         // count yields one number with no rows to sort or expand. orderByAsc is a Boolean: null
         // means neither asc nor desc was given. For example, "last * count desc" sets it to
         // false, so the message names 'desc'.
         if (def.exec.count)
         {
            if (def.exec.orderByAsc != null)
               throw new ParsingException(getSyntaxErrorMessage(op, "Parameters 'count' and '" + (def.exec.orderByAsc ? "asc" : "desc") + "' cannot be specified together."));
            if (def.exec.all)
               throw new ParsingException(getSyntaxErrorMessage(op, "Parameters 'count' and 'all' cannot be specified together."));
         }
      }
      return def;
   }

   /**
    * {@inheritDoc}
    * @throws Exception
    */
   @Override
   protected SLResponse doInvoke(SLStatement request, MFSession session, long timeout) throws Exception
   {
      // Routing is driven by the parsed node name; when no node is given, the shared invoke logic
      // decides where the request runs.
      return invoke(((Definition) request).nodeName, request, session, timeout, true, false);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public SLResponse invokeLocal(FabricNodeReference targetNodeRef, SLStatement request, AbstractMFSession session, long timeout) throws Exception
   {
      // The task list is resolved before any view is chosen. The exec view ignores this object and
      // queries the scheduler again by name.
      Definition def = (Definition) request;
      Scheduler scheduler = getScheduler(session);
      TaskList taskList = lookupTaskList(scheduler, def);

      RowSet result = null;
      // Only the first matching branch runs. The first four views test parsed boolean flags; the
      // next three test the raw statement for their modifier; exec comes after them. With no view
      // given, the general summary is produced.
      if (def.description)
      {
         result = new RowSet(createResultDescriptorDescription());
         addValues(result, skipNull(taskList.getDescription()));
      }
      else if (def.metadata)
      {
         // Metadata shares the single-column descriptor helper, with "Metadata" as the column
         // name.
         result = new RowSet(createResultDescriptor("Metadata"));
         addValues(result, skipNull(taskList.getMetadata()));
      }
      else if (def.properties)
      {
         result = new RowSet(createResultDescriptorProperties());
         // Rows are sorted by property key so output order is stable. Each row carries the key,
         // the raw value as text and the resolved value from getPropertyResolved for that key.
         List<Map.Entry<String, Object>> properties = taskList.getPropertyList();
         properties.sort(Map.Entry.comparingByKey());
         for (Map.Entry<String, Object> property: properties)
            addValues(result, property.getKey(), property.getValue().toString(), skipNull(taskList.getPropertyResolved(property.getKey())));
      }
      else if (def.tags)
      {
         result = new RowSet(createResultDescriptorTags());
         // Copying into a TreeSet sorts the tags alphabetically and collapses duplicates before
         // one row is emitted per tag.
         for (String tag: new TreeSet<String>(taskList.listTags()))
            addValues(result, tag);
      }
      else if (def.statement.existsModifier("TASKS"))
      {
         result = new RowSet(createResultDescriptorTasks());
         for (Task task: taskList.getTasks())
         {
            // rs is the rule set, if any, that runs this task. A non-null rs marks the task as
            // Conditional. The After Task column prefers an explicit after-task. Otherwise it uses
            // the rule set's own task. For example, task B run by rule set R attached to task A
            // shows After Task A, Conditional true and Rule Set taken from B's getRuleSet.
            RuleSet rs = task.getTaskList().getRuleSetByExecTask(task.getOID());
            addValues(result, task.getName(), task.getType().name(),
                  skipNull((task.getAfterTaskOID() != null) ? task.getAfterTaskName() :
                        (rs != null) ? rs.getTask().getName() : null),
                  (rs != null), skipNull((task.getRuleSet() != null) ? task.getRuleSet().getName() : null),
                  formatTaskWindow(task), getResumeOn(task),
                  task.getExceptionTask() != null, formatWeight(task),
                  task.isAutoComplete(), formatRplScript(task), task.getState());
         }
      }
      else if (def.statement.existsModifier("EXCEPTIONS"))
      {
         result = new RowSet(createResultDescriptorExceptions());
         // The list-level exception task, when one exists, is listed first. The entries from
         // getExceptionTasks follow in the order returned.
         if (taskList.existsExceptionTask())
            addExceptionTask(result, taskList.getExceptionTask());
         for (ExceptionTask task: taskList.getExceptionTasks())
            addExceptionTask(result, task);
      }
      else if (def.statement.existsModifier("RULESETS"))
      {
         result = new RowSet(createResultDescriptorRuleSets());
         List<RuleSet> ruleSets = taskList.getRuleSets();
         // Rule sets are sorted by name; each row shows the rule set, the task it is attached to
         // and its rules.
         ruleSets.sort(Comparator.comparing(RuleSet::getName));
         for (RuleSet ruleSet: ruleSets)
            addValues(result, ruleSet.getName(), ruleSet.getTask().getName(), ruleSet.listRules());
      }
      else if (def.exec != null)
      {
         // Passes the scheduler and not taskList, because execution queries work by list name and
         // can reach past executions as well as the active one.
         result = describeExec(scheduler, def);
      }
      else
      {
         result = describeGeneral(taskList, def);
      }

      return new SLResponse(result);
   }

   /**
    * Builds a two-column name/value result. The node row uses the inherited callable's name. The
    * job rows appear only when a job is attached. Execution rows appear only while an execution is
    * active; otherwise a next execution time is shown only for a job that is not DISABLED and has
    * one.
    */
   private RowSet describeGeneral(TaskList taskList, Definition def)
   {
      RowSet result = new RowSet(createSimpleResultDescriptor());
      addValues(result, "Node", callable.getName());
      addValues(result, "Name", taskList.getName());
      addValues(result, "Author", taskList.getAuthor());
      addValues(result, "Created On", formatDate(taskList.getCreationTime()));
      addValues(result, "Owner", taskList.getOwner());
      addValues(result, "Last Modified On", formatDate(taskList.getLastUpdateTime()));

      addValues(result, "Time Window", formatInterval(taskList.getTaskListWindow(), taskList.getTaskListWindowUnit()));

      // Task delay is always formatted in seconds. Retention uses the unit stored with the task
      // list.
      addValues(result, "Task Delay", formatNonNegativeInterval(taskList.getTaskDelay(), TimeUnit.SECONDS));
      addValues(result, "Retention Interval", formatNonNegativeInterval(taskList.getRetentionInterval(),
            taskList.getRetentionIntervalUnit()));
      addValues(result, "Metaset", skipNull(taskList.getMetasetName()));
      addValues(result, "Metaset Instance", taskList.existsMetasetInstance());
      addValues(result, "Auto Complete", taskList.isAutoComplete());
      addValues(result, "Unordered", taskList.isUnordered());
      addValues(result, "Transacted", taskList.isTransacted());
      addValues(result, "Event Scope", taskList.getEventScope());
      addValues(result, "Has Exception", taskList.getExceptionTask() != null);
      addValues(result, "Model", taskList.isModel());
      // Created-from-model is tested first, so a list reporting both states shows only the Created
      // From Model row.
      if (taskList.isCreatedFromModel())
         addValues(result, "Created From Model", taskList.getBaseModel());
      else if (taskList.isImportedFromModel())
         addValues(result, "Imported From Model", taskList.getBaseModel());

      ScheduledJob job = taskList.getJob();
      if (job != null)
      {
         addValues(result, "Job", job.getName());
         addValues(result, "Scheduled", taskList.isScheduled());
         addValues(result, "Notification Enabled", job.isNotify());
         addValues(result, "Notification Level", job.getNotifyLevel());
      }

      addValues(result, "Events", listEvents(taskList));
      addValues(result, "State", taskList.getState());

      TaskListExecution exec = taskList.getExecution();
      if (exec != null)
      {
         addValues(result, "Execution ID", exec.getEID());
         addValues(result, "Execution Started At", formatExecTime(exec.getStartTime()));
         // The until time comes from the task list's getEndTimeMsec, not from the execution
         // object, unlike the start time above.
         addValues(result, "Execution Until", formatExecTime(taskList.getEndTimeMsec()));
         addValues(result, "Execution User", exec.getCaller());
         addValues(result, "Execution Progress", formatWeight(exec.getTotalProgress(), true));
      }
      else
      if (job != null && job.getState() != JobState.DISABLED && job.getNextExecutionTime() != null)
         addValues(result, "Next Execution Time", formatExecTime(job.getNextExecutionTime()));

      return result;
   }

   /**
    * Describes Task List Execution as a stand-alone operation.
    *
    * @param op the describe operation
    * @param rpl the rpl query
    * @param scheduler the scheduler
    * @return result set
    * @throws Exception
    */
   public static RowSet describeExec(DescribeTaskListOperation op, String rpl, Scheduler scheduler) throws Exception
   {
      // The string is parsed with this operation's grammar, so it must be a full "describe
      // tasklist" statement. It needs an exec clause, because describeExec reads def.exec without
      // a null check.
      DSLStatement stmt = op.parseDsl(rpl);
      Definition def = getDefinition(op, stmt);
      return describeExec(scheduler, def);
   }

   /**
    * A count request is answered without loading executions. Otherwise the chosen executions are
    * rendered in one of four formats. The choice depends on metaset, facets and all. getDefinition
    * guarantees that all is never combined with count.
    */
   private static RowSet describeExec(Scheduler scheduler, Definition def) throws Exception
   {
      RowSet result = null;

      if (def.exec.count)
      {
         result = new RowSet(createResultDescriptor("Count"));
         addValues(result, getExecutionsNumber(scheduler, def));
      }
      else
      {
         // Order of this list is the order rows appear; it comes from the scheduler queries,
         // optionally sorted by asc/desc.
         List<TaskListExecution> executions = getExecutions(scheduler, def);
         if (!def.exec.metaset && !def.exec.facets)
         {
            // The detailed format emits one row per task execution. The execution-level columns,
            // such as ID, caller and job, repeat on every task row. An execution with no task
            // executions contributes no rows.
            if (def.exec.all)
            {
               result = new RowSet(createResultDescriptorExecAll());
               for (TaskListExecution exec: executions)
                  for (TaskExecution taskExec: exec.getTaskExecutions())
                     addValues(result, exec.getEID(), exec.getCaller(), skipNull(exec.getJobName()),
                           skipNull(taskExec.getExecutionMode()), taskExec.getTaskName(),
                           skipNull(taskExec.getTaskType()), formatTaskWindow(taskExec),
                           taskExec.listResumptionStates(), formatWeight(taskExec.getWeight(), true),
                           taskExec.isAutoComplete(), taskExec.getUndoLimit(), taskExec.getUndoCount(),
                           formatExecTime(exec.getUntilTime()),
                           skipNull(taskExec.getCompletionState()), formatExecTime(taskExec.getCompletionStartTime()),
                           formatExecTime(taskExec.getCompletionEndTime()), skipNull(taskExec.getFacets()),
                           skipNull(taskExec.getState()), formatExecTime(taskExec.getStartTime()),
                           formatExecTime(taskExec.getEndTime()), taskExec.getErrorCode(), skipNull(taskExec.getErrorMessage()));
            }
            else
            {
               // The summary format emits one row per execution. Task states and per-task facets
               // are packed into list-valued cells.
               result = new RowSet(createResultDescriptorExecSummary());
               for (TaskListExecution exec: executions)
                  addValues(result, exec.getEID(), exec.getCaller(), skipNull(exec.getJobName()),
                        skipNull(exec.getExecutionMode()), skipNull(exec.getState()), formatWeight(exec.getTotalProgress(), true),
                        formatExecTime(exec.getStartTime()), formatExecTime(exec.getEndTime()),
                        exec.getTaskStates(),
                        getTaskFacets(exec));
            }
         }
         else
         {
            // For metaset and facets, getDefinition has excluded 'last', so the list comes from an
            // id lookup or the active execution. In the second case it holds one entry or none. An
            // empty list is reported as an error rather than as an empty result.
            if (executions.isEmpty())
               throw new Exception("Execution not found.");
            TaskListExecution exec = executions.get(0);
            if (def.exec.metaset)
            {
               result = new RowSet(createSimpleResultDescriptor());
               // Without a metaset name the result has columns but no rows. After Values is added
               // only once the execution has recorded them.
               if (exec.getMetasetName() != null)
               {
                  addValues(result, "Metaset Name", exec.getMetasetName());
                  addValues(result, "Before Values", exec.getBeforeMetasetValues());
                  if (exec.getAfterMetasetValues() != null)
                     addValues(result, "After Values", exec.getAfterMetasetValues());
               }
            }
            else
            {
               result = new RowSet(createResultDescriptor("Key", "Type", "Value"));
               // Facet keys are sorted for stable output. The Type column falls back to "n/a" when
               // resolveType cannot classify the value.
               List<String> facets = exec.listFacets().stream().sorted().collect(Collectors.toList());
               for (String key: facets)
               {
                  Object value = exec.getFacet(key);
                  AbstractDSLOperation.PropertyValue.Type type = AbstractDSLOperation.PropertyValue.Type.resolveType(value);
                  addValues(result, key, (type != null) ? type.toPrintString() : "n/a", value);
               }
            }
         }
      }
      return result;
   }

   /**
    * Selection precedence is: an execution id first, then a 'last' query, then the task list's
    * active execution. The where condition is applied only on the 'last' path.
    */
   private static List<TaskListExecution> getExecutions(Scheduler scheduler, Definition def) throws Exception
   {
      AbstractSchedulerOperation.ExecDefinition exec = def.exec;
      String listName = getTaskListName(def.statement);

      if (exec.eid != null)
         return Arrays.asList(new TaskListExecution[] { getExecution(scheduler, def) });

      if (exec.last)
      {
         List<TaskListExecution> result;
         // N of -1 takes the unbounded queries. The time-range overloads are used when either
         // bound is set, and the other bound may be null. For example, only a from time calls
         // getExecutions(name, from, null), with or without the order argument.
         if (exec.N == -1)
         {
            if (exec.fromTime == null && exec.toTime == null)
               result = exec.orderByAsc == null ?
                     scheduler.getExecutions(listName) : scheduler.getExecutions(listName, exec.orderByAsc);
            else
               result = exec.orderByAsc == null ?
                     scheduler.getExecutions(listName, exec.fromTime, exec.toTime) :
                        scheduler.getExecutions(listName, exec.fromTime, exec.toTime, exec.orderByAsc);
         }
         else
            if (exec.N == 1)
               result = asList(scheduler.getLastExecution(listName));
            else
               result = exec.orderByAsc == null ?
                     scheduler.getLastExecutions(listName, exec.N) : scheduler.getLastExecutions(listName, exec.N, exec.orderByAsc);
         // The where condition filters the fetched executions by the completion facets of their
         // tasks. Because filtering happens after the fetch, "last 5 where (...)" can return fewer
         // than five.
         return filterByTaskFacets(result, exec.condition);
      }
      else
         return asList(lookupTaskList(scheduler, listName).getExecution());
   }

   /**
    * Wraps one execution as a one-element list, or returns an empty immutable list for null. The
    * empty list lets describeExec report "Execution not found." or emit no rows.
    */
   private static List<TaskListExecution> asList(TaskListExecution exec)
   {
      return exec != null ? Arrays.asList(new TaskListExecution[] { exec })
            : Collections.emptyList();
   }

   /**
    * Counts over the whole history unless a from or to bound was given, in which case the range
    * overload is used with the missing bound passed as null.
    */
   private static int getExecutionsNumber(Scheduler scheduler, Definition def) throws Exception
   {
      if (def.exec.fromTime == null && def.exec.toTime == null)
         return scheduler.getExecutionsNumber(getTaskListName(def.statement));
      else
         return scheduler.getExecutionsNumber(getTaskListName(def.statement), def.exec.fromTime, def.exec.toTime);
   }

   /**
    * Maps a missing index to -1 and passes other values through unchanged.
    */
   private static int getIndex(Integer index)
   {
      return index != null ? index : -1;
   }

   /**
    * Produces one entry per task execution, in the order of getTaskExecutions. Each entry is the
    * facets' text form, or "n/a" when a task has no facets.
    */
   private static List<Object> getTaskFacets(TaskListExecution exec)
   {
      return exec.getTaskExecutions().stream()
            .map(TaskExecution::getFacets)
            .map(f -> f == null ? "n/a" : f.toString())
            .collect(Collectors.toList());
   }

   /**
    * The row order here must match createResultDescriptorExceptions: name, type, window, state.
    */
   private static void addExceptionTask(RowSet result, ExceptionTask task)
   {
      addValues(result, task.getName(), task.getType().name(), formatTaskWindow(task), task.getState());
   }

   /**
    * These twelve columns must stay in the same order as the twelve values added in the TASKS
    * branch of invokeLocal. Adding or moving one means changing both places.
    */
   private static RowMetaData createResultDescriptorTasks()
   {
      RowMetaData result = new RowMetaData();
      addColumn(result, "Name");
      addColumn(result, "Type");
      addColumn(result, "After Task");
      addColumn(result, "Conditional");
      addColumn(result, "Rule Set");
      addColumn(result, "Task Window");
      addColumn(result, "Resume On");
      addColumn(result, "Exception");
      addColumn(result, "Weight");
      addColumn(result, "Auto Complete");
      addColumn(result, "RPL Script");
      addColumn(result, "State");

      return result;
   }

   private static RowMetaData createResultDescriptorExceptions()
   {
      RowMetaData result = new RowMetaData();
      addColumn(result, "Task");
      addColumn(result, "Type");
      addColumn(result, "Task Window");
      addColumn(result, "State");
      return result;
   }

   private static RowMetaData createResultDescriptorRuleSets()
   {
      RowMetaData result = new RowMetaData();
      addColumn(result, "Name");
      addColumn(result, "On Task");
      addColumn(result, "Rules");
      return result;
   }

   private static RowMetaData createResultDescriptorTriggers()
   {
      RowMetaData result = new RowMetaData();
      addColumn(result, "Name");
      addColumn(result, "Job");
      addColumn(result, "Task");
      addColumn(result, "Enabled");
      return result;
   }

   /**
    * The twenty-two columns map one to one onto the values added in describeExec's 'all' branch.
    * The first four come from the execution and the rest from each task execution.
    */
   private static RowMetaData createResultDescriptorExecAll()
   {
      RowMetaData result = new RowMetaData();
      addColumn(result, "Execution ID");
      addColumn(result, "Caller");
      addColumn(result, "Job");
      addColumn(result, "Execution Mode");

      addColumn(result, "Task Name");
      addColumn(result, "Task Type");
      addColumn(result, "Task Window");
      addColumn(result, "Resume On");
      addColumn(result, "Weight");
      addColumn(result, "Auto Complete");
      addColumn(result, "Undo Limit");
      addColumn(result, "Undo Count");
      addColumn(result, "Until Time");
      addColumn(result, "Completion State");
      addColumn(result, "Completion Start Time");
      addColumn(result, "Completion End Time");
      addColumn(result, "Completion Facets");
      addColumn(result, "Execution State");
      addColumn(result, "Execution Start Time");
      addColumn(result, "Execution End Time");
      addColumn(result, "Error Code");
      addColumn(result, "Error Message");
      return result;
   }

   /**
    * The ten columns match the summary branch of describeExec. Task States and Completion Facets
    * receive list values, one element per task.
    */
   private static RowMetaData createResultDescriptorExecSummary()
   {
      RowMetaData result = new RowMetaData();
      addColumn(result, "Execution ID");
      addColumn(result, "Caller");
      addColumn(result, "Job");
      addColumn(result, "Execution Mode");
      addColumn(result, "State");
      addColumn(result, "Progress");
      addColumn(result, "Start Time");
      addColumn(result, "End Time");
      addColumn(result, "Task States");
      addColumn(result, "Completion Facets");
      return result;
   }

   /**
    * Definition of this operation
    */
   static class Definition extends AbstractDescribeDefinition
   {
      /**
       * Constructor
       * @param op
       * @param dsl
       * @throws ParsingException
       */
      Definition(AbstractSchedulerOperation op, DSLStatement dsl) throws ParsingException
      {
         // All statement parsing happens in the base constructor, which fills the flags read above
         // and may raise ParsingException before getDefinition runs its combination checks.
         super(op, dsl);
      }
   }
}
