package com.alvitra.tools.log.monitor;

/**
 * State of the Log Event Forwarder's connection with the target system.
 */
public enum LogEventForwarderState {
    CONNECTED,
    RECONNECTING,
    DISCONNECTED
}
