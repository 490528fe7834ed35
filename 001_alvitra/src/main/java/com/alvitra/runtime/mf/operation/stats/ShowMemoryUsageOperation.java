/*
 * Defines the "show memory usage" command, which reports either a summary row or, with ALL, one
 * row per JVM memory pool; the default scale is KB. The instance keeps state: peakMemory is
 * written by a PeakMemoryListener registered with the stats monitor and is read when a summary row
 * is filled. Registration is tried in activate and again before each invoke and each summary fill,
 * because the monitor may not exist yet. listenersInitialized keeps the listener from being added
 * twice. The summary fill reads instance state, so it is not static; ShowStatsOperation therefore
 * looks up the registered instance to reuse it.
 */
package com.alvitra.runtime.mf.operation.stats;

import com.alvitra.Trace;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.runtime.stats.MemoryPoolStats;
import com.alvitra.runtime.stats.RuntimeStats;
import com.alvitra.runtime.stats.StatsListener;
import com.alvitra.runtime.stats.StatsMonitorException;
import com.alvitra.runtime.stats.SystemEnvironment;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.EnumParameter;

import java.lang.management.MemoryType;
import java.util.List;

public class ShowMemoryUsageOperation extends AbstractShowUsageOperation {

	public static final String NAME = "show memory usage";

	/**
	 * Highest used-memory size seen by the listener; it stays 0 until the first stats event after
	 * registration.
	 */
	private long peakMemory = 0;
	/**
	 * Set only after addListener succeeds, so a missing monitor or a failed registration is
	 * retried on later calls.
	 */
	private boolean listenersInitialized = false;
	
	public ShowMemoryUsageOperation() {
		super(true);
		
		createDSLSyntax(NAME);

		syntax.setAction("SHOW MEMORY USAGE")
			.addModifier((AbstractModifier) new Modifier("ALL", false).setAlias("*").setSyntaxHintSpace());
		syntax.addModifier((AbstractModifier) new Modifier("IN", false)
				.addParameter(new EnumParameter("Scale", Scale.class).setDefaultValue(Scale.KB.name()))
				.setSyntaxHintSpace());
		syntax.addModifier(new AtNodeOrAtDomainModifier());

		syntax.setDescription("Shows stats for JVM memory usage.");
		syntax.setSyntaxDescription(
				"Optional parameters:\n" +
				"\n" +
				"   all                - Shows stats for JVM memory usage divided by pools.\n" +
				"   in <Scale>         - Specifies a scale for output values (in bytes, kilobytes, megabytes or gigabytes).\n" +
				"                        If this parameter is not specified the output values are displayed in kilobytes.\n" +
				"   at node <NodeName> - Shows stats for JVM memory usage in the specified node.\n" +
				"   at domain          - Shows stats for JVM memory usage for all nodes in the sysplex."
		);

		syntax.setExamples(
			    "show memory usage\n" +
			    "show memory usage all\n" +
			    "show memory usage in mb\n" +
			    "show memory usage all in bytes\n" +
			    "show memory usage at node TestNode\n" +
			    "show memory usage at domain\n" +
			    "show memory usage at domain in mb");
		
		syntax.addTag(OperationTag.memory);
	}
	
	@Override
	public void activate(RuntimeContext callable) {
		super.activate(callable);
		// The stats monitor may still be null here, which is why invoke and doFillShowUsageResult
		// call this again.
		initializeListeners();
	}

	// registers the peak memory listener once the stats monitor is available
	private void initializeListeners() {
		try {
			// The null check defers registration until the context supplies a monitor.
			if (!listenersInitialized && callable.getStatsMonitor() != null) {
				callable.getStatsMonitor().addListener(
						"SYS$PeakMemoryListener", 
						new PeakMemoryListener());
				listenersInitialized = true;
			}
			
		} catch (StatsMonitorException e) {
			// A failure is logged and the flag stays false, so the next call tries again.
			Trace.logException(this, e, true);
			Trace.logError(this, "Adding SYS$PeakMemoryListener failed.");
		}
	}

	@Override
	public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException {
		return new ShowMemoryUsageOperation.Definition(
				AtNodeOrAtDomainModifier.getValue(dsl),
				dsl.existsModifier("ALL"),
				dsl.existsParameter("Scale") ? Scale.valueOf(dsl.getParameter("Scale").getValue()) : Scale.KB);
	}

