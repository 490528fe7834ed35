/*
 * Keeps an event queue's settings as strings in the inherited properties map, one key constant per
 * setting. Each setter turns its value into text and stores it. Each getter parses the text back
 * and supplies a default when the key is absent: false, 0, null, or OBSERVABLE for the scope.
 * getCreateSql reads everything back through those getters and builds the create statement text in
 * a fixed order. That order is model, name, constraint, included and excluded properties, source
 * event, consumer clause, then window clause. getProxy gives callers an EventQueueFactory whose
 * method names match the Session-taking methods here.
 */
package com.alvitra.ds.schema.collection.qspace.equeue;

import com.alvitra.cli.ds.CollectionType;
import com.alvitra.ds.core.CollectionWindowType;
import com.alvitra.ds.schema.collection.qspace.queue.BlockingQueueFactoryImpl;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.utils.SqlUtils;
import com.alvitra.sef.dii.AccessibleObjectProxy;
import com.alvitra.sef.enums.EventScope;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Creates EQUEUE descriptor
 *
 */
public class EventQueueFactoryImpl extends BlockingQueueFactoryImpl
{
	// event properties properties
	public static final String EXCLUDE_PROPERTY_LIST = "ExcludePropertyList";
	public static final String INCLUDE_PROPERTY_LIST = "IncludePropertyList";
	public static final String WITH_SOURCE_EVENT = "WithSourceEvent";
	public static final String SOURCE_EVENT_AS_BLOB = "SourceEventAsBlob";
	// consumer event properties
	public static final String CONSUMER 			= "Consumer";
	public static final String SELECTOR 			= "Selector";
	public static final String ASYNC_CONSUMER 		= "IsConsumerAsync";
	public static final String EVENT_SCOPE 			= "EventScope";
	// time window properties
	public static final String WINDOW_TYPE		 			= "WindowType";
	public static final String WINDOW_SIZE		 			= "WindowSize";
	public static final String TIME_WINDOW_UNIT				= "TimeWindowUnit";
	// time window check interval properties
	public static final String WINDOW_CHECK_INTERVAL		= "WindowCheckInterval";
	public static final String WINDOW_CHECK_INTERVAL_UNIT	= "WindowCheckIntervalUnit";
	
	/**
	 * Fixes the collection type to EVENT_QUEUE.
	 */
	public EventQueueFactoryImpl(){
		super(CollectionType.EVENT_QUEUE);
	}
	
	/**
	 * Lets subclasses keep this storage and create logic but register a different collection type.
	 */
	protected EventQueueFactoryImpl(CollectionType collectionType){
		super(collectionType);
	}
	

	@Override
	public AccessibleObjectProxy getProxy() {
		// A new proxy is built per call; it reaches this object's methods by name.
		return new EventQueueFactory();
	}
	
    ///////////////////////////////////////////////////////////////////////////
    /////////////////////////// CONSUMER PROPERTIES ///////////////////////////
    /**
     * Indicates need create consumer for event queue
     * @param session
    */
    public boolean isConsumer(Session session){
    	// parseBoolean gives true only for the text "true" in any case, so a missing key or a
    	// stored "null" reads as false.
    	return Boolean.parseBoolean(properties.get(CONSUMER));
    }
    
	/**
	 * Set consumer flag for event queue
	 * @param session
	 * @param isConsumer - true if need create consumer for event queue
	 */
    public void setIsConsumer(Session session, Boolean isConsumer){
    	// String concatenation stores "true" or "false", or "null" for a null Boolean, which then
    	// reads back as false.
    	properties.put(CONSUMER, "" + isConsumer);
    }
    
    /**
     * Check isConsumerAsync flag
     * @param session
     * @return
     */
    public boolean isConsumerAsync(Session session){
    	return Boolean.parseBoolean(properties.get(ASYNC_CONSUMER));
    }
    
    /**
	 * Set consumerAsync flag for event queue
	 * @param session
	 * @param isConsumerAsync - true if consumer wil be async
	 */
    public void setIsConsumerAsync(Session session, Boolean isConsumerAsync){
    	// Unboxing a null flag throws NullPointerException here. A true value also sets Consumer,
    	// while false leaves Consumer as it was.
    	if(isConsumerAsync)
    		setIsConsumer(session, true);
    	properties.put(ASYNC_CONSUMER, "" + isConsumerAsync);
    }
    
