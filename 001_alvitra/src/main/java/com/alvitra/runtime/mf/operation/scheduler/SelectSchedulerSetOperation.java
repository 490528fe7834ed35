/*
 * Implements the "select scheduler set" command, which gathers scheduler data from a node and
 * returns it as a row set, XML or JSON. The constructor declares the command grammar.
 * convertDslToSl checks modifier combinations and parses the statement into a Definition, and
 * doInvoke hands that Definition to invoke along with its target node. invokeLocal then runs on
 * each node: it either looks up named single objects or collects whole filtered categories into a
 * map, and serializes that map in the requested format. The private helpers filter objects by
 * like-patterns, re-key them by string ids and narrow execution lists.
 */
package com.alvitra.runtime.mf.operation.scheduler;

import com.alvitra.lib.selector.SelectorExpression;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.omf.json.jackson.JSONSerializer;
import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.sef.scheduler.Metaset;
import com.alvitra.sef.scheduler.ScheduledJob;
import com.alvitra.sef.scheduler.Scheduler;
import com.alvitra.sef.scheduler.SchedulerObject;
import com.alvitra.sef.scheduler.TaskList;
import com.alvitra.sef.scheduler.TaskListExecution;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * SelectSchedulerSetOperation is a direct call to get a set of scheduler objects from one or more nodes.
 */
public class SelectSchedulerSetOperation extends AbstractSchedulerOperation
{
    public static final String NAME = "select scheduler set";

    /**
     * Tells how broad the default selection is; Definition leaves it null when the statement names
     * any list category.
     */
    enum AllFilter
    {
        /**
         * Set by the ALL modifier: every category plus executions.
         */
        FULL, // ALL: returns all scheduler data.
        /**
         * Set when no list modifier is present: every category except executions.
         */
        NO_EXECS // return no execs to the default behavior.
    }

    /**
     * The parsed form of the statement that invokeLocal receives, cast back from SLStatement; it
     * keeps the source DSLStatement so later code can still test modifiers.
     */
    static class Definition extends AbstractSchedulerOperation.Definition
    {
        /**
         * Null means only the explicitly named list categories are returned.
         */
        private AllFilter allFilter;
        /**
         * Non-null only when executions must be fetched, either as the EXECS list category or as
         * the exec option of a single task list.
         */
        AbstractSchedulerOperation.ExecDefinition exec;

        /**
         * The value of the at node or at domain modifier, or null when neither is given;
         * convertDslToSl treats "*" as the domain-wide case.
         */
        private String nodeName;

        /**
         * Derives allFilter first, because the decision to build exec depends on it; for example
         * "select scheduler set all" gives FULL and therefore an ExecDefinition even though EXECS
         * was not written.
         */
        Definition(AbstractSchedulerOperation operation, DSLStatement statement) throws ParsingException
        {
            super(NAME, statement);

            if (statement.existsModifier("ALL"))
            {
                allFilter = AllFilter.FULL;
            }
            else if (!statement.existsModifier("JOBS") && !statement.existsModifier("TASKLISTS")
                    && !statement.existsModifier("TRIGGERS")
                    && !statement.existsModifier("METASETS")
                    && !statement.existsModifier("METASET_INSTANCES")
                    && !statement.existsModifier("EXECS"))
            {
                // No list filters are given: return all data except executions.
                allFilter = AllFilter.NO_EXECS;
            }

            // EXEC only occurs under TASKLIST in the grammar, so this covers both the list form
            // (EXECS) and the single form (tasklist ... exec).
            if (allFilter == AllFilter.FULL
                    || statement.existsModifier("EXECS") || statement.existsModifier("EXEC"))
            {
                exec = new AbstractSchedulerOperation.ExecDefinition(operation, statement);
            }

            nodeName = AtNodeOrAtDomainModifier.getValue(statement);
        }

        /**
         * True for both FULL and NO_EXECS, so it controls only the five object categories;
         * executions depend on exec alone. A single-object statement also gets NO_EXECS, but
         * invokeLocal takes its single-object branch first and never asks.
         */
        boolean needsAll()
        {
            return allFilter == AllFilter.FULL || allFilter == AllFilter.NO_EXECS;
        }
    }

