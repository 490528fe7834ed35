/*
 * Contract for registered-consumer pools: start, stop with a session, and accept events to handle.
 */
package com.alvitra.ds.schema.collection.qspace.pqueue.consumer;

import com.alvitra.ds.session.Session;

interface RegisteredConsumersPool {
    public void start();
    public void stop(Session session);
    public void handleEvent(Session session, ProcessQueueEventWrapper wrapper);    
}
