/*
 * Forwards log records of monitored sources and external log events to a target system, and
 * answers configuration requests coming from it. start opens the connection with the settings of
 * the configuration object, registers a ConfigurationListener and starts the external event queue,
 * and stop tears these down in reverse order, logging rather than throwing on each failure. A
 * Listener per source splits tailed text into TraceRecords with its own LogSplitter and calls
 * forward for each one. forward raises the event to the target only while getState reports
 * CONNECTED, and also hands it to the monitor's local forwarder when noLocal is false.
 * lastEventTime is written by forward and by the queue consumer, and read by getLastEventTime.
 */
package com.alvitra.tools.log.monitor;

import com.alvitra.lib.evqueue.EventQueue;
import com.alvitra.lib.evqueue.EventQueueException;
import com.alvitra.lib.evqueue.FlowControlMode;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.event.AcknowledgementEvent;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.MapEvent;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sef.FabricEventListener;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.dispatcher.AbstractLogEventForwarder;
import com.alvitra.sef.trace.LogSplitter;
import com.alvitra.sef.trace.TraceRecord;

import java.util.Date;

/**
 * Connects the Log Monitor with the target system: raises the log events of the monitored sources
 * there (and, unless noLocal is set, through the local forwarder to the management node), exchanges
 * the monitor configuration by "event.LogMonitor.Configuration" requests and passes on the log
 * events of external source types.
 */
class LogEventForwarder extends AbstractLogEventForwarder {

    /**
     * Event id of the configuration requests built by createConfigurationEvent; the action and the
     * configuration name travel as string properties named "action" and "name".
     */
    private static final String CONFIGURATION_EVENT_ID = "event.LogMonitor.Configuration";

    private final LogMonitorImpl monitor;
    private final LogEventForwarderConfigurationImpl configuration;
    /**
     * Volatile because isStarted() reads it without the lock that start and stop hold.
     */
    private volatile boolean isStarted = false;
    /**
     * Milliseconds of the last raised event, written from the tailing and queue threads without a
     * lock; 0 means no event has been raised yet.
     */
    private volatile long lastEventTime = 0;

    LogEventForwarder(LogMonitorImpl monitor, LogEventForwarderConfigurationImpl configuration) {
        this.monitor = monitor;
        this.configuration = configuration;
    }

    /**
     * Connects to the target system and starts receiving configuration requests from it.
     */
    synchronized void start() throws FabricException {
        // A second start on a started forwarder does nothing.
        if (!isStarted) {
            try {
                LogMonitor.logInfo("Connecting to '" + configuration.getUrl() + "'...");
                openConnection(configuration.getUrl(), configuration.getReconnectAttempts(),
                        configuration.getReconnectInterval(), configuration.getUserName(),
                        configuration.getPassword(), monitor.getDomain(), monitor.getNodeName());
                createConfigurationConsumer(configuration.getName(), new ConfigurationListener());
                initExternalEventQueue();
                // Set only after the connection, the consumer and the queue have all been set up.
                isStarted = true;
                LogMonitor.logInfo("Log Event Forwarder started.");
            } catch (Exception exception) {
                // stop tears down whatever was set up before the failure, then the cause is
                // rethrown wrapped in a FabricException carrying its message.
                stop();
                throw new FabricException("Starting Log Event Forwarder failed. Cause: " + exception.getMessage(), exception);
            }
        }
    }

    /**
     * Disconnects from the target system; also cleans up after a start that failed half-way.
     */
    synchronized void stop() {
        // Cleared first, so isStarted() already reports false while the teardown runs.
        isStarted = false;
        destroyExternalEventQueue();
        // The consumer and the connection are handled only when a connection exists. Each step
        // catches its own exception, so a failed drop of the consumer does not stop the close.
        if (connection != null) {
            try {
                dropConfigurationConsumer();
            } catch (Exception exception) {
                LogMonitorImpl.logException(exception, "Dropping configuration consumer failed.", false);
            }
            try {
                closeConnection();
            } catch (Exception exception) {
                LogMonitorImpl.logException(exception, "Closing connection to target system failed.", false);
            }
            LogMonitor.logInfo("Log Event Forwarder stopped.");
        }
    }

