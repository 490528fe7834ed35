/*
 * Integer error codes for the SDO layer, numbered consecutively from 5000 to 5077 with no gaps or
 * repeats. They are grouped by area: operations, parameters, events, semantic types, event ids,
 * prototypes, payloads, protection, SQL queries and parameters, datagram factories, validation and
 * flows.
 */
package com.alvitra.sdo;

/**
 * Application error codes. Convention: Error code values are in the range 5000-5999.
 */

public class ErrorCodes
{

	// Error codes 5000-5999

	public static final int SDO_GENERAL_ERROR = 5000;
	/**
	 * These are public static final int compile-time constants, so Java copies their values into
	 * each class that uses them; changing a value means recompiling every user.
	 */
	public static final int SDO_OPERATION_NOT_SUPPORTED = 5001;
	public static final int SDO_OPERATION_FAILED = 5002;
	public static final int SDO_OPERATION_INTERRUPTED = 5003;

	public static final int SDO_NULL_PARAMETER = 5004;
	public static final int SDO_NULL_OR_EMPTY_PARAMETER = 5005;
	public static final int SDO_INVALID_PARAMETER_FORMAT = 5006;
	public static final int SDO_INVALID_PARAMETER_VALUE = 5007;

	public static final int SDO_INVALID_OBJECT_CLASS = 5008;	
	
	public static final int SDO_UNSUPPORTED_DATAGRAM = 5009;
	
	public static final int SDO_EVENT_COALESCED = 5010;

	public static final int SDO_EVENT_ANNOTATION_ERROR = 5011;
	public static final int SDO_EVENT_INITIALIZATION_ERROR = 5012;
	
	/**
	 * Six semantic-type codes, 5013 through 5018.
	 */
	public static final int SDO_SEMANTIC_TYPE_ALREADY_EXISTS = 5013;
	public static final int SDO_SEMANTIC_TYPE_NOT_EXISTS = 5014;
	public static final int SDO_SEMANTIC_CLASS_ALREADY_ALIASED = 5015;
	public static final int SDO_SEMANTIC_CLASS_NOT_FOUND = 5016;
	public static final int SDO_SYSTEM_SEMANTIC_TYPE = 5017;
	public static final int SDO_SEMANTIC_TYPE_HAS_DEPENDENCIES = 5018;

	public static final int SDO_NULL_EVENT_ID = 5019;
	public static final int SDO_INVALID_EVENT_ID_FORMAT = 5020;
	public static final int SDO_SYSTEM_EVENT_ID_RESERVED = 5021;

	public static final int SDO_EVENT_ID_PREDEFINED = 5022;

	public static final int SDO_EVENT_ALREADY_INITIALIZED = 5023;
	public static final int SDO_EVENT_ALREADY_PROTECTED = 5024;

	public static final int SDO_INVALID_EVENT_PRINCIPAL = 5025;
	public static final int SDO_INVALID_EVENT_CREDENTIAL = 5026;
	public static final int SDO_INVALID_EVENT_DATA_TYPE = 5027;
	public static final int SDO_INVALID_EVENT_PROTOTYPE = 5028;
	public static final int SDO_INVALID_EVENT_PROTOTYPE_MODEL = 5029;
	
	/**
	 * Eight event-prototype codes, 5030 through 5037.
	 */
	public static final int SDO_EVENT_PROTOTYPE_ALREADY_EXISTS = 5030;
	/**
	 * DatagramPrototypeCacheImpl raises this from getAncestor, getModel, getEventPrototype and
	 * getPrototype whenever a prototype or eventId is not registered.
	 */
	public static final int SDO_EVENT_PROTOTYPE_NOT_EXISTS = 5031;
	public static final int SDO_EVENT_PROTOTYPE_ALREADY_REGISTERED = 5032;
	public static final int SDO_EVENT_PROTOTYPE_NOT_REGISTERED = 5033;
	public static final int SDO_EVENT_PROTOTYPE_MODEL_MISMATCH = 5034;
	public static final int SDO_EVENT_PROTOTYPE_MODEL_NOT_SUPPORTED = 5035;
	public static final int SDO_EVENT_PROTOTYPE_CREATION_FAILED = 5036;
	/**
	 * DatagramPrototypeCacheImpl.getEventPrototype raises this when SDOUtils.clone fails, keeping
	 * the SDOException as the cause.
	 */
	public static final int SDO_EVENT_PROTOTYPE_CLONING_FAILED = 5037;

