/*
 * Offers events from a process queue to registered recipients and turns their replies into a new
 * process state. run() opens a session and loops while the poller runs, passing each event to
 * run(Session, wrapper). That method refreshes the poller configuration and the recipient list,
 * then handleEvent calls applyMetasets, offerToRecipients and processRecipientStates in that
 * order. When more than one recipient is offered the event, the offers run in parallel on a fixed
 * pool with one thread per recipient, each on its own serialized copy of the event, and a latch
 * bounds the wait. Retries call handleEvent again on the same thread until the attempt limit is
 * reached.
 */
package com.alvitra.ds.schema.collection.qspace.pqueue.consumer;

import static com.alvitra.Trace.Level.DEBUG;
import static com.alvitra.Trace.Level.ERROR;
import static com.alvitra.Trace.Level.INFO;

import com.alvitra.Logger;
import com.alvitra.Trace.Level;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.schema.collection.qspace.QueueState;
import com.alvitra.ds.schema.collection.qspace.pqueue.ProcessQueueCollection;
import com.alvitra.ds.schema.collection.qspace.pqueue.ProcessState;
import com.alvitra.ds.session.Session;
import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.lib.concurrent.FabricThreadPool;
import com.alvitra.lib.concurrent.ThreadPoolType;
import com.alvitra.omf.FactoryManagerException;
import com.alvitra.omf.java.JSerializer;
import com.alvitra.omf.java.JSerializerFactory;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.advisory.StateAdvisory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

class RConsumer implements Runnable {
    private AbstractRegisteredConsumersPool pool = null;
    private ProcessQueueCollection queue = null;
    private int consumerId = -1;
    /**
     * Replaced by a fresh copy of the queue's recipient list on every event in
     * allocateRecipientsThreadPool, so a change to the queue configuration takes effect from the
     * next event.
     */
    protected List<Recipient> recipients = new ArrayList<Recipient>();
    private FabricThreadPool recipientsThreadPool = null;
    protected JSerializer serializer = null;
    /**
     * Session of the event being handled; set by run(Session, wrapper) and used by the later steps
     * and by setProcessExpiration calls from recipient threads.
     */
    protected Session session = null;
    /**
     * Read again for every event; supplies recipientTimeout, offerInterval, maxAttempts and
     * suspendOnFailure.
     */
    protected ProcessQueueCollection.PollerConfiguration pollerConfiguration = null;
    protected Logger logger = null;

    
    RConsumer(AbstractRegisteredConsumersPool pool, int consumerId, Logger logger) {
        this.pool = pool;
        queue = pool.getPoller().getQueue();
        this.consumerId = consumerId;
        this.logger = logger;
        try{
            // The name joins the queue name and this consumer's name, e.g. queue "orders" with id
            // 1 gives "RegisteredConsumer.orders#1.CloneSupport". If creation fails, serializer
            // stays null and only an error is logged; cloning the event for a second matching
            // recipient then ends in a DataspaceException.
            serializer = JSerializerFactory.getInstance().createSerializer("RegisteredConsumer." + queue.getName() + getName() + ".CloneSupport");
        }catch (Exception ex) {
            log(null, "Failed to create serializer. Cause: " + ex.getMessage(), ERROR);
        }
    }

    public ProcessQueueCollection getQueue(){
        return queue;
    }
    
    public String getName(){
    	return "#" + consumerId;
    }
    
    /**
     * Called at the end of run() and by the single-thread pool's stop(); it skips the serializer
     * step when serializer is null.
     */
    public void destroy(){
    	deallocateRecipientsThreadPool();
        if (serializer != null) {
            try {
                JSerializerFactory.getInstance().discardSerializer(serializer.getName());
            } catch (FactoryManagerException ex) {
                log(null, "Failed to discard serializer. Cause: " + ex.getMessage(), ERROR);
            }
        }   
    }
    
