/*
 * Removes memory threshold listeners from the stats monitor. Parsing goes through the inherited
 * parseRemoveThresholdOperation, which builds this class's Definition through
 * createRemoveThresholdDefinition. invoke gives the monitor's memory getter, remove and clear
 * methods to the shared doInvoke and returns an empty response. Thresholds are measured in
 * megabytes.
 */
package com.alvitra.runtime.mf.operation.stats;

import com.alvitra.runtime.stats.StatsMonitor;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

public class RemoveMemoryThresholdOperation extends AbstractMemoryOperation {

    public static final String NAME = "remove memory threshold";

    public RemoveMemoryThresholdOperation() {
        super(false);
        // The limit is Integer.MAX_VALUE rather than the 100 used for the percent-based variants,
        // because megabyte values can far exceed 100.
        initRemoveThresholdOperation(NAME, Integer.MAX_VALUE);
        syntax.setDescription("Removes a listener that checks if a memory usage of the JVM exceeds the specified threshold " +
                "(in megabytes).");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        return parseRemoveThresholdOperation(statement);
    }

    @Override
    public synchronized SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        StatsMonitor monitor = callable.getStatsMonitor();
        // These method references point the shared removal logic at the memory listener set only.
        doInvoke((Definition) statement, monitor::getMemoryThresholds, monitor::removeMemoryThresholdListener,
                monitor::clearMemoryThresholdListeners);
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