    /**
     * Builds the grammar once per operation instance: an optional choice between ALL, a compound
     * of list and single-object modifiers, and then an optional output format and target node. The
     * compact syntax, description and examples are only help text and do not affect parsing.
     */
    public SelectSchedulerSetOperation()
    {
        createDSLSyntax(NAME);
        syntax.setAction("SELECT SCHEDULER SET");

        // The list and single-object modifiers share one compound here, so the grammar lets them
        // mix; convertDslToSl rejects that mix afterwards.
        syntax.addModifier(new ChoiceModifier("Filters", false)
                .addModifier(new Modifier("ALL"))
                .addModifier(new CompoundModifier()
                        // The list of objects.
                        .addModifier(createObjectsModifier("JOBS"))
                        .addModifier(createObjectsModifier("TASKLISTS"))
                        .addModifier(createObjectsModifier("METASETS"))
                        .addModifier(new Modifier("METASET_INSTANCES", false))
                        .addModifier(new Modifier("TRIGGERS", false))
                        .addModifier(new CompoundModifier(false)
                                .addModifier(new Modifier("EXECS"))
                                .addModifier(createFromToModifier("Execs"))
                                .addModifier(createWhereModifier("Execs")))
                        // The single object.
                        .addModifier(new Modifier("JOB", false)
                                .addParameter(createJobNameParameterWithAdviser()))
                        .addModifier(new CompoundModifier(false)
                                .addModifier(new Modifier("TASKLIST")
                                        .addParameter(createTaskListNameParameterWithAdviser()))
                                .addModifier(createExecModifier(false, false).setRequired(false)))
                        .addModifier(new Modifier("METASET", false)
                                .addParameter(createMetasetNameParameterWithAdviser()))
                        .addModifier(new Modifier("METASET_INSTANCE FOR", false)
                                .addParameter(createTaskListNameParameterWithAdviser()
                                        .setName("MetasetListName")))
                        .addModifier(new Modifier("TRIGGER", false)
                                .addParameter(createTriggerNameParameterWithAdviser()))
                )
                .setCompactSyntax(
                 "[{ all | * }\n" +
                 " |\n" +
                 "   [jobs [like '<Pattern>']]" +
                 " [tasklists [like '<Pattern>']] [metasets [like '<Pattern>'] [metaset_instances]]\n" +
                 "   [execs [[from '<FromTime>'] [to '<ToTime>']] [where (<Condition>)]]\n" +
                 " |\n" +
                 "   [job <JobName>]\n" +
                 "   [tasklist <TaskListName> [exec [{ id <ExecId> |\n" +
                 "                                     last [{ <N> | * [[from '<FromTime>'] [to '<ToTime>']] }] [where (<Condition>)]]]\n" +
                 "   [metaset <MetasetName>]\n" +
                 "   [metaset_instance for <TaskListName>]" +
                 " }]"));

        // AS takes either XML or JSON, and PRETTY is allowed only after JSON.
        syntax.addModifier(new CompoundModifier("AsFormat", false)
                .addModifier(new Modifier("AS"))
                .addModifier(new ChoiceModifier("Format").addPossibleValues("XML")
                        .addModifier(new CompoundModifier().addModifier(new Modifier("JSON"))
                                .addModifier(new Modifier("PRETTY", false)))));

        // Supplies the value that Definition stores in nodeName.
        syntax.addModifier(new AtNodeOrAtDomainModifier());

        syntax.setDescription(
                "Returns an object containing the specified Scheduler data in the current node.\n" +
                "All possible data except Executions will be returned if no parameters are specified.");

        syntax.setSyntaxDescription(
                "Optional parameters:\n\n" +
                "   all               - Returns all possible Scheduler data including Executions.\n" +
                "   jobs              - Includes all Jobs data into the result object.\n" +
                "      like           - Includes a list of Jobs whose name matches the specified pattern.\n" +
                "   tasklists         - Includes all Task Lists data into the result object.\n" +
                "      like           - Includes a list of Task Lists whose name matches the specified pattern.\n" +
                "   metasets          - Includes all Metasets data into the result object.\n" +
                "      like           - Includes a list of Metasets whose name matches the specified pattern.\n" +
                "   metaset_instances - Includes all Metaset instances data into the result object.\n" +
                "   execs             - Includes all Executions data into the result object.\n" +
                "      from           - Includes Executions started at or after the specified time.\n" +
                "      to             - Includes Executions started at or before the specified time.\n" +
                "      where          - Filters the result Executions by the specified condition, which is applied to each Task in the result.\n" +
                "                       This condition uses the Event Selector syntax and takes the Completion Facets as a source of its variables.\n" +
                "                       So, this option filters the Executions whose Tasks have the Completion Facets that match the specified condition.\n" +
                "   job               - Includes an object representing the specified Job into the result object.\n" +
                "   tasklist          - Includes an object representing the specified Task List into the result object.\n" +
                "      exec           - Additionally includes the active Execution of the Task List.\n" +
                "      exec id        - Additionally includes the specified Execution of the Task List.\n" +
                "      exec last      - Additionally includes the last Execution of the Task List.\n" +
                "      exec last &lt;N&gt;  - Additionally includes the specified count of last Executions of the Task List.\n" +
                "         where       - See description above.\n" +
                "      exec last *    - Additionally includes a list of all Executions of the Task List.\n" +
                "         from        - Additionally includes a list of Executions started at or after the specified time.\n" +
                "         to          - Additionally includes a list of Executions started at or before the specified time.\n" +
                "         where       - See description above.\n" +
                "   metaset           - Includes an object representing the specified Metaset into the result object.\n" +
                "   metaset_instance  - Includes an object representing a Metaset instance for the specified Task List into the result object.\n" +
                "   as xml            - Returns the result object in XML format.\n" +
                "   as json           - Returns the result object in JSON format.\n" +
                "      pretty         - Returns the result object in pretty JSON format.\n" +
                "   at node           - Executes this command in the specified node.\n" +
                "   at domain         - Executes this command in all nodes of Sysplex.\n\n" +
                getLikeModifierDescription("   ", "\n"));

        syntax.setExamples(
                "select scheduler set\n" +
                "select scheduler set at node TestNode\n" +
                "select scheduler set as xml\n" +
                "select scheduler set at node TestNode as json\n" +
                "select scheduler set as json pretty\n" +
                "select scheduler set tasklists like 'Test%'\n" +
                "select scheduler set jobs\n" +
                "select scheduler set jobs tasklists as json\n" +
                "select scheduler set jobs like 'Test.*' tasklists like 'Test%' as json\n" +
                "select scheduler set metasets like 'Test%'\n"+
                "select scheduler set metaset_instances\n" +
                "select scheduler set jobs tasklists metasets as json pretty\n" +
                "select scheduler set execs\n" +
                "select scheduler set execs where (id=12345)\n" +
                "select scheduler set execs from '05-31-2019 08:31:12 PM'\n" +
                "select scheduler set execs to '06-31-2019 08:31:12 PM'\n" +
                "select scheduler set execs from '05-31-2019 08:31:12 PM' to '06-31-2019 08:31:12 PM'\n" +
                "select scheduler set execs from '05-31-2019 08:31:12 PM' to '06-31-2019 08:31:12 PM' where (id=12345 and key='xyz')\n" +
                "select scheduler set job TestJob\n" +
                "select scheduler set job TestJob tasklist TestList\n" +
                "select scheduler set tasklist TestList exec\n" +
                "select scheduler set tasklist TestList exec id c3aa9224-6f2d-4212-8e82-fb894f8e10f8\n" +
                "select scheduler set tasklist TestList exec last\n" +
                "select scheduler set tasklist TestList exec last 5\n" +
                "select scheduler set tasklist TestList exec last 5 where (id=12345)\n" +
                "select scheduler set tasklist TestList exec last *\n" +
                "select scheduler set tasklist TestList exec last * where (id=12345 and key='xyz')\n" +
                "select scheduler set tasklist TestList exec last * from '05-31-2019 08:31:12 PM'\n" +
                "select scheduler set tasklist TestList exec last * to '06-31-2019 08:31:12 PM'\n" +
                "select scheduler set tasklist TestList exec last * from '05-31-2019 08:31:12 PM' to '06-31-2019 08:31:12 PM'\n" +
                "select scheduler set tasklist TestList exec last * from '05-31-2019 08:31:12 PM' to '06-31-2019 08:31:12 PM' where (id=12345)\n" +
                "select scheduler set metaset TestMetaset\n" +
                "select scheduler set metaset_instance for TestList");
    }