    /**
     * Consumer event scope
     * @param session
     */
    public void setEventScope(Session session, EventScope eventScope){
    	// A null scope throws NullPointerException from toString.
    	properties.put(EVENT_SCOPE, eventScope.toString());
    }
    
    public EventScope getEventScope(Session session){
    	// This method never returns null: a missing key gives OBSERVABLE directly, and a stored
    	// name that valueOf rejects is caught and also gives OBSERVABLE.
    	EventScope result = null;
    	try{
    		String name = properties.get(EVENT_SCOPE);
    		result = name != null ? EventScope.valueOf(name) : EventScope.OBSERVABLE;
    	} catch (Exception e){
    		result = EventScope.OBSERVABLE;
    	}
    	return result;
    }
    
	/**
     * Get consumer filter string
     * @param session
     * @return
     */
    public String getSelector(Session session){
    	// Null when never set.
    	return properties.get(SELECTOR);
    }
    
    /**
     * Set consumer filter string
     * @param session
     * @param selector - selector to filter collection elements
     */
    public void setSelector(Session session, String selector){
    	properties.put(SELECTOR, selector);
    }
    
    //////////////////////////////////////////////////////////////////////////
    ////////////////////////     EVENT PROPERTIES  //////////////////////////
    public void setExcludedProperties(Session session, List<String> eventProps){
    	// Null removes the key, so the getter answers null and getCreateSql leaves out the EXCLUDE
    	// PROPERTIES clause.
    	if(eventProps == null){
    		properties.remove(EXCLUDE_PROPERTY_LIST);
    		return;
    	}
    	// Joins with commas, e.g. ["a","b"] is stored as "a,b". An empty list is stored as "",
    	// which reads back as [""], because splitting "" yields one empty string.
    	StringBuilder buffer = new StringBuilder();
    	boolean first = true;
    	for (String element : eventProps){
    		if(!first){
    			buffer.append(",");
    		} else {
				first = false;
			}
			buffer.append(element);
    	}
    	properties.put(EXCLUDE_PROPERTY_LIST, buffer.toString());
    }
    
    public List<String> getExcludedProperties(Session session){
    	// An absent key gives null rather than an empty list, which is how getCreateSql decides to
    	// skip the clause.
    	String props = properties.get(EXCLUDE_PROPERTY_LIST);
    	if(props != null){
    		List<String> result = new ArrayList<String>();
    		// split drops trailing empty strings and splits inside names: ["a",""] comes back as
    		// ["a"], and a name "x,y" comes back as two names.
    		for (String el : props.split(",")){
    			result.add(el);
    		}
    		return result;
    	}
    	return null;
    }
    
    
    /**
     * Same storage as the excluded list, under the include key; null removes the entry.
     */
    public void setIncludedProperties(Session session, List<String> eventProps){
    	if(eventProps == null){
    		properties.remove(INCLUDE_PROPERTY_LIST);
    		return;
    	}
    	StringBuilder buffer = new StringBuilder();
    	boolean first = true;
    	for (String element : eventProps){
    		if(!first){
    			buffer.append(",");
    		} else {
				first = false;
			}
			buffer.append(element);
    	}
    	properties.put(INCLUDE_PROPERTY_LIST, buffer.toString());
    }
    
    /**
     * Same parsing as getExcludedProperties: null when unset, and the same comma and
     * trailing-empty behaviour.
     */
    public List<String> getIncludedProperties(Session session){
    	String props = properties.get(INCLUDE_PROPERTY_LIST);
    	if(props != null){
    		List<String> result = new ArrayList<String>();
    		for (String el : props.split(",")){
    			result.add(el);
    		}
    		return result;
    	}
    	return null;
    }
    
    public void setSourceEventIncluded(Session sesion, Boolean include){
    	// A null Boolean is stored as "null" and reads back as false.
    	properties.put(WITH_SOURCE_EVENT, ""+include);
    }
    
    public void setSourceEventAsBlob(Session session, Boolean sourceEventAsBlob){
    	properties.put(SOURCE_EVENT_AS_BLOB, "" + sourceEventAsBlob);
    }
    
