package com.alvitra.sef.service;

import com.alvitra.lib.concurrent.FabricThread;
import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.sef.ConfigurationProperty;
import com.alvitra.service.osf.DaemonService;
import com.alvitra.service.osf.eim.EventIdentityPlugin;

/**
 * Implements functionality common to all daemon service containers. Daemon 
 * service is run by the container autonomously in its own thread of control 
 * and is assumed to run continuously.
 * 
 */
public abstract class AbstractDaemonService extends AbstractService 
        implements DaemonService, Runnable {

    /**
     * Replaced on every start or resume and set to null on suspend or stop, so a running loop must
     * not rely on this field staying the same.
     */
    protected FabricThread<?> thread = null;
    /**
     * Volatile so that clearing it in terminateThread on a lifecycle thread is seen by the run
     * loop, which checks it once per iteration.
     */
    protected volatile boolean activated = false;

    private ThreadLocal<EventIdentityPlugin> threadLocalEventIdentityPlugin;
    private EventIdentityPlugin defaultEimPlugin;
    
    /**
     * Stored in milliseconds; doInit sets it and it stays zero until then.
     */
    private long maxIterationWorkTime = 0;
    /**
     * Zero means no iteration is in progress; checkServiceIsNotBlocked reads it from another
     * thread, which is why it is volatile.
     */
    protected volatile long iterationStartTime = 0;
    
    protected AbstractDaemonService() {
        super();
    }

	/**
	 * Initialize this service. Parses advanced configuration property named
	 * "daemonServiceMaxWorkTime" (in seconds) and if successful sets value of 
	 * the {@link #maxIterationWorkTime} variable to the value parsed, 
	 * converted to milliseconds. Defaults to one hour otherwise.
	 * 
	 * @throws ServiceFrameworkException if error occurs
	 */
	@Override
	protected void doInit() throws ServiceFrameworkException {
        // Default of 3600000 ms (one hour), kept when the advanced property is missing, null or
        // not a Number.
        maxIterationWorkTime = 3600000L;
        final ConfigurationProperty property = 
            sco.getAdvancedProperty(
                "daemonServiceMaxWorkTime"
        );
        if(property != null) {
            final Object value = property.getValue();
            if(value != null && value instanceof Number) {
                // The value is taken in seconds and truncated by intValue; the multiply is done in
                // int, so 3600 becomes 3600000 ms, but values above about 2147483 seconds overflow
                // before widening to long.
                maxIterationWorkTime = ((Number)value).intValue() * 1000;
            }
        }
        // Dividing by 1000L logs whole seconds, so 3600000 ms is shown as 3600.
        ctx.logInfo("Max work time is set to " + maxIterationWorkTime / 1000L + " seconds.");
	}

    @Override
    public void run() {
        // setting the default EIM plugin for this thread
        if(threadLocalEventIdentityPlugin != null) {
            // Binds the default plugin to the daemon thread itself, because a ThreadLocal value
            // set on the starting thread is not visible here.
            threadLocalEventIdentityPlugin.set(defaultEimPlugin);
        }
        // The loop ends only after activated becomes false; an iteration already in progress
        // finishes first.
        while(activated) {
            try {
                // Stamped before each iteration so the blocked check can measure how long the
                // current iteration has been running.
                iterationStartTime = System.currentTimeMillis();
                doRepeatableServiceLogic();
            }
            catch(Exception exception) {
                // so some thread dump (note that this is not exit from JVM)
                // and move on:
                exception.printStackTrace();
            }
            catch(OutOfMemoryError error) {
                // let's at least tell user about this one ...
                // and see if it gets printed before anything else goes wrong:
                error.printStackTrace();
                // The error is logged and the loop goes on; other Errors are not caught and end
                // the thread.
                ctx.logError("OutOfMemoryError was thrown by JVM. Please check memory usage.");
            }
            finally {
                // Reset in finally so that an iteration ending in an exception is not later
                // reported as blocked.
                iterationStartTime = 0;
            }
        }
        if(threadLocalEventIdentityPlugin != null) {
            // Clears the thread-local so the plugin is not left bound to a pooled or reused
            // thread.
            threadLocalEventIdentityPlugin.remove();
        }
        // By this point thread may already be null or refer to a newer thread if terminateThread
        // and createThread ran in the meantime.
        if(thread != null) {
            thread.stop();
        }
    }

    @Override
    public void start() throws ServiceFrameworkException {
        super.start();
        // The thread is created only after super.start() returns, so the loop never runs if base
        // start fails.
        createThread();
    }

    private void createThread() {
        thread = FabricThreadManager.getInstance().createThread(
            "SVC:Daemon.Service",
            "Service '" + ctx.getType() + "." + ctx.getName() + "'",
            this
        );
        // Must be set before thread.start(), or the new thread could see false and leave the loop
        // at once.
        activated = true;
        thread.start();
    }

    @Override
    public void suspend() throws ServiceFrameworkException {
        super.suspend();
        // The base suspend runs first; the loop then stops after its current iteration finishes.
        terminateThread();
    }

    @Override
    public void resume() throws ServiceFrameworkException {
        super.resume();
        // A fresh thread is made on each resume, because the one ended by suspend is not reused.
        createThread();
    }

    @Override
    public void stop() throws ServiceFrameworkException {
        super.stop();
        terminateThread();
    }

    private void terminateThread() {
        // Cleared before the interrupt so that an iteration woken by the interrupt sees the loop
        // condition is false.
        activated = false;
        if(thread != null) {
            // The interrupt only wakes blocking calls; an iteration that ignores it keeps running
            // until it returns.
            thread.interrupt();
        }
        thread = null;
    }

    /**
     * Must be implemented in inheriting classes. Daemon service's run loop 
     * will call this method repeatedly until this service is suspended or 
     * stopped. 
     */
    protected abstract void doRepeatableServiceLogic();
    
    /**
     * Sets the thread-local event identity plugin and its default instance to
     * be used by Daemon Service during execution.
     * 
     * @param threadLocalEventIdentityPlugin thread local EIM plugin  
     * @param defaultEimPlugin default plugin to be used by daemon service
     */
    public void setThreadLocalEventIdentityPlugin(
            ThreadLocal<EventIdentityPlugin> threadLocalEventIdentityPlugin, 
            EventIdentityPlugin defaultEimPlugin) {        
        
        this.threadLocalEventIdentityPlugin = threadLocalEventIdentityPlugin;
        this.defaultEimPlugin = defaultEimPlugin;
    }

    /**
     * Checks and throws an exception if this daemon service is determined to 
     * be blocked, i.e. non-responsive.
     * 
     * @throws DaemonServiceBlockedException if this daemon service is not 
     *   responsive
     */
    public void checkServiceIsNotBlocked() 
            throws DaemonServiceBlockedException {

        // Read once into a local so the zero check and the age check use the same value while the
        // loop thread keeps updating the field.
        final long iterationStartTime = this.iterationStartTime;
        final long passiveIterationInterval = getPassiveIterationInterval();
        final long maxIterationWorkTime = getMaxIterationWorkTime();
        
        final long currentTime = System.currentTimeMillis();
        
        // Zero means the loop is between iterations, and an idle service is never reported as
        // blocked.
        if (iterationStartTime > 0) {
            // Blocked when the elapsed time is longer than the passive interval plus the work
            // limit; with 5000 ms plus 3600000 ms, it trips after 3605000 ms.
            if (currentTime - iterationStartTime > 
                    passiveIterationInterval + maxIterationWorkTime) {

                throw new DaemonServiceBlockedException(
                    iterationStartTime, 
                    passiveIterationInterval, 
                    maxIterationWorkTime,
                    currentTime
                );
            }
        }
    }
	
    /**
     * Must be implemented in subclasses to get the passive iteration interval 
     * specific to the daemon service subtype.
     * 
     * @return service passive iteration interval, in milliseconds
     */
    protected abstract long getPassiveIterationInterval();
	
    /**
     * Returns the maximum hard limit of time allotted to this service for a 
     * single iteration.
     * <p>
     * This method fall-backs to the {@link #maxIterationWorkTime} value if 
     * overriding isn't performed in subclass. Override it if service-specific
     * iteration limit is desired. 
     * 
     * @return maximum work time limit allowed for iteration, in milliseconds
     */
    protected long getMaxIterationWorkTime() {
        // Overrides may ignore the configured value; checkServiceIsNotBlocked calls this method,
        // not the field.
        return maxIterationWorkTime;
    }

}