    boolean isStarted() {
        return isStarted;
    }

    Date getLastEventTime() {
        // A value of 0 means nothing has been forwarded yet, so null is returned instead of the
        // epoch.
        return lastEventTime > 0 ? new Date(lastEventTime) : null;
    }

    @Override
    protected LogEventForwarderState getState() {
        // Any failure while reading the state is logged and reported as DISCONNECTED, so forward
        // skips the target system instead of throwing.
        try {
            return super.getState();
        } catch (Exception exception) {
            LogMonitorImpl.logException(exception, "Reading state of Log Event Forwarder failed.", false);
            return LogEventForwarderState.DISCONNECTED;
        }
    }

    /**
     * Asks the target system for the monitor configuration of this forwarder's name.
     *
     * @param current the current monitor configuration, sent with the request
     * @return the configuration from the target system, or null if it has none
     */
    LogMonitorConfiguration getMonitorConfiguration(LogMonitorConfiguration current) {
        try {
            // Sends a GET request carrying the current configuration. A null reply, a reply whose
            // data is not a LogMonitorConfiguration, or any exception gives null.
            AcknowledgementEvent reply = raiseRequest(createConfigurationEvent(LogMonitor.ConfigurationAction.GET, current));
            if (reply != null && reply.getData() instanceof LogMonitorConfiguration) {
                LogMonitor.logInfo("Configuration '" + configuration.getName() + "' obtained from target system.");
                return (LogMonitorConfiguration) reply.getData();
            }
        } catch (Exception exception) {
            LogMonitorImpl.logException(exception, "Obtaining configuration '" + configuration.getName()
                    + "' from target system failed.", false);
        }
        return null;
    }

    /**
     * Sends the changed monitor configuration to the target system.
     */
    void setMonitorConfiguration(LogMonitorConfiguration monitorConfiguration) {
        try {
            // The reply is ignored; a failure is only logged.
            raiseRequest(createConfigurationEvent(LogMonitor.ConfigurationAction.SET, monitorConfiguration));
        } catch (Exception exception) {
            LogMonitorImpl.logException(exception, "Sending configuration '" + configuration.getName()
                    + "' to target system failed.", false);
        }
    }

    private DataEvent createConfigurationEvent(LogMonitor.ConfigurationAction action,
            LogMonitorConfiguration monitorConfiguration) throws Exception {
        // The cast relies on the factory creating a DataEvent for this id; otherwise a
        // ClassCastException reaches the caller, and both callers catch and log it.
        DataEvent event = (DataEvent) EventDatagramFactory.getInstance().createEvent(CONFIGURATION_EVENT_ID);
        event.setEventStringProperty("action", action.name());
        event.setEventStringProperty("name", configuration.getName());
        event.setData(monitorConfiguration);
        return event;
    }

    /**
     * Queues a log event of an external source for the target system.
     */
    void raiseExternalEvent(MapEvent event) {
        // Read once into a local so that the null check and the enqueue use the same queue object.
        // Events arriving while no queue exists are dropped without a log entry.
        EventQueue<MapEvent> queue = externalEventQueue;
        if (queue != null) {
            try {
                queue.enqueue(event);
            } catch (EventQueueException exception) {
                LogMonitorImpl.logException(exception, "Queuing external log event failed.", false);
            }
        }
    }

    @Override
    protected void initExternalEventQueue() {
        // The consumer raises each queued event with the configured scope and records the time. A
        // failure is logged for that event only, and the queue goes on with the next one.
        externalEventQueue = new EventQueue<MapEvent>("FSYS:LogMonitor.ExternalEvents", event -> {
            try {
                raiseLogEvent(event, configuration.getEventScope());
                lastEventTime = System.currentTimeMillis();
            } catch (Exception exception) {
                LogMonitorImpl.logException(exception, "Forwarding external log event failed.", false);
            }
        });
        // A full queue drops events rather than blocking the receiver.
        externalEventQueue.setFlowControlMode(FlowControlMode.DROP);
        externalEventQueue.start();
    }

