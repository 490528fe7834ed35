package com.alvitra.repository.cache;

import com.alvitra.Trace;
import com.alvitra.lib.concurrent.worker.MonitorWorker;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.sef.FabricException;

import java.util.Date;
import java.util.Iterator;

/**
 * Thread periodically checks archives and evicts expired ones.
 */
public class CacheIOThread extends MonitorWorker {

    // TF Cache object
    private final TFCache tfCache;

    // Directory monitor of TFCache.
    private final CacheDirectoryMonitor directoryMonitor;

    // Number of cycles before forced garbage collection.
    private int gcCycles;

    // GC cycles counter.
    private int gcCycleCounter;

    /**
     * Constructor. Creates an instance of cache IO thread, initializes its properties and resets internal state.
     * @param tfCache      The Tenant File Cache object.
     * @param ioThreadCycle How often the cache IO thread should be restarted.
     * @param gcCycles    Specifies how often (in restart cycles) garbage collector on IO Thread should be invoked.
     * @throws FabricException Occurs when error happens during the class instantiation.
     */
    public CacheIOThread(final TFCache tfCache, final long ioThreadCycle, final int gcCycles) throws FabricException {
        // ioThreadCycle sets how often doExecute runs.
        super("RSYS:TFCache.IOThread", "Periodically evicts expired files from TFCache.", ioThreadCycle);
        this.tfCache = tfCache;
        this.gcCycles = gcCycles;
        // The monitor scans the cache location and reports changes to tfCache.
        directoryMonitor = new CacheDirectoryMonitor(tfCache.getCacheLocation());
        directoryMonitor.setNotifyDirectories(true);
        directoryMonitor.setLockedStatesEnabled(false);
        directoryMonitor.addListener(tfCache);
    }
    
    /**
     * Resets the monitor snapshot.
     */
    public void resetMonitor() {
        directoryMonitor.resetSnapshot();
    }
    
    /**
     * Starts TF cache monitor.
     */
    public void startMonitor() {
        directoryMonitor.start();
    }
    
    /**
     * Suspends monitor.
     */
    public void suspendMonitor() {
        directoryMonitor.suspend();
    }
    
    /**
     * Suspends monitor and waits until monitor finished last processing.
     */
    public void suspendMonitorAndWait() {
        directoryMonitor.suspend();
        directoryMonitor.waitProcessingFinished();
    }

    /**
     * Implements cache eviction policy. Looks through eviction policy map one by one and removes the entities per 
     * their schedule.
     */
    @Override
    protected void doExecute() {
        // Update old entries counter and get its current value.
        final long oldOwnCreatedInfoCounter = tfCache.getOldOwnCreatedInfoCounter();
        // The value is read before the increment, so entries not refreshed during this cycle can
        // be expired afterwards.
        tfCache.incrementOldOwnCreatedInfoCounter();

        // Clean up scheduled waste for junk collector.
        tfCache.processScheduledJunk();

        // Walk through archives expiration map.
        Iterator<String> evFiles = tfCache.getEvictionMap().getArtifacts();
        // Iterates a copy of the keys, so evict can remove entries from the policy during the
        // loop.
        while (evFiles.hasNext()) {
            String file = evFiles.next();
            // Reads the time separately from the key list, so an entry removed meanwhile gives
            // null here.
            Date evictTime = tfCache.getEvictionMap().getScheduledEventTime(file);
            // Check if it is time to remove the archive.
            if (System.currentTimeMillis() > evictTime.getTime()) {
                try {
                    tfCache.evict(file);

                } catch (Exception exc) {
                    Trace.logException(this, exc, true);
                    Trace.logError(this, "Evicting of file '" + file + "' failed.");
                }
            }
        }

        // Scan cache directory and update cache objects.
        try {
            // The scan runs after eviction, so removed files show up as changes in this same
            // cycle.
            directoryMonitor.process();

            // Remove entries that were not updated since the counter value taken above.
            tfCache.expireOldOwnCreatedInfo(oldOwnCreatedInfoCounter);
        } catch (Throwable ex) {
            Trace.logException(CacheIOThread.class, ex, true);
        }

        // Invokes garbage collection.
        if (gcCycles > 0 && ++gcCycleCounter >= gcCycles) {
            Runtime.getRuntime().runFinalization();
            Runtime.getRuntime().gc();
            gcCycleCounter = 0;
        }

        // Store owners table data.
        tfCache.flushOwnersTable();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doStop() {
        super.doStop();

        // Stop cache directory monitor.
        directoryMonitor.removeListener(tfCache);
        // The listener is removed first so that tfCache gets no events while the monitor is
        // stopping.
        directoryMonitor.stop();

        Trace.logInfo(this, "Cache IO Thread stopped.");
    }

    /**
     * Deletes the specified file and its corresponding eviction schedule entry from ArtifactCachePolicy.
     * @param path the path to the file that needs to be deleted.
     */
    private void delete(String path) {
        // Delete the specified archive from the cache.
        FileIOUtils.deleteFile(path);

        // Remove the corresponding eviction schedule entry from the expiration map.
        tfCache.getEvictionMap().removeArtifact(path);

        Trace.logInfo(this, "Artifact '" + path + "' evicted from local cache.");
    }
}
