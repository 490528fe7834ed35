package com.alvitra.cli.tlp;

/**
 * Fabric connection ping state enumeration.
 */
public enum PingState {
	AVAILABLE, // node running
	AVAILABLE_VERSION_MISMATCH, // node running, version mismatch
	UNAVAILABLE, // no running node instance detected
	/**
	 * The node answers but has not finished starting; see PingResult init stage and properties.
	 */
	INITIALIZING, // ongoing node startup
}