    public void run(){
        // Each consumer thread keeps one session for its whole life; if none can be opened, the
        // queue is suspended rather than consumed without a session.
        Session session = pool.getPoller().getDataspace().createSession();      
        if (session == null || session.isClosed()) {
            log(null, "Unable to open session to parent QSPACE. Suspending...", ERROR);
            queue.suspend(null);
            return;
        }
        log(null, "Registered consumer thread started.", INFO);      
        try{
        	// Each event is handled to completion, including any retries, before the next one is
        	// taken.
        	while(pool.getPoller().isRunning()==true){
        		run(session, pool.takeOngoingEvent());
        	}
        }finally{
    		log(null, "Registered consumer thread finished.", INFO);
        	if (session != null) session.close();
        	destroy();	
        }
    }
    
    
    public void run(Session session, final ProcessQueueEventWrapper wrapper) {
        log(wrapper, "Run message...", DEBUG);
        // A null wrapper or a missing poller configuration ends the call with no state change.
        if(wrapper==null) return;
        pollerConfiguration = queue.getPollerConfiguration();
        if(pollerConfiguration==null) return;
        
        this.session = session;
        // Refreshes the recipients and sizes the pool before the enabled check below, which reads
        // the refreshed list.
        allocateRecipientsThreadPool();
        // With no enabled recipient, or a queue that is not RUNNING, the process goes back to
        // ENQUEUED instead of being offered.
        if(existEnabledRecipients()==false || queue.getQueueState(session)!=QueueState.RUNNING){
            try{
                pool.updateProcessState(session, wrapper, ProcessState.ENQUEUED);
            }catch(Exception ex){
                log(wrapper, "Failed to update process state to UNKNOWN. Cause: " + ex.getMessage(), ERROR);
            }
            return;
        }
        handleEvent(wrapper);
    }
    
    /**
     * Any Throwable from the three steps, such as a failed clone or receipt store, moves the
     * process to UNKNOWN, so this method never throws. reoffer calls it again with the same
     * wrapper.
     */
    private void handleEvent(final ProcessQueueEventWrapper wrapper){
        try {
        	applyMetasets(session, wrapper);
            offerToRecipients(wrapper);
            processRecipientStates(wrapper);
        } catch (Throwable ex) {
            log(wrapper, "Failed to handle process. Cause: " + ex.getMessage(), ERROR);
            try{
                pool.updateProcessState(session, wrapper, ProcessState.UNKNOWN);
            }catch(Exception ex2){
                log(wrapper, "Failed to update process state to UNKNOWN. Cause: " + ex2.getMessage(), ERROR);
            }              
        }     	
    }
    
    /**
     * The message is built only when the poller has the level enabled, and it is prefixed with the
     * consumer name, e.g. "Registered Consumer '#1'. Run message...".
     */
    void log(ProcessQueueEventWrapper wrapper, String message, Level level){
        if (pool.getPoller().isLogEnabled(level)) {
            message = getLogPrefix(wrapper) + ". " + message;
            pool.getPoller().log(wrapper, message, level);
        }       	
    }
    
    private String getLogPrefix(ProcessQueueEventWrapper wrapper){
        return "Registered Consumer '" + getName() + "'";
    }
    
