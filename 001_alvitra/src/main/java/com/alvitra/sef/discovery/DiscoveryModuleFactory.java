/*
 * Abstract base for factories that create and manage discovery module configurations: it supplies
 * default parameters, the module type, namespace and classes to AbstractDiscoveryModuleFactory,
 * builds DiscoveryModuleConfiguration instances and narrows the configurations it returns to that
 * type. Static helpers load a DirectoryTable from an XML file and write one back, first refreshing
 * the table's serialized node list so the file matches the live node map.
 */
package com.alvitra.sef.discovery;

import com.alvitra.sef.FabricException;
import com.alvitra.sef.dispatcher.AbstractDiscoveryModuleFactory;
import com.alvitra.sef.mf.admin.module.ModuleFactoryException;
import com.alvitra.sef.utils.Utils;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

public abstract class DiscoveryModuleFactory extends AbstractDiscoveryModuleFactory {

    protected DiscoveryModuleFactory(boolean repositoryEnabled) {
        super(repositoryEnabled);
    }

    /**
     * Defaults for a new configuration: the directory file and multicast address come from
     * DiscoveryModule constants, multicast starts disabled and the waiting time is "0", all as
     * strings because module parameters are a String map.
     */
    @Override
    protected Map<String, String> getDefaultModuleParameters() {
        Map<String, String> result = new HashMap<>();
        result.put(DiscoveryModuleParameters.FABRIC_DIRECTORY_PARAMETER, DiscoveryModule.DEFAULT_FABRIC_DIRECTORY);
        result.put(DiscoveryModuleParameters.MULTICAST_ENABLED_PARAMETER, "false");
        result.put(DiscoveryModuleParameters.MULTICAST_ADDRESS_PARAMETER, DiscoveryModule.DEFAULT_MULTICAST_ADDRESS);
        result.put(DiscoveryModuleParameters.MULTICAST_WAITING_TIME_PARAMETER, "0");
        return result;
    }

    @Override
    protected String getModuleType() {
        return "Discovery";
    }

    @Override
    protected String getModuleNamespace() {
        return "/sys/discovery/";
    }

    @Override
    protected Class getModuleClass() {
        return DiscoveryModule.class;
    }

    @Override
    protected Class getModuleConfigurationClass() {
        return DiscoveryModuleConfiguration.class;
    }

    @Override
    protected DiscoveryModuleConfiguration createModuleConfiguration(String name, String description, String moduleClass, Map<String, String> parameters) {
        return new DiscoveryModuleConfiguration(name, description, moduleClass, parameters);
    }

    /**
     * The cast throws ClassCastException if the parent returns a configuration that is not a
     * DiscoveryModuleConfiguration.
     */
    @Override
    public DiscoveryModuleConfiguration getActiveModuleConfiguration() {
        return (DiscoveryModuleConfiguration) super.getActiveModuleConfiguration();
    }

    @Override
    public DiscoveryModuleConfiguration getModuleConfiguration(String name) {
        return (DiscoveryModuleConfiguration) super.getModuleConfiguration(name);
    }

    @Override
    public void activateModule(String name) throws ModuleFactoryException {
        super.activateModule(name);
    }

    /**
     * Reads DirectoryTable from the XML formatted external file
     *
     * @param directoryFileName the name of the DirectoryTable file
     * @return The DirectoryTable associated with the Fabric node.
     * @throws FabricException (see {@link FabricException})
     */
    public static DirectoryTable readDirectoryTable(String directoryFileName) throws FabricException {
        // A readable file that holds some other object type fails the cast and is reported as
        // FabricException with the cast error as cause; failures inside readObjectFromXML
        // propagate as thrown.
        try {
            return (DirectoryTable) Utils.readObjectFromXML(directoryFileName);
        } catch (ClassCastException e) {
            throw new FabricException("Reading DirectoryTable failed.", e);
        }
    }

    /**
     * Same as above but reads from the given open stream, wrapped in a DataInputStream, with the
     * file name still passed along.
     */
    static DirectoryTable readDirectoryTable(String directoryFileName, FileInputStream in) throws FabricException {
        try {
            return (DirectoryTable) Utils.readObjectFromXML(directoryFileName, new DataInputStream(in));
        } catch (ClassCastException e) {
            throw new FabricException("Reading DirectoryTable failed.", e);
        }
    }

    /**
     * Writes DirectoryTable to the XML formatted external file
     *
     * @param directoryTable      the DirectoryTable to be written
     * @param directoryFileName - the name of the DirectoryTable file
     * @throws FabricException (see {@link FabricException})
     */
    public static void writeDirectoryTable(DirectoryTable directoryTable, String directoryFileName) throws FabricException {
        // Copies the live node map into the nodes list, the field that gets stored because nodeMap
        // is transient, so the file matches the table's current content.
        directoryTable.prepareForSerialization();
        Utils.writeObjectToXML(directoryTable, directoryFileName);
    }

    /**
     * Stream variant of the writer; the same refresh happens first.
     */
    static void writeDirectoryTable(DirectoryTable directoryTable, String directoryFileName, FileOutputStream out) throws FabricException {
        directoryTable.prepareForSerialization();
        Utils.writeObjectToXML(directoryTable, directoryFileName, out);
    }

}
