/*
 * Implements "list tasklists", which reports each Task List known to a node's scheduler as one
 * row. convertDslToSl captures the optional at node or at domain target and the optional LIKE
 * pattern in a Definition. doInvoke hands the target node name to the inherited invoke, and
 * invokeLocal builds the rows on each node it runs on. Rows are filtered by the pattern, sorted by
 * name, and laid out to match the seventeen columns of createResultDescriptor.
 */
package com.alvitra.runtime.mf.operation.scheduler.tasklist;

import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.sef.scheduler.TaskList;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ListTaskListsOperation extends AbstractSchedulerOperation
{
    public static final String NAME = "list tasklists";

    public ListTaskListsOperation()
    {
        createDSLSyntax(NAME);
        syntax.setAction("LIST TASKLISTS").setAlias("LIST TSKLS");
        syntax.addModifier(createLikeModifier().setSyntaxHintSpace());
        syntax.addModifier(new AtNodeOrAtDomainModifier());

        syntax.setDescription("Returns a list of Task Lists in the current node.");

        syntax.setSyntaxDescription(
            "Optional parameters:"
            + "\n\n" + "   like      - Returns a list of Task Lists whose name matches the specified pattern.\n"
            + getLikeModifierDescription("               ", "\n")
            + "   at node   - Returns a list of Task Lists in the specified node.\n"
            + "   at domain - Returns a list of Task Lists in the sysplex.");

        syntax.setExamples(
            "list tasklists"
            + "\nlist tasklists like 'Te.*'"
            + "\nlist tasklists like 'Te%'"
            + "\nlist tasklists at node Node1"
            + "\nlist tasklists at domain");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement operation) throws ParsingException
    {
        // The node name and pattern are taken from the DSL here. A null pattern means no filter in
        // getTaskLists.
        return new Definition(AtNodeOrAtDomainModifier.getValue(operation), getLikeParameterValue(operation));
    }

    @Override
    protected SLResponse doInvoke(SLStatement sl, MFSession session, long connectionId) throws Exception
    {
        // The node name picked by AT NODE or AT DOMAIN is the only part of the definition used to
        // decide where invoke dispatches.
        return invoke(((Definition) sl).nodeName, sl, session, connectionId, true, false);
    }

    @Override
    public SLResponse invokeLocal(FabricNodeReference callable, SLStatement statement, AbstractMFSession session, long connectionId) throws Exception
    {
        Definition operation = (Definition) statement;

        AbstractDSLOperation.OperationResult result = new AbstractDSLOperation.OperationResult(createResultDescriptor());

        // Each row starts with the name of the node that ran this call, so rows gathered from
        // several nodes in a domain-wide listing can be told apart.
        for (TaskList taskList : getTaskLists(operation, session))
        {
            // Values must stay in the same order as the columns of createResultDescriptor; adding
            // or moving one here without the matching addColumn shifts every later column. Task
            // delay is always formatted in seconds, while the window and the retention interval
            // use each list's own unit. skipNull is applied to the metaset, job and base model
            // names.
            result.add(callable.getName(),
                       taskList.getName(),
                       taskList.getOwner(),
                       taskList.getTasks().size(),
                       formatInterval(taskList.getTaskListWindow(), taskList.getTaskListWindowUnit()),
                       formatNonNegativeInterval(taskList.getTaskDelay(), TimeUnit.SECONDS),
                       formatNonNegativeInterval(taskList.getRetentionInterval(), taskList.getRetentionIntervalUnit()),
                       skipNull(taskList.getMetasetName()),
                       taskList.existsMetasetInstance(),
                       skipNull(taskList.getJobName()),
                       taskList.isScheduled(),
                       taskList.isAutoComplete(),
                       taskList.isUnordered(),
                       taskList.isTransacted(),
                       taskList.getState(),
                       taskList.isModel(),
                       skipNull(taskList.getBaseModel()));
        }

        return result.getResponse();
    }

    /**
     * Gets the scheduler's Task Lists and, when a pattern is given, keeps only names that the
     * compiled pattern matches in full, because matcher().matches() rejects partial matches. The
     * result is then sorted by name in natural String order, so "Alpha" comes before "alpha".
     * Without a pattern, the list returned by the scheduler is itself sorted in place.
     */
    private List<TaskList> getTaskLists(Definition operation, MFSession session) throws Exception
    {
        List<TaskList> taskLists = getScheduler(session).getTaskLists();

        if (operation.pattern != null)
        {
            Pattern pattern = compileExtendedPattern(operation.pattern);
            taskLists = taskLists.stream().filter(tl -> pattern.matcher(tl.getName()).matches()).collect(Collectors.toList());
        }

        taskLists.sort(Comparator.comparing(tl -> tl.getName()));
        return taskLists;
    }

    /**
     * Defines the layout of each result row, seventeen columns in all, matching the order of the
     * values passed to result.add in invokeLocal.
     */
    private static RowMetaData createResultDescriptor()
    {
        RowMetaData result = new RowMetaData();
        addColumn(result, "Node");
        addColumn(result, "Name");
        addColumn(result, "Owner");
        addColumn(result, "Tasks Count");
        addColumn(result, "Time Window");
        addColumn(result, "Task Delay");
        addColumn(result, "Retention Interval");
        addColumn(result, "Metaset");
        addColumn(result, "Metaset Instance");
        addColumn(result, "Job");
        addColumn(result, "Scheduled");
        addColumn(result, "Auto Complete");
        addColumn(result, "Unordered");
        addColumn(result, "Transacted");
        addColumn(result, "State");
        addColumn(result, "Is Model");
        addColumn(result, "Model Name");
        return result;
    }

    /**
     * Parsed form of the command: the target node name from the AT modifier and the raw LIKE
     * pattern, where a null pattern means no name filter.
     */
    static class Definition extends AbstractSLStatement
    {
        private String nodeName;
        private String pattern;

        Definition(String nodeName, String pattern)
        {
            super(NAME);
            this.nodeName = nodeName;
            this.pattern = pattern;
        }
    }
}