    private void offerToRecipients(final ProcessQueueEventWrapper wrapper) throws Exception{
        log(wrapper, "Applying message to recipients.", DEBUG);
        // Receipts are created once per wrapper and kept across retries, so a recipient that has
        // already acknowledged is not offered the event again.
        if(wrapper.receipts==null){
            wrapper.receipts = new AcknowledgementList(recipients);
        }
        
        // A one-element array lets the anonymous tasks reach a latch that can only be built after
        // the loop, once the task count is known; no task runs before it is set.
        final CountDownLatch latch[] = new CountDownLatch[1];
        List<Runnable> tasks = new ArrayList<Runnable>();
        for(Recipient recipient : recipients){
            if(wrapper.receipts.getReceipt(recipient.getName())==DeliveryState.ACKNOWLEDGED){
                continue; // already acknowledged by this recipient
            }
            
            // A disabled recipient, or one whose selector rejects the event, is marked
            // NOT_INTERESTED; each matching one is marked SENT before any offer runs.
            if(recipient.isEnabled()==true && recipient.matches(wrapper.event)==true){
                // every recipient after the first one gets its own copy of the event
                final ProcessQueueEventWrapper wrapperCopy = (tasks.size() > 0 ? cloneEventWrapper(wrapper) : wrapper);
                tasks.add(new Runnable(){
                    public void run(){
                    	try{
                            log(wrapperCopy, "Offered to '" + recipient.getName() + "' recipient.", DEBUG);
                            recipient.onEvent(RConsumer.this, wrapperCopy, pollerConfiguration.recipientTimeout);              		
                    	}finally{
                    		// Counting down in finally means a recipient that throws still
                    		// releases the wait.
                    		latch[0].countDown();
                    	}
                    }
                });
                wrapper.receipts.updateReceipt(recipient.getName(), DeliveryState.SENT);
            }else{
                wrapper.receipts.updateReceipt(recipient.getName(), DeliveryState.NOT_INTERESTED);
            }
        }
        // With zero tasks the latch count is zero and nothing is offered; only the receipts are
        // stored.
        latch[0] = new CountDownLatch(tasks.size());
        queue.updateReceipts(session, wrapper); // store receipts before offering
        
        // Two or more tasks run on the pool in parallel. A single task runs inline on this thread
        // and needs no pool.
        if(tasks.size() > 1){
        	List<Future<?>> acks = new ArrayList<Future<?>>();
        	for(Runnable task : tasks){
        		acks.add(recipientsThreadPool.addTask(task));
        	}
			
			try {
				// Waits 10 seconds beyond the recipient timeout, e.g. a recipientTimeout of 30000
				// allows up to 40000 ms, because each recipient's request may itself take up to
				// that timeout.
				if(latch[0].await(pollerConfiguration.recipientTimeout + 10000, TimeUnit.MILLISECONDS) == true){
					log(wrapper, "Acks from all recipients received.", DEBUG);
				}else{
					log(wrapper, "Not all recipients finished. Canceling by timeout. Acks " + latch[0].getCount() + " from " + acks.size() + " not received.", ERROR);
				}
			} catch (InterruptedException ie) {
				log(wrapper, "RConsumer thread is interrupted.", ERROR);
				log(wrapper, "Acks " + latch[0].getCount() + " from " + acks.size() + " not recieved.", ERROR);
				// Restores the interrupt flag for the caller; handling goes on with whatever
				// receipts exist.
				Thread.currentThread().interrupt();
			}
			
			// Unfinished tasks are cancelled with interruption. get() on them then throws, and
			// that is logged like an exception from a recipient.
			for(Future<?> ack : acks){
				if(ack.isDone() == false){
					ack.cancel(true);
				}
				try{
					ack.get();
				}catch(Exception ex){
					log(wrapper, "Recipient thrown exception: " + ex.getMessage(), ERROR);
				}
			}
			
        }else if(tasks.size() == 1){
        	tasks.get(0).run();
        }
        // Stores the receipts again, now holding the results the recipients wrote during the
        // offers.
        queue.updateReceipts(session, wrapper);
    }
    
