/*
 * Gives Log Monitor operations a shared syntax tag, access to the Activator's loaded log monitor,
 * a configuration built from the Activator's log monitor name, and normalization of the SourceType
 * parameter. Subclasses go through getLogMonitor, so an unloaded monitor fails with a
 * FabricException instead of a null dereference later.
 */
package com.alvitra.tools.mnode.activator;

import com.alvitra.sef.FabricException;
import com.alvitra.sef.moderator.FabricNodeRole;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.tools.log.monitor.LogMonitor;
import com.alvitra.tools.log.monitor.LogMonitorConfiguration;

/**
 * Abstract super class for Log Monitor's operations.
 *
 */
abstract class AbstractLogMonitorOperation extends AbstractActivatorOperation
{
	@Override
	protected void createDSLSyntax(String name)
	{
		super.createDSLSyntax(name);
		syntax.addTag(OperationTag.log_monitor);
	}

	LogMonitor getLogMonitor()
			throws FabricException
	{
		LogMonitor logMonitor = callable.getLogMonitor();

		if (logMonitor == null)
			throw new FabricException("Log Monitor is not loaded.");

		return logMonitor;
	}

	LogMonitorConfiguration makeLogMonitorConfiguration()
	{
		return new LogMonitorConfiguration(callable.getLogMonitorName());
	}

	static String getSourceType(DSLStatement statement)
	{
		return convertSourceType(statement.getParameter("SourceType").getValue());
	}

	/**
	 * Turns the short forms mnode and tnode, in any case, into the role names, and uppercases a
	 * full role name; for example "tnode" and "task_node" both become TASK_NODE. Any other value
	 * is returned unchanged, and a null argument throws.
	 */
	static String convertSourceType(String sourceType)
	{
		if (sourceType.equalsIgnoreCase("mnode"))
			sourceType = FabricNodeRole.MANAGEMENT_NODE.name();
		else if (sourceType.equalsIgnoreCase("tnode"))
			sourceType = FabricNodeRole.TASK_NODE.name();
		else if (sourceType.equalsIgnoreCase(FabricNodeRole.MANAGEMENT_NODE.name()) ||
		         sourceType.equalsIgnoreCase(FabricNodeRole.TASK_NODE.name()))
			sourceType = sourceType.toUpperCase();

		return sourceType;
	}
}
