/*
 * Lists CPU, disk and memory thresholds together in one table, for one node or across the domain.
 * Parsing and dispatch work like the single-type list operations. invokeLocal, however, fills one
 * shared RowSet by calling doInvoke three times on the same Definition, switching its type before
 * each call. The two overrides add a Type column and an Interval column. They rely on that current
 * type to label each row and to decide whether an interval exists.
 */
package com.alvitra.runtime.mf.operation.stats;

import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.runtime.stats.threshold.CpuThreshold;
import com.alvitra.runtime.stats.threshold.Threshold;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

import java.util.List;

public class ListStatsThresholdsOperation extends AbstractStatsOperation {

    public static final String NAME = "list stats thresholds";

    public ListStatsThresholdsOperation() {
        super(false);
        initListThresholdsOperation(NAME);
        syntax.setDescription("Returns a list of monitored stats thresholds (cpu, disk, memory).");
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
        return invoke(((Definition) statement).getNodeName(), statement, session, timeout, true, false);
    }

    @Override
    public SLResponse invokeLocal(FabricNodeReference node, SLStatement statement, AbstractMFSession session, long timeout)
            throws Exception {
        // One Definition object is reused for all three passes, so its type field changes during
        // this method.
        Definition definition = (Definition) statement;
        // The descriptor is built once, so all three passes must produce rows with the same column
        // layout.
        RowSet result = new RowSet(createListThresholdsResultDescriptor(definition));
        // The type must be set before each doInvoke, because getListThresholdsValues reads
        // definition.type while the rows are built. The rows come out in the order CPU, then disk,
        // then memory.
        doInvoke(node, definition.setType(ThresholdType.CPU), callable.getStatsMonitor().getCpuThresholds(), result);
        doInvoke(node, definition.setType(ThresholdType.Disk), callable.getStatsMonitor().getDiskThresholds(), result);
        doInvoke(node, definition.setType(ThresholdType.Memory), callable.getStatsMonitor().getMemoryThresholds(), result);
        return new SLResponse(result);
    }

    //****************************************************************************************************************
    // Specializations of AbstractStatsOperation methods.
    //****************************************************************************************************************

    @Override
    RowMetaData createListThresholdsResultDescriptor(ListThresholdsDefinition definition) {
        // The columns are Node (only at domain scope), Type, the inherited columns, then Interval.
        // The values built below follow the same order.
        RowMetaData result = new RowMetaData();
        if (atDomain(definition)) {
            addColumn(result, "Node");
        }
        addColumn(result, "Type");
        createListThresholdsResultDescriptor(definition, result);
        addColumn(result, "Interval");
        return result;
    }

    @Override
    List<String> getListThresholdsValues(
            FabricNodeReference node,
            ListThresholdsDefinition definition,
            Threshold threshold) {
        // The base values arrive first. Type is then inserted into them, and Interval is appended.
        List<String> result = super.getListThresholdsValues(node, definition, threshold);
        // At domain scope Type goes in at index 1, after the first value, which matches the Node
        // column placed before Type. Otherwise it goes in at index 0.
        result.add(atDomain(definition) ? 1 : 0, definition.type.name());
        // Only CPU thresholds have an interval, so the cast is attempted only for that type. Disk
        // and memory rows get an empty string, which keeps every row the same length.
        result.add(definition.type == ThresholdType.CPU ? ((CpuThreshold) threshold).getInterval() + " seconds" : "");
        return result;
    }

    /**
     * Holds the parsed node name and key. The type field it inherits is filled in later, during
     * invokeLocal.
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
