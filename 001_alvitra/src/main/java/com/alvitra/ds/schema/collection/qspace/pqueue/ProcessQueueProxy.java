/*
 * Client-side ProcessQueue that sends each operation to the inherited invokeCollectionsMethod or
 * invokeCollectionsMethodWithReturn helpers, by method name and positional arguments, and declares
 * no fields of its own. Configuration, recipient and process-control calls pass straight through.
 * The many take overloads fill in an empty selector and a -1 millisecond timeout, then meet in one
 * private takeFor that picks the remote method name and the ProcessState the taken event receives.
 * Single-state changes such as acknowledge, fail or skip go through updateProcessState, which
 * turns a false reply into a DataspaceException, while the variants with a target queue take the
 * event first and then add it to that queue.
 */
package com.alvitra.ds.schema.collection.qspace.pqueue;

import com.alvitra.cli.ds.collection.ProcessQueue;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.schema.collection.qspace.QueueState;
import com.alvitra.ds.schema.collection.qspace.equeue.EventQueueProxy;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.enums.AcknowledgeAction;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class ProcessQueueProxy extends EventQueueProxy implements ProcessQueue
{
    @Override
    public void setPollerConfiguration(long offerInterval, long recipientTimeout, int maxAttempts, boolean suspendOnFailure)
    {
        // The four values go out in one call, positionally, in the order offerInterval,
        // recipientTimeout, maxAttempts, suspendOnFailure.
        invokeCollectionsMethod("setPollerConfiguration", offerInterval, recipientTimeout, maxAttempts, suspendOnFailure);
    }

    @Override
    public void setMaxAttempts(int maxAttempts)
    {
        invokeCollectionsMethod("setMaxAttempts", maxAttempts);
    }

    @Override
    public int getMaxAttempts()
    {
        // The reply is requested as Integer and unboxed to int on return; the other getters here
        // follow the same pattern with Long, Boolean or Integer.
        return invokeCollectionsMethodWithReturn("getMaxAttempts", Integer.class);
    }

    @Override
    public void setOfferInterval(long offerInterval)
    {
        invokeCollectionsMethod("setOfferInterval", offerInterval);
    }

    @Override
    public long getOfferInterval()
    {
        return invokeCollectionsMethodWithReturn("getOfferInterval", Long.class);
    }

    @Override
    public void setRecipientTimeout(long recipientTimeout)
    {
        invokeCollectionsMethod("setRecipientTimeout", recipientTimeout);
    }

    @Override
    public long getRecipientTimeout()
    {
        return invokeCollectionsMethodWithReturn("getRecipientTimeout", Long.class);
    }

    @Override
    public void setSuspendOnFailure(boolean suspendOnFailure)
    {
        invokeCollectionsMethod("setSuspendOnFailure", suspendOnFailure);
    }

    @Override
    public boolean getSuspendOnFailure()
    {
        return invokeCollectionsMethodWithReturn("getSuspendOnFailure", Boolean.class);
    }

    @Override
    public void setParallelDegree(int parallelDegree)
    {
        invokeCollectionsMethod("setParallelDegree", parallelDegree);
    }

    @Override
    public int getParallelDegree()
    {
        return invokeCollectionsMethodWithReturn("getParallelDegree", Integer.class);
    }

    @Override
    public void createCertifiedRecipient(String name, String token, String eventId, String subscriptionRule)
    {
        // Unlike createRecipient below, this variant also carries a token, passed second, between
        // the name and the eventId.
        invokeCollectionsMethod("createCertifiedRecipient", name, token, eventId, subscriptionRule);
    }

    @Override
    public void createRecipient(String name, String eventId, String subscriptionRule)
    {
        invokeCollectionsMethod("createRecipient", name, eventId, subscriptionRule);
    }

    @Override
    public void disableRecipient(String name)
    {
        invokeCollectionsMethod("disableRecipient", name);
    }

    @Override
    public void discardProcess(String processId)
    {
        invokeCollectionsMethod("discardProcess", processId);
    }

    @Override
    public void enableRecipient(String name)
    {
        invokeCollectionsMethod("enableRecipient", name);
    }

    @Override
    public void dropRecipient(String name)
    {
        invokeCollectionsMethod("dropRecipient", name);
    }

    @Override
    public List<String> listRecipients()
    {
        // The reply is requested as a raw List, so the element types are not checked here; callers
        // get whatever elements the collection returns.
        return invokeCollectionsMethodWithReturn("listRecipients", List.class);
    }

    @Override
    public List<ProcessQueueRecipientsTableManager.RecipientInfo> getRecipients()
    {
        // The elements are meant to be RecipientInfo rows as built by
        // ProcessQueueRecipientsTableManager.getRecipients, but the raw List cast does not verify
        // that.
        return invokeCollectionsMethodWithReturn("getRecipients", List.class);
    }

    @Override
    public void retryProcess(String processId)
    {
        invokeCollectionsMethod("retryProcess", processId);
    }

    @Override
    public void setProcessExpiration(String processId, long timeOfExpiration)
    {
        invokeCollectionsMethod("setProcessExpiration", processId, timeOfExpiration);
    }

    @Override
    public void resume()
    {
        invokeCollectionsMethod("resume");
    }

    @Override
    public void suspend()
    {
        invokeCollectionsMethod("suspend");
    }

    @Override
    public QueueState getQueueState()
    {
        return invokeCollectionsMethodWithReturn("getQueueState", QueueState.class);
    }

    @Override
    public EventDatagram takeForLock()
    {
        // Example of the overload chain: takeForLock() becomes takeForLock("") and then
        // takeForLock("", -1, MILLISECONDS), which ends in takeFor(..., LOCKED, false) and invokes
        // the remote "takeFor".
        return takeForLock("");
    }

    @Override
    public EventDatagram takeForLock(String selector)
    {
        return takeForLock(selector, -1, TimeUnit.MILLISECONDS);
    }

    @Override
    public EventDatagram takeForLock(long timeout, TimeUnit unit)
    {
        return takeForLock("", timeout, unit);
    }

    @Override
    public EventDatagram takeForLock(String selector, long timeout, TimeUnit unit)
    {
        // LOCKED is the state given to the taken event, and false selects the remote "takeFor"
        // rather than "takeLastFor".
        return takeFor(selector, timeout, unit, ProcessState.LOCKED, false);
    }

    @Override
    public EventDatagram takeLastForLock()
    {
        return takeLastForLock("");
    }

    @Override
    public EventDatagram takeLastForLock(String selector)
    {
        return takeLastForLock(selector, -1, TimeUnit.MILLISECONDS);
    }

    @Override
    public EventDatagram takeLastForLock(long timeout, TimeUnit unit)
    {
        return takeLastForLock("", timeout, unit);
    }

    @Override
    public EventDatagram takeLastForLock(String selector, long timeout, TimeUnit unit)
    {
        // Same as takeForLock except isLast is true, so the remote name becomes "takeLastFor".
        return takeFor(selector, timeout, unit, ProcessState.LOCKED, true);
    }

    @Override
    public EventDatagram takeForOffer()
    {
        return takeForOffer("");
    }

    @Override
    public EventDatagram takeForOffer(String selector)
    {
        return takeForOffer(selector, -1, TimeUnit.MILLISECONDS);

    }

    @Override
    public EventDatagram takeForOffer(long timeout, TimeUnit unit)
    {
        return takeForOffer("", timeout, unit);

    }

    @Override
    public EventDatagram takeForOffer(String selector, long timeout, TimeUnit unit)
    {
        // The offer variants differ from the lock variants only in the state passed,
        // LOCKED_FOR_OFFER instead of LOCKED.
        return takeFor(selector, timeout, unit, ProcessState.LOCKED_FOR_OFFER, false);
    }

    @Override
    public EventDatagram takeLastForOffer()
    {
        return takeLastForOffer("");
    }

    @Override
    public EventDatagram takeLastForOffer(String selector)
    {
        return takeLastForOffer(selector, -1, TimeUnit.MILLISECONDS);
    }

    @Override
    public EventDatagram takeLastForOffer(long timeout, TimeUnit unit)
    {
        return takeLastForOffer("", timeout, unit);
    }

    @Override
    public EventDatagram takeLastForOffer(String selector, long timeout, TimeUnit unit)
    {
        return takeFor(selector, timeout, unit, ProcessState.LOCKED_FOR_OFFER, true);
    }

    @Override
    public EventDatagram takeForBatch(String batchId)
    {
        return takeForBatch(batchId, "");
    }

    @Override
    public EventDatagram takeForBatch(String batchId, String selector)
    {
        return takeForBatch(batchId, selector, -1, TimeUnit.MILLISECONDS);
    }

    @Override
    public EventDatagram takeForBatch(String batchId, long timeout, TimeUnit unit)
    {
        return takeForBatch(batchId, "", timeout, unit);
    }

    @Override
    public EventDatagram takeForBatch(String batchId, String selector, long timeout, TimeUnit unit)
    {
        // Batch takes bypass the private takeFor, so no ProcessState is sent; only batchId,
        // selector and unit are checked.
        checkNotNull(batchId, "batchId");
        checkNotNull(selector, "selector");
        checkNotNull(unit, "unit");
        // Here batchId is sent last, after the unit, whereas the private takeFor sends the
        // processId first.
        return invokeCollectionsMethodWithReturn("takeForBatch", EventDatagram.class, selector, timeout, unit, batchId);
    }

    @Override
    public EventDatagram takeLastForBatch(String batchId)
    {
        return takeLastForBatch(batchId, "");
    }

    @Override
    public EventDatagram takeLastForBatch(String batchId, String selector)
    {
        return takeLastForBatch(batchId, selector, -1, TimeUnit.MILLISECONDS);
    }

    @Override
    public EventDatagram takeLastForBatch(String batchId, long timeout, TimeUnit unit)
    {
        return takeLastForBatch(batchId, "", timeout, unit);
    }

    @Override
    public EventDatagram takeLastForBatch(String batchId, String selector, long timeout, TimeUnit unit)
    {
        checkNotNull(batchId, "batchId");
        checkNotNull(selector, "selector");
        checkNotNull(unit, "unit");
        return invokeCollectionsMethodWithReturn("takeLastForBatch", EventDatagram.class, selector, timeout, unit, batchId);
    }

    @Override
    public ProcessState getState(String processId)
    {
        // The remote method is named "getProcessState"; a null reply is read as an unknown
        // processId and becomes a DataspaceException instead of a null return.
        ProcessState state = invokeCollectionsMethodWithReturn("getProcessState", ProcessState.class, processId);
        if (state == null)
        {
            throw new DataspaceException("Process with specified processId '" + processId + "' doesn't exist.");
        }
        return state;
    }

    @Override
    public void revert(String processId)
    {
        // Reverting puts the process back into ENQUEUED through the same existence-checked path as
        // the other single-state changes.
        updateProcessState(processId, ProcessState.ENQUEUED);
    }

    @Override
    public void acknowledge(String processId)
    {
        updateProcessState(processId, ProcessState.ACKNOWLEDGED);
    }

    @Override
    public void fail(String processId)
    {
        // Failing a process maps to the UNDELIVERED state.
        updateProcessState(processId, ProcessState.UNDELIVERED);
    }

    @Override
    public void unacknowledge(String processId)
    {
        updateProcessState(processId, ProcessState.UNACKNOWLEDGED);
    }

    @Override
    public void skip(String processId)
    {
        updateProcessState(processId, ProcessState.SKIPPED);
    }

    @Override
    public void pend(String processId)
    {
        updateProcessState(processId, ProcessState.PENDING);
    }

    @Override
    public void expire(String processId)
    {
        updateProcessState(processId, ProcessState.EXPIRED);
    }

    @Override
    public void expire(String processId, ProcessQueue targetQueue)
    {
        // Unlike expire(processId), this removes the event through a take with EXPIRED before
        // handing it to targetQueue.
        updateStateAndPutTo(processId, ProcessState.EXPIRED, targetQueue);
    }

    @Override
    public void discard(String processId)
    {
        updateProcessState(processId, ProcessState.DISCARDED);
    }

    @Override
    public void discard(String processId, ProcessQueue targetQueue)
    {
        updateStateAndPutTo(processId, ProcessState.DISCARDED, targetQueue);
    }

    @Override
    public void acknowledge(String processId, AcknowledgeAction ackAction)
    {
        // This overload forwards to the remote "acknowledge" and reads no reply, so a missing
        // process raises no DataspaceException here, and processId is not checked on this side.
        checkNotNull(ackAction, "ackAction");
        invokeCollectionsMethod("acknowledge", processId, ackAction);
    }

    /**
     * Fills the processId slot with an empty string so selector-based takes share the same remote
     * call as takes by processId.
     */
    private EventDatagram takeFor(String selector, long timeout, TimeUnit unit, ProcessState newState, boolean isLast)
    {
        return takeFor("", selector, timeout, unit, newState, isLast);
    }

    private EventDatagram takeFor(String processId, String selector, long timeout, TimeUnit unit, ProcessState newState, boolean isLast)
    {
        // All four arguments are checked before any remote call is made.
        checkNotNull(processId, "processId");
        checkNotNull(selector, "selector");
        checkNotNull(unit, "unit");
        checkNotNull(newState, "state");

        // isLast chooses between the two remote names; the arguments always go in the order
        // processId, selector, timeout, unit, newState.
        return invokeCollectionsMethodWithReturn(
                isLast ? "takeLastFor" : "takeFor", EventDatagram.class, processId, selector, timeout, unit, newState);
    }

    private void updateProcessState(String processId, ProcessState newState)
    {
        checkNotNull(processId, "processId");
        checkNotNull(newState, "state");

        // The remote side replies with a Boolean; false is reported as a process that does not
        // exist.
        if (!invokeCollectionsMethodWithReturn("updateProcessState", Boolean.class, processId, newState))
        {
            throw new DataspaceException("Process '" + processId + "' doesn't exist.");
        }
    }

    private void updateStateAndPutTo(String processId, ProcessState newState, ProcessQueue targetQueue)
    {
        // The state change and the take happen in a single remote call, with the -1 millisecond
        // timeout used by the other default overloads.
        EventDatagram event = takeFor(processId, "", -1, TimeUnit.MILLISECONDS, newState, false);
        if (event == null)
        {
            throw new DataspaceException("Event with specified processId '" + processId + "' doesn't exist.");
        }
        // The add runs only after the take has completed with newState, and nothing here undoes
        // that take if the add fails.
        targetQueue.add(event);
    }
}
