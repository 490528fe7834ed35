/*
 * Implements DESCRIBE TRACE, which reports, for the node it runs on, the trace configuration file,
 * the current log file and whether broadcast is on. invokeLocal gathers three strings through
 * getValues and writes them as a single row. When the statement targeted the domain (node name *),
 * the descriptor gains a leading Node column and the row starts with the local node's name.
 */
package com.alvitra.runtime.mf.operation.trace;

import com.alvitra.Trace;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.trace.TraceConfigurator;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.lang.DSLStatement;

import java.util.Arrays;
import java.util.List;

public class DescribeTraceOperation extends AbstractTraceOperation<RuntimeContext> {
    public static final String NAME = "describe trace";

    public DescribeTraceOperation() {
        createDSLSyntax(NAME);
        syntax.setAction("DESCRIBE TRACE");
        syntax.addModifier(new AtNodeOrAtDomainModifier());
        syntax.setDescription("Shows information about global parameters of the traces.");
        syntax.setSyntaxDescription("Optional parameters:\n\n" +
                "   at node <NodeName> - Executes the command in the specified node.\n" +
                "   at domain          - Executes the command in all nodes of the sysplex.");
    }

    @Override
    public SLStatement convertDslToSl(final DSLStatement statement) throws ParsingException {
        return new Definition(statement);
    }

    @Override
    public SLResponse invokeLocal(final FabricNodeReference node, final SLStatement statement, final AbstractMFSession session, final long timeout) throws Exception {
        final List<String> values = getValues();
        // A null node name means no node modifier was given, so only an exact * selects the domain
        // layout.
        final boolean atDomain = ((Definition) statement).nodeName != null && ((Definition) statement).nodeName.equals("*");
        final RowSet result = new RowSet(createResultDescriptor(atDomain));
        // Row values must follow the descriptor's column order: Node in the domain layout only,
        // then config file, log file and broadcast.
        if (atDomain)
            result.addToRowSet(new Object[] {node.getName(), values.get(0), values.get(1), values.get(2)});
        else
            result.addToRowSet(new Object[] {values.get(0), values.get(1), values.get(2)});
        return new SLResponse(result);
    }

    /**
     * Returns exactly three values in column order. A missing configuration file or a disabled log
     * gives an empty string, and both paths are made relative through getPathRelativeToWorkingDir.
     */
    private List<String> getValues() throws Exception {
        final TraceConfigurator configurator = TraceConfigurator.getInstance();
        return Arrays.asList(new String[] {
                Trace.getConfigurationFile() != null ? getPathRelativeToWorkingDir(Trace.getConfigurationFile()).toString() : "",
                configurator.isLogEnabled() ? getPathRelativeToWorkingDir(configurator.getLogFile()).toString() : "",
                getStatus(Trace.isBroadcastEnabled("*"))
        });
    }

    static RowMetaData createResultDescriptor(final boolean atDomain) {
        final RowMetaData result = new RowMetaData();
        if (atDomain)
            addColumn(result, "Node");
        addColumn(result, "Config File");
        addColumn(result, "Log File");
        addColumn(result, "Broadcast");
        return result;
    }

    /**
     * Broadcast status is queried for *, and this turns true into Enabled and false into Disabled.
     */
    static String getStatus(final boolean status) {
        return status ? "Enabled" : "Disabled";
    }

    public static class Definition extends AbstractDefinition {

        public Definition(final DSLStatement statement) {
            super(NAME, statement);
        }
    }
}
