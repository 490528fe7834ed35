/*
 * Shows the current CPU load of the JVM and of the whole system as percentages, for one node or
 * for every node in the domain. The parsed Definition holds only the node name from the
 * at-node/at-domain modifier. The inherited show-usage logic calls the two overrides: one builds
 * the column layout and the other fills each row from a RuntimeStats snapshot. The static helpers
 * keep the JVM and System columns and their values in the same order.
 */
package com.alvitra.runtime.mf.operation.stats;

import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.runtime.stats.RuntimeStats;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;

import java.util.List;

public class ShowCpuUsageOperation extends AbstractShowUsageOperation {

    public static final String NAME = "show cpu usage";

    public ShowCpuUsageOperation() {
        super(true);

        createDSLSyntax("show cpu usage");
        syntax.setAction("SHOW CPU USAGE");
        syntax.addModifier(new AtNodeOrAtDomainModifier());

        syntax.setDescription(
                "show cpu usage                    - Shows CPU usage (in percent) for the JVM and whole OS.\n" +
                "show cpu usage at node <NodeName> - Shows CPU usage (in percent) for the JVM and whole OS in the specified node.\n" +
                "show cpu usage at domain          - Shows CPU usage (in percent) for the JVM and whole OS for all nodes in the sysplex.");
        syntax.addTag(OperationTag.cpu);
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        return new Definition(AtNodeOrAtDomainModifier.getValue(statement));
    }

    @Override
    RowMetaData createResultDescriptorForShowUsage(boolean atDomain, AbstractShowUsageOperation.Definition definition) {
        RowMetaData result = new RowMetaData();
        // A Node column is added only at domain scope, where there is one row per node.
        if (atDomain) {
            addColumn(result, "Node");
        }
        doCreateResultDescriptor(result);
        return result;
    }

    /**
     * Static, so it can be called without an instance. Its column order must match the value order
     * in doFillShowUsageResult.
     */
    static void doCreateResultDescriptor(RowMetaData result) {
        addColumn(result, "JVM");
        addColumn(result, "System");
    }

    @Override
    void fillShowUsageResult(AbstractShowUsageOperation.Definition definition, RuntimeStats stats, List<String> values) {
        doFillShowUsageResult(stats, values);
    }

    /**
     * The JVM value is added before the System value, matching the columns added in
     * doCreateResultDescriptor.
     */
    static void doFillShowUsageResult(RuntimeStats stats, List<String> values) {
        values.add(format(stats.getJvmCpuUsage()));
        values.add(format(stats.getSystemCpuUsage()));
    }

    /**
     * The fraction is made non-negative, scaled to percent and shown with two decimals, so 0.1234
     * becomes "12.34%" and -0.5 becomes "50.00%". String.format uses the default locale, so the
     * decimal separator can vary.
     */
    static String format(double usage) {
        return String.format("%1$.2f", Math.abs(usage) * 100) + "%";
    }

    public static class Definition extends AbstractShowUsageOperation.Definition {
        public Definition(String nodeName) {
            super(NAME, nodeName);
        }
    }
}
