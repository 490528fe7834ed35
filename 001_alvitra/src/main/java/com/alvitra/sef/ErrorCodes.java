package com.alvitra.sef;

/**
 * This class contains all SEF errors codes.
 */
public class ErrorCodes
{
	/**
	 * General SEF Error
	 */
	public static final int SEF_GENERAL_ERROR = 6000;
	
	/**
	 * Operation not supported
	 */
	public static final int SEF_OPERATION_NOT_SUPPORTED = 6001;
	
	/**
	 * SEF operation failed
	 */
	public static final int SEF_OPERATION_FAILED = 6002;
		
	/**
	 * SEF operation is interrupted
	 */
	public static final int SEF_OPERATION_INTERRUPTED = 6003;
	
	/**
	 * Parameter is null
	 * Parameter <code>%s</code> is null
	 * Where: <br/>
	 *  <b>%s</b> is a parameter name.
	 */
	public static final int SEF_NULL_PARAMETER = 6004;
	
	/**
	 * Parameter is null or empty
	 * Parameter <code>%s</code> is null or empty
	 * Where: <br/>
	 *  <b>%s</b> is a parameter name.
	 */
	public static final int SEF_NULL_OR_EMPTY_PARAMETER = 6005;
	
	/**
	 * Parameter <code>%s</code> has invalid format
	 * Where: <br/>
	 *  <b>%s</b> is a parameter name.
	 */
	public static final int SEF_INVALID_PARAMETER_FORMAT = 6006;

	/**
	 * Parameter <code>%s</code> has invalid value
	 * Where: <br/>
	 *  <b>%s</b> is a parameter name.
	 */
	public static final int SEF_INVALID_PARAMETER_VALUE = 6007;
	
	/**
	 * Parameter <code>%s</code> is unknown
	 * Where: <br/>
	 *  <b>%s</b> is a parameter name.
	 */
	public static final int SEF_UNKNOWN_PARAMETER = 6008;

	/**
	 * Acceptor already started
	 */
	public static final int SEF_ACCEPTOR_ALREADY_STARTED = 6009;

	/**
	 * Acceptor not started
	 */
	public static final int SEF_ACCEPTOR_NOT_STARTED = 6010;
	
	/**
	 * Connection with peer failed
	 */
	public static final int SEF_EXCHANGE_ERROR = 6011;

	/**
	 * Exchange is not ready for connection
	 */
	public static final int SEF_EXCHANGE_NOT_READY = 6012;

	/**
	 * Failed to register Exchange in EventDispatcher
	 */
	public static final int SEF_EXCHANGE_DISPATCHER_ERROR = 6013;

	/**
	 * Exchange Peer is in undefined state
	 */
	public static final int SEF_EXCHANGE_PEER_STATE_UNDEFINED = 6014;
	
	/**
	 * Exchange connection has not been established
	 */
	public static final int SEF_EXCHANGE_CONNECTION_NOT_ESTABLISHED = 6015;

	/**
	 * Failed to register Component in the Component Dispatcher
	 */
	public static final int SEF_COMPONENT_DISPATCHER_ERROR = 6016;
	
	/**
	 * Invalid Event Scope
	 */
	public static final int SEF_INVALID_EVENT_SCOPE = 6017;
	
	/**
	 * UUID of the Node not found
	 */
	public static final int SEF_FABRIC_NODE_NOT_FOUND = 6018;
	/**
	 * Entity not found in EventFabric Repository
	 */
	public static final int SEF_COMPONENT_NOT_FOUND = 6019;
	
	/**
	 * Invalid accessor component
	 */
	public static final int SEF_INVALID_ACCESSOR_COMPONENT = 6020;
	
	/**
	 * The accessor to close is already opened
	 */
	public static final int SEF_ACCESSOR_ALREADY_OPENED = 6021;
	
	/**
	 * The accessor to close is not opened 
	 */
	public static final int SEF_ACCESSOR_NOT_OPENED = 6022;
	
	/**
	 * Resource is not available for allocation/use 
	 */
	public static final int SEF_RESOURCE_NOT_AVAILABLE = 6023;
	
	/**
	 * Semantic type error 
	 */
	public static final int SEF_SEMANTIC_TYPE_ERROR = 6024;
	
	/**
	 * Repository error
	 */
	public static final int SEF_REPOSITORY_ERROR = 6025;
	