    /**
     * Each list category becomes an optional keyword followed by an optional like clause, whose
     * parameter name comes from getPatterParameterName so that getObjects can read it back under
     * the same name.
     */
    private static CompoundModifier createObjectsModifier(String name)
    {
        return new CompoundModifier(false)
                .addModifier(new Modifier(name))
                .addModifier(createLikeModifierWithUniqueName(getPatterParameterName(name), false));
    }

    /**
     * Both the grammar and getObjects call this helper, so the like parameter name for a category
     * is always built the same way from its modifier name.
     */
    private static String getPatterParameterName(final String modifierName)
    {
        return StringUtils.toCapitalized(modifierName.toLowerCase()) + "Pattern";
    }

    /**
     * Validates the statement before invocation, and a failure surfaces as a syntax error. For
     * example, "job TestJob jobs" fails the first check, and "as json at domain" fails the second.
     */
    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
    {
        if ((statement.existsModifier("JOB")
                || statement.existsModifier("TASKLIST")
                || statement.existsModifier("METASET")
                || statement.existsModifier("METASET_INSTANCE FOR")
                || statement.existsModifier("TRIGGER"))
                && (statement.existsModifier("JOBS")
                        || statement.existsModifier("TASKLISTS")
                        || statement.existsModifier("METASETS")
                        || statement.existsModifier("METASET_INSTANCES")
                        || statement.existsModifier("TRIGGERS")
                        || statement.existsModifier("EXECS")))
        {
            // Rejects single-object and list-object modifiers together: the single-object branch
            // in invokeLocal would otherwise silently ignore the list modifiers.
            throw new ParsingException(getSyntaxErrorMessage(
                    "Parameters for a list of objects and a single object cannot be specified together."));
        }

        Definition definition = new Definition(this, statement);
        // The Definition must exist before this check, because nodeName is resolved inside its
        // constructor.
        if ((statement.existsModifier("XML") || statement.existsModifier("JSON"))
                && definition.nodeName != null && definition.nodeName.equals("*"))
        {
            // Serialized output is rejected for the domain-wide target, so results from several
            // nodes are only ever returned as rows.
            throw new ParsingException(getSyntaxErrorMessage(
                    "Parameters 'at domain' and 'as' cannot be specified together."));
        }

        return definition;
    }

