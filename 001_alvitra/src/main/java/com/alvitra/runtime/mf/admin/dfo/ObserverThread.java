/*
 * Runs an Observer in a loop on a FabricThread and sleeps on a private monitor between checks:
 * checkInterval while connected, reconnectInterval otherwise. stop and forceStateCheck cut the
 * sleep short through doNotify, and stop also ends the loop. When the loop ends, run disconnects
 * the observer unless a non-positive interval ended it. Nothing runs until start.
 */
package com.alvitra.runtime.mf.admin.dfo;

import com.alvitra.Trace;
import com.alvitra.lib.concurrent.FabricThread;
import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.sef.FabricException;
import com.alvitra.service.osf.jdbc.JDBCFactory;

/**
 * Database connection observer thread
 */
class ObserverThread implements Runnable {

    private Observer observer = null;
    private boolean forceStateCheck = false;
    private FabricThread executor = null;
    private boolean runnable = false;
    private boolean stopWithDisconnect = true;

    private long checkInterval;
    private long reconnectInterval;
    private final Object mutex = new Object();

    ObserverThread(JDBCFactory jdbcFactory, Observer observer) throws FabricException {
        this.observer = observer;
        this.checkInterval = jdbcFactory.getConnectionCheckInterval();
        // A non-positive reconnect interval falls back to checkInterval, so settings of 0 and
        // 10000 wait 10000 ms in both states.
        this.reconnectInterval = jdbcFactory.getReconnectInterval() > 0? jdbcFactory.getReconnectInterval() : this.checkInterval;
        this.executor = FabricThreadManager.getInstance().createThread("SVC:Database.Connection:Observer",
                "Database connection '" + observer.getName() + "' observer.", this);
    }

    public boolean isActive() {
        return runnable;
    }

    public void start() {
        // Set before the thread starts, so the loop condition in run is already true.
        runnable = true;
        executor.start();
    }
    
    public synchronized void stop() {
        // When the loop is not flagged and the thread is not running, run will never reach its
        // disconnect, so stop does it here.
        if (!this.runnable && !executor.isRunning())
           observer.disconnect();

        this.runnable = false;
        // Wakes a pending wait, so the loop sees runnable false without sleeping out the interval.
        doNotify();
    }

    void join() {
        if (executor != null)
            executor.join();
    }

    public void forceStateCheck() {
        forceStateCheck = true;
        doNotify();
    }
    
    /**
     * run method of the observer thread. It repeats the state observation until stopped.
     */
    @Override
    public void run() {
        // An interrupt ends the loop unless a forced check was pending; in that case the next
        // check starts at once.
        while (this.runnable) {
            try {
                doExecute();
                if (forceStateCheck) {
                    forceStateCheck = false;
                }
            } catch (InterruptedException ie) {
                if (forceStateCheck){
                    forceStateCheck = false;
                } else {
                    this.runnable = false;
                }
            }
        }

        if (stopWithDisconnect)
            observer.disconnect();

    }

    private void stopWithoutDisconnect() {
        Trace.logInfo(this, "Stopping Observer Thread '" + observer.getName() + "' without disconnect.");
        this.runnable = false;
        this.stopWithDisconnect = false;
    }

    public void doExecute() throws InterruptedException {

        observer.execute();

        // Checked right after execute, so the attempt that reaches the limit ends the thread
        // without another wait; run then disconnects the observer.
        if (observer.isReconnectRetriesExceeded()) {
            Trace.logInfo(this, "Reconnect retries for Database Connection '" +
                    observer.getName() + "' exceeded. Stopping Observer Thread...");
            stop();
            return;
        }


        try {
            //wait before the next check; a non-positive interval stops the thread
            if (observer.isConnected()) {
                // A non-positive interval means a single check: stopWithoutDisconnect ends the
                // loop and leaves the connection as it is.
                if (checkInterval > 0)
                    doWait(checkInterval);
                else
                    stopWithoutDisconnect();
            } else {
                if (reconnectInterval > 0)
                    doWait(reconnectInterval);
                else
                    stopWithoutDisconnect();
            }
        } catch (InterruptedException e) {
            throw e;
        } catch (Throwable t) {
            // Anything other than an interrupt is logged, and the loop continues.
            Trace.logException(this, t, true);
        }
    }

    private void doWait(long timeout) throws InterruptedException {
        synchronized (mutex) {
            // Waits in milliseconds and returns early when doNotify runs.
            mutex.wait(timeout);
        }
    }

    private void doNotify() {
        synchronized (mutex) {
            mutex.notifyAll();
        }
    }

}
