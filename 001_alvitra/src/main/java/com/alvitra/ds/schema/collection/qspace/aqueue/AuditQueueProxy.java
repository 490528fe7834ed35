/*
 * Client-side audit queue that passes each drop call, by method name and arguments, through
 * invokeCollectionsMethodWithReturn to the matching dropAudit method of AuditQueueCollection, and
 * returns the result as a Boolean.
 */
package com.alvitra.ds.schema.collection.qspace.aqueue;

import com.alvitra.cli.ds.collection.AuditQueue;
import com.alvitra.ds.schema.collection.qspace.equeue.EventQueueProxy;

/**
 * Client side class for the AuditQueue implementation.
 * @see AuditQueue
 */
public class AuditQueueProxy extends EventQueueProxy implements AuditQueue {


    /**
     * Arguments keep the collection's order: service group first, then instance.
     */
    @Override
    public boolean dropAuditForProcessInstance(String serviceGroup, String instance) {
        return invokeCollectionsMethodWithReturn("dropAuditForProcessInstance", Boolean.class, serviceGroup, instance);
    }


    @Override
    public boolean dropAuditForServiceGroup(String group) {
        return invokeCollectionsMethodWithReturn("dropAuditForServiceGroup", Boolean.class, group);
    }
}
