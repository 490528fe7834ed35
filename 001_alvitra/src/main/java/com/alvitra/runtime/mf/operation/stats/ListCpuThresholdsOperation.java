/*
 * Lists the CPU thresholds held by a node's stats monitor as rows, either for one node or across
 * the domain. convertDslToSl turns the DSL text into a Definition holding the node name taken from
 * the at-node/at-domain modifier and a key. invoke passes that node name to the inherited
 * dispatch, and invokeLocal reads the CPU thresholds on the target node and hands them to the
 * shared list logic. The two overrides near the end extend the inherited rows with an Interval
 * column.
 */
package com.alvitra.runtime.mf.operation.stats;

import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.runtime.stats.threshold.CpuThreshold;
import com.alvitra.runtime.stats.threshold.Threshold;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

import java.util.List;

public class ListCpuThresholdsOperation extends AbstractCpuOperation {

    public static final String NAME = "list cpu thresholds";

    public ListCpuThresholdsOperation() {
        super(false);
        initListThresholdsOperation(NAME);
        syntax.setDescription("Returns a list of monitored CPU thresholds (in percent).");
    }

    @Override
    String getAddThresholdKeyIndent() {
        return doGetAddThresholdKeyIndent();
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        return new Definition(AtNodeOrAtDomainModifier.getValue(statement), getKeyParameter(statement));
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        // The cast relies on convertDslToSl always producing this class's Definition, since the
        // node name is read from it before dispatch.
        return invoke(((Definition) statement).getNodeName(), statement, session, timeout, true, false);
    }

    @Override
    public SLResponse invokeLocal(FabricNodeReference node, SLStatement statement, AbstractMFSession session, long timeout)
            throws Exception {
        // Runs on the node that owns the monitor, so the thresholds listed are that node's own CPU
        // thresholds.
        return doInvoke(node, (Definition) statement, callable.getStatsMonitor().getCpuThresholds());
    }

    //****************************************************************************************************************
    // Specializations of AbstractStatsOperation methods.
    //****************************************************************************************************************

    @Override
    RowMetaData createListThresholdsResultDescriptor(ListThresholdsDefinition definition) {
        // Interval is appended after every inherited column, so getListThresholdsValues must also
        // add the interval as the final value or the row would be misaligned.
        RowMetaData result = super.createListThresholdsResultDescriptor(definition);
        addColumn(result, "Interval");
        return result;
    }

    @Override
    List<String> getListThresholdsValues(
            FabricNodeReference node,
            ListThresholdsDefinition definition,
            Threshold threshold) {
        List<String> result = super.getListThresholdsValues(node, definition, threshold);
        // The cast holds because every row here comes from getCpuThresholds; an interval of 5 is
        // rendered as "5 seconds".
        result.add(((CpuThreshold) threshold).getInterval() + " seconds");
        return result;
    }

    /**
     * Carries the node name and key from parsing to invoke, under this operation's NAME.
     */
    public static class Definition extends ListThresholdsDefinition {
        public Definition(String nodeName, String key) {
            super(NAME, nodeName, key);
        }

        public String getNodeName() {
            return nodeName;
        }

        public String getKey() {
            return key;
        }
    }
}