	/**
	 * Failed to initialize Event Trigger
	 */
	public static final int SEF_EVENT_TRIGGER_INITIALIZATION_FAILED = 6026;

	/**
	 * Action for Event Trigger already exists
	 */
	public static final int SEF_EVENT_TRIGGER_ACTION_ALREADY_EXISTS = 6027;
	
	/**
	 * Action for Event Trigger not exists
	 */
	public static final int SEF_EVENT_TRIGGER_ACTION_NOT_EXISTS = 6028;
	
	/**
	 * Failed to register action for Event Trigger
	 */
	public static final int SEF_EVENT_TRIGGER_ACTION_ALREADY_REGISTERED = 6029;
	
	/**
	 * Event Trigger action is not registered
	 */
	public static final int SEF_EVENT_TRIGGER_ACTION_NOT_REGISTERED = 6030;
	
	/**
	 * Event Input Filter plugin already exists
	 */
	public static final int SEF_EIM_PLUGIN_ALREADY_EXISTS = 6031;
	
	/**
	 * Event Input Filter plugin not exists
	 */
	public static final int SEF_EIM_PLUGIN_NOT_EXISTS = 6032;

	/**
	 * Failed to register Event Input Filter plugin
	 */
	public static final int SEF_EIM_PLUGIN_ALREADY_REGISTERED = 6033;
	
	/**
	 * Event Input Filter plugin is not registered
	 */
	public static final int SEF_EIM_PLUGIN_NOT_REGISTERED = 6034;
	
	/**
	 * Failed to invoke Event Listener for Consumer
	 */
	public static final int SEF_EVENT_LISTENER_ERROR = 6035;
	
	/**
	 * Failed to invoke Request Listener for Consumer
	 */
	public static final int SEF_REQUEST_LISTENER_ERROR = 6036;
	
	/**
	 * Event Queue is full and does not accept events
	 */
	public static final int SEF_EVENT_QUEUE_FULL = 6037;
	
	/**
	 * Session Manager operation failed
	 */
	public static final int SEF_SESSION_MANAGER_ERROR = 6038;
	
	/**
	 * Dispatched fabric event has not been bound for any of the components
	 */
	public static final int SEF_UNBOUND_EVENT = 6039;
	
	/**
	 * Dispatched fabric reply has not been bound for any of the components
	 */
	public static final int SEF_UNBOUND_REPLY = 6040;
	
	/**
	 * Distribution request consumer not found
	 */
	public static final int SEF_REQUEST_CONSUMER_NOT_FOUND = 6041;
	
	/**
	 * Time out for response exceeded
	 */
	public static final int SEF_TIMEOUT_EXPIRED = 6042;
	
	/**
	 * Network request processing error
	 */
	public static final int SEF_NETWORK_REQUEST_PROCESSING_ERROR = 6043;
	
	/**
	 * Incompatible event scope for local/global delivery
	 */
	public static final int SEF_INCOMPATIBLE_EVENT_SCOPE = 6044;
	
	/**
	 * Incompatible event scope
	 */
	public static final int SEF_INCOMPATIBLE_EVENT_SCOPE_AND_NO_LOCAL = 6045;
	
	/**
	 * System entity is not accessible for this operation
	 */
	public static final int SEF_SYSTEM_ENTITY_INACCESSIBLE = 6046;
	
	/**
	 * System name is reserved for exclusive use by the Fabric
	 */
	public static final int SEF_SYSTEM_NAME_RESERVED = 6047;
	
	/**
	 * Request distribution strategy is not supported by an operation
	 */
	public static final int SEF_REQUEST_DISTRIBUTION_STRATEGY_NOT_SUPPORTED = 6048;
	
	/**
	 * Waiting of reply operation interrupted
	 */
	public static final int SEF_REPLY_WAITING_INTERRUPTED = 6049;
	
	/**
	 * Failed to create acknowledgement for Event
	 */
	public static final int SEF_EVENT_ACKNOWLEDGEMENT_CREATION_ERROR = 6050;

	/**
	 * Event Prototype not registered in Fabric Service
	 */
	public static final int SEF_EVENT_PROTOTYPE_NOT_REGISTERED_IN_SERVICE = 6051;
	
