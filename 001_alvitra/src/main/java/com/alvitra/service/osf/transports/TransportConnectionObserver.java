/*
 * Runs a background loop on a FabricThread that watches one TransportConnection and acts on its
 * state. A CLOSED connection is connected, a RECONNECTING one is resumed after a wait, and a
 * CONNECTED one is pinged through an optional validator and then waited on. A TransportException
 * suspends the connection and switches the wait to the reconnect interval, and a resume that
 * leaves the connection CONNECTED switches it back to the check interval. stop and forceStateCheck
 * both interrupt the thread, and a flag tells them apart. When the loop ends, the connection is
 * disconnected and the thread is stopped.
 */
package com.alvitra.service.osf.transports;

import com.alvitra.Trace;
import com.alvitra.lib.concurrent.FabricThread;
import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.sdo.excp.TransportException;

import java.lang.reflect.Field;

import javax.jms.JMSException;

/**
 * Observes a broker connection and attempts to reconnect a connection when a
 * connection was lost.
 */
public class TransportConnectionObserver implements Runnable {
    private TransportFactory factory = null;
    private TransportConnection observed = null;
    /**
     * Counts consecutive RECONNECTING passes; it is reset to 0 whenever the connection is made or
     * found CONNECTED.
     */
    private int reconnectCounter = 0;
    private ConnectionStateValidator validator = null;
    /**
     * Set by forceStateCheck just before it interrupts the thread, so run can tell that interrupt
     * apart from one caused by stop.
     */
    private boolean forceStateCheck = false;
    private FabricThread executor = null;
    private boolean runnable = false;
    private long checkInterval;
    private long reconnectInterval;
    /**
     * The sleep the loop currently uses: checkInterval while healthy, and reconnectInterval after
     * a TransportException.
     */
    private long currentTimeout;

    /**
     * Observer constructor.
     * @param factory Transport factory
     * @param connection Connection
     */
    public TransportConnectionObserver(final TransportFactory factory, final TransportConnection connection) {
        this.factory = factory;
        this.observed = connection;
        // initValidator reads factory and observed, so both must be assigned before this call.
        this.validator = initValidator();
        this.checkInterval = factory.getConnectionCheckInterval();
        // A reconnect interval of 0 or less falls back to the check interval; for example, a check
        // interval of 30000 and a reconnect interval of 0 give a 30000 ms reconnect wait.
        this.reconnectInterval = (factory.getReconnectInterval() > 0) ? factory.getReconnectInterval() : this.checkInterval;
        this.currentTimeout = this.checkInterval;
        // The thread is only created here; it does not run this Runnable until start is called.
        executor = FabricThreadManager.getInstance().createThread(
            "SVC:Transport.Connection:Observer",
            "Observer ' " + this.observed.getName() + "'",
            this);
    }

    /**
     * Instantiates a connection state validator class.
     *
     * @return Connection state validator
     */
    private ConnectionStateValidator initValidator() {
        // Stays null if creation or init fails; run then skips the ping. Failures are logged and
        // passed to the connection through raiseException instead of being thrown.
        ConnectionStateValidator result = null;
        try {
            result = (ConnectionStateValidator) ClassUtils.createFromClassName(this
                , factory.getConnectionStateValidatorClass(), Thread.currentThread().getContextClassLoader());
            result.init(factory, this.observed.getName());
        } catch (TransportException error) {
            Trace.logError(this, "Unable to initialize transport connection validator. " + error.getMessage());
            this.observed.raiseException(new TransportException(new JMSException("Connection state validator can not be initialized.")));
        } catch (UtilitiesException error) {
            Trace.logError(this, "Unable to initialize transport connection validator. " + error.getMessage());
            this.observed.raiseException(new TransportException(new JMSException("Connection state validator can not be instantiated.")));
        }
        return result;
    }

    /**
     * Start the connection observer.
     */
    public void start() {
        // runnable is set before the thread starts, so run enters its loop on the first check.
        this.runnable = true;
        executor.start();
    }

