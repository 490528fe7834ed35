/*
 * Builds the "explain tasklist" command, which pseudo-runs a Task List and prints its possible
 * task sequences. convertDslToSl wraps the parsed statement in a Definition, and doInvoke reads
 * that statement back to choose a path. With METASET, a single chain comes from testExecution
 * against the resolved metaset; without it, every chain from getAllExecChains is used. Only when
 * GRAPH is present are the chains rendered as text by addExecChain and wrapped by makeResponse;
 * otherwise an empty SLResponse is returned.
 */
package com.alvitra.runtime.mf.operation.scheduler.tasklist;

import com.alvitra.lib.utils.Pair;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.scheduler.TaskList;
import com.alvitra.sef.scheduler.TaskListState;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.DataspaceVariableReferenceParameter;

import java.util.List;

public class ExplainTaskListOperation extends AbstractTaskListOperation
{
    public static final String NAME = "explain tasklist";

    public ExplainTaskListOperation()
    {
        createDSLSyntax(NAME);
        // The cast makes Java pass null as the varargs array itself, not as an array holding one
        // null state.
        setAction("EXPLAIN", (TaskListState[]) null);
        syntax.addModifier(
            new Modifier("METASET", false).addParameter(new DataspaceVariableReferenceParameter("Metaset")).setSyntaxHintSpace());
        syntax.addModifier(new Modifier("GRAPH").setSyntaxHintSpace());

        syntax.setDescription(
            "Performs pseudo-execution of a specified Task List to show the execution chain (Task sequence).\n"
            + "This command does not actually run tasks of Task List, but simply shows a potential sequence of execution steps.");

        syntax.setSyntaxDescription(
            "Parameters:" + "\n\n" + "   graph   - Displays the execution chain in a simple graph format."
            + "\n\nOptional parameters:"
            + "\n\n" + "   metaset - Metaset (set of key-value pairs) that is accessible by Task List and its Tasks during execution.");

        syntax.setExamples("explain tasklist Test graph\nexplain tasklist Test metaset @m1 graph");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement operation) throws ParsingException
    {
        return new Definition(NAME, operation);
    }

    @Override
    protected SLResponse doInvoke(SLStatement sl, MFSession session, long connectionId) throws Exception
    {
        Definition def = (Definition) sl;

        // Resolves the target Task List from the parsed statement; both branches below work on
        // this one object.
        TaskList lastWorkingTaskList = lookupTaskList(getScheduler(session), def.statement);

        List<List<Pair<String, String>>> allChain;
        List<Pair<String, String>> singleChain;

        if (def.statement.existsModifier("METASET"))
        {
            singleChain = lastWorkingTaskList.testExecution(getMetaset(def, session));

            if (def.statement.existsModifier("GRAPH"))
            {
                StringBuilder builder = new StringBuilder();
                addExecChain(singleChain, builder);
                return makeResponse(builder);
            }
        }
        else
        {
            allChain = lastWorkingTaskList.getAllExecChains();

            if (def.statement.existsModifier("GRAPH"))
            {
                StringBuilder builder = new StringBuilder();
                for (List<Pair<String, String>> aChain : allChain)
                {
                    addExecChain(aChain, builder);
                    // Each chain is followed by a newline, so chains A and B give "A\nB\n",
                    // trailing newline included.
                    builder.append("\n");
                }
                return makeResponse(builder);
            }
        }

        return new SLResponse();
    }

    /**
     * Appends one chain as arrow-joined steps. Each pair's second value is the step name and its
     * first value is an optional label in parentheses. For example, [("", "T1"), ("done", "T2")]
     * yields "T1 --> (done) T2", and an empty chain appends nothing.
     */
    private void addExecChain(List<Pair<String, String>> singleChain, StringBuilder builder)
    {
        boolean first = true;

        for (Pair<String, String> aChain : singleChain)
        {
            // The separator goes before every step except the first, so no arrow leads or trails
            // the chain.
            if (!first)
            {
                builder.append(" --> ");
            }
            else
            {
                first = false;
            }

            if (!StringUtils.isEmpty(aChain.first))
            {
                builder.append("(").append(aChain.first).append(") ");
            }

            builder.append(aChain.second);
        }
    }
    
    /**
     * Wraps the accumulated text in a row set with a single "Chains" column, passing the whole
     * string, newlines included, to addValues.
     */
    private SLResponse makeResponse(StringBuilder builder)
    {
        RowSet response = new RowSet(createResultDescriptor("Chains"));
        addValues(response, builder.toString());
        return new SLResponse(response);
    }
}