    public boolean isSourceEventIncluded(Session session){
    	// False when unset, in which case the blob flag is not printed either.
    	return Boolean.parseBoolean(properties.get(WITH_SOURCE_EVENT));
    }

	public boolean isSourceEventAsBlob(Session session) {
		return Boolean.parseBoolean(properties.get(SOURCE_EVENT_AS_BLOB));
	}
	
	/////////////////////////////////////////////////////////////////////////
	/////////  			TIME WINDOW PROPERTIES    //////////////////////////
	/////////////////////////////////////////////////////////////////////////
	
	public CollectionWindowType getWindowType(Session session) {
		// Null when unset. A stored text that is not a constant name makes valueOf throw
		// IllegalArgumentException.
		return properties.get(WINDOW_TYPE) != null ? CollectionWindowType.valueOf(properties.get(WINDOW_TYPE)) 
													: null;
	}

	public void setWindowType(Session session, CollectionWindowType type) {
		// A null type throws NullPointerException here, before the map is touched.
		properties.put(WINDOW_TYPE, type.name());
		if (type == CollectionWindowType.BATCH_SIZE_WINDOW || 
			type == CollectionWindowType.SLIDING_SIZE_WINDOW){
			// Size-based windows do not use a time unit or a check interval, so both entries are
			// overwritten with null. The check interval unit key is not touched.
			properties.put(TIME_WINDOW_UNIT, null);
			properties.put(WINDOW_CHECK_INTERVAL, null);
		}
	}

	public long getWindowSize(Session session) {
		// 0 when unset. Text that is not a long makes Long.valueOf throw NumberFormatException.
		return properties.get(WINDOW_SIZE) != null 	? Long.valueOf(properties.get(WINDOW_SIZE))
													: 0;
	}

	public void setWindowSize(Session session, long size) {
		properties.put(WINDOW_SIZE, Long.toString(size));
	}

	public TimeUnit getTimeWindowUnit(Session session) {
		return properties.get(TIME_WINDOW_UNIT) != null ? TimeUnit.valueOf(properties.get(TIME_WINDOW_UNIT)) 
														: null;
	}

	public void setTimeWindowUnit(Session session, TimeUnit unit) {
		// A null unit throws NullPointerException from name().
		properties.put(TIME_WINDOW_UNIT, unit.name());
	}

	public long getWindowCheckInterval(Session session) {
		// 0 when unset; only a value above 0 is printed, and only for sliding time windows.
		return properties.get(WINDOW_CHECK_INTERVAL) != null ? Long.valueOf(properties.get(WINDOW_CHECK_INTERVAL))
													: 0;
	}

	public void setWindowCheckInterval(Session session, long interval) {
		properties.put(WINDOW_CHECK_INTERVAL, Long.toString(interval));
	}

	public TimeUnit getWindowCheckIntervalUnit(Session session) {
		return properties.get(WINDOW_CHECK_INTERVAL_UNIT) != null 	? TimeUnit.valueOf(properties.get(WINDOW_CHECK_INTERVAL_UNIT))
																	: null;
	}

	public void setWindowCheckIntervalUnit(Session session, TimeUnit unit) {
		properties.put(WINDOW_CHECK_INTERVAL_UNIT, unit.name());
	}
	
