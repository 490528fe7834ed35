package com.alvitra.sef;

import java.util.Hashtable;

/**
 * The ComponentProperties class conveniently holds property names recognized 
 * by Alvitra for configuring components via the Alvitra Component
 * Configurator.
 *
 */
public class FabricComponentProperties {

	/**
	 * Boolean property configures a Terminal Link component to allow or disallow
	 * dynamic link soliciting.
	 */
	public static final String TLP_ALLOW_LINK_SOLICIT = "tlpLinkSolicitAllow";
	
	/**
	 * Numeric property configures a Terminal Link components maximum number of 
	 * concurrent sessions.
	 */
	public static final String TLP_MAX_LINK_SESSIONS = "tlpLinkMaxSessions";
	
	/**
	 * Boolean property when true, configures a Terminal Link to force establish a 
	 * new socket connection instead of attempting to reuse an existing socket 
	 * connection.
	 */
	public static final String TLP_FORCE_CONNECTION = "tlpForceConnection";
	
	/**
	 * Number property configures the sessions event flush delay in milliseconds.
	 * Defaults to 2 milliseconds.
	 */
	public static final String TLP_SESSION_FLUSH_DELAY = "tlpSessionFlushDelay";
	
	/**
	 * Configurable session exchange mode ('optimistic', 'adaptive', 'sync', 'sequenced').
	 */
	public static final String TLP_SESSION_EXCHANGE_MODE = "tlpSessionExchangeMode";
	
	/**
	 * Configurable event scope ('local', 'observable', 'cluster', 'global').
	 */
	public static final String TLP_EVENT_SCOPE = "tlpEventScope";
	
	/**
	 * The Async Event Delivery Interval. This is the interval between time 
	 * spins issued to the delivery thread of an Asynchronous Event Consumer.
	 */
	public static final String CONSUMER_ASYNC_SPIN_WAIT = "consumerAsyncSpinWait";
	
	/**
	 * The Async Delivery Mode. The delivery mode of an Asynchronous Event Consumer.
	 */
	public static final String CONSUMER_ASYNC_DELIVERY_MODE = "consumerAsyncDeliveryMode";
	
	/**
	 * The Async Event Queue Max Depth. The maximum number of buffered events in
	 * the Asynchronous Event Queue. 
	 */
	public static final String CONSUMER_ASYNC_QUEUE_MAXDEPTH = "consumerAsyncQueueMaxDepth";
	
	/**
	 * The Async Flow Control behavior. Determines what the queue will do when the
	 * queue is full.
	 */
	public static final String CONSUMER_ASYNC_QUEUE_FCONTROL = "consumerAsyncQueueFlowcontrol";
	
	/**
	 * Specifies an arbitrary interval at which a producer will update a consumers
	 * Moderator Statistics information.
	 */
	public static final String PRODUCER_MF_LEASE_INTERVAL = "producerMfLeaseInterval";
	
	/**
	 * Specifies that the producer compress non-native serializer outgoing data
	 */
	public static final String PRODUCER_DATA_COMPRESSION = "producerDataCompression";
	
	/**
	 * Namespace where supporting components, such as Schemas, should be stored.
	 */
	public static final String COMPONENT_REF_NAMESPACE = "componentRefNamespace";
	
	/**
	 * Suppresses the stack trace in exceptions.
	 */
	public static final String EXCEPTION_SUPPRESS_STACKTRACE = "exceptionSuppressStacktrace";
	
