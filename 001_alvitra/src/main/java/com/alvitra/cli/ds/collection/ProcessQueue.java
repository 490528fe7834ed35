/*
 * Work-queue contract on top of EventQueue, grouped into poller settings, recipient management,
 * per-process handlers and three families of take methods for locking, offering and batching.
 * Recipients are addressed by their description string in enable, disable and drop, and each
 * process by its processId string. Unlike EventQueue's pattern reads, the take families return
 * EventDatagram rather than ImmutableEventDatagram. Each family has first and last variants,
 * optional pattern filters and timed overloads that take a long amount with a TimeUnit, and none
 * declares a checked exception.
 */
package com.alvitra.cli.ds.collection;

import com.alvitra.ds.schema.collection.qspace.QueueState;
import com.alvitra.ds.schema.collection.qspace.pqueue.ProcessQueueRecipientsTableManager;
import com.alvitra.ds.schema.collection.qspace.pqueue.ProcessState;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.enums.AcknowledgeAction;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * RPL ProcessQueue extension for EventQueue
 */
public interface ProcessQueue extends EventQueue
{

    /**
     * Sets in one call the four values that setOfferInterval, setRecipientTimeout, setMaxAttempts
     * and setSuspendOnFailure set one at a time; setParallelDegree is not part of it.
     */
    public void setPollerConfiguration(long offerInterval, long recipientTimeout, int maxAttempts, boolean suspendOnFailure);

// poller configuration
    
    public void setMaxAttempts(int maxAttempts);
    public int getMaxAttempts();
    
    public void setOfferInterval(long offerInterval);
    public long getOfferInterval();
    
    public void setRecipientTimeout(long recipientTimeout);
    public long getRecipientTimeout();

    public void setSuspendOnFailure(boolean suspendOnFailure);
    public boolean getSuspendOnFailure();

    public void setParallelDegree(int parallelDegree);
    public int getParallelDegree();

// recipients configuration
    
    public void createRecipient(String description, String endpoint, String payloadRegex);
    public void enableRecipient(String description);
    public void disableRecipient(String description);
    public void dropRecipient(String description);

    /**
     * Unlike createRecipient, this variant takes a name and a certificate string as well as the
     * endpoint and the payload regex.
     */
    public void createCertifiedRecipient(String name, String certificate, String endpoint, String payloadRegex);
    
    public List<String> listRecipients();
    /**
     * listRecipients returns plain strings, while this returns the fuller RecipientInfo records
     * from ProcessQueueRecipientsTableManager.
     */
    public List<ProcessQueueRecipientsTableManager.RecipientInfo> getRecipients();

// handlers
    
    public void discardProcess(String processId);

    public void retryProcess(String processId);
    
    public void setProcessExpiration(String processId, long epiration);

    public void suspend();
    public void resume();
    /**
     * suspend and resume take no arguments and act on the queue itself; getQueueState returns a
     * QueueState.
     */
    public QueueState getQueueState();

// for poller lock

            public EventDatagram takeForLock();

            public EventDatagram takeLastForLock();

            public EventDatagram takeForLock(String pattern);

            public EventDatagram takeLastForLock(String pattern);

            public EventDatagram takeForLock(long timeout, TimeUnit unit);

            public EventDatagram takeLastForLock(long timeout, TimeUnit unit);

            public EventDatagram takeForLock(String pattern, long timeout, TimeUnit unit);

            public EventDatagram takeLastForLock(String pattern, long timeout, TimeUnit unit);

// for poller offer

            public EventDatagram takeForOffer();

            public EventDatagram takeLastForOffer();

            public EventDatagram takeForOffer(String pattern);

            public EventDatagram takeLastForOffer(String pattern);

            public EventDatagram takeForOffer(long timeout, TimeUnit unit);

            public EventDatagram takeLastForOffer(long timeout, TimeUnit unit);

            public EventDatagram takeForOffer(String pattern, long timeout, TimeUnit unit);

            public EventDatagram takeLastForOffer(String pattern, long timeout, TimeUnit unit);

// for poller batch;
    
            public EventDatagram takeForBatch(String pattern);

            public EventDatagram takeLastForBatch(String pattern);

            /**
             * The batch family is the only one that can also filter by a recipient string, and
             * every batch overload requires a pattern.
             */
            public EventDatagram takeForBatch(String pattern, String recipient);

            public EventDatagram takeLastForBatch(String pattern, String recipient);

            public EventDatagram takeForBatch(String pattern, String recipient, long timeout, TimeUnit unit);

            public EventDatagram takeLastForBatch(String pattern, String recipient, long timeout, TimeUnit unit);

            public EventDatagram takeForBatch(String pattern, long timeout, TimeUnit unit);

            public EventDatagram takeLastForBatch(String pattern, long timeout, TimeUnit unit);

    /**
     * Returns the ProcessState kept for one processId; the handlers that follow each take that
     * same processId string.
     */
    public ProcessState getState(String processId);

        public void revert(String processId);

    public void acknowledge(String processId);

    public void fail(String processId);

        public void unacknowledge(String processId);

        public void skip(String processId);

        public void pend(String processId);

        public void expire(String processId);

        /**
         * expire and discard each have an overload that takes a second ProcessQueue, dlq, in
         * addition to the processId.
         */
        public void expire(String processId, ProcessQueue dlq);

        public void discard(String processId);

        public void discard(String processId, ProcessQueue dlq);
    
    
    /**
     * Overload of acknowledge(String) that also takes an AcknowledgeAction.
     */
    public void acknowledge(String processId, AcknowledgeAction action);
    
    
}
