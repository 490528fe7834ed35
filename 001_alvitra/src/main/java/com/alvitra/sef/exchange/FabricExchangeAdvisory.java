/*
 * Advisory event reporting a node's exchange state with a short and a detailed message plus three
 * row sets of summary, full and JVM data; each instance carries the fixed EVENT_ID.
 */
package com.alvitra.sef.exchange;

import com.alvitra.sdo.advisory.AdvisoryEvent;
import com.alvitra.sdo.rowset.RowSet;

public final class FabricExchangeAdvisory extends AdvisoryEvent {
	public static final String EVENT_ID = "advisory.fabric.Exchange";
	private String nodeName;
	private FabricExchangeState state;
	private String message;
	private String detailedMessage;
	private RowSet summaryInfo;
	private RowSet fullInfo;
	private RowSet jvmStats;
	
	public FabricExchangeAdvisory() {
		this.eventId = EVENT_ID;
	}

	/**
	 * Calls this() first so the event id is set; the row sets are stored by reference, not copied.
	 */
	public FabricExchangeAdvisory(String nodeName, FabricExchangeState state,
			String message, String detailedMessage, RowSet summaryInfo,
			RowSet fullInfo, RowSet jvmStats) {
		this();
		this.nodeName = nodeName;
		this.state = state;
		this.message = message;
		this.detailedMessage = detailedMessage;
		this.summaryInfo = summaryInfo;
		this.fullInfo = fullInfo;
		this.jvmStats = jvmStats;
	}

	public String getNodeName() {
		return nodeName;
	}

	public FabricExchangeState getState() {
		return state;
	}

	public String getMessage() {
		return message;
	}

	public String getDetailedMessage() {
		return detailedMessage;
	}

	public RowSet getSummaryInfo() {
		return summaryInfo;
	}

	public RowSet getFullInfo() {
		return fullInfo;
	}

	public RowSet getJvmStats() {
		return jvmStats;
	}
	
}
