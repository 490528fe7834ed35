package com.alvitra.sef.service;

/**
 * Indicates that daemon service is determines to be blocked.
 */
public class DaemonServiceBlockedException extends Exception {

    /**
     * All four values are in milliseconds from System.currentTimeMillis, as captured by
     * checkServiceIsNotBlocked.
     */
    private final long iterationStartTime;
    private final long passiveIterationInterval;
    /**
     * Holds the limit that was in force at the moment of the check, which may be an overridden
     * value.
     */
    private final long maxIterationWorkTime;
    /**
     * currentTime minus iterationStartTime gives the elapsed time that went over the sum of the
     * two intervals.
     */
    private final long currentTime;

    /**
     * Constructor.
     * 
     * @param iterationStartTime the time when the current iteration started
     * @param passiveIterationInterval the passive iteration interval 
     * @param maxIterationWorkTime  the maximum allowed work time
     * @param currentTime the current system time
     */
    public DaemonServiceBlockedException(
            long iterationStartTime, 
            long passiveIterationInterval, 
            long maxIterationWorkTime, 
            long currentTime) {
        
        this.iterationStartTime = iterationStartTime;
        this.passiveIterationInterval = passiveIterationInterval;
        this.maxIterationWorkTime = maxIterationWorkTime;
        this.currentTime = currentTime;
    }

    // getters

    public long getIterationStartTime() {
        return iterationStartTime;
    }

    public long getPassiveIterationInterval() {
        return passiveIterationInterval;
    }

    public long getMaxIterationWorkTime() {
        return maxIterationWorkTime;
    }

    public long getCurrentTime() {
        return currentTime;
    }

}
