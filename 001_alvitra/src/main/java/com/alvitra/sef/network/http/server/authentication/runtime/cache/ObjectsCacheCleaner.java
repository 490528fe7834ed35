/*
 * Background worker that sweeps expired entries from every registered ObjectsCache each time
 * doExecute runs. The period is passed in milliseconds, as the log line divides it by 1000 to
 * report seconds.
 */
package com.alvitra.sef.network.http.server.authentication.runtime.cache;

import com.alvitra.Trace;
import com.alvitra.lib.concurrent.worker.MonitorDaemonWorker;
import com.alvitra.sef.FabricException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ObjectsCacheCleaner extends MonitorDaemonWorker {
    /**
     * Copy-on-write, so addCache can run while a sweep is iterating.
     */
    List<ObjectsCache<?>> caches = new CopyOnWriteArrayList<>();

    public ObjectsCacheCleaner(String namePostfix, long cleanUpPeriod) throws FabricException {
        super("EXCH:ObjectsCacheCleaner:"+namePostfix, "Cleans expired cached objects.", cleanUpPeriod);
        Trace.logDebug(this, "API Key Objects Cache cleaner thread created. Cleanup period {} seconds.", cleanUpPeriod / 1000);
    }

    @Override
    protected void doExecute() throws FabricException, InterruptedException {
        caches.forEach(c -> c.removeExpiredObjects());
    }

    public void addCache(ObjectsCache<?> cache) {
        caches.add(cache);
    }

}
