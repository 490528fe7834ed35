/*
 * Defines the combined "show stats" command, which puts CPU, memory and disk columns side by side
 * in one row. The CPU, MEMORY and DISK flags choose the sections, and at least one of them is
 * required. Column descriptors are built by chaining the other operations'
 * doCreateResultDescriptor methods. Rows are filled by calling their fill methods in the same CPU,
 * memory, disk order, with memory fixed to KB and disk to MB. The command is left out of plain
 * visibility checks but can still run. A no-argument Definition marks a system request that
 * includes every section plus the node column.
 */
package com.alvitra.runtime.mf.operation.stats;

import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.runtime.stats.RuntimeStats;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.Modifier;

import java.util.List;

public class ShowStatsOperation extends AbstractShowUsageOperation {

	public static final String NAME = "show stats";

	public ShowStatsOperation() {
		super(true);
		
		createDSLSyntax(NAME);

		syntax.setAction("SHOW STATS");
		syntax.addModifier((AbstractModifier) new Modifier("CPU", false).setSyntaxHintSpace());
		syntax.addModifier((AbstractModifier) new Modifier("MEMORY", false).setSyntaxHintSpace());
		syntax.addModifier((AbstractModifier) new Modifier("DISK", false).setSyntaxHintSpace());
		syntax.addModifier(new AtNodeOrAtDomainModifier());

		syntax.setDescription(
				"show stats                    - Shows the specified stats (CPU, memory, disk) for the current node.\n" + 
				"show stats at node <NodeName> - Shows the specified stats (CPU, memory, disk) for the specified node.\n" + 
				"show stats at domain          - Shows the specified stats (CPU, memory, disk) for all nodes in the sysplex.");
	}

	@Override
	public boolean isVisible(MFSession session) {
		// Hidden from session-level listings, while the statement-level and execution checks below
		// defer to the base visibility rule.
		return false;
	}
	
	@Override
	public boolean isVisible(MFSession session, SLStatement statement) {
		return super.isVisible(session);
	}

	@Override
	public boolean isVisibleForExecution(MFSession session) {
		return super.isVisible(session);
	}

	@Override
	public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException {
		Definition result = new ShowStatsOperation.Definition(
				AtNodeOrAtDomainModifier.getValue(dsl),
				dsl.existsModifier("CPU"),
				dsl.existsModifier("MEMORY"),
				dsl.existsModifier("DISK"));
		// A bare "show stats" is rejected here, during parsing rather than at execution.
		if (!result.cpu && !result.memory && !result.disk) {
			throw new ParsingException("At least one parameter must be specified (cpu, memory or disk).");
		}
		return result;
	}

	@Override
	RowMetaData createResultDescriptorForShowUsage(boolean addNode, AbstractShowUsageOperation.Definition statement) {
		Definition definition = (ShowStatsOperation.Definition) statement;
		// isSystem forces the Node column even when the caller did not request it.
		return createResultDescriptor(addNode || definition.isSystem, definition.cpu, definition.memory, definition.disk);
	}

	/**
	 * All-columns descriptor matching the no-argument system Definition.
	 */
	public static RowMetaData createResultDescriptor() {
		return createResultDescriptor(true, true, true, true);
	}

	/**
	 * Section order here must match the append order in fillShowUsageResult, or values would fall
	 * under the wrong headers.
	 */
	private static RowMetaData createResultDescriptor(boolean addNode, boolean cpu, boolean memory, boolean disk) {
		final RowMetaData descriptor = new RowMetaData();

		if (addNode) {
			addColumn(descriptor, "Node");
		}

		if (cpu) {
			ShowCpuUsageOperation.doCreateResultDescriptor(descriptor);
			
		}
		if (memory) {
			ShowMemoryUsageOperation.doCreateResultDescriptor(descriptor);
			
		}
		if (disk) {
			ShowDiskUsageOperation.doCreateResultDescriptor(descriptor);
		}

		return descriptor;
	}

	@Override
	void fillShowUsageResult(AbstractShowUsageOperation.Definition statement, RuntimeStats stats, List<String> values) {
		Definition definition = (ShowStatsOperation.Definition) statement;
		if (definition.cpu) {
			ShowCpuUsageOperation.doFillShowUsageResult(stats, values);
		}
		if (definition.memory) {
			((ShowMemoryUsageOperation)getOperation(ShowMemoryUsageOperation.NAME))
						.doFillShowUsageResult(stats, Scale.KB, values);
		}
		if (definition.disk) {
			// Disk values are always in MB here, whatever scale the single-section commands would
			// default to.
			ShowDiskUsageOperation.doFillShowUsageResult(stats, Scale.MB, values);
		}
	}

	public static class Definition extends AbstractShowUsageOperation.Definition {
		
		private boolean cpu = false;
		private boolean memory = false;
		private boolean disk = false;
		
		public Definition(String atNode, boolean cpu, boolean memory, boolean disk) {
			super(NAME, atNode);
			
			this.cpu = cpu;
			this.memory = memory;
			this.disk = disk;
		}
		
		/**
		 * System form with no node and every section; isSystem can only be set after this(...)
		 * returns.
		 */
		public Definition() {
			this(null, true, true, true);
			isSystem = true;
		}

		
		public boolean isCpu() {
			return cpu;
		}
		public boolean isMemory() {
			return memory;
		}
		public boolean isDisk() {
			return disk;
		}
	}
}
