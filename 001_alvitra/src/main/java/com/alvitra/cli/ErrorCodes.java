/*
 * Assigns each client failure kind a fixed integer code. All codes are offsets from
 * CLI_GENERAL_ERROR, so the values run without gaps or repeats from 1000 to 1036. They fall
 * loosely into groups: operation outcome, parameter validation, name and description checks,
 * connection state, and then failures of each transport's sessions and connections.
 */
package com.alvitra.cli;

/**
 * Defines the error codes used by Fabric client components
 */
public class ErrorCodes
{
	/**
	 * The base value is itself a usable code for an unspecified failure. Every other constant is
	 * derived from it, so changing it shifts the whole series together.
	 */
	public static final int CLI_GENERAL_ERROR = 1000;
				
	public static final int CLI_OPERATION_NOT_SUPPORTED = CLI_GENERAL_ERROR + 1;	
	public static final int CLI_OPERATION_FAILED = CLI_GENERAL_ERROR + 2;

	/**
	 * Parameter checks take 1003 to 1006, ordered from null, to null or empty, to bad format, to
	 * bad value.
	 */
	public static final int CLI_NULL_PARAMETER = CLI_GENERAL_ERROR + 3;
	public static final int CLI_NULL_OR_EMPTY_PARAMETER = CLI_GENERAL_ERROR + 4;
	public static final int CLI_INVALID_PARAMETER_FORMAT  = CLI_GENERAL_ERROR + 5;
	public static final int CLI_INVALID_PARAMETER_VALUE  = CLI_GENERAL_ERROR + 6;
	

	public static final int CLI_INVALID_NAME_FORMAT = CLI_GENERAL_ERROR + 7;
	public static final int CLI_INVALID_CLIENT_ID_FORMAT = CLI_GENERAL_ERROR + 8;
	
	public static final int CLI_TOO_LONG_DESCRIPTION = CLI_GENERAL_ERROR + 9;
	

	/**
	 * The pair 1010 and 1011 covers opening a connection twice and using one that was never
	 * opened.
	 */
	public static final int CLI_CONNECTION_ALREADY_OPENED = CLI_GENERAL_ERROR + 10;
	public static final int CLI_CONNECTION_NOT_OPENED = CLI_GENERAL_ERROR + 11;
		

	public static final int CLI_INVALID_EVENT_SCOPE = CLI_GENERAL_ERROR + 12;
	
	public static final int CLI_FABRIC_NODE_NOT_FOUND = CLI_GENERAL_ERROR + 13;
	
	public static final int CLI_FABRIC_EXCHANGE_ERROR = CLI_GENERAL_ERROR + 14;
	
	public static final int CLI_HTTP_SESSION_ERROR = CLI_GENERAL_ERROR + 15;
	
	public static final int CLI_HTTP_REQUEST_PROCESSING_ERROR = CLI_GENERAL_ERROR + 16;
	public static final int CLI_HTTP_SERVICE_INVOCATION_ERROR = CLI_GENERAL_ERROR + 17;
	public static final int CLI_HTTP_EVENT_LISTENER_ERROR = CLI_GENERAL_ERROR + 18;

	public static final int CLI_XMPP_SESSION_ERROR = CLI_GENERAL_ERROR + 19;

	public static final int CLI_FTP_EVENT_SINK_ERROR = CLI_GENERAL_ERROR + 20;

	public static final int CLI_FTP_EVENT_SOURCE_ERROR = CLI_GENERAL_ERROR + 21;

	public static final int CLI_FTP_CONNECTION_ERROR = CLI_GENERAL_ERROR + 22;

	public static final int CLI_DB_EVENT_SINK_ERROR = CLI_GENERAL_ERROR + 23;

	public static final int CLI_DB_EVENT_SOURCE_ERROR = CLI_GENERAL_ERROR + 24;
	
	/**
	 * The connection failures for each transport begin here at 1025, for example
	 * CLI_KAFKA_CONNECTION_ERROR is 1000 + 34 = 1034.
	 */
	public static final int CLI_TRANSPORT_CONNECTION_ERROR = CLI_GENERAL_ERROR + 25;
	
	public static final int CLI_HTTP_CONNECTION_ERROR = CLI_GENERAL_ERROR + 26;
	
	public static final int CLI_FS_CONNECTION_ERROR = CLI_GENERAL_ERROR + 27;
	
	public static final int CLI_HADOOP_CONNECTION_ERROR = CLI_GENERAL_ERROR + 28;
	
	public static final int CLI_TLP_CONNECTION_ERROR = CLI_GENERAL_ERROR + 29;
	
	public static final int CLI_MONGO_CONNECTION_ERROR = CLI_GENERAL_ERROR + 30;
	
	public static final int CLI_SF_CONNECTION_ERROR = CLI_GENERAL_ERROR + 31;

	public static final int CLI_FTP_DAEMON_ERROR = CLI_GENERAL_ERROR + 32;

	public static final int CLI_VIRTUAL_MESSAGE_SERVER_ERROR = CLI_GENERAL_ERROR + 33;
	
	public static final int CLI_KAFKA_CONNECTION_ERROR = CLI_GENERAL_ERROR + 34;
	
	/**
	 * This code has no CLI_ prefix but still continues the same sequence, as 1035.
	 */
	public static final int AWS_CONNECTION_ERROR = CLI_GENERAL_ERROR + 35;

	/**
	 * At 1036 this is the highest value. A new code must use an offset of 37 or more to stay
	 * distinct from the others.
	 */
	public static final int MAIL_SEND_TIMEOUT_ERROR = CLI_GENERAL_ERROR + 36;
}
