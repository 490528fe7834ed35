/*
 * Holds the dataspace error codes as public int constants, one value for each kind of dataspace
 * failure.
 */
package com.alvitra.ds;

/**
 * Dataspace error codes of the platform.
 */
public class ErrorCodes {

    /**
     * Codes start at this base and rise by one per constant, without gaps, up to 2016, so no two
     * share a value.
     */
    public static final int DSP_GENERAL_ERROR            = 2000;
    public static final int DSP_OPERATION_NOT_SUPPORTED  = 2001;
    public static final int DSP_OPERATION_FAILED         = 2002;
    /**
     * This code covers a null argument, while the next one also covers an empty argument.
     */
    public static final int DSP_NULL_PARAMETER           = 2003;
    public static final int DSP_NULL_OR_EMPTY_PARAMETER  = 2004;
    public static final int DSP_INVALID_PARAMETER_FORMAT = 2005;
    public static final int DSP_INVALID_PARAMETER_VALUE  = 2006;
    public static final int DSP_FRAMEWORK_NOT_BOUND      = 2007;
    public static final int DSP_ACCESSOR_INVOCATION_ERROR= 2008;
    public static final int DSP_SEMANTIC_TYPE_ERROR      = 2009;
    public static final int DSP_REPOSITORY_ERROR         = 2010;
    public static final int DSP_DATASPACE_NOT_EXISTS     = 2011;
    public static final int DSP_DATASPACE_ALREADY_EXISTS = 2012;
    public static final int DSP_DATASPACE_STORE_ALREADY_REGISTERED = 2013;
    public static final int DSP_DUPLICATE_PROCESS_ID     = 2014;
    public static final int DSP_REPLICATION_TRIGGER_OPERATION_FAILED = 2015;
    public static final int DSP_VIRTUAL_SERVER_ERROR = 2016;
}