	/**
	 * Event Group not registered in Fabric Service
	 */
	public static final int SEF_EVENT_GROUP_NOT_REGISTERED_IN_SERVICE = 6052;

	/**
	 * Event Prototype not exists
	 */
	public static final int SEF_EVENT_PROTOTYPE_NOT_EXISTS = 6053;
	
	/**
	 * Event Consumer name is invalid
	 */
	public static final int SEF_INVALID_CONSUMER_NAME = 6054;
	
	/**
	 * Event Consumer already exists
	 */
	public static final int SEF_CONSUMER_ALREADY_EXISTS = 6055;
	
	/**
	 * Event Cache already exists
	 */
	public static final int SEF_EVENT_CACHE_ALREADY_EXISTS = 6056;
	
	/**
	 * Invalid event filter format
	 */
	public static final int SEF_INVALID_EVENT_FILTER_FORMAT = 6057;
	
	/**
	 * Invalid event selector format
	 */
	public static final int SEF_INVALID_EVENT_SELECTOR_FORMAT = 6058;
	
	/**
	 * Domain constraint already exists
	 */
	public static final int SEF_DOMAIN_CONSTRAINT_ALREADY_EXISTS = 6059;
	
	/**
	 * Domain constraint not exists
	 */
	public static final int SEF_DOMAIN_CONSTRAINT_NOT_EXISTS = 6060;
	
	/**
	 * Range constraint already exists
	 */
	public static final int SEF_RANGE_CONSTRAINT_ALREADY_EXISTS = 6061;
	
	/**
	 * Range constraint not exists
	 */
	public static final int SEF_RANGE_CONSTRAINT_NOT_EXISTS = 6062;
	
	/**
	 * Event ID is already bound to consumer
	 */
	public static final int SEF_EVENT_ID_ALREADY_BOUND = 6063;
	
	/**
	 * Service Configuration Object not exists
	 */
	public static final int SEF_SCO_NOT_EXISTS = 6064;
	
	/**
	 * Failed to initialize Service
	 */
	public static final int SEF_SERVICE_INITIALIZATION_FAILED = 6065;
	
	/**
	 * Failed to destroy Service
	 */
	public static final int SEF_SERVICE_DESTROYING_FAILED = 6066;
	
	/**
	 * Service dependency not exists
	 */
	public static final int SEF_SERVICE_DEPENDENCY_NOT_EXISTS = 6067;
	
	/**
	 * Service not exists
	 */
	public static final int SEF_SERVICE_NOT_EXISTS = 6068;
	
	/**
	 * Service is already exists
	 */
	public static final int SEF_SERVICE_ALREADY_EXISTS = 6069;
	
	/**
	 * Service is not registered in OSF
	 */
	public static final int SEF_SERVICE_NOT_REGISTERED = 6070;
	
	/**
	 * Failed to register Service in OSF
	 */
	public static final int SEF_SERVICE_ALREADY_REGISTERED = 6071;
	
	/**
	 * Failed to pre-process Service credentials
	 */
	public static final int SEF_SERVICE_CREDENTIALS_ENCRYPTION_FAILED = 6072;
	
	/**
	 * Failed to read encrypted Service credentials
	 */
	public static final int SEF_SERVICE_CREDENTIALS_DECRYPTION_FAILED = 6073;
	
	/**
	 * Service credentials are corrupted
	 */
	public static final int SEF_SERVICE_CREDENTIALS_CORRUPTED = 6074;
	
	/**
	 * Service is an actual dependency for another Service
	 */
	public static final int SEF_SERVICE_IS_ACTUAL_DEPENDENCY = 6075;
	
	/**
	 * Service dependencies are not started
	 */
	public static final int SEF_SERVICE_DEPENDENCIES_NOT_STARTED = 6076;
	
	/**
	 * Service is not suspended
	 */
	public static final int SEF_SERVICE_NOT_SUSPENDED = 6077;

	/**
	 * Service is not started
	 */
	public static final int SEF_SERVICE_NOT_STARTED = 6078;
	
	/**
	 * Service is already started
	 */
	public static final int SEF_SERVICE_ALREADY_STARTED = 6079;
	
	/**
	 * Service index is invalid
	 */
	public static final int SEF_INVALID_SERVICE_INDEX = 6080;
	
	/**
	 * Service security is disabled
	 */
	public static final int SEF_SECURITY_DISABLED = 6081;
	