    @Override
    protected SLResponse doInvoke(SLStatement statement, MFSession session, long timeout) throws Exception
    {
        // Routes execution through the inherited invoke using the parsed target node, which ends
        // in invokeLocal on the chosen node or nodes.
        return invoke(((Definition)statement).nodeName, statement, session, timeout, true, false);
    }

    /**
     * Builds the result on one node in two stages. It first collects a map, either keyed by
     * single-object names or keyed by category with inner maps keyed by object id. It then
     * serializes that map as XML, as JSON, or as a one-row set tagged with this node's name.
     */
    @Override
    public SLResponse invokeLocal(FabricNodeReference node, SLStatement statement,
            AbstractMFSession session, long timeout) throws Exception
    {
        Definition definition = (Definition)statement;
        DSLStatement stmt = definition.statement;

        Scheduler scheduler = getScheduler(session);

        Object result = null;
        // This test must match the single-object modifiers checked in convertDslToSl, so that a
        // statement never takes both branches.
        if (definition.statement.existsModifier("JOB")
                || definition.statement.existsModifier("TASKLIST")
                || definition.statement.existsModifier("METASET")
                || definition.statement.existsModifier("METASET_INSTANCE FOR")
                || definition.statement.existsModifier("TRIGGER"))
        {
            // Keys are written only for the objects that were requested, so a statement with just
            // "job TestJob" yields a map holding only JOB.
            Map<String, Object> map = new HashMap<>();
            if (definition.statement.existsModifier("JOB"))
            {
                map.put("JOB", lookupJob(scheduler, definition.statement));
            }

            if (definition.statement.existsModifier("TASKLIST"))
            {
                TaskList taskList = lookupTaskList(scheduler, definition.statement);

                map.put("TASKLIST", taskList);

                // The exec options are read only under TASKLIST, because the execution lookups
                // need the task list's name.
                if (definition.exec != null)
                {
                    ExecDefinition exec = definition.exec;

                    // Priority order: an explicit id first, then last, and otherwise the task
                    // list's current execution.
                    if (exec.eid != null)
                    {
                        map.put("EXECS", scheduler.getExecution(taskList.getName(),
                                exec.eid));
                    }
                    else if (exec.last)
                    {
                        List<TaskListExecution> executions;
                        // When N is -1, the list comes from getExecutions, which applies from/to
                        // bounds if either is set; otherwise only the last N are fetched, and
                        // from/to are not consulted. For example, "exec last 5 where (id=12345)"
                        // fetches 5 executions and then filters them by facets.
                        if (exec.N == -1)
                        {
                            executions = getExecutions(scheduler, taskList.getName(), exec);
                        }
                        else
                        {
                            executions = scheduler.getLastExecutions(taskList.getName(), exec.N);
                        }

                        // The where condition applies only to the last forms; an id lookup or the
                        // active execution is returned unfiltered.
                        map.put("EXECS", filterByTaskFacets(executions, exec.condition));
                    }
                    else
                    {
                        map.put("EXECS", taskList.getExecution());
                    }
                }
            }

            if (definition.statement.existsModifier("METASET"))
            {
                map.put("METASET", lookupMetaset(scheduler, definition.statement));
            }

            if (definition.statement.existsModifier("METASET_INSTANCE FOR"))
            {
                // The name comes from MetasetListName, the name given to the task-list parameter
                // under METASET_INSTANCE FOR in the grammar.
                map.put("METASET_INSTANCE", lookupMetasetInstance(scheduler,
                        definition.statement.getParameter("MetasetListName").getValue()));
            }

            if (definition.statement.existsModifier("TRIGGER"))
            {
                map.put("TRIGGER", getTrigger(definition.statement));
            }

            result = map;
        }
        else
        {
            // Each category is added if it was named explicitly or if needsAll is true. Plain
            // "select scheduler set" therefore gives five categories without EXECS, "all" gives
            // all six, and "jobs tasklists" gives exactly JOBS and TASKLISTS.
            Map<String, Map<String, Object>> map = new HashMap<>();

            if (definition.needsAll() || definition.statement.existsModifier("JOBS"))
            {
                map.put("JOBS", convert(getJobs(definition, session)));
            }

            if (definition.needsAll() || definition.statement.existsModifier("TASKLISTS"))
            {
                map.put("TASKLISTS", convert(getTaskLists(definition, session)));
            }

            if (definition.needsAll() || definition.statement.existsModifier("METASETS"))
            {
                map.put("METASETS", convert(getMetasets(definition, session)));
            }

            if (definition.needsAll() || definition.statement.existsModifier("METASET_INSTANCES"))
            {
                map.put("METASET_INSTANCES",
                        convert(scheduler.getAllMetasetInstances()));
            }

            if (definition.needsAll() || definition.statement.existsModifier("TRIGGERS"))
            {
                map.put("TRIGGERS", convert(scheduler.getTriggers()));
            }

            // EXECS is not governed by needsAll, only by whether the Definition built exec.
            if (definition.exec != null)
            {
                map.put("EXECS", convert(getAllExecutions(scheduler, definition.exec)));
            }

            result = map;
        }

        // XML is checked before JSON; the grammar allows only one of the two.
        if (definition.statement.existsModifier("XML"))
        {
            return new SLResponse(callable.getXSerializer().serialize(result));
        }

        if (definition.statement.existsModifier("JSON"))
        {
            JSONSerializer serializer = callable.getJSONSerializer();
            if (definition.statement.existsModifier("PRETTY"))
            {
                // The pretty variant is applied to this call's serializer only.
                serializer = serializer.withPrettyPrint(true);
            }
            return new SLResponse(serializer.serialize(result));
        }

        // This is the default when AS is absent: a single row with the node name and the whole
        // result map in a generic column.
        RowSet rowSet = new RowSet(createResultDescriptor());
        addValues(rowSet, node.getName(), result);
        return new SLResponse(rowSet);
    }

