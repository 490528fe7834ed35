package com.alvitra.sef.network.http.server.authentication.runtime.service;

import com.alvitra.Trace;
import com.alvitra.lib.concurrent.worker.MonitorDaemonWorker;
import com.alvitra.lib.utils.Utils;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.network.http.server.authentication.runtime.dao.ApiKeyTokenDao;
import com.alvitra.sef.network.http.server.authentication.runtime.dao.ApplicationDao;

import java.util.List;

/**
 * Daemon that, for the tokens and applications this node is master of, marks expired tokens as
 * deleted and removes tokens and applications deleted more than the remove timeout ago.
 */
public class ApiKeyTokenCleaner extends MonitorDaemonWorker {

    private final ApiKeyTokenDao apiKeyTokenDao;
    private final ApplicationDao applicationDao;
    private final RuntimeContext context;
    private volatile int removeTimeout;

    /**
     * @param runPeriod period of the runs in seconds
     * @param removeTimeout seconds deleted records are kept
     */
    public ApiKeyTokenCleaner(ApiKeyTokenDao apiKeyTokenDao, ApplicationDao applicationDao, int runPeriod, int removeTimeout, RuntimeContext context) throws FabricException {
        super("EXCH:ApiKeyTokenCleaner", "Deletes expired API key tokens and removes deleted tokens and applications.", runPeriod * 1000L);
        this.apiKeyTokenDao = apiKeyTokenDao;
        this.applicationDao = applicationDao;
        this.removeTimeout = removeTimeout;
        this.context = context;
        Trace.logDebug(this, "API Key token cleaner thread created. Run period {} seconds, remove timeout {} seconds.", runPeriod, removeTimeout);
    }

    /**
     * @param removeTimeout seconds deleted records are kept
     */
    public void setRemoveTimeout(int removeTimeout) {
        this.removeTimeout = removeTimeout;
    }

    @Override
    protected void doExecute() throws FabricException, InterruptedException {
        String nodeName = context.getName();
        try {
            int expired = apiKeyTokenDao.deleteExpired(nodeName, System.currentTimeMillis());
            if (expired > 0) {
                Trace.logDebug(this, "{} expired API key tokens deleted.", expired);
            }
            List<String> tokens = apiKeyTokenDao.removeDeleted(nodeName, removeTimeout);
            if (tokens.size() > 0) {
                Trace.logDebug(this, "{} deleted API key tokens removed.", tokens.size());
            }
            List<String> applications = applicationDao.removeDeleted(nodeName, removeTimeout);
            if (applications.size() > 0) {
                Trace.logDebug(this, "{} deleted API key applications removed.", applications.size());
            }
        } catch (Exception exception) {
            // A failed run is logged; the next run tries again.
            Trace.logError(this, "API key token cleaner run failed: " + Utils.formatExceptionWithUnrepeatedCauses(exception));
            if (Trace.isDebugEnabled(getClass())) {
                Trace.logException(this, exception, true);
            }
        }
    }
}
