package com.alvitra.ds.schema.collection.qspace.pqueue;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.schema.collection.qspace.equeue.EventQueueFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Factory class for configuring a process queue.
 */
public class ProcessQueueFactory extends EventQueueFactory {

    /**
     * Sets the state a data element is inserted with into the process
     * queue.
     *
     * @param processState A valid process state
     */
    public void setInitialProcessState(ProcessState processState) {
        // Each accessor below forwards by method name to the implementation, so the string must
        // match a method of ProcessQueueFactoryImpl.
        invokeCollectionsMethod("setInitialProcessState", processState);
    }

    /**
     * Get initial state a data element is inserted into the process queue.
     *
     * @return Initial process state.
     */
    public ProcessState getInitialProcessState() {
        return invokeCollectionsMethodWithReturn("getInitialProcessState", ProcessState.class);
    }

    /**
     * Sets a name for a value set (a.k.a. context) to associate with a process queue.
     *
     * @param metaTableName The name of a value set to be associated with the process queue
     */
    public void setMetaTableName(String metaTableName) {
        invokeCollectionsMethod("setMetaTableName", metaTableName);
    }

    /**
     * Returns the name of a value set currently associated with the process queue
     *
     * @return The name of a value set currently associated with the process queue
     */
    public String getMetaTableName() {
        return invokeCollectionsMethodWithReturn("getMetaTableName", String.class);
    }

    /**
     * Sets the maximum number of attempts to process a message
     *
     * @param maxAttempts maximum number of attempts to process a message
     */
    public void setMaxAttempts(int maxAttempts) {
        invokeCollectionsMethod("setMaxAttempts", maxAttempts);
    }

    /**
     * Gets the maximum number of attempts to process a message
     *
     * @return The currently set maximum number of attempts
     */
    public int getMaxAttempts() {
        // Unboxed on return, so a null result would throw NullPointerException.
        return invokeCollectionsMethodWithReturn("getMaxAttempts", java.lang.Integer.class);
    }

    /**
     * The amount of time the queue should wait between read attempts.
     *
     * @param offerInterval time between read attempts
     */
    public void setOfferInterval(long offerInterval) {
        invokeCollectionsMethod("setOfferInterval", offerInterval);
    }

    /**
     * Returns the time between read attempts
     *
     * @return The time between read attempts
     */
    public long getOfferInterval() {
        return invokeCollectionsMethodWithReturn("getOfferInterval", java.lang.Long.class);
    }

    /**
     * Sets the recipient timeout of the process queue.
     *
     * @param recipientTimeout the recipient timeout
     */
    public void setRecipientTimeout(long recipientTimeout) {
        invokeCollectionsMethod("setRecipientTimeout", recipientTimeout);
    }

    /**
     * Returns the recipient timeout of the process queue
     *
     * @return The recipient timeout
     */
    public long getRecipientTimeout() {
        return invokeCollectionsMethodWithReturn("getRecipientTimeout", java.lang.Long.class);
    }

    /**
     * Should queue be automatically suspended when reaches the maximum number
     * of attempts
     *
     * @param suspendOnFailure Indicates whether the queue should be automatically suspended when reaches the maximum number
     *                         of attempts
     */
    public void setSuspendOnFailure(boolean suspendOnFailure) {
        invokeCollectionsMethod("setSuspendOnFailure", suspendOnFailure);
    }

    /**
     * Should queue be automatically suspended when reaches the maximum number of attempts
     *
     * @return The currently configured value of automatic suspension configuration.
     */
    public boolean getSuspendOnFailure() {
        return invokeCollectionsMethodWithReturn("getSuspendOnFailure", Boolean.class);
    }

    /**
     * The number of parallel workers a process queue should run with.
     *
     * @param parallelDegree Number of parallel workers a process queue should run with
     */
    public void setParallelDegree(int parallelDegree){
        invokeCollectionsMethod("setParallelDegree", parallelDegree);
    }

    /**
     * The number of parallel workers a process queue currently runs with
     *
     * @return  The number of parallel workers a process queue currently runs with
     */
    public int getParallelDegree(){
        return invokeCollectionsMethodWithReturn("getParallelDegree", java.lang.Integer.class);
    }


    /**
     *  Not allowed for Process Queues; always throws {@link DataspaceException}.
     *
     *  @param eventProps ignored
     */
    @Override
    public void setExcludedProperties(List<String> eventProps) {
        // Setters for fixed settings throw instead of ignoring the value, so a misconfiguration
        // shows up at once.
        throw new DataspaceException("Set 'excluded properties' is not allowed for process queue.");
    }

    /**
     *  Process Queues have no excluded properties.
     *
     *  @return An empty list
     */
    @Override
    public List<String> getExcludedProperties() {
        // A new list each time, so changes by the caller do not affect the queue.
        return new ArrayList<String>();
    }

    /**
     *  Not allowed for Process Queues; always throws {@link DataspaceException}.
     *
     *  @param eventProps ignored
     */
    @Override
    public void setIncludedProperties(List<String> eventProps) {
        throw new DataspaceException("Set 'included properties' is not allowed for process queue.");
    }

    /**
     *  Process Queues have no included properties list.
     *
     *  @return An empty list
     */
    @Override
    public List<String> getIncludedProperties() {
        return new ArrayList<String>();
    }

    /**
     * A process queue always includes source event.
     *
     * @return Always true
     */
    @Override
    public boolean isSourceEventIncluded() {
        return true;
    }

    /**
     * A process queue always stores source event as blob.
     *
     * @return Always true
     */
    @Override
    public boolean isSourceEventAsBlob() {
        return true;
    }

    /**
     * Not allowed; a process queue always includes source event, so this always throws {@link DataspaceException}.
     */
    @Override
    public void setSourceEventIncluded(boolean include) {
        throw new DataspaceException("Set 'source event included' is not allowed for process queue. Source event is included by default");
    }

    /**
     * Not allowed; a process queue always stores source event as a blob, so this always throws {@link DataspaceException}.
     */
    @Override
    public void setSourceEventAsBlob(boolean sourceEventAsBlob) {
        throw new DataspaceException("Set 'source event as blob' is not allowed for process queue. Source event is stored as blob by default");
    }
}
