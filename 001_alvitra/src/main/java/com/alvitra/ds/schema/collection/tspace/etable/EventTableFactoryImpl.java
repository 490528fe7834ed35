/*
 * Builds and stores the settings of an event table, then turns them into the text of a create
 * statement. Each setter writes a string into the inherited properties map under one of the keys
 * below, and each getter parses that string back, falling back to a default when nothing is
 * stored. Lists are kept as comma-joined text and booleans as "true"/"false". getCreateSql reads
 * all of these through the getters, so it reflects whatever was set before it is called. Nothing
 * here checks that the settings fit together.
 */
package com.alvitra.ds.schema.collection.tspace.etable;

import com.alvitra.cli.ds.CollectionType;
import com.alvitra.ds.core.CollectionWindowType;
import com.alvitra.ds.schema.collection.AbstractCollectionFactoryImpl;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.utils.SqlUtils;
import com.alvitra.sef.dii.AccessibleObjectProxy;
import com.alvitra.sef.enums.EventScope;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The event table factory implementation.
 * <p>
 * EventTableFactory is the proxy of this class, returned by {@code getProxy()}.
 */
public class EventTableFactoryImpl extends AbstractCollectionFactoryImpl
{
    /**
     * Keys into the inherited properties map; every value is held as a string and parsed again on
     * each read.
     */
    public static final String CONSTRAINT_PROPERTY = "Constraint";
    public static final String EXCLUDE_PROPERTY_LIST = "ExcludePropertyList";
    public static final String INCLUDE_PROPERTY_LIST = "IncludePropertyList";
    public static final String WITH_SOURCE_EVENT = "WithSourceEvent";
    public static final String SOURCE_EVENT_AS_BLOB = "SourceEventAsBlob";
    public static final String CONSUMER = "Consumer";
    public static final String SELECTOR = "Selector";
    public static final String ASYNC_CONSUMER = "IsConsumerAsync";
    public static final String EVENT_SCOPE = "EventScope";
    public static final String PRIMARY_KEY_COLUMNS = "PrimaryKeyColumns";
    public static final String WINDOW_TYPE = "WindowType";
    public static final String WINDOW_SIZE = "WindowSize";
    public static final String TIME_WINDOW_UNIT = "TimeWindowUnit";
    public static final String WINDOW_CHECK_INTERVAL = "WindowCheckInterval";
    public static final String WINDOW_CHECK_INTERVAL_UNIT = "WindowCheckIntervalUnit";
    
    public EventTableFactoryImpl()
    {
        // Tags this factory with the EVENT_TABLE collection type for the base class.
        super(CollectionType.EVENT_TABLE);
    }

    @Override
    public AccessibleObjectProxy getProxy()
    {
        // A new proxy object is created on every call.
        return new EventTableFactory();
    }
    
    /**
     * Set the constraint which feeds this Table.
     */
    public void setConstraint(Session session, String eventId)
    {
        properties.put(CONSTRAINT_PROPERTY, eventId);
    }
    /**
     * Returns the constraint which feeds this Table.
     */
    public String getConstraint(Session session)
    {
        return properties.get(CONSTRAINT_PROPERTY);
    }
    
    /**
     * Sets the scope of events processed by the consumer in this table.
     */
    public void setEventScope(Session session, EventScope eventScope) {
    	// The value must be non-null. getEventScope reads it back with valueOf, so a round trip
    	// only works when toString yields the constant's name.
    	this.properties.put(EVENT_SCOPE, eventScope.toString());
    }
    
    /**
     * Gets the scope of events processed by the consumer in this table; OBSERVABLE if unset or invalid.
     */
    public EventScope getEventScope(Session session) {
    	EventScope eventScope;
    	try {
			// A missing key makes valueOf(null) throw NullPointerException and unknown text throws
			// IllegalArgumentException; both fall to OBSERVABLE, so this method never returns
			// null.
			eventScope = EventScope.valueOf(this.properties.get(EVENT_SCOPE));
		} catch (Exception e) {
			eventScope = EventScope.OBSERVABLE;
		}
    	return eventScope;
    }
    
    /**
     * Get the selector of the consumer created on this table, used as its WHEN condition.
     */
    public String getSelector(Session session)
    {
    	return properties.get(SELECTOR);
    }
    
