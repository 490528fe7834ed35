/*
 * Advisory event that reports a service on a node, named by node name, service type and service
 * name, along with four long timing values. The no-argument constructor sets only the event ID.
 * The full constructor chains to it first, so the ID is set before the seven fields are copied in.
 * The class has no setters, so every value is fixed once the object is built.
 */
package com.alvitra.sdo.advisory;

public class DaemonServiceBlockedAdvisory extends AdvisoryEvent {

    public static final String EVENT_ID = "advisory.service.blocked";

    private String nodeName;
    private String serviceType;
    private String serviceName;

    private long iterationStartTime;
    private long passiveIterationInterval;
    private long maxIterationWorkTime;
    /**
     * All four timing values are stored exactly as given, with no unit conversion and no range
     * check, so this class does not fix their units.
     */
    private long checkTime;

    /**
     * Default constructor.
     */
    public DaemonServiceBlockedAdvisory() {
        this.eventId = EVENT_ID;
    }

    /**
     * Constructor
     *
     * @param nodeName
     * @param serviceType
     * @param serviceName
     * @param iterationStartTime
     * @param passiveIterationInterval
     * @param maxIterationWorkTime
     * @param checkTime
     */
    public DaemonServiceBlockedAdvisory(String nodeName, String serviceType, String serviceName, long iterationStartTime,
            long passiveIterationInterval, long maxIterationWorkTime, long checkTime) {
        // Chaining here keeps the EVENT_ID assignment in a single place for both constructors.
        this();
        this.nodeName = nodeName;
        this.serviceType = serviceType;
        this.serviceName = serviceName;
        this.iterationStartTime = iterationStartTime;
        this.passiveIterationInterval = passiveIterationInterval;
        this.maxIterationWorkTime = maxIterationWorkTime;
        this.checkTime = checkTime;
    }

    public String getNodeName() {
        return nodeName;
    }

    public String getServiceType() {
        return serviceType;
    }

    public String getServiceName() {
        return serviceName;
    }

    public long getIterationStartTime() {
        return iterationStartTime;
    }

    public long getPassiveIterationInterval() {
        return passiveIterationInterval;
    }

    public long getMaxIterationWorkTime() {
        return maxIterationWorkTime;
    }

    public long getCheckTime() {
        return checkTime;
    }
}