	/**
	 * Access violation
	 */
	public static final int SEF_ACCESS_VIOLATION = 6082;
	
	/**
	 * Anonymous registration disabled
	 */
	public static final int SEF_ANONYMOUS_REGISTRATION_DISABLED = 6083;
	
	/**
	 * Authentication failed
	 */
	public static final int SEF_AUTHENTICATION_FAILED = 6084;
	
	/**
	 * Non-supported authentication type
	 */
	public static final int SEF_AUTHENTICATION_TYPE_NOT_SUPPORTED = 6085;
	
	/**
	 * Invalid group name
	 */
	public static final int SEF_INVALID_GROUP = 6086;
	
	/**
	 * Invalid organization
	 */
	public static final int SEF_INVALID_ORGANIZATION = 6087;
	
	/**
	 * Invalid user ID
	 */
	public static final int SEF_INVALID_USER = 6088;
	
	/**
	 * Group already exists
	 */
	public static final int SEF_GROUP_ALREADY_EXISTS = 6089;
	
	/**
	 * Group not exists
	 */
	public static final int SEF_GROUP_NOT_EXISTS = 6090;
	
	/**
	 * Illegal operation
	 */
	public static final int SEF_ILLEGAL_OPERATION = 6091;
	
	/**
	 * Insufficient rights
	 */
	public static final int SEF_INSUFFICIENT_RIGHTS = 6092;
	
	/**
	 * Organization already exists
	 */
	public static final int SEF_ORGANIZATION_ALREADY_EXISTS = 6093;
	
	/**
	 * Organization not exists
	 */
	public static final int SEF_ORGANIZATION_NOT_EXISTS = 6094;
	
	/**
	 * User already exists
	 */
	public static final int SEF_USER_ALREADY_EXISTS = 6095;
	
	/**
	 * User is disabled
	 */
	public static final int SEF_USER_DISABLED = 6096;
	
	/**
	 * User is not authorized
	 */
	public static final int SEF_USER_NOT_AUTHORIZED = 6097;
	
	/**
	 * User not exists
	 */
	public static final int SEF_USER_NOT_EXISTS = 6098;
	
	/**
	 * User is not in group
	 */
	public static final int SEF_USER_NOT_IN_GROUP = 6099;
	
	/**
	 * VCARD store operation failed
	 */
	public static final int SEF_VCARD_STORE_ERROR = 6100;
	
	/**
	 * Presence disabled
	 */
	public static final int SEF_PRESENCE_DISABLED = 6101;
	
	/**
	 * XMPP Store
	 */
	public static final int SEF_XMPP_STORE_ERROR = 6102;
	
	/** 
	 * Event Handler does not exists
	 */
	public static final int SEF_EVENT_HANDLER_NOT_EXISTS = 6103;

	/**
	 * Invalid Event Handler class
	 */
	public static final int SEF_INVALID_EVENT_HANDLER = 6104;

	/**
	 * Failed to initialize Event Handler
	 */
	public static final int SEF_EVENT_HANDLER_INITIALIZATION_FAILED = 6105;

	/**
	 * Event Handler type not found
	 */
	public static final int SEF_EVENT_HANDLER_NOT_FOUND = 6106;

	/**
	 * There are too many event handlers for the event
	 */
	public static final int SEF_TOO_MANY_EVENT_HANDLERS = 6107;

	/**
	 * An error occurred during invocation of the event handler
	 */
	public static final int SEF_EVENT_HANDLER_INVOCATION_ERROR = 6108;
	
	/**
	 * Converter Plug-in already exists
	 */
	public static final int SEF_CONVERTER_PLUGIN_ALREADY_EXISTS = 6109;
	
	/**
	 * Converter Plug-in not exists
	 */
	public static final int SEF_CONVERTER_PLUGIN_NOT_EXISTS = 6110;
	
	/**
	 * Failed to register Converter Plug-in
	 */
	public static final int SEF_CONVERTER_PLUGIN_ALREADY_REGISTERED = 6111;
	
	/**
	 * Converter Plug-in is not registered
	 */
	public static final int SEF_CONVERTER_PLUGIN_NOT_REGISTERED = 6112;

	/**
	 * Scheduler persistent store error
	 */
	public static final int SEF_SCHEDULER_STORE_ERROR = 6113;
	
