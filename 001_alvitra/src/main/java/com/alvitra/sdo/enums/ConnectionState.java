/*
 * Enumerates connection states, including opening and closing phases, reconnection, failover and
 * lease events.
 */
package com.alvitra.sdo.enums;

/**
 * Defines the connection state values.
 */
public enum ConnectionState
{
	CLOSING,
    CLOSED,
    OPENING,
    OPEN,
    CONNECTED,
    RECONNECTING,
    CONNECTING,
    IN_FAILOVER,
    FAILED_OVER,
    LEASE_EXPIRED,
    LEASE_RENEWED,
    LEASE_RENEW_FAILED
}
