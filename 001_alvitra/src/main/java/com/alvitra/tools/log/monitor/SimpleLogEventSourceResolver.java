package com.alvitra.tools.log.monitor;

import com.alvitra.lib.utils.Pair;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.lib.utils.Utils;

import java.io.File;

/**
 * Default resolver: a source is valid when its log filename is set. A file that does not exist yet
 * still counts as valid.
 */
public class SimpleLogEventSourceResolver implements LogEventSourceResolver {

    @Override
    public void prepare() {
    }


    /**
     * @param source
     * @return true if configuration changed
     */
    @Override
    public boolean resolve(LogEventSource source) {
        Pair<String,Boolean> result = doResolve(source);
        String error = result.first;
        if (error == null) {
            // An error left over on a source that now resolves without error is cleared, and that
            // counts as a change.
            if (source.isValid())
                return result.second;   // return "isUpdated"
            else
                return setError(source, null);
        } else if (source.isValid() || !Utils.equalsNullSafe(source.getError(), error))
            return setError(source, error);
        return result.second;   // return "isUpdated"
    }

    /**
     * This method may be overridden by descendants.
     * @param source
     * @return Result-pair < error, isUpdated > where error == null if source is valid
     */
    protected Pair<String,Boolean> doResolve(LogEventSource source) {
        return new Pair<>(validateFilename(source), false);
    }


    /**
     * @param source
     * @return parsing error
     */
    protected String validateFilename(LogEventSource source) {
        if (StringUtils.isEmpty(source.getLogFilename())) {
            source.setLogFileFound(false);
            LogMonitor.logError("Log filename not set (source '" + source + "').");
            return "Log filename not set.";
        }
        else if (!new File(source.getLogFilename()).exists()) {
            source.setLogFileFound(false);
            LogMonitor.logInfo("WARNING: Log file '" + source.getLogFilename() + "' not found (source '" + source + "').");
        } else
            source.setLogFileFound(true);
        return null;
    }

    /**
     *
     * @param source
     * @param error
     * @return true
     */
    protected boolean setError(LogEventSource source, String error) {
        source.setError(error);
        return true;
    }

}