    /**
     * Receipts are checked in the order getRecipientNames returns. The first of UNDELIVERED,
     * EXPIRATION_REQUESTED, SENT or UNACKNOWLEDGED, SUSPEND_REQUESTED or RETRY_REQUESTED ends the
     * scan and decides the state. NOT_INTERESTED only sets UNACKNOWLEDGED and keeps scanning.
     * Example: {A: ACKNOWLEDGED, B: NOT_INTERESTED} gives UNACKNOWLEDGED, with no acknowledgement,
     * retry or suspend.
     */
    private void processRecipientStates(ProcessQueueEventWrapper wrapper) throws Exception{
        log(wrapper, "Processing recipient states.", DEBUG);     
        boolean suspendRequested = false;
        boolean reofferIsRequired = false;
        boolean acknowledged = true;
        ProcessState newState = null;
        for(String recipient : wrapper.receipts.getRecipientNames()){
            DeliveryState state = wrapper.receipts.getReceipt(recipient);
            if(state==DeliveryState.UNDELIVERED){
                newState = ProcessState.SKIPPED;
                acknowledged = false;
                break;
            }else if(state==DeliveryState.NOT_INTERESTED){
                newState = ProcessState.UNACKNOWLEDGED;
                acknowledged = false;
            }else if(state==DeliveryState.EXPIRATION_REQUESTED){
                newState = ProcessState.PENDING;
                acknowledged = false;
                break;
            }else if(state==DeliveryState.UNACKNOWLEDGED || state==DeliveryState.SENT){
                newState = ProcessState.UNACKNOWLEDGED;
                acknowledged = false;
                reofferIsRequired = true;
                break;
            }else if(state==DeliveryState.SUSPEND_REQUESTED){
                newState = ProcessState.UNDELIVERED;
                acknowledged = false;
                suspendRequested =true;
                break;
            }else if(state==DeliveryState.RETRY_REQUESTED){
                newState = ProcessState.LOCKED_FOR_OFFER;
                acknowledged = false;
                reofferIsRequired = true;
                break;
            }
        }
                
        log(wrapper, "After recipient states processing newState : " + newState + ", acknowledged: " + acknowledged + ", suspendRequested: " + suspendRequested
            + ", reofferIsRequired: " + reofferIsRequired, DEBUG);
        // newState stays null when every receipt is in a state not listed above, such as
        // ACKNOWLEDGED; the stored state is then not updated here.
        if(newState!=null){
            pool.updateProcessState(session, wrapper, newState);
        }
        if(acknowledged){
            queue.acknowledge(session, wrapper.event.getCorrelationId());
            log(wrapper, "Process has been acknowledged.", DEBUG);
        }else if(suspendRequested==true && pollerConfiguration.suspendOnFailure==true){
            suspendOffer(wrapper);
        }else if(reofferIsRequired){
        	reoffer(wrapper);
        }
    }  
    
    /**
     * Suspends the whole queue, not just this event, and raises a ConsumerSuspended system
     * advisory naming the dataspace, collection and consumer. A failure to raise it is only
     * printed as a stack trace.
     */
    private void suspendOffer(ProcessQueueEventWrapper wrapper){
        queue.suspend(session);
        try{
            StateAdvisory advisory = pool.getPoller().getDataspace().getAdvisoriesFactory().createAdvisory("qspace.ProcessQueue.ConsumerSuspended");
            advisory.setProperty("dataspace", pool.getPoller().getDataspace().getName());
            advisory.setProperty("collection", queue.getName());
            advisory.setProperty("consumer", getName());
            pool.getPoller().getDataspace().raiseSystemAdvisory(advisory);
        }catch(Exception ex){
            ex.printStackTrace();
        }        
        log(wrapper, "Registered consumer has been suspended.", DEBUG);
    }
    
    /**
     * Example with maxAttempts 3: attempts 0, 1 and 2 lead to a retry, while 3 sets UNACKNOWLEDGED
     * and may suspend. A retry runs handleEvent again on this thread, so a further retry request
     * comes back here; the attempts check is the only thing that ends that chain.
     */
    private void reoffer(ProcessQueueEventWrapper wrapper) throws Exception{
        log(wrapper, "Evaluating attempts, offerInterval: " + pollerConfiguration.offerInterval, DEBUG);
        if(wrapper.attempts < pollerConfiguration.maxAttempts){
            try{
                if(pollerConfiguration.offerInterval > 0){
                    Thread.sleep(pollerConfiguration.offerInterval);                                               
                }
            } catch(InterruptedException iex) {
                log(wrapper, "Offer thread has been interrupted.", ERROR);
                // An interrupted wait puts the process back to ENQUEUED instead of retrying.
                pool.updateProcessState(session, wrapper, ProcessState.ENQUEUED);
                return;
            }
            log(wrapper, "Retrying process, attempt N" + (wrapper.attempts + 1) + " of " + pollerConfiguration.maxAttempts ,DEBUG);
            // Locks the process and raises its attempt count in the queue before the event is
            // offered again.
            queue.lockProcessForOfferAndIncreaseNumberOfAttempts(session, wrapper);
            handleEvent(wrapper);
            // The reoffer advisory is raised only after the nested handling returns, and it
            // reports wrapper.attempts as it stands at that point.
            try{
                StateAdvisory advisory = pool.getPoller().getDataspace().getAdvisoriesFactory().createAdvisory("qspace.ProcessQueue.ConsumerReoffer");
                advisory.setProperty("dataspace", pool.getPoller().getDataspace().getName());
                advisory.setProperty("collection", queue.getName());
                advisory.setProperty("consumer", getName());
                advisory.setProperty("attempt", "" + wrapper.attempts);
                pool.getPoller().getDataspace().raiseSystemAdvisory(advisory);
            }catch(Exception ex){
               log(wrapper, "Failed to raise process queue reoffer advisory. Cause: " + ex.getMessage(), ERROR);
            }
        }else{
            log(wrapper, "Maximum number of attempts has been exceeded for process",DEBUG);
            pool.updateProcessState(session, wrapper, ProcessState.UNACKNOWLEDGED);
            if(pollerConfiguration.suspendOnFailure==true){
                suspendOffer(wrapper);
            }
        }
    }  
    
