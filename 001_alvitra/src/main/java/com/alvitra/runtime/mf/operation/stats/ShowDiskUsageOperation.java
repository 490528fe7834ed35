/*
 * Defines the "show disk usage" command, from its syntax and parsing through to the rows it
 * produces. The constructor registers the ALL, IN <Scale> and at node/domain modifiers, and
 * convertDslToSl packs the parsed values into a Definition (node, all flag, scale). The base class
 * then calls back for the column descriptor and for the row values. The single-row path reads
 * sizes from RuntimeStats. The ALL path walks every file store of the default file system and
 * computes used space and usage itself. The static doCreateResultDescriptor and
 * doFillShowUsageResult are also called by ShowStatsOperation, so their column order must stay in
 * step.
 */
package com.alvitra.runtime.mf.operation.stats;

import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.runtime.stats.RuntimeStats;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.EnumParameter;

import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

public class ShowDiskUsageOperation extends AbstractShowUsageOperation {

	public static final String NAME = "show disk usage";

	public ShowDiskUsageOperation() {
		super(true);
		
		createDSLSyntax(NAME);
		
		// ALL is optional and also takes the alias "*".
		syntax.setAction("SHOW DISK USAGE")
			.addModifier((AbstractModifier) new Modifier("ALL", false).setAlias("*").setSyntaxHintSpace());
		// The IN default is MB, and convertDslToSl falls back to MB as well when no Scale
		// parameter is present.
		syntax.addModifier((AbstractModifier) new Modifier("IN", false)
					.addParameter(new EnumParameter("Scale", Scale.class).setDefaultValue(Scale.MB.name()))
					.setSyntaxHintSpace());
		syntax.addModifier(new AtNodeOrAtDomainModifier());
		
		syntax.setDescription("Shows disk usage (in percent).");
		syntax.setSyntaxDescription(
				"Optional parameters:\n" +
				"\n" +
				"   all                - Shows usage of all disks in OS.\n" +
				"   in <Scale>         - Specifies a scale for output values (in bytes, kilobytes, megabytes or gigabytes).\n" +
				"                        If this parameter is not specified the output values are displayed in megabytes.\n" +
				"   at node <NodeName> - Shows disk usage in the specified node.\n" +
				"   at domain          - Shows disk usage for all nodes in the sysplex."
		);
		syntax.setExamples(
			    "show disk usage\n" +
			    "show disk usage in kb\n" +
			    "show disk usage all\n" +
			    "show disk usage all in kb\n" +
			    "show disk usage at node TestNode\n" +
			    "show disk usage at domain\n" +
			    "show disk usage all at domain in gb");
		
		syntax.addTag(OperationTag.disk);
	}

    @Override
	public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException {
		// The Scale text goes to Scale.valueOf, which accepts only an exact enum constant name and
		// throws IllegalArgumentException otherwise.
		return new ShowDiskUsageOperation.Definition(
				AtNodeOrAtDomainModifier.getValue(dsl),
				dsl.existsModifier("ALL"),
				dsl.existsParameter("Scale") ? Scale.valueOf(dsl.getParameter("Scale").getValue()) : Scale.MB);
	}

	@Override
	RowMetaData createResultDescriptorForShowUsage(boolean addNode, AbstractShowUsageOperation.Definition statement) {
		final RowMetaData descriptor = new RowMetaData();

		// The Node column comes first only when addNode is set, so rows built for the same call
		// must also lead with the node value.
		if (addNode) {
			addColumn(descriptor, "Node");
		}
		
		doCreateResultDescriptor(descriptor);
		return descriptor;
	}

	/**
	 * These five columns must match, in order, the five values doFillShowUsageResult appends.
	 */
	static void doCreateResultDescriptor(RowMetaData descriptor) {
		addColumn(descriptor, "Storage");
		addColumn(descriptor, "Total Space");
		addColumn(descriptor, "Used Space");
		addColumn(descriptor, "Free Space");
		addColumn(descriptor, "Usage");
	}

	@Override
	void fillShowUsageResult(AbstractShowUsageOperation.Definition definition, RuntimeStats stats, List<String> values) {
		doFillShowUsageResult(stats, ((ShowDiskUsageOperation.Definition) definition).scale, values);
	}

	static void doFillShowUsageResult(RuntimeStats stats, Scale scale, List<String> values) {
		// The storage label is the local working directory's file store, while the sizes come from
		// the stats object.
		values.add(getStorage());
		values.add(scale.format(stats.getTotalDiskSpace()));
		values.add(scale.format(stats.getUsedDiskSpace()));
		values.add(scale.format(stats.getFreeDiskSpace()));
		// getDiskUsage is treated as a fraction: 0.5 becomes "50.00%", and a negative value
		// becomes "n/a".
		values.add(format(stats.getDiskUsage()));
	}

	@Override
	void fillShowUsageResultForAll(AbstractShowUsageOperation.Definition definition, RuntimeStats stats, boolean addNode, RowSet result)
			throws Exception {
		Scale scale = ((ShowDiskUsageOperation.Definition) definition).scale;

		// The stats argument is not used here; each file store of the local default file system
		// yields at most one row.
		for (Iterator<?> iter = FileSystems.getDefault().getFileStores().iterator(); iter.hasNext();) {
			FileStore store = (FileStore)iter.next();
			
			long total = getValue(() -> store.getTotalSpace());
			// Usable space is the space available to this JVM, so used = total - free also counts
			// space the JVM cannot use.
			long free = getValue(() -> store.getUsableSpace());
			long used = total - free;
			
			// stores whose size can't be read are skipped
			if (total > 0) {
				// Because total is positive here, the division below cannot divide by zero; stores
				// reporting zero size are left out too.
				List<String> values  = makeValues(addNode);
				values.add(store.toString());
				values.add(scale.format(total));
				values.add(scale.format(used));
				values.add(scale.format(free));
				// Example: total 400 GB and free 100 GB give used 300 GB and 0.75, shown as
				// "75.00%".
				values.add(format((double)used / (double)total));
				result.addToRowSet(values.toArray());
			}
		}
	}

	private static String getStorage() {
		try {
			// Any Throwable, including an IOException from getFileStore, falls through to "n/a".
			return Files.getFileStore(Paths.get(".").toAbsolutePath()).toString();
			
		} catch (Throwable e) {
		}
		
		return "n/a";
	}

	// returns -1 when the value can't be obtained
	private static long getValue(Callable<Long> getter) {
		try {
			// Wrapping the getter in a Callable lets lambdas that throw IOException be passed in;
			// every Throwable is swallowed.
			return getter.call();
			
		} catch (Throwable e) {
		}
		
		return -1;
	}

	// formats a usage fraction as a percentage; negative values mean unknown
	private static String format(double usage) {
		// Uses two decimals and the default locale's decimal separator; 0.1234 gives "12.34%".
		return usage >= 0.0 ? String.format("%1$.2f", Math.abs(usage) * 100.0) + "%" : "n/a";
	}
	
	/**
	 * Holds the target node (passed to the base Definition), the ALL flag exposed through isAll(),
	 * and the output scale.
	 */
	public static class Definition extends AbstractShowUsageOperation.Definition {
		
		private boolean all = false;
		private Scale scale;
		
		public Definition(String node, boolean all, Scale scale) {
			super(NAME, node);
			
			this.all = all;
			this.scale = scale;
		}

		@Override
		public boolean isAll() {
			return all;
		}

		public Scale getScale() {
			return scale;
		}
	}

}