    /**
     * Stops the connection observer.
     */
    public void stop() {
        // Clearing runnable ends the loop at its next check, and the interrupt cuts short any
        // sleep in progress.
        this.runnable = false;
        executor.interrupt();
    }

    /**
     * Force checking connection state.
     */
    public void forceStateCheck() {
        // The flag is set before the interrupt, so the catch block in run sees it and keeps
        // looping instead of stopping.
        this.forceStateCheck = true;
        executor.interrupt();
    }

    /**
     * Returns true if observer is active, false - otherwise.
     *
     * @return "True" if observer is active, otherwise returns "false"
     */
    public boolean isActive() {
        return this.runnable;
    }

    /**
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        this.reconnectCounter = 0;
        try {
            // Clears a static flag on an optional helper class by reflection; any failure,
            // including a missing class, is ignored so the loop still runs.
            Class<?> webLogicJmsHelper = Class.forName("oracle.jms.WebLogicHelper");
            Field field = webLogicJmsHelper.getDeclaredField("s_runningInsideWLServer");
            field.setAccessible(true);
            field.set(null, false); //Clearing static field "s_runningInsideWLServer" using reflection
        } catch (Throwable ignored) {
            //Ignored when the WebLogic helper or its field is not available
        }
        while (runnable) {
            // A retry limit of 0 or less means unlimited retries. With a limit of 3, three
            // RECONNECTING passes raise the counter to 3, and the next pass ends the loop, which
            // then disconnects.
            if (factory.getTransportReconnectRetries() > 0 && factory.getTransportReconnectRetries() == reconnectCounter) {
                Trace.logDebug(this, "Number of reconnect retries exceeded. Closing connection '" + this.observed.getName() + "'.");
                runnable = false;
                break;
            }
            try {
                if (observed.getState() == ConnectionState.CLOSED) {
                    Trace.logDebug(this, "Initalizing Connection..");
                    this.observed.connect();
                    reconnectCounter = 0;
                } else if (observed.getState() == ConnectionState.RECONNECTING) {
                    Trace.logDebug(this, "Attempting to re-establish connection '" + this.observed.getName() + "'..");
                    reconnectCounter++;
                    // The wait comes before resume, so each attempt after a failure is delayed by
                    // the reconnect interval.
                    Thread.sleep(currentTimeout);
                    observed.resume();
                    if (observed.getState() == ConnectionState.CONNECTED && currentTimeout != checkInterval) {
                        currentTimeout = checkInterval;
                    }
                } else if (observed.getState() == ConnectionState.CONNECTED) {
                    reconnectCounter = 0;
                    if (this.validator != null) {
                        // A failed ping is expected to throw TransportException, which suspends
                        // the connection in the handler below.
                        this.validator.ping();
                    }
                    Thread.sleep(currentTimeout);
                }
            } catch (TransportException ex) {
                Trace.logDebug(this, "Initial Connection Exception: " + ex.getMessage() + ", Suspending Connection..");
                // Later waits use reconnectInterval until a resume leaves the connection CONNECTED
                // again.
                this.observed.suspend();
                if (currentTimeout != reconnectInterval) {
                    currentTimeout = reconnectInterval;
                }
            } catch (InterruptedException ex) {
                // An interrupt from forceStateCheck only clears the flag, so the next pass
                // re-reads the state at once; any other interrupt stops the observer.
                if (forceStateCheck) {
                    forceStateCheck = false;
                } else {
                    this.stop();
                }
            } catch (Throwable ex) {
                // Any other error is logged and the loop carries on.
                Trace.logException(this, ex, true);
            }
        }
        try {
            // Reached whether the loop ended by stop or by the retry limit; a failed disconnect is
            // only logged, and the thread is stopped either way.
            this.observed.disconnect();
        } catch (TransportException ex) {
            Trace.logDebug(this, "Observer Thread Exception: " + ex.getMessage() + ", Closing Connection.");
        }
        executor.stop();
    }
}