    /**
     * Set the selector of the consumer created on this table, used as its WHEN condition.
     */
    public void setSelector(Session session, String selector)
    {
    	properties.put(SELECTOR, selector);
    }
    
    /**
     * Return whether this Table is a consumer Table.
     */
    public boolean isConsumer(Session session)
    {
    	// parseBoolean is true only for "true" in any case, so a missing or other value reads as
    	// false.
    	return Boolean.parseBoolean(properties.get(CONSUMER)); 
    }
    
    /**
     * Set whether this Table is a consumer Table.
     */
    public void setIsConsumer(Session session, boolean isConsumer)
    {
    	properties.put(CONSUMER, ""+isConsumer);
    }
    
    /**
     * Return whether this Table is an asynchronous consumer Table.
     */
    public boolean isConsumerAsync(Session session)
    {
    	return Boolean.parseBoolean(properties.get(ASYNC_CONSUMER)); 
    }
    
    /**
     * Set whether this Table is an asynchronous consumer Table. Setting {@code true} also sets {@code IsConsumer=true}.
     */
    public void setIsConsumerAsync(Session session, boolean isConsumerAsync)
    {
    	// Async implies consumer. Passing false clears only the async flag and leaves an existing
    	// Consumer flag set.
    	if (isConsumerAsync) setIsConsumer(session, true);
    	properties.put(ASYNC_CONSUMER, ""+isConsumerAsync);
    }

    /**
     * Set the list of event properties to exclude from the Table schema.
     */
    public void setExcludedProperties(Session session, List<String> eventProps)
    {
    	// Joined with bare commas, e.g. [a, b, c] becomes "a,b,c"; a null or empty list stores "",
    	// which reads back as an empty list.
    	StringBuilder buffer = new StringBuilder();
    	if (eventProps != null) {
    		boolean first = true;
    		for (String property : eventProps) {
    			if (first == false) buffer.append(",");
    			else first = false;
    			buffer.append(property);
    		}
    	}
    	properties.put(EXCLUDE_PROPERTY_LIST, buffer.toString());
    }
    
    /**
     * Get the list of event properties to exclude from the Table schema.
     */
    public List<String> getExcludedProperties(Session session)
    {
    	List<String> result = new ArrayList<String>();
    	String props = properties.get(EXCLUDE_PROPERTY_LIST);
    	if (props != null) {
    		// Splitting on commas drops blank pieces but keeps the others untrimmed: "a,,b" gives
    		// [a, b] and "a, b" gives [a, " b"]. A name containing a comma comes back as two
    		// entries.
    		for (String prop : props.split(",")) {
    			if (prop.trim().length() > 0) {
    				result.add(prop);
    			}
    		}
    	}
    	return result;
    }
    
    /**
     * Set the list of event properties to include in the Table schema.
     */
    public void setIncludedProperties(Session session, List<String> eventProps)
    {
    	// Same comma encoding as the excluded list, under its own key.
    	StringBuilder buffer = new StringBuilder();
    	if (eventProps != null) {
    		boolean first = true;
    		for (String property : eventProps) {
    			if (first == false) buffer.append(",");
    			else first = false;
    			buffer.append(property);
    		}
    	}
    	properties.put(INCLUDE_PROPERTY_LIST, buffer.toString());
    }

    /**
     * Get the list of event properties to include in the Table schema.
     */
    public List<String> getIncludedProperties(Session session)
    {
    	// Same parsing rules as getExcludedProperties.
    	List<String> result = new ArrayList<String>();
    	String props = properties.get(INCLUDE_PROPERTY_LIST);
    	if (props != null) {
    		for (String prop : props.split(",")) {
    			if (prop.trim().length() > 0) {
    				result.add(prop);
    			}
    		}
    	}
    	return result;
    }
    	
    /**
     * Set the list of columns making up the primary key of the table.
     */
    public void setPrimaryKeyColumns(Session session, List<String> columns)
    {
    	// Column order is kept, so the key clause lists columns in the order given.
    	StringBuilder buffer = new StringBuilder();
    	if (columns != null) {
    		boolean first = true;
    		for (String column : columns) {
    			if (first == false) buffer.append(",");
    			else first = false;
    			buffer.append(column);
    		}
    	}
    	properties.put(PRIMARY_KEY_COLUMNS, buffer.toString());
    }
    