	/**
	 * Scheduler job not exists
	 */
	public static final int SEF_SCHEDULER_JOB_NOT_EXISTS = 6114;
	
	/**
	 * Scheduler job already exists
	 */
	public static final int SEF_SCHEDULER_JOB_ALREADY_EXISTS = 6115;
	
	/**
	 * Scheduler job is already enabled
	 */
	public static final int SEF_SCHEDULER_JOB_ENABLED = 6116;

	/**
	 * Scheduler job is finished
	 */
	public static final int SEF_SCHEDULER_JOB_FINISHED = 6117;
	
	/**
	 * Invalid scheduler job type
	 */
	public static final int SEF_INVALID_SCHEDULER_JOB_TYPE = 6118;
	
	/**
	 * Time window already exists
	 */
	public static final int SEF_TIME_WINDOW_ALREADY_EXISTS = 6119;
	
	/**
	 * Time window not exists
	 */
	public static final int SEF_TIME_WINDOW_NOT_EXISTS = 6120;
	
	/**
	 * Scheduler event trigger not exists
	 */
	public static final int SEF_SCHEDULER_EVENT_TRIGGER_NOT_EXISTS = 6121;
	
	/**
	 * Scheduler event trigger already exists
	 */
	public static final int SEF_SCHEDULER_EVENT_TRIGGER_ALREADY_EXISTS = 6122;
	
	/**
	 * Scheduler event trigger is already enabled
	 */
	public static final int SEF_SCHEDULER_EVENT_TRIGGER_ENABLED = 6123;
	
	/**
	 * Scheduler event trigger is already disbled
	 */
	public static final int SEF_SCHEDULER_EVENT_TRIGGER_DISABLED = 6124;
	
	/**
	 * Fabric group already exists
	 */
	public static final int SEF_FABRIC_GROUP_ALREADY_EXISTS = 6125;
	
	/**
	 * Fabric group not exists
	 */
	public static final int SEF_FABRIC_GROUP_NOT_EXISTS = 6126;
	
	/**
	 * Too many Fabric groups
	 */
	public static final int SEF_TOO_MANY_FABRIC_GROUPS = 6127;
	
	/**
	 * Component is already joined Fabric group
	 */
	public static final int SEF_COMPONENT_ALREADY_JOINED_GROUP = 6128;
	
	/**
	 * Illegal Event ID
	 */
	public static final int SEF_ILLEGAL_EVENT_ID = 6129;
	
	/**
	 * Discovery link not exists
	 */
	public static final int SEF_INVALID_DISCOVERY_LINK = 6130;

	/**
	 * Service is a suspect to self-discover
	 */
	public static final int SEF_SERVICE_IS_SUSPECT = 6131;
	
	/**
	 * Owner not exists
	 */
	public static final int SEF_OWNER_NOT_EXISTS = 6132;
	
	/**
	 * System user attribute
	 */
	public static final int SEF_SYSTEM_USER_ATTRIBUTE = 6133;
	
	/**
	 * Fabric node is not ready
	 */
	public static final int SEF_FABRIC_NODE_NOT_READY = 6134;
	
	/**
	 * Scheduler task list does not exists
	 */
	public static final int SEF_SCHEDULER_TASKLIST_NOT_EXISTS = 6135;
	
	/**
	 * Scheduler task already exists
	 */
	public static final int SEF_SCHEDULER_TASKLIST_ALREADY_EXISTS = 6136;
	
	/**
	 * Scheduler task list is empty
	 */
	public static final int SEF_SCHEDULER_TASKLIST_EMPTY = 6137;
	
	/**
	 * Scheduler task list is already enabled
	 */
	public static final int SEF_SCHEDULER_TASKLIST_ENABLED = 6138;
	
	/**
	 * Scheduler task list is already disbled
	 */
	public static final int SEF_SCHEDULER_TASKLIST_DISABLED = 6139;
	
	/**
	 * Scheduler task is currently running
	 */
	public static final int SEF_SCHEDULER_TASKLIST_RUNNING = 6140;
	
	/**
	 * Scheduler task is currently not running
	 */
	public static final int SEF_SCHEDULER_TASKLIST_NOT_RUNNING = 6141;
	
	/**
	 * Scheduler task list is already used in task definitions
	 */
	public static final int SEF_SCHEDULER_TASKLIST_ALREADY_USED = 6142;
	
