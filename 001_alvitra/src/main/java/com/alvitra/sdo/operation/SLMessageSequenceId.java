/*
 * Pairs a random UUID string, fixed for each instance, with a counter that starts at 0 and that
 * incMessageSequenceId raises by one while holding the instance lock.
 */
package com.alvitra.sdo.operation;

import java.util.UUID;

public class SLMessageSequenceId {

    private final String callUniqueId=UUID.randomUUID().toString();
    private long messageSequenceId=0;

    public String getCallUniqueId() {
        return callUniqueId;
    }

    public long getMessageSequenceId() {
        return messageSequenceId;
    }

    public synchronized void incMessageSequenceId() {
        messageSequenceId++;
    }
}