	public static final int SDO_ACKNOWLEDGEMENT_EVENT_CREATION_FAILED = 5038;

	public static final int SDO_NULL_DATA_EVENT_PAYLOAD = 5039;
	public static final int SDO_INVALID_DATA_EVENT_PAYLOAD = 5040;

	public static final int SDO_EVENT_READ_PROTECTED = 5041;
	public static final int SDO_EVENT_WRITE_PROTECTED = 5042;

	public static final int SDO_INVALID_SQL_QUERY = 5043;
	public static final int SDO_INVALID_SQL_QUERY_SYNTAX = 5044;

	public static final int SDO_SQL_QUERY_PARAMETER_ALREADY_EXISTS = 5045;
	public static final int SDO_SQL_QUERY_PARAMETER_NOT_EXISTS = 5046;

	public static final int SDO_SQL_TYPE_NOT_SUPPORTED = 5047;

	/**
	 * Fifteen codes, 5048 through 5062, cover an invalid SQL query parameter, one per SQL type
	 * such as CHAR, DATE and DECIMAL.
	 */
	public static final int SDO_INVALID_SQL_QUERY_PARAMETER = 5048;
	public static final int SDO_INVALID_SQL_QUERY_PARAMETER_CHAR = 5049;
	public static final int SDO_INVALID_SQL_QUERY_PARAMETER_INTEGER = 5050;
	public static final int SDO_INVALID_SQL_QUERY_PARAMETER_DOUBLE = 5051;
	public static final int SDO_INVALID_SQL_QUERY_PARAMETER_DATE = 5052;
	public static final int SDO_INVALID_SQL_QUERY_PARAMETER_TIME = 5053;
	public static final int SDO_INVALID_SQL_QUERY_PARAMETER_TIMESTAMP = 5054;
	public static final int SDO_INVALID_SQL_QUERY_PARAMETER_DECIMAL = 5055;
	public static final int SDO_INVALID_SQL_QUERY_PARAMETER_BOOLEAN = 5056;
	public static final int SDO_INVALID_SQL_QUERY_PARAMETER_TINY_INTEGER = 5057;
	public static final int SDO_INVALID_SQL_QUERY_PARAMETER_SMALL_INTEGER = 5058;
	public static final int SDO_INVALID_SQL_QUERY_PARAMETER_BIG_INTEGER = 5059;
	public static final int SDO_INVALID_SQL_QUERY_PARAMETER_REAL = 5060;
	public static final int SDO_INVALID_SQL_QUERY_PARAMETER_FLOAT = 5061;
	public static final int SDO_INVALID_SQL_QUERY_PARAMETER_NUMERIC = 5062;

	public static final int SDO_SQL_QUERY_CALLABLE = 5063;
	public static final int SDO_SQL_QUERY_NOT_CALLABLE = 5064;

	/**
	 * Eleven datagram factory codes, 5065 through 5075.
	 */
	public static final int SDO_DATAGRAM_FACTORY_ALREADY_EXISTS = 5065;
	public static final int SDO_DATAGRAM_FACTORY_NOT_EXISTS = 5066;
	public static final int SDO_DATAGRAM_FACTORY_ALREADY_REGISTERED = 5067;
	public static final int SDO_DATAGRAM_FACTORY_NOT_REGISTERED = 5068;
	public static final int SDO_INVALID_DATAGRAM_FACTORY_CLASS = 5069;
	public static final int SDO_NULL_DATAGRAM_FACTORY_NAME = 5070;
	public static final int SDO_DATAGRAM_FACTORY_INSTANTIATION_FAILED = 5071;
	public static final int SDO_DATAGRAM_FACTORY_INITIALIZATION_FAILED = 5072;
	public static final int SDO_DATAGRAM_FACTORY_REGISTRATION_FAILED = 5073;
	public static final int SDO_DATAGRAM_FACTORY_UNREGISTRATION_FAILED = 5074;
	public static final int SDO_SYSTEM_DATAGRAM_FACTORY = 5075;
	
	public static final int SDO_VALIDATION_FAILED = 5076;
	
	/**
	 * This is the highest value in use. Appending any new code after it, within the 5000-5999
	 * range, keeps existing numbers unchanged and the sequence gap-free.
	 */
	public static final int SDO_EVENT_HAS_ACTIVE_FLOWS = 5077;
			

}
