/*
 * Base dataspace manager whose timezone changes go through the runtime exchange instead of being
 * applied directly; subclasses supply the local change and the store.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sef.dataspace.DataspaceManagerException;
import com.alvitra.sef.dataspace.Store;

import java.util.TimeZone;

public abstract class AbstractDataspaceManager extends AbstractRuntimeFactory {

	protected void setTimezone(TimeZone timezone) throws DataspaceManagerException {
		try {
			getContext().exchange.setTimezone(this, timezone);
		} catch (Exception ex) {
			// Dataspace manager exceptions pass through unchanged; anything else is wrapped as
			// error 6011.
			if (ex instanceof DataspaceManagerException) {
				throw (DataspaceManagerException) ex;
			}

			throw new DataspaceManagerException(6011, "Unexpected exception.", ex);
		}
	}

	protected abstract void doSetTimezone(TimeZone timezone);

	protected abstract Store getStore();
}