    /**
     * Copies each metaset entry for the event's correlation id into the event as a property before
     * the offer. A null map applies nothing, and an entry that fails to set is logged and skipped
     * without stopping the rest.
     */
    private void applyMetasets(Session session, ProcessQueueEventWrapper wrapper){
    	log(wrapper, "Applying metasets to message.", DEBUG);
    	Map<String, Object> metasets = pool.getPoller().getQueue().getMetaset(session, wrapper.event.getCorrelationId());
    	if(metasets != null){
	    	for(Map.Entry<String, Object> e : metasets.entrySet()){
	    		try{
	    			log(wrapper, "Setting process metaset '" + e.getKey() + "' to value '" + e.getValue() + "'.", DEBUG);
	    			wrapper.event.setEventObjectProperty(e.getKey(), e.getValue());	    		
	    		}catch(Exception ex){
	    			log(wrapper, "Unable to set process metaset '" + e.getKey() + "' to value '" + e.getValue() + "'.", ERROR);
	    		}
	    	}
    	}
    }
    
	private void deallocateRecipientsThreadPool(){
		if(recipientsThreadPool != null){
			recipientsThreadPool.stop();
			recipientsThreadPool = null;
		}
	}
	
	/**
	 * The pool is sized to the full recipient count, not the matching count, and is rebuilt
	 * whenever that count changes. With one recipient or none it is released.
	 */
	private void allocateRecipientsThreadPool(){
		// recipients are refreshed from the queue configuration for every event
		recipients = new ArrayList<Recipient>(pool.getPoller().getQueue().getRecipients());
		if(recipients == null || recipients.size() <= 1){
			deallocateRecipientsThreadPool();
			return;
		}
		if(recipientsThreadPool == null || recipientsThreadPool.getMaximumThreadsNumber() != recipients.size()){
			deallocateRecipientsThreadPool();
		}
		if(recipientsThreadPool == null){
			recipientsThreadPool = FabricThreadManager.getInstance().createThreadPool(
				ThreadPoolType.FIXED, "DSYS:ProcessQueueRegisteredConsumer:RecipientThreadPool:" + queue.getName(), "Offers event to recipients.", recipients.size());
		}
	}
	
	/**
	 * True when at least one recipient in the refreshed list is enabled; an empty list gives
	 * false.
	 */
	private boolean existEnabledRecipients(){
		if(recipients == null || recipients.size() == 0) return false;
		for(Recipient recipient : recipients){
			if(recipient.isEnabled() == true){
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Copies the wrapper, then deep-copies its event by a serialize and deserialize round trip.
	 * Any failure is logged and rethrown as DataspaceException, which handleEvent turns into the
	 * UNKNOWN state.
	 */
	private ProcessQueueEventWrapper cloneEventWrapper(ProcessQueueEventWrapper src){
		try{
			ProcessQueueEventWrapper cloned = new ProcessQueueEventWrapper(src);
			byte[] data = serializer.serialize(src.event);		
			cloned.event = (EventDatagram)serializer.deserialize(data);
			return cloned;
		}catch(Exception ex){
			log(src, "Unable to clone process. Cause: " + ex.getMessage(), ERROR);
			throw new DataspaceException("Failed to clone process. Cause: " + ex.getMessage());
		}
	}
	

    /**
     * Synchronized because recipients on separate pool threads call it for ACKNOWLEDGE_AND_EXPIRE
     * replies; it uses the current event's session.
     */
    protected synchronized void setProcessExpiration(String processId, long expiration) {
        queue.setProcessExpiration(session, processId, expiration);
    }

}
