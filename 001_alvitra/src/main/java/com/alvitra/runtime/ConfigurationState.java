/*
 * Defines three configuration state constants, OK, RESTART_REQUIRED and SYNC, with no added
 * behaviour.
 */
package com.alvitra.runtime;

public enum ConfigurationState {
	OK, RESTART_REQUIRED, SYNC;

}
