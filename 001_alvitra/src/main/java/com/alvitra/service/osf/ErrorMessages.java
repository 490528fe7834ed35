/*
 * Holds the error message templates for the framework as string constants, grouped by area, plus
 * one helper that fills in their placeholders. Constants whose names end in _S each contain a
 * single %1$s placeholder and take one argument through format. The other constants contain no
 * placeholder, so format returns them as they are and ignores any arguments passed.
 */
package com.alvitra.service.osf;

/**
 * Unified central repository of error messages for core OSF components.
 */
public class ErrorMessages {
    /**
     * Formats a string from a specified template and parameters.
     *
     * @param errorMessage the parmaterized error message.
     * @param elements parameter array elements which bind to positional order indicators in the error message.
     * @return formatted message.
     */
    public static String format(String errorMessage, String... elements) {
        // The cast to Object[] hands the String array to String.format as its argument array, not
        // as one single argument, so element 0 binds to %1$s. For example, format(CFG_EVH_DUP_S,
        // "orders") yields "Handler name 'orders' already defined.". Extra elements are ignored.
        // Passing no elements to an _S template throws MissingFormatArgumentException.
        return String.format(errorMessage, (Object[]) elements);
    }

    // Configuration Context Errors (CFG)
    public final static String CFG_NULL_PROPERTY_OBJECT = "Null property object.";
    /**
     * Messages with no placeholder, like this one, read the same whether or not they go through
     * format.
     */
    public final static String CFG_NULL_PROPERTY_NAME = "Null property name.";
    public final static String CFG_NULL_PROPERTY_VALUE = "Null property value.";
    public final static String CFG_PROPERTY_OUT_OF_RANGE = "Property value out of range.";
    public final static String CFG_PROPERTY_VALUE_INVALID = "Property value invalid.";
    public final static String CFG_PROPERTY_VALUE_MISSING = "Missing property value";
    public final static String CFG_PROPERTY_INVALID_TYPE = "Invalid Type specified";
    public final static String CFG_UNKNOWN_PROPERTY = "Unknown property specified";
    public final static String CFG_UNKNOWN_PROPERTY_GROUP = "Unknown property group specified.";
    public final static String CFG_NULL_METRIC_OBJECT = "Null Metric object.";
    public final static String CFG_UNKNOWN_METRIC = "Unknown Metric specified.";
    public final static String CFG_NULL_METRIC_NAME = "Null Metric name specified.";
    public final static String CFG_NULL_ADVISORY_OBJECT = "Null Advisory definition.";
    /**
     * The _S messages in this group set the argument off in one of two ways. Some, like this one,
     * wrap it in single quotes. Others, such as CFG_INVALID_PROTOTYPE_S, wrap it in square
     * brackets.
     */
    public final static String CFG_UNKNOWN_ADVISORY_S = "Unknown Advisory name specified '%1$s'.";
    public final static String CFG_INVALID_PROTOTYPE_S = "Invalid Prototype specified [%1$s].";
    public final static String CFG_DUPLICATE_ADVISORY_S = "Duplicate Advisory name specified '%1$s'.";
    public final static String CFG_NULL_ADVISORY_NAME = "Null Advisory name specified.";
    public final static String CFG_NULL_EX_NAME = "Null Exception name specified.";
    public final static String CFG_NULL_EX_PROTO = "Null Exception prototype specified.";
    /**
     * This line and the next form a pair for exception event IDs: this one covers an ID that does
     * not exist, the next an ID already present. Both put the ID in brackets.
     */
    public final static String CFG_UNKNOWN_EX_S = "Specified Exception Event ID [%1$s] does not exist.";
    public final static String CFG_DUPLICATE_EX_S = "Duplicate Exception Event ID specified [%1$s].";
    public final static String CFG_NULL_EVH_NAME = "Null Event Handler name specified.";
    public final static String CFG_NULL_METHOD_NAME = "Null method name specified.";
    public final static String CFG_NULL_EVH = "Null Event Handler object specified.";
    public final static String CFG_EVH_DUP_S = "Handler name '%1$s' already defined.";
    /**
     * Differs from CFG_EVH_DUP_S on the line before: that message reports a repeated handler name,
     * while this one reports a repeated event sink ID.
     */
    public final static String CFG_EVH_EVENTID_DUP_S = "Event Sink Id [%1$s] already registered.";
    public final static String CFG_EVH_UNKNOWN_NAME = "Unknown Event Handler name specified";
    public final static String CFG_EVH_UNKNOWN_METHOD_NAME = "Unknown Event Handler method name specified";
    public final static String CFG_EVH_UNKNOWN_EVENT = "Unknown Event Type specified for Event Handler";
    public final static String CFG_EVH_RESERVED_NAME = "Reserved Event Type specified for Event Handler";
    /**
     * Last message in the configuration group. It has no placeholder, so the missing validator's
     * name does not appear in the text.
     */
    public final static String CFG_NO_SUCH_VALIDATOR = "No such validator in Classpath.";

