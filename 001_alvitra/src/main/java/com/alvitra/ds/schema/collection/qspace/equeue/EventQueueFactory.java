package com.alvitra.ds.schema.collection.qspace.equeue;

import com.alvitra.ds.core.CollectionWindowType;
import com.alvitra.ds.schema.collection.qspace.queue.BlockingQueueFactory;
import com.alvitra.ds.schema.collection.tspace.etable.ConsumerAndEventPropertiesFactoryInterface;
import com.alvitra.ds.schema.collection.tspace.etable.TimeWindowFactoryInterface;
import com.alvitra.sef.enums.EventScope;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class EventQueueFactory extends BlockingQueueFactory 
	implements ConsumerAndEventPropertiesFactoryInterface, TimeWindowFactoryInterface{
	
	/**
	 * Passes the event id straight to the inherited constraint setter.
	 */
	public void setConstraint(String eventId) {
    	super.setConstraint(eventId);
    }
	
	// consumer methods
    @Override
    public boolean isConsumer() {
    	// The Boolean result is unboxed, so a null result would throw NullPointerException here.
    	return invokeCollectionsMethodWithReturn("isConsumer", Boolean.class);
    }

    @Override
    public void setIsConsumer(boolean isConsumer) {
    	invokeCollectionsMethod("setIsConsumer", isConsumer);
    }
    
    @Override
    public boolean isConsumerAsync() {
    	return invokeCollectionsMethodWithReturn("isConsumerAsync", Boolean.class);
    }

    @Override
    public void setIsConsumerAsync(boolean isConsumerAsync) {
    	// On the implementation side a true value also turns the plain consumer flag on.
    	invokeCollectionsMethod("setIsConsumerAsync", isConsumerAsync);
    }

    public EventScope getEventScope() {
    	// The implementation never answers null here, because it falls back to OBSERVABLE when the
    	// scope is unset or unreadable.
    	return invokeCollectionsMethodWithReturn("getEventScope", EventScope.class);
    }

    public void setEventScope(EventScope eventScope) {
    	invokeCollectionsMethod("setEventScope", eventScope);
    }
	
    @Override
    public String getSelector(){
    	// A null or empty selector adds no when clause to the create statement.
    	return invokeCollectionsMethodWithReturn("getSelector", String.class);
    }
    
    @Override
    public void setSelector(String selector){
    	invokeCollectionsMethod("setSelector", selector);
    }

	// event properties methods
    @SuppressWarnings("unchecked")
	@Override
	public void setExcludedProperties(List<String> eventProps) {
    	// A null list throws NullPointerException in the copy, before anything is forwarded.
    	invokeCollectionsMethod("setExcludedProperties", new ArrayList<String>(eventProps));
    }
    
	@SuppressWarnings("unchecked")
	@Override
	public List<String> getExcludedProperties() {
		// The raw List class token is why the unchecked warning is suppressed; the answer is null
		// when the list was never set.
		return invokeCollectionsMethodWithReturn("getExcludedProperties", List.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setIncludedProperties(List<String> eventProps) {
    	invokeCollectionsMethod("setIncludedProperties", new ArrayList<String>(eventProps));
    }
	
	@SuppressWarnings("unchecked")
	@Override
	public List<String> getIncludedProperties() {
		return invokeCollectionsMethodWithReturn("getIncludedProperties", List.class);
	}
	
	@Override
	public boolean isSourceEventIncluded() {
		// Reads false when the flag was never stored.
		return invokeCollectionsMethodWithReturn("isSourceEventIncluded", Boolean.class);
	}
	
	@Override
	public boolean isSourceEventAsBlob() {
		return invokeCollectionsMethodWithReturn("isSourceEventAsBlob", Boolean.class);
	}
	
	@Override
	public void setSourceEventIncluded(boolean include) {
    	invokeCollectionsMethod("setSourceEventIncluded", include);
	}

	@Override
	public void setSourceEventAsBlob(boolean sourceEventAsBlob) {
		invokeCollectionsMethod("setSourceEventAsBlob", sourceEventAsBlob);
	}

	// time window methods
	@Override
	public CollectionWindowType getWindowType() {
		// Null means no window is configured, and then the create statement has no window clause.
		return invokeCollectionsMethodWithReturn("getWindowType", CollectionWindowType.class);
	}

	@Override
	public void setWindowType(CollectionWindowType type) {
		// For the two size-based window types, the implementation also blanks the time unit and
		// the check interval.
		invokeCollectionsMethod("setWindowType", type);
	}

	@Override
	public long getWindowSize() {
		// Answers 0 when no size was stored; the Long is unboxed into the primitive return.
		return invokeCollectionsMethodWithReturn("getWindowSize", Long.class);
	}

	@Override
	public void setWindowSize(long size) {
		invokeCollectionsMethod("setWindowSize", size);
	}

	@Override
	public TimeUnit getTimeWindowUnit() {
		// Null when unset; size windows usually leave this empty.
		return invokeCollectionsMethodWithReturn("getTimeWindowUnit", TimeUnit.class);
	}

	@Override
	public void setTimeWindowUnit(TimeUnit unit) {
		invokeCollectionsMethod("setTimeWindowUnit", unit);
	}

	@Override
	public long getWindowCheckInterval() {
		// Answers 0 when unset; the interval is printed only for sliding time windows with a value
		// above 0.
		return invokeCollectionsMethodWithReturn("getWindowCheckInterval", Long.class);
	}

	@Override
	public void setWindowCheckInterval(long size) {
		invokeCollectionsMethod("setWindowCheckInterval", size);
	}

	@Override
	public TimeUnit getWindowCheckIntervalUnit() {
		return invokeCollectionsMethodWithReturn("getWindowCheckIntervalUnit", TimeUnit.class);
	}

	@Override
	public void setWindowCheckIntervalUnit(TimeUnit unit) {
		invokeCollectionsMethod("setWindowCheckIntervalUnit", unit);
	}
}
