/*
 * Loads, creates and saves a log monitor as an XML file named LogMonitor.xml inside a location
 * directory. create either reads the saved file or makes a new monitor, and links the monitor back
 * to this factory. Reading passes through validateObject, which rewrites the old PROCESSOR_NODE
 * source type as TASK_NODE for monitors stamped before a fixed cutoff and saves them again. The
 * XML serializer is built once, on first use, after the aliases for the monitor types are
 * registered.
 */
package com.alvitra.tools.log.monitor;

import com.alvitra.omf.xml.XSerializer;
import com.alvitra.omf.xml.XSerializerFactory;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.moderator.FabricNodeRole;
import com.alvitra.sef.utils.Utils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogMonitorFactory {

    public static final String OBJECT_FILE_NAME = "LogMonitor.xml";

    private String location;
    private String domain;
    private String nodeName;

    /**
     * Not serialized, and null until initSerializer first runs.
     */
    private transient XSerializer serializer;

    /**
     * Cutoff in epoch milliseconds, parsed once when the class loads, at midnight in the default
     * time zone; monitors stamped earlier, or not at all, get the source type migration.
     */
    private static final long NEW_VERSION_TIMESTAMP;

    static {
        try {
            NEW_VERSION_TIMESTAMP = new SimpleDateFormat("dd/MM/yyyy").parse("20/04/2017").getTime();
        } catch (ParseException exception) {
            // A parse failure here stops the class from initializing, so no factory can be used.
            throw new RuntimeException(exception);
        }
    }

    public LogMonitorFactory() {
    }

    public LogMonitorFactory(String location) {
        this.location = location;
    }

    public LogMonitorFactory(String location,
                             String domain,
                             String nodeName) {
        this(location);
        this.domain = domain;
        this.nodeName = nodeName;
    }

    public String getDomain() {
        return domain;
    }

    public String getNodeName() {
        return nodeName;
    }

    /**
     * With no location, or no saved file, a new monitor is returned; either way it gets this
     * factory so that later saves go back through saveObject.
     */
    public synchronized LogMonitor create() throws FabricException {
        LogMonitor result = readObject();
        if (result == null) {
            result = new LogMonitorImpl();
        }
        ((LogMonitorImpl) result).setFactory(this);
        return result;
    }

    public boolean existsObject() {
        return new File(getObjectFilename()).exists();
    }

    /**
     * Returns null when no location is set or the file is absent, which lets create fall back to a
     * new monitor.
     */
    private LogMonitor readObject() throws FabricException {
        if (location != null) {
            File objectFile = new File(getObjectFilename());
            if (objectFile.exists()) {
                initSerializer();
                return validateObject((LogMonitor) Utils.readObject(objectFile.getAbsolutePath(),
                    serializer));
            }
        }
        return null;
    }

    private LogMonitor validateObject(LogMonitor monitor) throws FabricException {
        boolean needUpdate = false;

        // Older saved monitors may still use the PROCESSOR_NODE source type; migrate it to TASK_NODE.
        Date updateTime = monitor.getUpdateTimestamp();
        if(updateTime == null || updateTime.getTime() < NEW_VERSION_TIMESTAMP) {
            LogMonitorConfiguration configuration = getConfiguration(monitor);
            if(configuration != null) {
                // getSources copies the list but not its elements, so setting the type changes the
                // sources held by the configuration that doGetConfiguration returned.
                for(LogEventSource source : configuration.getSources()) {
                    if(Utils.equalsNullSafe(source.getSourceType(), "PROCESSOR_NODE")) {
                        source.setSourceType(FabricNodeRole.TASK_NODE.name());
                        needUpdate = true;
                    }
                }
            }
        }

        // The timestamp is set before saving, so the written file carries a time after the cutoff
        // and is not migrated again on the next load; an unchanged monitor is not written.
        if(needUpdate) {
            updateTimestamp(monitor);
            saveObject(monitor);
        }

        return monitor;
    }

    private LogMonitorConfiguration getConfiguration(LogMonitor monitor) throws FabricException {
        return ((LogMonitorImpl) monitor).doGetConfiguration();
    }

    private void updateTimestamp(LogMonitor monitor) throws FabricException {
        ((LogMonitorImpl) monitor).setUpdateTimestamp(System.currentTimeMillis());
    }

    /**
     * Does nothing without a location, so a factory built with no location keeps monitors in
     * memory only.
     */
    public synchronized void saveObject(LogMonitor monitor) throws FabricException {
        if (location != null) {
            initSerializer();
            Utils.writeObject(monitor, getObjectFilename(), serializer);
        }
    }

    private String getObjectFilename() {
        return location + "/" + OBJECT_FILE_NAME;
    }

    /**
     * If registering an alias throws, serializer stays null and the next call tries again; the
     * aliases are registered before the default serializer is fetched.
     */
    private void initSerializer() throws FabricException {
        if (serializer == null) {
            XSerializerFactory factory = XSerializerFactory.getInstance();
            try {
                factory.alias(new SemanticType("LogMonitor", "com.alvitra.tools.log.monitor.LogMonitorImpl"));
                factory.alias(new SemanticType("LogEventForwarderConfiguration",
                    "com.alvitra.tools.log.monitor.LogEventForwarderConfigurationImpl"));
            } catch (Exception exception) {
                throw new FabricException("Adding semantic types for LogMonitor failed.", exception);
            }
            serializer = factory.getDefaultSerializer();
        }
    }

}
