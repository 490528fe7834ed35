/*
 * Builds a two-column Property/Value row set for host diagnostics and seeds it with the local host
 * name and IP address, which subclasses extend with further rows. Each lookup falls back to "n/a"
 * when the local host can't be resolved, so both rows are always present.
 */
package com.alvitra.runtime.mf.operation;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;

import java.net.InetAddress;
import java.net.UnknownHostException;

abstract class AbstractHostOperation extends AbstractDiagnosticOperation<RuntimeContext> {

	/**
	 * Creates basic result with following fields:
	 * <ul>
	 * <li>Host Name
	 * <li>Host IP Address
	 * </ul>
	 */

	RowSet addBasicFields() {
		RowSet rowSet = new RowSet(createResultDescriptor());
		add(rowSet, new Object[] { "Host Name", getHostName() });
		add(rowSet, new Object[] { "Host IP Address", getHostAddress() });
		return rowSet;
	}

	static String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "n/a";
		}
	}

	static String getHostAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			return "n/a";
		}
	}

	private static RowMetaData createResultDescriptor() {
		RowMetaData result = new RowMetaData();
		addColumn(result, "Property");
		addColumn(result, "Value");
		return result;
	}
}
