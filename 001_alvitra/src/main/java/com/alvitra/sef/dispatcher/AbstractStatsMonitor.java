package com.alvitra.sef.dispatcher;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.stats.RuntimeStats;
import com.alvitra.runtime.stats.StatsMonitorException;

import java.util.List;

/**
 * Base of the runtime stats monitor: it reaches the stats of the other nodes and hands the
 * exchange to the threshold listeners that raise advisories.
 */
public abstract class AbstractStatsMonitor {
    protected RuntimeContext context;

    protected AbstractStatsMonitor(RuntimeContext context) {
        this.context = context;
    }

    /**
     * Asks every other node of the sysplex for the result of its getRuntimeStats; nodes that fail
     * to answer are left out.
     *
     * @throws StatsMonitorException if the request cannot be broadcast.
     */
    public List<RuntimeStats> getRemoteRuntimeStats() throws StatsMonitorException {
        try {
            return context.exchange.getRuntimeStats(new AbstractExchange.OperationData("getRuntimeStats"));
        } catch (Exception exception) {
            throw new StatsMonitorException("Obtaining remote runtime stats failed.", exception);
        }
    }

    /**
     * Binds the listener to the exchange through which it raises its advisories.
     */
    protected void init(AbstractThresholdListener listener) {
        listener.init(context.exchange);
    }
}
