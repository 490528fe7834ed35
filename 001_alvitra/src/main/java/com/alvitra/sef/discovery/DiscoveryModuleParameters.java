package com.alvitra.sef.discovery;

/**
 * Class presents list of parameters defined for Discovery module
 */
public class DiscoveryModuleParameters {

    /**
     * Fully qualified name of Directory Table file for Discovery Module.
     */
    public static final String FABRIC_DIRECTORY_PARAMETER = "fabricDirectory";

    /**
     * Defines whether a Fabric Node attempts to perform node discovery through multicast.
     */
    public static final String MULTICAST_ENABLED_PARAMETER = "multicastEnabled";

    /**
     * Defines multicast address in the format iii.iii.iii.iii:port, for example 230.0.0.0:8888.
     */
    public static final String MULTICAST_ADDRESS_PARAMETER = "multicastAddress";

    /**
     * Defines multicast waiting time.
     */
    public static final String MULTICAST_WAITING_TIME_PARAMETER = "multicastWaitingTime";

    /**
     * Whether dispatcher acceptors are used for discovery multicast.
     */
    public static final String MULTICAST_USE_ACCEPTORS_PARAMETER = "multicastUseAcceptors";

}