    private List<ScheduledJob> getJobs(Definition definition, MFSession session)
            throws Exception
    {
        return getObjects(definition, session, "JOBS", Scheduler::getJobs);
    }

    private List<TaskList> getTaskLists(Definition definition, MFSession session)
            throws Exception
    {
        return getObjects(definition, session, "TASKLISTS", Scheduler::getTaskLists);
    }

    private List<Metaset> getMetasets(Definition definition, MFSession session)
            throws Exception
    {
        return getObjects(definition, session, "METASETS", Scheduler::getMetasets);
    }

    /**
     * Reads the category's like parameter, compiles it with compileExtendedPattern, and keeps only
     * the objects whose whole name matches it (matches, not find). With no like clause, the
     * scheduler's list is returned without filtering.
     */
    private <T extends SchedulerObject> List<T> getObjects(Definition definition, MFSession session,
            String modifierName, Function<Scheduler, List<T>> objectsGetter) throws Exception
    {
        Scheduler scheduler = getScheduler(session);

        String likePattern = getLikeParameterValue(definition.statement,
                getPatterParameterName(modifierName));
        if (likePattern != null)
        {
            Pattern pattern = compileExtendedPattern(likePattern);
            return objectsGetter.apply(scheduler)
                    .stream()
                    .filter(obj -> pattern.matcher(obj.getName()).matches())
                    .collect(Collectors.toList());
        }
        return objectsGetter.apply(scheduler);
    }

