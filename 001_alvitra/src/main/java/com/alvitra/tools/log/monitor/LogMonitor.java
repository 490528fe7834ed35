package com.alvitra.tools.log.monitor;

import com.alvitra.Trace;
import com.alvitra.sdo.event.MapEvent;
import com.alvitra.sef.FabricException;

import java.util.Date;
import java.util.List;

/**
 * Log Monitor: tails the log files of a set of log event sources and forwards their records as
 * "event.log.monitor.Stream" events, to a target system through the Log Event Forwarder and, if
 * wanted, to the local management node. Instances come from LogMonitorFactory.
 */
public interface LogMonitor {

    /**
     * Value of the "action" property of "event.LogMonitor.Configuration" events.
     */
    enum ConfigurationAction {
        /** asks for the monitor configuration; the acknowledgement carries it */
        GET,
        /** carries a new monitor configuration to apply */
        SET
    }

    void init() throws FabricException;

    void setConfiguration(LogMonitorConfiguration configuration) throws FabricException;

    LogMonitorConfiguration getConfiguration();

    LogEventForwarderConfiguration createForwarderConfigurationInstance();

    void setForwarderConfiguration(LogEventForwarderConfiguration configuration) throws FabricException;

    LogEventForwarderConfiguration getForwarderConfiguration();

    void setLocalForwarder(LogEventLocalForwarder localForwarder);

    void setSourceResolver(LogEventSourceResolver sourceResolver);

    void addSources(List<LogEventSource> sources, LogMonitorListener listener) throws FabricException;

    void addSource(LogEventSource source, LogMonitorListener listener) throws FabricException;

    void removeSource(String sourceType, String sourceName) throws FabricException;

    void removeSources(String sourceType) throws FabricException;

    boolean existsSource(String sourceType, String sourceName);

    void addExternalSourceType(String type) throws FabricException;

    void removeExternalSourceType(String type) throws FabricException;

    boolean existsExternalSourceType(String type);

    void setListener(String sourceType, LogMonitorListener listener) throws FabricException;

    void setListener(String sourceType, String sourceName, LogMonitorListener listener) throws FabricException;

    boolean isAutoStart();

    void setAutoStart(boolean autoStart);

    void start() throws FabricException;

    void stop();

    boolean isStarted();

    String getVersion();

    Date getUpdateTimestamp();

    Date getLastEventTimestamp();

    LogEventForwarderState getForwarderState();

    String getLastError();

    /**
     * Forwards a log event of an external source type to the target system.
     */
    void forwardExternalEvent(MapEvent event);

    static void logInfo(String message) {
        Trace.logInfo(LogMonitor.class, message);
    }

    static void logError(String message) {
        Trace.logError(LogMonitor.class, message);
    }
}
