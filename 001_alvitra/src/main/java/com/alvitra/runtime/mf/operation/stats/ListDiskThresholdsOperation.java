/*
 * Lists the disk thresholds held by a node's stats monitor as rows, for one node or across the
 * domain. The parsed Definition carries the node name from the at-node/at-domain modifier plus a
 * key. invoke dispatches on that node name, and invokeLocal feeds the node's disk thresholds into
 * the inherited list logic. Unlike the CPU variant, the inherited columns are used unchanged.
 */
package com.alvitra.runtime.mf.operation.stats;

import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

public class ListDiskThresholdsOperation extends AbstractDiskOperation {

    public static final String NAME = "list disk thresholds";

    public ListDiskThresholdsOperation() {
        super(false);
        initListThresholdsOperation(NAME);
        syntax.setDescription("Returns a list of monitored disk thresholds (in percent).");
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
        // The cast relies on convertDslToSl always building this class's Definition.
        return invoke(((Definition) statement).getNodeName(), statement, session, timeout, true, false);
    }

    @Override
    public SLResponse invokeLocal(FabricNodeReference node, SLStatement statement, AbstractMFSession session, long timeout)
            throws Exception {
        // Runs on the target node and reads its disk thresholds, not its CPU or memory ones.
        return doInvoke(node, (Definition) statement, callable.getStatsMonitor().getDiskThresholds());
    }

    /**
     * Holds the parsed node name and key under this operation's NAME.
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
