/*
 * Holds one recipient of a process queue: a name, the event id stamped on offered events, an
 * enabled flag and a selector parsed from its subscription rule. onEvent prepares the event, sends
 * it as a system request and waits for a reply. The reply's acknowledgement action is mapped to a
 * delivery state, which is written into the wrapper's receipts under the recipient's name. An
 * expire action also sets the process expiration through the consumer.
 */
package com.alvitra.ds.schema.collection.qspace.pqueue.consumer;

import static com.alvitra.Trace.Level.DEBUG;
import static com.alvitra.Trace.Level.ERROR;

import com.alvitra.Trace;
import com.alvitra.ds.AbstractDataspace;
import com.alvitra.lib.numalloc.LongNumberAllocatorSimple;
import com.alvitra.lib.selector.SelectorExpression;
import com.alvitra.lib.selector.SelectorFormatException;
import com.alvitra.lib.selector.parser.SelectorParser;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.enums.ReplyMatchStrategy;
import com.alvitra.sdo.enums.RequestDistributionStrategy;
import com.alvitra.sdo.event.AcknowledgementEvent;
import com.alvitra.sef.FabricEventSinkException;
import com.alvitra.sef.FabricEventSourceException;

public class Recipient {
    protected String name = null;
    protected String subscriptionRule = null;
    protected SelectorExpression selector = null;
    protected String eventId = null;
    protected boolean enabled = true;
    protected AbstractDataspace dataspace = null;

    /**
     * Static, so every Recipient takes its reply-subject numbers from one shared allocator.
     */
    private static LongNumberAllocatorSimple replyIndex = new LongNumberAllocatorSimple();

    public Recipient(AbstractDataspace dataspace, String name, String subscriptionRule, String eventId, boolean enabled) {
        this.dataspace = dataspace;
        this.name = name ;
        this.subscriptionRule = subscriptionRule;
        this.eventId = eventId;
        this.enabled = enabled;
        
        try {
            // A rule that fails to parse leaves selector null, and matches then accepts every
            // event.
            selector = SelectorParser.parse(subscriptionRule);
        } catch (SelectorFormatException ex) {
            selector = null;
        }
    }
    
    
    public String getEventId(){
    	return eventId;
    }
    
    public String getName() {
        return name;
    }
    
    public SelectorExpression getSelector(){
        return selector;
    }
        
    /**
     * Synchronized so that one thread at a time evaluates this recipient's selector.
     */
    public synchronized boolean matches(EventDatagram process) {
        if(selector == null) return true;
        return selector.matches(process);
    }
    
    public String getSubscriptionRule(){
        return subscriptionRule;
    }
    
    public boolean isEnabled(){
        return enabled;
    }
    
    public void disable(){
        enabled = false;
    }
    
    public void enable(){
        enabled = true;
    }
        
    /**
     * No reply, a reply that is not an AcknowledgementEvent, or any Throwable each records
     * UNACKNOWLEDGED for this recipient, so no error reaches the consumer's task.
     */
    public void onEvent(RConsumer consumer, ProcessQueueEventWrapper wrapper, long timeout) {
        try{                 
            prepareEventForOffer(wrapper.event);
            ImmutableEventDatagram ack = dataspace.raiseSystemRequest(
            		wrapper.event, RequestDistributionStrategy.AUCTION, ReplyMatchStrategy.REPLY_WITH_CORRELATION_ID, timeout);
            if(ack != null && ack instanceof AcknowledgementEvent){
            	processAck(consumer, wrapper, (AcknowledgementEvent)ack);
            } else{
            	updatedProcessState(consumer, wrapper, DeliveryState.UNACKNOWLEDGED);
            }
        }catch(Throwable ex){
        	consumer.log(wrapper, "Recipient '" + name + "' not acknowledged. Cause: " + ex.getMessage(), ERROR);
            Trace.logException(this, ex, !(ex instanceof IAbstractExceptionEvent));
            updatedProcessState(consumer, wrapper, DeliveryState.UNACKNOWLEDGED);
        }
    }
    
    protected void prepareEventForOffer(EventDatagram event) throws FabricEventSinkException, FabricEventSourceException, SDOException{
    	FabricEventSinkFactoryImpl.reset(event, true);
    	FabricEventSourceFactoryImpl.setEventId(event, eventId);
    	// The Recipient property is overwritten with this name only if the event already has it;
    	// it is never added.
    	if (event.existsEventProperty("Recipient"))
    	{
    		event.setEventStringProperty("Recipient", name);
    	}
    	// The reply subject ends with a number taken from the shared allocator.
    	event.setReplyTo("e.sys.reply." + replyIndex.getNumber());
    }
        
    /**
     * Maps the ack action to a delivery state. Any action not listed keeps UNACKNOWLEDGED, and
     * only ACKNOWLEDGE_AND_EXPIRE carries an expiration.
     */
    protected void processAck(RConsumer consumer, ProcessQueueEventWrapper wrapper, AcknowledgementEvent ack) throws SDOException, SecurityViolationException {             
        consumer.log(wrapper, "Recipient '" + name + "': acknowledgement with '" + ack.getAction().name() + "' ack action received for.", DEBUG);
        DeliveryState state = DeliveryState.UNACKNOWLEDGED;
        long expiration = -1;
        if(ack != null){
            switch(ack.getAction()){
                case ACKNOWLEDGE : 
                    state = DeliveryState.ACKNOWLEDGED; 
                    break;
                case ACKNOWLEDGE_UNDELIVERED : 
                    state = DeliveryState.UNDELIVERED; 
                    break;
                case ACKNOWLEDGE_AND_EXPIRE : 
                    state = DeliveryState.EXPIRATION_REQUESTED; 
                    expiration = ack.getCorrelationEventExpiration();
                    break;
                case ACKNOWLEDGE_AND_SUSPEND : 
                    state = DeliveryState.SUSPEND_REQUESTED; 
                    break;
                case ACKNOWLEDGE_AND_RETRY : 
                    state = DeliveryState.RETRY_REQUESTED; 
                    break;
            }
        }        
        updatedProcessState(consumer, wrapper, state, expiration);
    }
    
    protected void updatedProcessState(RConsumer consumer, ProcessQueueEventWrapper wrapper, DeliveryState state){
        updatedProcessState(consumer, wrapper, state, -1);
    }
    
    /**
     * An expiration of -1 means nothing to store, so an expire ack whose expiration is -1 changes
     * only the receipt.
     */
    protected void updatedProcessState(RConsumer consumer, ProcessQueueEventWrapper wrapper, DeliveryState state, long expiration){
        wrapper.receipts.updateReceipt(name, state);
        if(expiration != -1){
            consumer.setProcessExpiration(wrapper.event.getCorrelationId(), expiration);
        }
    }
}
