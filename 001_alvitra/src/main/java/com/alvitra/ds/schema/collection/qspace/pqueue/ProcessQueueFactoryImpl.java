/*
 * Collects the settings of a process queue being defined and renders them as one create statement.
 * The session-taking setters and getters ignore their Session and store values either in plain
 * fields or in the shared PollerConfiguration. getCreateSql reads all of these, so settings must
 * be made before it is called. getProxy returns a new ProcessQueueFactory, whose methods pass
 * these method names to invokeCollectionsMethod.
 */
package com.alvitra.ds.schema.collection.qspace.pqueue;

import com.alvitra.cli.ds.CollectionType;
import com.alvitra.ds.schema.collection.qspace.equeue.EventQueueFactoryImpl;
import com.alvitra.ds.session.Session;
import com.alvitra.sef.dii.AccessibleObjectProxy;

public class ProcessQueueFactoryImpl extends EventQueueFactoryImpl {
    /**
     * While null, no initial process state clause is emitted.
     */
    private ProcessState	initialProcessState	= null;
    /**
     * Emitted as a metaset clause only when non-null and non-empty.
     */
    private String	metaTableName		= null;
    /**
     * Its default values are written into the create statement even if no setter was ever called.
     */
    private ProcessQueueCollection.PollerConfiguration pollerConfiguration =
            new ProcessQueueCollection.PollerConfiguration();

    public ProcessQueueFactoryImpl(){
        super(CollectionType.PROCESS_QUEUE);
    }

    public void setInitialProcessState( Session session, ProcessState processState ) {
        this.initialProcessState = processState;
    }
    public ProcessState getInitialProcessState( Session session ) { return initialProcessState; }

    public void setMetaTableName( Session session, String metaTableName ) {
        this.metaTableName = metaTableName;
    }
    public String getMetaTableName( Session session ) { return metaTableName; }

    /**
     * Writes into pollerConfiguration, not a field of its own, so getCreateSql picks it up; no
     * range check is applied.
     */
    public void setMaxAttempts( Session session, int maxAttempts ) {
        pollerConfiguration.maxAttempts = maxAttempts;
    }
    public int getMaxAttempts(Session session){
        return pollerConfiguration.maxAttempts;
    }

    public void setOfferInterval( Session session, long offerInterval ){
        pollerConfiguration.offerInterval = offerInterval;
    }
    public long getOfferInterval(Session session){
        return pollerConfiguration.offerInterval;
    }
    public void setRecipientTimeout(Session session,  long recipientTimeout ) {
        pollerConfiguration.recipientTimeout = recipientTimeout;
    }
    public long getRecipientTimeout(Session session){
        return pollerConfiguration.recipientTimeout;
    }
    public void setSuspendOnFailure( Session session, boolean suspendOnFailure ) {
        pollerConfiguration.suspendOnFailure = suspendOnFailure;
    }
    public boolean getSuspendOnFailure(Session session){
        return pollerConfiguration.suspendOnFailure;
    }
    public void setParallelDegree( Session session, int parallelDegree ){
        pollerConfiguration.parallelDegree = parallelDegree;
    }
    public int getParallelDegree(Session session){
        return pollerConfiguration.parallelDegree;
    }

    @Override
    public String getCreateSql( Session session, String name ) {
        // For name q and constraint c, with no state or metaset set, the text begins "create
        // <model> process queue q constrained by [c]".
        StringBuilder buffer = new StringBuilder();
        buffer.append( "create " ).append(getMemoryModel( session ).name() ).append( " process queue " ).append( name );
        buffer.append( " constrained" ).append( " by [" ).append( getConstraint( session )).append("]");
        // Clause order is fixed: constraint, consumer info, initial state, metaset, window, then
        // the poller settings.
        appendConsumerInfo( session, buffer );
        if (initialProcessState != null) {
            buffer.append( " initial process state " ).append(initialProcessState.toString());
        }
        if (metaTableName != null && metaTableName.length() > 0) {
            buffer.append( " with metaset " ).append(metaTableName);
        }
        appendWindowInformation( session, buffer );
        // Appended unconditionally; e.g. maxAttempts 3 and suspendOnFailure true yield " max
        // attempts 3" and " suspend on fail true".
        buffer.append( " max attempts " ).append(pollerConfiguration.maxAttempts);
        buffer.append( " offer interval " ).append(pollerConfiguration.offerInterval);
        buffer.append( " recipient timeout " ).append(pollerConfiguration.recipientTimeout);
        buffer.append( " suspend on fail " ).append(pollerConfiguration.suspendOnFailure);
        buffer.append( " parallel degree " ).append(pollerConfiguration.parallelDegree);
        return buffer.toString();

    }

    @Override
    public AccessibleObjectProxy getProxy() {
        // Each call creates a fresh proxy object.
        return new ProcessQueueFactory();
    }
}
