package com.alvitra.sef.discovery;

import com.alvitra.sef.mf.admin.module.Module;

import java.util.List;

/**
 * Interface of the discovery module
 */
public interface DiscoveryModule extends Module {

    /**
     * Host and port form; also the factory default for the multicast address parameter.
     */
    public static final String DEFAULT_MULTICAST_ADDRESS = "230.0.0.0:8888";
    /**
     * Default value of the fabric directory parameter set by the factory.
     */
    public static final String DEFAULT_FABRIC_DIRECTORY = "DirectoryTable.xdo";

    /**
     * Returns the DirectoryTable for the Fabric Node
     *
     * @return DirectoryTable of the Fabric node
     */
    public DirectoryTable getDirectoryTable();

    /**
     * Invoked after updating DirectoryTable.
     */
    void onDirectoryTableUpdate();

    /**
     * Discovers and returns other Fabric nodes.
     *
     * @return the list of {@link DiscoveryLink} with discovered nodes
     */
    public List<DiscoveryLink> discover();
}
