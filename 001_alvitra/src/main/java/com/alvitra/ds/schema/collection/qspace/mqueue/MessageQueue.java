/*
 * Gives the event-queue proxy the JMS Queue type, so it can be passed wherever the JMS API expects
 * a Queue.
 */
package com.alvitra.ds.schema.collection.qspace.mqueue;

import com.alvitra.ds.schema.collection.qspace.equeue.EventQueueProxy;

import javax.jms.JMSException;
import javax.jms.Queue;

public class MessageQueue extends EventQueueProxy implements Queue {
    @Override
    public String getQueueName()
            throws JMSException {
        return null;
    }
}