    /**
     * Get the list of columns making up the primary key of the table.
     */
    public List<String> getPrimaryKeyColumns(Session session)
    {
    	// Same parsing rules as getExcludedProperties.
    	List<String> result = new ArrayList<String>();
    	String columns = properties.get(PRIMARY_KEY_COLUMNS);
    	if (columns != null) {
    		for (String prop : columns.split(",")) {
    			if (prop.trim().length() > 0) {
    				result.add(prop);
    			}
    		}
    	}
    	return result;
    }

	public boolean isSourceEventIncluded(Session session) {
		// False unless "true" was stored. getCreateSql reads the blob flag only when this is true.
		return Boolean.parseBoolean(properties.get(WITH_SOURCE_EVENT));
	}
	public void setSourceEventIncluded(Session session, boolean include) {
		properties.put(WITH_SOURCE_EVENT, ""+include);
	}
	
	public void setSourceEventAsBlob(Session session, boolean sourceEventAsBlob) {
		properties.put(SOURCE_EVENT_AS_BLOB, ""+sourceEventAsBlob);
	}
	
	public boolean isSourceEventAsBlob(Session session) {
		return Boolean.parseBoolean(properties.get(SOURCE_EVENT_AS_BLOB));
	}
	
	public CollectionWindowType getWindowType(Session session) {
		// Null when unset. A stored name is parsed with valueOf, so only names written by
		// setWindowType are expected.
		return (properties.get(WINDOW_TYPE) != null) ? CollectionWindowType.valueOf(properties.get(WINDOW_TYPE)) : null;
	}

	public void setWindowType(Session session, CollectionWindowType type) {
		// The type must be non-null.
		properties.put(WINDOW_TYPE, type.name());
		// Size windows carry no time unit. The null entry makes getTimeWindowUnit return null, so
		// getCreateSql writes no unit after the size.
		if (type == CollectionWindowType.BATCH_SIZE_WINDOW || type == CollectionWindowType.SLIDING_SIZE_WINDOW) {
			properties.put(TIME_WINDOW_UNIT, null);
		}
	}

	public long getWindowSize(Session session) {
		// Reads as 0 when unset.
		return (properties.get(WINDOW_SIZE) != null) ? Long.valueOf(properties.get(WINDOW_SIZE)) : 0L;
	}

	public void setWindowSize(Session session, long size) {
		properties.put(WINDOW_SIZE, Long.toString(size));
	}

	public TimeUnit getTimeWindowUnit(Session session) {
		return (properties.get(TIME_WINDOW_UNIT) != null) ? TimeUnit.valueOf(properties.get(TIME_WINDOW_UNIT)) : null;
	}

	public void setTimeWindowUnit(Session session, TimeUnit unit) {
		properties.put(TIME_WINDOW_UNIT, unit.name());
	}

	public long getWindowCheckInterval(Session session) {
		// Reads as 0 when unset; getCreateSql then omits the check clause.
		return (properties.get(WINDOW_CHECK_INTERVAL) != null) ? Long.valueOf(properties.get(WINDOW_CHECK_INTERVAL)) : 0L;
	}

	public void setWindowCheckInterval(Session session, long interval) {
		properties.put(WINDOW_CHECK_INTERVAL, Long.toString(interval));
	}

	public TimeUnit getWindowCheckIntervalUnit(Session session) {
		return (properties.get(WINDOW_CHECK_INTERVAL_UNIT) != null) ? TimeUnit.valueOf(properties.get(WINDOW_CHECK_INTERVAL_UNIT)) : null;
	}

	public void setWindowCheckIntervalUnit(Session session, TimeUnit unit) {
		properties.put(WINDOW_CHECK_INTERVAL_UNIT, unit.name());
	}

