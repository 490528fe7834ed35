/*
 * Fills in log file paths for management-node and task-node log sources, using a node-name to path
 * map fetched from the management node. prepare() must run before resolving, or the map stays
 * empty and those sources are left as they are. doResolve sets a source's path when the map gives
 * one, and then hands the source to the base resolver.
 */
package com.alvitra.tools.mnode.activator;

import com.alvitra.Trace;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.Pair;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.lib.utils.Utils;
import com.alvitra.sef.moderator.FabricNodeRole;
import com.alvitra.tools.log.monitor.LogEventSource;
import com.alvitra.tools.log.monitor.LogMonitor;
import com.alvitra.tools.log.monitor.SimpleLogEventSourceResolver;

import java.util.HashMap;
import java.util.Map;

class ActivatorLogEventSourceResolver extends SimpleLogEventSourceResolver {

    private Activator activator;
    private Map<String, String> nodeLogs = new HashMap<String, String>();

    ActivatorLogEventSourceResolver(Activator activator) {
        this.activator = activator;
    }

    /** {@inheritDoc} */
    public void prepare() {
        try {
            // Request 1 obtains the log file paths of all nodes.
            nodeLogs = (Map<String, String>)activator.invokeMNodeRequest(1, null);
        }
        catch (Exception ex) {
            // A failed request is logged and swallowed. The map keeps its previous contents, which
            // are empty on the first call.
            Trace.logException(LogMonitor.class, ex, false);
            Trace.logError(LogMonitor.class, "Obtaining log file paths from management node failed.");
        }
    }

    /** {@inheritDoc} */
    protected Pair<String, Boolean> doResolve(LogEventSource source) {
        boolean changed = false;

        // Only sources typed as a management or task node are looked up by their source name;
        // every other source goes straight to the base resolver.
        if (Utils.equalsNullSafe(source.getSourceType(), FabricNodeRole.MANAGEMENT_NODE.name()) ||
                Utils.equalsNullSafe(source.getSourceType(), FabricNodeRole.TASK_NODE.name())) {
            String filename = nodeLogs.get(source.getSourceName());
            // The path is replaced only when the map knows one and the source has none or a
            // different one, as compared by FileIOUtils.equals.
            if (filename != null && (StringUtils.isEmpty(source.getLogFilename()) ||
                    !FileIOUtils.equals(source.getLogFilename(), filename))) {
                source.setLogFilename(filename);
                changed = true;
            }
        }

        Pair<String, Boolean> ret = super.doResolve(source);
        // The base resolver's flag is overwritten. Only the path update made above counts as a
        // change.
        ret.second = changed;
        return ret;
    }
}