    /**
     * Raises the log event of one record to the target system and, unless noLocal is set, to the
     * local management node.
     */
    private void forward(LogEventSource source, TraceRecord record) {
        try {
            // Only a CONNECTED forwarder raises to the target system. With noLocal false, records
            // still reach the local forwarder while the target is disconnected.
            if (getState() == LogEventForwarderState.CONNECTED) {
                raiseLogEvent(Utils.createEvent(source, record), configuration.getEventScope());
                lastEventTime = System.currentTimeMillis();
            }
            LogEventLocalForwarder localForwarder = monitor.getLocalForwarder();
            if (!configuration.isNoLocal() && localForwarder != null) {
                localForwarder.raiseLogEvent(source, record, configuration.getEventScope());
                lastEventTime = System.currentTimeMillis();
            }
        } catch (Exception exception) {
            // If raising to the target throws, the local forwarder is skipped for this record; the
            // next record is tried anew.
            LogMonitorImpl.logException(exception, "Forwarding log event of source '" + source + "' failed.", false);
        }
    }

    /**
     * Receives configuration requests of the target system: GET is answered with the current
     * monitor configuration, SET applies the configuration it carries.
     */
    private class ConfigurationListener implements FabricEventListener {
        @Override
        public void onEvent(ImmutableEventDatagram event) throws FabricEventException {
            try {
                // The cast and the acknowledgement come before any action check. An event that is
                // not a DataEvent fails here and is only logged, and no acknowledgement is sent.
                DataEvent request = (DataEvent) event;
                String action = request.getEventStringProperty("action");
                AcknowledgementEvent ack = EventDatagramFactory.getInstance().createAcknowledgement((EventDatagram) request);
                // SET applies the carried configuration only when its data is a
                // LogMonitorConfiguration, and GET puts the current configuration into the
                // acknowledgement. Any other action, or a SET without such data, is still
                // acknowledged, but with no data.
                if (LogMonitor.ConfigurationAction.SET.name().equals(action)
                        && request.getData() instanceof LogMonitorConfiguration) {
                    monitor.updateConfiguration((LogMonitorConfiguration) request.getData());
                    LogMonitor.logInfo("Configuration '" + configuration.getName() + "' updated by target system.");
                } else if (LogMonitor.ConfigurationAction.GET.name().equals(action)) {
                    ack.setData(monitor.getConfiguration());
                }
                raiseAcknowledgement(ack);
            } catch (Exception exception) {
                LogMonitorImpl.logException(exception, "Processing configuration request failed.", false);
            }
        }
    }

    /**
     * Splits the tailed text of one source into trace records and forwards each of them.
     */
    class Listener implements LogMonitorStringListener {
        private final LogEventSource source;
        /**
         * Each Listener owns its splitter, so splitter state is never shared between sources.
         */
        private final LogSplitter splitter = new LogSplitter();

        Listener(LogEventSource source) {
            this.source = source;
        }

        @Override
        public void onNewBlock(String data, long position) {
            // Every record the splitter returns for this block is forwarded in order, each with
            // its own failure handling inside forward.
            for (TraceRecord record : splitter.split(data)) {
                forward(source, record);
            }
        }

        @Override
        public void onFileNotFound(String message) {
            LogMonitor.logInfo("Source '" + source + "': " + message);
        }

        @Override
        public void onFileFound(String message) {
            LogMonitor.logInfo("Source '" + source + "': " + message);
        }

        @Override
        public void onFileRotated(String oldFilename, String newFilename) {
            LogMonitor.logInfo("Source '" + source + "': log file '" + oldFilename + "' rotated to '" + newFilename + "'.");
        }

        @Override
        public void onFileTruncated(String filename) {
            LogMonitor.logInfo("Source '" + source + "': log file '" + filename + "' truncated.");
        }

        @Override
        public void onException(Exception e) {
            LogMonitorImpl.logException(e, "Tailing log file of source '" + source + "' failed.", false);
        }
    }
}