	/**
	 * Holds the default for every recognized property, keyed by property name. It is filled once
	 * in the static block and only read after that, so callers never touch these instances
	 * directly.
	 */
	private static Hashtable<String, ConfigurationProperty> props;
	static {
		props = new Hashtable<String, ConfigurationProperty>();
		
		// A single variable is reused for each entry. Every put must use the object just built, or
		// an entry would be keyed under the wrong name.
		ConfigurationProperty prop;
		
		// configure components ability to support dynamic link soliciting
		prop = new ConfigurationProperty(TLP_ALLOW_LINK_SOLICIT, 
				"Allow Dynamic Link Soliciting", 
				"When enabled, allows components to dynamically register links when solicited.");
		prop.setBooleanValue(false);
		// The map is keyed by getName(), which is the constant passed to the constructor. Lookups
		// by the public name constants therefore find this entry.
		props.put(prop.getName(),prop);
		
		// configure components maximum number of concurrent link sessions
		prop = new ConfigurationProperty(TLP_MAX_LINK_SESSIONS, 
				"Maximum Link Sessions", 
				"Sets the number of concurrent link sessions this component may have.");
		// The default allows up to 20 concurrent link sessions.
		prop.setNumericValue(20L);
		props.put(prop.getName(),prop);
		
		prop = new ConfigurationProperty(TLP_FORCE_CONNECTION, 
				"Force New Connection", 
				"When true, this component will form a new socket connection to it's peer.");
		prop.setBooleanValue(false);
		props.put(prop.getName(),prop);
		
		prop = new ConfigurationProperty(TLP_SESSION_FLUSH_DELAY, 
				 "Session Flush Delay", 
				 "Specifies in milliseconds the session's event flush delay. Defaults to 2 milliseconds.");
		// The default of 2 ms matches both the field comment and the property description.
		prop.setNumericValue(2L);
		props.put(prop.getName(),prop);
		
		prop = new ConfigurationProperty(TLP_SESSION_EXCHANGE_MODE, 
				 "Session Exchange Mode", 
				 "The datagram exchange mode of a session ('optimistic', 'adaptive', 'sync', 'sequenced').");
		// The default must be one of the listed modes; 'optimistic' is used.
		prop.setTextValue("optimistic");
		props.put(prop.getName(),prop);
		
		prop = new ConfigurationProperty(TLP_EVENT_SCOPE, 
				 "Component Event Scope", 
				 "The visibility scope of events for this component ('local', 'observable', 'cluster', 'global').");
		// The default scope is 'observable', not the narrower 'local'.
		prop.setTextValue("observable");
		props.put(prop.getName(),prop);
		
		// configure async event delivery interval (in milliseconds)
		prop = new ConfigurationProperty(CONSUMER_ASYNC_SPIN_WAIT,
				 "Async Event Delivery Interval", 
				 "For async listeners, the milliseconds a delivery thread waits between scheduled spins.");
		prop.setNumericValue(3L);
		props.put(prop.getName(), prop);
		
		// configure async event delivery mode: ('async' or 'async_paced')
		prop = new ConfigurationProperty(CONSUMER_ASYNC_DELIVERY_MODE, 
				 "Async Event Delivery Mode", 
				 "For async listeners, the mode of event delivery ('async' or 'async_paced').");
		prop.setTextValue("async");
		props.put(prop.getName(), prop);
		
		// configure async event queue buffer depth (defaults to 10000).
		prop = new ConfigurationProperty(CONSUMER_ASYNC_QUEUE_MAXDEPTH, 
				 "Async Event Queue Depth", 
				 "For async listeners, the depth of the event delivery queue (defaults to 10000).");
		// Queue depth is counted in events, so the default buffers up to 10000 before flow control
		// applies.
		prop.setNumericValue(10000L);
		props.put(prop.getName(), prop);
		
		// configure async flow control mode ('notify','exception')
		prop = new ConfigurationProperty(CONSUMER_ASYNC_QUEUE_FCONTROL, 
				 "Async Flow Control Mode", 
				 "For async listeners, the flow control mode ('notify' or 'exception').");
		// The default flow control mode is 'exception'. A full async queue then surfaces as
		// FabricEventStreamException rather than a notification.
		prop.setTextValue("exception");
		props.put(prop.getName(), prop);
		
		// configure producer lease ttl
		prop = new ConfigurationProperty(PRODUCER_MF_LEASE_INTERVAL, 
				 "Producer Lease Interval", 
				 "For event producers, the interval at which the moderator statistics lease is renewed (defaults to 1 hour).");
		// The value stored is 360000. In milliseconds that is 6 minutes, not the 1 hour given in
		// the description (1 hour would be 3600000).
		prop.setNumericValue(360000L);
		props.put(prop.getName(), prop);
		
		// enable event compression for non-native serializers
		prop = new ConfigurationProperty(PRODUCER_DATA_COMPRESSION, 
				 "Enable Data Compression", 
				 "For event producers, enables GZip compression for non-native serializer formats.");
		prop.setBooleanValue(false);
		props.put(prop.getName(), prop);
		
		prop = new ConfigurationProperty(COMPONENT_REF_NAMESPACE, 
				 "Reference Context Namespace", 
				 "Specifies a Namespace (ie. /service/db) in the repository where the component may store supporting objects.");
		// The default namespace "/" is the repository root.
		prop.setTextValue("/");
		props.put(prop.getName(), prop);
		
		// will not include the stack-trace information in exception
		prop = new ConfigurationProperty(EXCEPTION_SUPPRESS_STACKTRACE, 
				 "Suppress Exception Stack Trace",
				 "Removes stack trace from exceptions thrown by Service methods invoked via Accessor (defaults to false).");
		// The default set here is true, although the description text says it defaults to false.
		prop.setBooleanValue(true);
		props.put(prop.getName(), prop);
	}
	
	/**
	 * Returns true if a property with the given name is defined.
	 * @param propertyName
	 */
	public static boolean existsProperty(String propertyName) {
		// Hashtable rejects null keys, so a null name throws NullPointerException instead of
		// returning false.
		return props.containsKey(propertyName);
	}
	
	/**
	 * Returns a clone of a particular ConfigurationProperty with the given 
	 * property name, or null if no such property exists.
	 * 
	 * @param propertyName
	 */
	public static ConfigurationProperty getProperty(String propertyName) {
		ConfigurationProperty property = props.get(propertyName);
		// Callers get a clone, so changing the returned property cannot alter the shared default.
		// An unknown name returns null.
		return property != null ? (ConfigurationProperty)property.clone() : null;
	}
	
}