    // Validation Context Errors (VLD)
    public final static String VLD_EVH_NO_SUCH_METHOD = "No such method in Service implementation class.";
    /**
     * None of the validation messages take an argument, so the method or class that failed is not
     * named in the resulting text.
     */
    public final static String VLD_EVH_UNSATISFIED_METHOD = "Unsatisfied Event Handler method. Check method signature.";
    public final static String VLD_EVH_NO_SUCH_CLASS = "No such class in Classpath.";
    public final static String VLD_EVH_NULL_CLASS = "Null class object specified.";

    // Trigger Context Errors (EVT)
    public final static String EVT_NULL = "Null trigger specified.";
    public final static String EVT_NULL_NAME = "Null trigger name specified.";
    public final static String EVT_NULL_EVENTID = "Null eventId specified.";
    /**
     * The only trigger message that takes an argument. The unknown name appears in single quotes.
     */
    public final static String EVT_UNKNOWN_NAME_S = "Unknown trigger name specified '%1$s'.";

    // Metric Context Errors (METRIC)
    public final static String METRIC_FORMAT_EXCEPTION_S = "Invalid metric name '%1$s'.";

    // Open Service Framework Static Messages
    public final static String RESERVED_WORD_EXCP_S = "Reserved Word Exception: Reserved word specified '%1$s'.";

    // Generic SDK static messages
    public static final String SDO_UNEXPECTED_SEMANTIC_TYPE_MSG = "Semantic Type Exception: '%1$s'.";
    /**
     * From here on, most SDO messages begin with a category label and a colon. The one argument
     * follows inside the sentence.
     */
    public final static String SDO_UNRESOLVED_CLASS_S = "Structured Data Exception: Unresolved type class '%1$s'.";
    public final static String SDO_INVALID_SEMANTIC_TYPE_STATE_S = "Semantic Integrity Exception: Semantic Type '%1$s' is invalid and may not be used.";
    public final static String SDO_STYPE_NULL = "Null Parameter Exception: Null semantic type specified.";
    public final static String SDO_NULL_OBJECT_S = "Datagram Factory Exception: Null object reference '%1$s'.";
    public final static String SDO_UNKNOWN_DATAGRAM_FACTORY_S = "Datagram Factory Error: Unknown datagram factory type specified '%1$s'.";
    public final static String SDO_DUPLICATE_DATAGRAM_FACTORY_S = "Datagram Factory Error: Duplicate datagram factory type specified '%1$s'.";
    /**
     * Unlike its neighbours, this message has no category label. It is just the bracketed event ID
     * and a short sentence.
     */
    public final static String SDO_INVALID_EVENT_ID_FORMAT_S = "Event id [%1$s] is invalid.";

    // Datagram Factory Static Messages
    public final static String EVT_NULL_DATAGRAM = "Null Parameter Exception: Null event datagram specified.";
    /**
     * Follows the same "Null Parameter Exception:" prefix as SDO_STYPE_NULL, but covers a null
     * event ID.
     */
    public final static String EVT_NULL_EVENT_ID = "Null Parameter Exception: Null event id specified.";
    public final static String EVT_UNSUPPORTED_DATAGRAM_TYPE_S = "Datagram Factory Exception: Unsupported Datagram '%1$s'.";
    public final static String EVT_INVALID_DATAGRAM_ANCESTOR_S = "Datagram Factory Exception: Incompatible Datagram ancestor type '%1$s'.";
    public final static String EVT_EVENT_TYPECAST_ERROR_S = "Datagram Factory Exception: Incompatible event type '%1$s'.";

    // Datagram Factory: Datagram Type Static Messages
    public final static String EVT_NOT_DATA_EVENT_S = "Datagram Type Exception: Event [%1$s] is not of type 'Data Event'.";
    /**
     * The four "not of type" messages differ only in the event type named at the end. Each takes
     * the event ID as its one argument, shown in square brackets.
     */
    public final static String EVT_NOT_DELTA_EVENT_S = "Datagram Type Exception: Event [%1$s] is not of type 'Delta Event'.";
    public final static String EVT_NOT_ACK_EVENT_S = "Datagram Type Exception: Event [%1$s] is not of type 'Acknowledgement Event'.";
    public final static String EVT_NOT_OPAQUE_EVENT_S = "Datagram Type Exception: Event [%1$s] is not of type 'Opaque Event'.";
    /**
     * Takes the event ID that was not found in the cache, shown in square brackets.
     */
    public final static String PROTO_EVENT_NOT_EXISTS_S = "Prototype Configuration Exception: Event id [%1$s] does not exist in cache.";
}
