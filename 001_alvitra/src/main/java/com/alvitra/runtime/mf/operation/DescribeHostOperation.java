/*
 * Implements the "describe host" command, which takes no parameters. invoke starts from the base
 * host name and address rows and appends OS, processor count, current time, memory, swap, disk and
 * JVM rows. Fixed facts come from the stats monitor's system environment and current figures from
 * its runtime stats. Each value is added as a Property/Value pair in the order shown.
 */
package com.alvitra.runtime.mf.operation;

import com.alvitra.runtime.stats.RuntimeStats;
import com.alvitra.runtime.stats.SystemEnvironment;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

import java.util.Date;

public class DescribeHostOperation extends AbstractHostOperation {

	public static final String NAME = "describe host";

	public DescribeHostOperation() {
		createDSLSyntax(NAME);
		syntax.setAction("DESCRIBE HOST");
		syntax.setDescription("Shows extended information about the host.");
	}

	@Override
	public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
		// The command has no parameters to parse, so every statement maps to an empty Definition.
		return new Definition();
	}

	@Override
	public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
		RowSet rowSet = addBasicFields();
		SystemEnvironment env = callable.getStatsMonitor().getSystemEnvironment();
		RuntimeStats stats = callable.getStatsMonitor().getRuntimeStats();

		add(rowSet, new Object[] { "OS Name", env.getOsName() });
		add(rowSet, new Object[] { "OS Architecture", env.getOsArchitecture() });
		add(rowSet, new Object[] { "OS Version", env.getOsVersion() });
		add(rowSet, new Object[] { "Processors Number", env.getProcessorsNumber() });
		add(rowSet, new Object[] { "Current Time", formatDate(new Date()) });

		// Sizes are passed through Scale.MB.format before they become row values.
		add(rowSet, new Object[] { "Total Physical Memory", Scale.MB.format(env.getTotalPhysicalMemorySize()) });
		add(rowSet, new Object[] { "Free Physical Memory", Scale.MB.format(stats.getFreePhysicalMemorySize()) });
		// Used memory is derived rather than read: a total of 8000 with 3000 free gives 5000
		// before formatting.
		add(rowSet, new Object[] { "Used Physical Memory",
				Scale.MB.format(env.getTotalPhysicalMemorySize() - stats.getFreePhysicalMemorySize()) });

		add(rowSet, new Object[] { "Total Swap Space", Scale.MB.format(env.getTotalSwapSpaceSize()) });
		add(rowSet, new Object[] { "Free Swap Space", Scale.MB.format(stats.getFreeSwapSpaceSize()) });
		// Computed the same way from total and free swap, combining the environment's total with
		// the runtime's free figure.
		add(rowSet, new Object[] { "Used Swap Space",
				Scale.MB.format(env.getTotalSwapSpaceSize() - stats.getFreeSwapSpaceSize()) });

		add(rowSet, new Object[] { "Total Disk Space", Scale.MB.format(stats.getTotalDiskSpace()) });
		add(rowSet, new Object[] { "Free Disk Space", Scale.MB.format(stats.getFreeDiskSpace()) });
		// Unlike memory and swap, used disk space is read directly from the runtime stats.
		add(rowSet, new Object[] { "Used Disk Space", Scale.MB.format(stats.getUsedDiskSpace()) });

		add(rowSet, new Object[] { "JVM Name", env.getJvmName() });
		add(rowSet, new Object[] { "JVM Vendor", env.getJvmVendor() });
		add(rowSet, new Object[] { "JVM Version", env.getJvmVersion() });

		return new SLResponse(rowSet);
	}

	/**
	 * Carries only the command name, since describe host has no options.
	 */
	public static class Definition extends AbstractSLStatement {

		public Definition() {
			super(NAME);
		}
	}
}