	/**
	 * Scheduler task is already scheduled for execution
	 */
	public static final int SEF_SCHEDULER_TASKLIST_SCHEDULED = 6143;
	
	/**
	 * Scheduler invalid task type
	 */
	public static final int SEF_INVALID_SCHEDULER_TASK_TYPE = 6144;
			
	/**
	 * Scheduler task not exists
	 */
	public static final int SEF_SCHEDULER_TASK_NOT_EXISTS = 6145;
	
	/**
	 * Scheduler task already exists
	 */
	public static final int SEF_SCHEDULER_TASK_ALREADY_EXISTS = 6146;
	
	/**
	 * Scheduler task state duplication
	 */
	public static final int SEF_SCHEDULER_TASK_STATE_TRANSITION_DUPLICATION = 6147;
	
	/**
	 * Reference for resultant state is a recursion
	 */
	public static final int SEF_SCHEDULER_TASK_STATE_TRANSITION_RECURSIVE = 6148;
	
	/**
	 * Scheduler task template not exists 
	 */
	public static final int SEF_SCHEDULER_TEMPLATE_NOT_EXISTS = 6149;
	
	/**
	 * Scheduler task template already exists
	 */
	public static final int SEF_SCHEDULER_TEMPLATE_ALREADY_EXISTS = 6150;
	
	/**
	 * Scheduler processing error
	 */
	public static final int SEF_SCHEDULER_ERROR = 6151;
	
	/**
	 * Scheduler metaset error
	 */
	public static final int SEF_SCHEDULER_METASET_ERROR = 6152;
	
	/**
	 * Scheduler metaset not exists
	 */
	public static final int SEF_SCHEDULER_METASET_NOT_EXISTS = 6153;
	
	/**
	 * Scheduler metaset already exists
	 */
	public static final int SEF_SCHEDULER_METASET_ALREADY_EXISTS = 6154;
	
	/**
	 * Scheduler rule invalid condition
	 */
	public static final int SEF_SCHEDULER_INVALID_CONDITION = 6155;
	
	/**
	 * Scheduler ruleset not exists
	 */
	public static final int SEF_SCHEDULER_RULESET_NOT_EXISTS = 6156;
	
	/**
	 * Scheduler ruleset already exists
	 */
	public static final int SEF_SCHEDULER_RULESET_ALREADY_EXISTS = 6157;
	
	/**
	 * Scheduler ruleset is empty
	 */
	public static final int SEF_SCHEDULER_RULESET_EMPTY = 6158;
	
	/**
	 * Scheduler rule not exists
	 */
	public static final int SEF_SCHEDULER_RULE_NOT_EXISTS = 6159;
	
	/**
	 * Scheduler rule already exists
	 */
	public static final int SEF_SCHEDULER_RULE_ALREADY_EXISTS = 6160;
	
	/**
	 * Scheduler task has a ruleset
	 */
	public static final int SEF_SCHEDULER_TASK_HAS_RULESET = 6161;

	/**
	 * Scheduler invalid execution chain
	 */
	public static final int SEF_SCHEDULER_INVALID_EXECUTION_CHAIN = 6162;
	
	/**
	 * Scheduler task has unsuitable execution conditions
	 */
	public static final int SEF_SCHEDULER_UNSUITABLE_EXECUTION_CONDITIONS = 6163;
	
	/**
	 * Scheduler task has ambiguous execution conditions
	 */
	public static final int SEF_SCHEDULER_AMBIGUOUS_EXECUTION_CONDITIONS = 6164;
	
	/**
	 * Scheduler until time is the past
	 */
	public static final int SEF_SCHEDULER_UNTIL_TIME_IN_PAST = 6165;
	
	/**
	 * Scheduler execution does not exists
	 */
	public static final int SEF_SCHEDULER_EXECUTION_NOT_EXISTS = 6166;
	
	/**
	 * Scheduler execution is running
	 */
	public static final int SEF_SCHEDULER_EXECUTION_RUNNING = 6167;
	
	/**
	 * Scheduler execution is in auto-complete state
	 */
	public static final int SEF_SCHEDULER_EXECUTION_AUTO_COMPLETE = 6168;
	
	/**
	 * Data constraints storage error
	 */
	public static final int SEF_DATA_CONSTRAINTS_STORE_ERROR = 6169;
}
