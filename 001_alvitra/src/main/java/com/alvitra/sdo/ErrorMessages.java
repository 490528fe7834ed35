/*
 * Holds the package's error message templates, each a String.format pattern with positional slots,
 * plus a helper that fills them in. Callers pass one of the constants and the strings to insert,
 * and format maps each string to one positional argument.
 */
package com.alvitra.sdo;

public class ErrorMessages
{
	/**
	 * Formats the specified error message template
	 * 
	 * @param errorMessage error message template that conforms to the 
	 *        {@link String#format(String, Object...)} syntax. 
	 *        
	 * @param elements elements to be inserted into the message template
	 * 
	 * @return formatted error message
	 */
	public static String format(String errorMessage, String... elements)
	{
		// The cast passes the String array as the varargs array itself, so each element becomes
		// its own argument; extra elements are ignored, while too few for the template makes
		// String.format throw MissingFormatArgumentException.
		return String.format(errorMessage, (Object[])elements);
	}
	
	/**
	 * Each %1$s takes the first element given to format, so these single-slot templates need
	 * exactly one element.
	 */
	public static final String SDO_NULL_PARAMETER_S = "%1$s is null.";
	public static final String SDO_INVALID_OBJECT_CLASS_S = "Object is not an instance of '%1$s'.";
	public static final String SDO_UNSUPPORTED_DATAGRAM_S = "Unsupported datagram '%1$s'.";
	
	public static final String SDO_EVENT_COALESCED_S =
		"Event [%1$s] is coalesced and cannot be modified.";
	
	public static final String SDO_EVENT_ALREADY_INITIALIZED_S =
		"Event [%1$s] is already initialized and its signature cannot be changed.";
	
	/**
	 * Needs two elements in order, the expected type name and then the received one; with only
	 * one, format throws.
	 */
	public static final String SDO_INVALID_EVENT_DATA_TYPE_S = 
		"Data object has wrong type: expected '%1$s' but received '%2$s'.";
	
	public static final String SDO_INVALID_EVENT_ID_FORMAT_S = 
		"Event id [%1$s] is invalid.";
	
	public static final String SDO_EVENT_PROTOTYPE_MODEL_NOT_SUPPORTED_S =
		"Event prototype model '%1$s' is not supported.";
	
	public static final String SDO_INVALID_EVENT_PROTOTYPE_MODEL_S =
		"Event prototype model '%1$s' is invalid.";
	
	public static final String SDO_EVENT_PROTOTYPE_ALREADY_EXISTS_S =
		"Event prototype [%1$s] already exists.";
	
	public static final String SDO_EVENT_PROTOTYPE_NOT_EXISTS_S =
		"Event prototype [%1$s] does not exist.";
	
	public static final String SDO_SYSTEM_SEMANTIC_TYPE_S =
		"System semantic type [%1$s] cannot be removed.";
	
	public static final String SDO_SEMANTIC_TYPE_HAS_DEPENDENCIES_S =
		"Semantic type [%1$s] has dependencies and cannot be removed.";

	
	public static final String SDO_SEMANTIC_TYPE_NOT_EXISTS_S =
		"Semantic type [%1$s] does not exist.";
	
	public static final String SDO_INVALID_SQL_QUERY_SYNTAX_S = 
			"SQL query '%1$s' is invalid.";

	public static final String SDO_SYSTEM_EVENT_ID_RESERVED_S =
		"Event id [%1$s] is reserved for system purposes.";

}