	@Override
	public String getCreateSql(Session session, String name) 
	{
		// Clauses go in a fixed order: table, constraint, include, exclude, primary key, source
		// event, consumer, window. For example, table T constrained by E with includes [a, b], a
		// synchronous consumer with selector "x > 1" and a batch size window of 100 gives "create
		// <model> event table [T] constrained by [E] INCLUDE PROPERTIES (a,b) consumer event scope
		// <scope> when (x > 1)  BATCH SIZE window 100".
		StringBuilder operation = new StringBuilder();
		operation.append("create ").append(getMemoryModel(session).name());
		operation.append(" event table [").append(name).append(']');
        operation.append(" constrained by [").append(getConstraint(session)).append(']');
        
        List<String> includeProperties = getIncludedProperties(session);
    	// Each list clause appears only when its list is non-empty; unset lists read back as
    	// empty, never null.
    	if (includeProperties != null && includeProperties.size() > 0) {
    		operation.append(' ').append("INCLUDE").append(' ').append("PROPERTIES").append(' ');
    		operation.append("(");
    		boolean first = true;
    		for (String prop : includeProperties) {
    			if (first == false) operation.append(","); else first = false;
    			operation.append(prop);
    		}
    		operation.append(")");
    	}

        List<String> excludeProperties = getExcludedProperties(session);
    	if (excludeProperties != null && excludeProperties.size() > 0) {
    		operation.append(' ').append("EXCLUDE").append(' ').append("PROPERTIES").append(' ');
    		operation.append("(");
    		boolean first = true;
    		for (String prop : excludeProperties) {
    			if (first == false) operation.append(","); else first = false;
    			operation.append(prop);
    		}
    		operation.append(")");
    	}
       
        List<String> primaryKeyColumns = getPrimaryKeyColumns(session);
    	if (primaryKeyColumns != null && primaryKeyColumns.size() > 0) {
    		operation.append(' ').append("PRIMARY").append(' ').append("KEY").append(' ');
    		operation.append("(");
    		boolean first = true;
    		for (String key : primaryKeyColumns) {
    			if (first == false) operation.append(","); else first = false;
    			operation.append(key);
    		}
    		operation.append(")");
    	}
    	
    	// "as blob" is added only together with "with source event"; the blob flag alone adds
    	// nothing.
    	if (isSourceEventIncluded(session)) {
    		operation.append(" with source event");
    		if (isSourceEventAsBlob(session)) {
    			operation.append(" as blob");
    		}
    	}
    	
    	if (isConsumer(session)) {
    		// "async" comes before "consumer" in the output.
    		if (isConsumerAsync(session)) {
    			operation.append(" async");
    		}
    		operation.append(" consumer");
    		// getEventScope falls back to OBSERVABLE, so every consumer table gets an event scope
    		// clause, even when no scope was set.
    		if (this.getEventScope(session) != null) {
    			operation.append(" event scope ").append(this.getEventScope(session).toString());
    		}
    		// A null or empty selector leaves out the WHEN condition.
    		if (getSelector(session) != null && !getSelector(session).isEmpty()) {
    			operation.append(" when (").append(getSelector(session)).append(")");
    		}
    	}
    	
    	CollectionWindowType windowType = getWindowType(session);
    	if (windowType != null) {
    		// This space plus the one before each keyword puts two spaces ahead of the window
    		// kind.
    		operation.append(" ");
    		switch (windowType) {
    		case SLIDING_SIZE_WINDOW:
				operation.append(' ').append("SLIDING");
				operation.append(' ').append("SIZE");
				break;
    		case SLIDING_TIME_WINDOW:
				operation.append(' ').append("SLIDING");
				operation.append(' ').append("TIME");
				break;
    		case BATCH_SIZE_WINDOW:
				operation.append(' ').append("BATCH");
				operation.append(' ').append("SIZE");
				break;
			case BATCH_TIME_WINDOW:
				operation.append(' ').append("BATCH");
				operation.append(' ').append("TIME");
				break;
			// Any other window type writes only " window" and the size.
			default: break;
    		}
			operation.append(" window ").append(getWindowSize(session));
			// The unit is null for size windows because setWindowType clears it.
			TimeUnit units = getTimeWindowUnit(session);
			if (units != null) {
				operation.append(" ");
				SqlUtils.timeUnitToString(operation, units);
			}
			long windowCheckInterval = getWindowCheckInterval(session);
			// The check interval is written only for sliding time windows with a positive
			// interval. Other window types ignore a stored interval.
			if (windowType == CollectionWindowType.SLIDING_TIME_WINDOW && windowCheckInterval > 0) {
				operation.append(' ').append("CHECK").append(' ').append("INTERVAL");
				operation.append(' ').append(getWindowCheckInterval(session));
				TimeUnit unit = getWindowCheckIntervalUnit(session);
				if (unit != null) {
					operation.append(" ");
					SqlUtils.timeUnitToString(operation, unit);
				}
			}
    	}
    	return operation.toString();
	}
	
}
