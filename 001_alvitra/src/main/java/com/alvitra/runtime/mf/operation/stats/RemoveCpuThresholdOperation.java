/*
 * Removes CPU threshold listeners from the stats monitor. Parsing is delegated to the inherited
 * parseRemoveThresholdOperation, which gets its Definition through the
 * createRemoveThresholdDefinition hook. invoke hands the monitor's CPU getter, remove and clear
 * methods to the shared doInvoke, so the generic removal logic works on the CPU listener set. The
 * result is an empty response.
 */
package com.alvitra.runtime.mf.operation.stats;

import com.alvitra.runtime.stats.StatsMonitor;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

public class RemoveCpuThresholdOperation extends AbstractCpuOperation {

    public static final String NAME = "remove cpu threshold";

    public RemoveCpuThresholdOperation() {
        super(false);
        // The limit passed here is 100, while the memory variant passes Integer.MAX_VALUE, because
        // its thresholds are in megabytes rather than percent.
        initRemoveThresholdOperation(NAME, 100);
        syntax.setDescription("Removes a listener that checks if a CPU load of the JVM exceeds the specified threshold (in percents).");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        return parseRemoveThresholdOperation(statement);
    }

    /**
     * synchronized serializes concurrent removals through this operation instance.
     */
    @Override
    public synchronized SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        StatsMonitor monitor = callable.getStatsMonitor();
        // The remove and clear methods are both supplied, and the shared doInvoke picks which one
        // applies from the parsed definition.
        doInvoke((Definition) statement, monitor::getCpuThresholds, monitor::removeCpuThresholdListener,
                monitor::clearCpuThresholdListeners);
        return new SLResponse();
    }

    @Override
    RemoveThresholdDefinition createRemoveThresholdDefinition(int threshold, String key, boolean all) {
        return new Definition(threshold, key, all);
    }

    /**
     * Holds the threshold value, the key, and the all flag produced by parsing.
     */
    public static class Definition extends RemoveThresholdDefinition {
        public Definition(int threshold, String key, boolean all) {
            super(NAME, threshold, key, all);
        }

        public int getThreshold() {
            return threshold;
        }

        public String getKey() {
            return key;
        }

        public boolean isAll() {
            return all;
        }
    }
}