	@Override
	public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
		// Registration is attempted before the base class builds any rows.
		initializeListeners();
		return super.invoke(statement, session, timeout);
	}

	@Override
	RowMetaData createResultDescriptorForShowUsage(boolean addNode, AbstractShowUsageOperation.Definition statement) {
		final RowMetaData descriptor = new RowMetaData();

		if (addNode) {
			addColumn(descriptor, "Node");
		}
		
		// ALL swaps the seven summary columns for seven per-pool columns; the fill methods must
		// follow the same choice.
		if (((ShowMemoryUsageOperation.Definition) statement).isAll) {
			addColumn(descriptor, "Pool Name");
			addColumn(descriptor, "Pool Type");
			addColumn(descriptor, "Used");
			addColumn(descriptor, "Peak");
			addColumn(descriptor, "Init");
			addColumn(descriptor, "Committed");
			addColumn(descriptor, "Max");
		} else {
			doCreateResultDescriptor(descriptor);
		}

		return descriptor;
	}

	/**
	 * Column order must match the seven values appended by doFillShowUsageResult.
	 */
	static void doCreateResultDescriptor(RowMetaData descriptor) {
		addColumn(descriptor, "Non-Heap");
		addColumn(descriptor, "Heap");
		addColumn(descriptor, "Total");
		addColumn(descriptor, "Peak");
		addColumn(descriptor, "Max Heap");
		addColumn(descriptor, "Total System");
		addColumn(descriptor, "Free System");
	}

	@Override
	void fillShowUsageResult(AbstractShowUsageOperation.Definition definition, RuntimeStats stats, List<String> values) {
		doFillShowUsageResult(stats, ((ShowMemoryUsageOperation.Definition) definition).scale, values);
	}

	void doFillShowUsageResult(RuntimeStats stats, Scale scale, List<String> values) {
		// Every summary row triggers a registration attempt, including rows requested by
		// ShowStatsOperation.
		initializeListeners();

		values.add(scale.format(stats.getNonHeapUsedMemorySize()));
		values.add(scale.format(stats.getHeapUsedMemorySize()));
		values.add(scale.format(stats.getUsedMemorySize()));
		// Peak comes from this instance's listener, not from the stats argument, so it reflects
		// only samples seen since registration.
		values.add(scale.format(peakMemory));
		// Max Heap is the sum of the HEAP pools' max values, computed by getMaxMemory.
		values.add(scale.format(getMaxMemory(stats)));
		// Total system memory is read from the local stats monitor rather than from the stats
		// argument, so the monitor must be non-null here.
		values.add(scale.format(callable.getStatsMonitor().getTotalSystemMemorySize()));
		values.add(scale.format(stats.getFreePhysicalMemorySize()));
	}

	@Override
	void fillShowUsageResultForAll(AbstractShowUsageOperation.Definition definition, RuntimeStats stats, boolean addNode, RowSet result)
			throws Exception {
		Scale scale = ((ShowMemoryUsageOperation.Definition) definition).scale;

		// Rows follow the order in which the stats list their pools, with the pool type written as
		// the enum constant name.
		for (MemoryPoolStats memoryPoolStats : stats.getMemoryPoolsStats()) {
			List<String> values = makeValues(addNode);
			values.add(memoryPoolStats.getName());
			values.add(memoryPoolStats.getType().name());
			values.add(scale.format(memoryPoolStats.getUsage().getUsed()));
			values.add(scale.format(memoryPoolStats.getPeakUsage().getUsed()));
			values.add(scale.format(memoryPoolStats.getUsage().getInit()));
			values.add(scale.format(memoryPoolStats.getUsage().getCommitted()));
			values.add(scale.format(memoryPoolStats.getUsage().getMax()));
			result.addToRowSet(values.toArray());
		}
	}

	// tracks the highest used memory size reported by the stats monitor
	private class PeakMemoryListener implements StatsListener {

		@Override
		public void onSystemEnvironment(SystemEnvironment env) {}

		@Override
		public void onStats(RuntimeStats stats) {
			// Keeps a running maximum: samples of 200 MB and then 150 MB leave peakMemory at 200
			// MB.
			if (peakMemory < stats.getUsedMemorySize()) {
				peakMemory = stats.getUsedMemorySize();
			}
		}
	}

	/**
	 * Adds up the max of HEAP pools only; for example, pools with max 100, 20 and 400 give 520,
	 * and non-heap pools are ignored.
	 */
	private static long getMaxMemory(RuntimeStats stats) {
		long result = 0;
		
		for (MemoryPoolStats memoryPoolStats : stats.getMemoryPoolsStats()) {
			if (memoryPoolStats.getType() == MemoryType.HEAP) {
				result += memoryPoolStats.getUsage().getMax();
			}
		}
		
		return result;
	}

	/**
	 * Holds the target node, the ALL flag returned by isAll(), and the output scale.
	 */
	public static class Definition extends AbstractShowUsageOperation.Definition {
		
		private boolean isAll;
		private Scale scale;
		
		public Definition(String atNode, boolean isAll, Scale scale) {
			super(NAME, atNode);
			
			this.isAll = isAll;
			this.scale = scale;
		}

		@Override
		public boolean isAll() {
			return isAll;
		}

		public Scale getScale() {
			return scale;
		}
	}

}
