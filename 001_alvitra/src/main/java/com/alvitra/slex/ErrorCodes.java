/*
 * Integer error codes for the lexicon layer, numbered consecutively from 7000. They cover general
 * and operation failures, null, empty or malformed parameters, provider registration state, closed
 * sessions, fabric exchange, message listener and interruption errors.
 */
package com.alvitra.slex;

/**
 * Contains constants describing error codes.
 */
public class ErrorCodes
{
    /**
     * These are compile-time int constants, so callers get the values inlined.
     */
    public static final int SLE_GENERAL_ERROR = 7000;
    public static final int SLE_OPERATION_NOT_SUPPORTED = 7001;
    public static final int SLE_OPERATION_FAILED = 7002;

    public static final int SLE_NULL_PARAMETER = 7003;
    public static final int SLE_NULL_OR_EMPTY_PARAMETER = 7004;
    public static final int SLE_INVALID_PARAMETER_FORMAT = 7005;
    public static final int SLE_INVALID_PARAMETER_VALUE = 7006;

    public static final int SLE_DSL_PROVIDER_ALREADY_REGISTERED = 7007;
    public static final int SLE_DSL_PROVIDER_NOT_REGISTERED = 7008;

    public static final int SLE_SL_SESSION_CLOSED = 7009;

    public static final int SLE_FABRIC_EXCHANGE_ERROR = 7010;

    public static final int SLE_SL_MESSAGE_LISTENER_ERROR = 7011;

    public static final int SLE_SL_INTERRUPTION_ERROR = 7012;
}
