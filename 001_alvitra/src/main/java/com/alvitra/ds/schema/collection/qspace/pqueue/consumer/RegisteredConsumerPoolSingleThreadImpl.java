/*
 * Handles each event on the calling thread with one consumer, id 1, after calling
 * sleepForOfferInterval and lockEvent.
 */
package com.alvitra.ds.schema.collection.qspace.pqueue.consumer;

import com.alvitra.Logger;
import com.alvitra.ds.session.Session;

class RegisteredConsumerPoolSingleThreadImpl extends AbstractRegisteredConsumersPool {
    private RConsumer consumer = null;
    
    RegisteredConsumerPoolSingleThreadImpl(ProcessQueuePoller poller, Logger logger) {
        super(poller);
        consumer = new RConsumer(this, 1, logger);
    }
    
    /**
     * The session is not used; stopping only releases the consumer's thread pool and serializer.
     */
    public void stop(Session session){
    	consumer.destroy();
    }
    
    
    public void handleEvent(Session session, final ProcessQueueEventWrapper wrapper){
    	sleepForOfferInterval();
    	lockEvent(session, wrapper);
        consumer.run(session, wrapper);
    }

}