    //////////////////////////////////////////////////////////////////////////
    ////////////////////////    METADATA PRESENTATION      ///////////////////
    @Override
	public String getCreateSql(Session session, String name) {
		StringBuilder buffer = new StringBuilder();
		// Clause order is fixed. For a queue q constrained by E1 with includes [a,b] and a
		// synchronous consumer, the text is "create", the model name, then " event queue [q]
		// constrained by [E1] INCLUDE PROPERTIES (a,b) consumer event scope OBSERVABLE".
		buffer.append("create ").append(getMemoryModel(session).name());
		buffer.append(" event queue [").append(name).append(']');
		buffer.append(" constrained by [").append(getConstraint(session)).append(']');
		// get include properties list
		List<String> includeProperties = getIncludedProperties(session);
		if (includeProperties != null){
			// The clause appears whenever a list is stored, even one stored from an empty list,
			// which prints as "INCLUDE PROPERTIES ()".
			buffer.append(' ').append("INCLUDE").append(' ').append("PROPERTIES").append(' ');
			buffer.append("(");
			boolean first = true;
			for (String prop : includeProperties){
				if(!first){
	    			buffer.append(",");
	    		} else {
					first = false;
				}
	    		buffer.append(prop);
			}
			buffer.append(")");
		}
		// get exclude properties list
		List<String> excludeProperties = getExcludedProperties(session);
		if(excludeProperties != null){
			buffer.append(' ').append("EXCLUDE").append(' ').append("PROPERTIES").append(' ');
			buffer.append("(");
			boolean first = true;
			for (String prop : excludeProperties){
				if(!first){
	    			buffer.append(",");
	    		} else {
					first = false;
				}
	    		buffer.append(prop);
			}
			buffer.append(")");
		}
		// add source event info
		if (isSourceEventIncluded(session)){
			buffer.append(" with source event");
			if (isSourceEventAsBlob(session)){
				buffer.append(" as blob");
			}
		}
		// add consumer info
		appendConsumerInfo(session, buffer);
		// add time window properties info
		appendWindowInformation(session, buffer);
		return buffer.toString();
	}

	protected void appendConsumerInfo(Session session, StringBuilder buffer){
		// Nothing is printed unless Consumer is true, so an async flag, scope or selector has no
		// effect on the text by itself.
		if(isConsumer(session) == true){
			// as consumer
			if (isConsumerAsync(session)) {
				buffer.append(" async");
			} 
			buffer.append(" consumer");
			// getEventScope never returns null, so the scope is always printed for a consumer, as
			// OBSERVABLE when unset.
			if(getEventScope(session) != null){
				buffer.append(" event scope ").append(getEventScope(session).toString());
			}
			// A null or empty selector skips the when clause; otherwise it is wrapped as " when
			// (selector)".
			if(getSelector(session) != null && !getSelector(session).isEmpty()){ // there is selector of needed events
				buffer.append(" when (").append(getSelector(session)).append(")");
			}
		}
	}
	
	protected void appendWindowInformation(Session session, StringBuilder operation){
		// check if window enabled
		CollectionWindowType windowType = getWindowType(session);
		// Without a stored window type the whole window clause is left out.
		if(windowType != null){
			// This space plus the leading ' ' in each case puts two spaces before the window kind
			// words.
			operation.append(" ");
			switch(windowType){
				case BATCH_TIME_WINDOW:{
					operation.append(' ').append("BATCH").append(' ').append("TIME");
					break;
				}
				case SLIDING_TIME_WINDOW:{
					operation.append(' ').append("SLIDING").append(' ').append("TIME");
					break;
				}
				case BATCH_SIZE_WINDOW:{
					operation.append(' ').append("BATCH").append(' ').append("SIZE");
					break;
				}
				case SLIDING_SIZE_WINDOW:{
					operation.append(' ').append("SLIDING").append(' ').append("SIZE");
					break;
				}
			}
			// append window size
	 		operation.append(" window ").append(getWindowSize(session));
	 		TimeUnit units = getTimeWindowUnit(session);// append timeunit
	 		// The unit is printed only when stored; setWindowType overwrites it with null for size
	 		// windows.
	 		if(units != null){
	 			operation.append(" ");
	 			SqlUtils.timeUnitToString(operation, units);
	 		}
	 		// add check interval for sliding time window
	 		long windowCheckInterval = getWindowCheckInterval(session);
	 		// Sliding time windows with an interval above 0 get a CHECK INTERVAL clause. For
	 		// example, interval 2 appends " CHECK INTERVAL 2" and then the unit if one is stored.
	 		if (windowType == CollectionWindowType.SLIDING_TIME_WINDOW && 
				windowCheckInterval > 0) {
	 			operation.append(' ').append("CHECK").append(' ').append("INTERVAL");
	 			operation.append(' ').append(getWindowCheckInterval(session));
				TimeUnit unit = getWindowCheckIntervalUnit(session);// append timeunit
				if(unit != null){
		 			operation.append(" ");
		 			SqlUtils.timeUnitToString(operation, unit);
		 		}
			}
		}
	}
}