    /**
     * Re-keys the objects by the string form of their OID; if two objects share an OID, the later
     * one replaces the earlier.
     */
    private Map<String, Object> convert(List<? extends SchedulerObject> objects)
    {
        Map<String, Object> result = new HashMap<>();
        objects.forEach(obj -> result.put(obj.getOID().toString(), obj));
        return result;
    }

    /**
     * Turns UUID keys into strings so that every category map has the same key type.
     */
    private Map<String, Object> convert(Map<UUID, ?> mapOids)
    {
        Map<String, Object> result = new HashMap<>();
        mapOids.forEach((uuid, obj) -> result.put(uuid.toString(), obj));
        return result;
    }

    /**
     * Uses the unbounded lookup only when both bounds are absent; if just one is set, the other is
     * passed along as null.
     */
    private List<TaskListExecution> getExecutions(Scheduler scheduler, String listName,
            ExecDefinition exec) throws Exception
    {
        if (exec.fromTime == null && exec.toTime == null)
        {
            return scheduler.getExecutions(listName);
        }

        return scheduler.getExecutions(listName, exec.fromTime, exec.toTime);
    }

    /**
     * Narrows a map of execution lists to the executions whose task facets match the condition. A
     * null condition returns the same map object unchanged.
     */
    private static Map<UUID, List<TaskListExecution>> filterByTaskFacets(
            Map<UUID, List<TaskListExecution>> executions, SelectorExpression condition)
    {
        if (condition == null)
        {
            return executions;
        }

        Map<UUID, List<TaskListExecution>> result = new HashMap<>();
        executions.forEach((uuid, execs) ->
        {
            List<TaskListExecution> filteredExecs = filterByTaskFacets(execs, condition);
            // Entries whose lists end up empty are dropped, so a map with two lists where only one
            // keeps matches comes back with one key.
            if (!filteredExecs.isEmpty())
            {
                result.put(uuid, filteredExecs);
            }
        });
        return result;
    }

    private Date getTimeParameter(DSLStatement statement, String parameterName)
            throws ParsingException
    {
        return statement.existsParameter(parameterName)
                ? parseDate(statement.getParameter(parameterName).getValue()) : null;
    }

    /**
     * The two columns here must line up with the values that addValues writes in invokeLocal: the
     * node name first, then the result object.
     */
    private static RowMetaData createResultDescriptor()
    {
        RowMetaData result = new RowMetaData();
        addColumn(result, "Node");
        addGenericColumn(result, "Scheduler Set");
        return result;
    }
}
