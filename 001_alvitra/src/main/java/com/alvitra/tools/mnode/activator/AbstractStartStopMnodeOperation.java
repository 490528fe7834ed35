/*
 * Runs management node start/stop work on a background thread, so invoke returns at once with a
 * PseudoSLResponse while progress is reported through session messages. The constructor builds the
 * syntax and calls doCompleteSyntax, which subclasses override to add modifiers. The thread
 * creates the shared progressMonitor and then calls the subclass doOperation, whose steps each go
 * through the four-argument doOperation to print a message and wake or sleep the monitor. The
 * monitor is stopped and cleared on success and on failure.
 */
package com.alvitra.tools.mnode.activator;

import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.lib.utils.Utils;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.PseudoSLResponse;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.LongParameter;

/**
 * Abstract super class for start/stop management node operations.
 * 
 *
 */
abstract class AbstractStartStopMnodeOperation extends AbstractActivatorOperation
{
	/**
	 * Shared between the worker thread and the step helper, and null outside a running doInvoke;
	 * the four-argument doOperation dereferences it, so it only works while a doInvoke thread is
	 * running.
	 */
	AbstractDSLOperation.ProgressMonitor progressMonitor;

	AbstractStartStopMnodeOperation(String operationName)
	{
		// Overrides of doCompleteSyntax run here, during construction, before any subclass field
		// initializers have run.
		createDSLSyntax(operationName);
		syntax.setAction(operationName.toUpperCase());
		doCompleteSyntax();
	}

	void doCompleteSyntax()
	{
		addTimeoutModifier(true);
	}

	void addTimeoutModifier(boolean sub)
	{
		// The range admits 10 up to Long.MAX_VALUE, so TIMEOUT 5 is outside it.
		Modifier timeoutModifier = new Modifier("TIMEOUT", false).addParameter(
				new LongParameter("Timeout").setRange(10, Long.MAX_VALUE));

		if (sub)
			timeoutModifier.setSyntaxHintSpace();

		syntax.addModifier(timeoutModifier);
	}

	long getTimeout(DSLStatement statement, long defaultTimeout)
	{
		// Parses the Timeout parameter when present, so TIMEOUT 30 yields 30; otherwise the
		// caller's default is returned.
		return statement.existsParameter("Timeout") ? Long.valueOf(statement.getParameter("Timeout").getValue()) : defaultTimeout;
	}

	@Override
	public SLResponse invoke(SLStatement statement, MFSession session, long timeout)
			throws Exception
	{
		doInvoke(statement, session);

		return new PseudoSLResponse();
	}

	void doInvoke(SLStatement statement, MFSession session)
	{
		FabricThreadManager.getInstance().createThread(getThreadName(), getThreadDescription(),
		() ->
		{
			try
			{
				Utils.sleep(500);

				progressMonitor = new ProgressMonitor(this, session);
				progressMonitor.start();

				doOperation(statement, session);

				// A null message is raised on both the success path and the failure path, after
				// the operation's own messages.
				raiseSLMessage(null, session);
			}
			catch (Throwable t)
			{
				raiseSLMessageError(Utils.formatException(t, "\n       "), session);
				raiseSLMessage(null, session);
			}
			finally
			{
				// Cleared in finally so that a later run does not find a stale monitor.
				if (progressMonitor != null)
				{
					progressMonitor.stop();
					progressMonitor = null;
				}
			}
		}).start();
	}

	abstract String getThreadName();

	abstract String getThreadDescription();

	abstract void doOperation(SLStatement statement, MFSession session)
			throws Exception;

	void doOperation(SLStatement statement, MFSession session, String message, OperationExecutor operationExecutor)
			throws Exception
	{
		raiseSLMessage("\n" + message + "...", session);

		// The monitor is awake only while the executor runs; if execute throws, sleep and the OK
		// message are skipped and the exception reaches the catch in doInvoke.
		progressMonitor.wakeUp();

		operationExecutor.execute();

		progressMonitor.sleep();

		raiseSLMessage(" OK\n", session);
	}

	void doOperation(SLStatement statement)
			throws Exception
	{
	}

	interface OperationExecutor
	{
		void execute() throws Exception;
	}

	static class AbstractDefinition extends AbstractSLStatement
	{
		long timeout;
		boolean force;

		AbstractDefinition(String operationName, long timeout, boolean force)
		{
			super(operationName);
			this.timeout = timeout;
			this.force = force;
		}
	}
}
