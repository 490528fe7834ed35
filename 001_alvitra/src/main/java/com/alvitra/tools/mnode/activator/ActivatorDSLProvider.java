/*
 * Registers the Activator's command set with the DSL provider base and then activates the provider
 * for the given Activator, with all registration done before activate is called. The operations
 * cover management node lifecycle, log monitor control, depot images, task nodes, upgrade,
 * clusters, and shared thread, session and runtime commands. A nested help operation first
 * resolves help topics against this provider's visible operations and lists them in an
 * Activator-specific help response.
 */
package com.alvitra.tools.mnode.activator;

import com.alvitra.runtime.mf.operation.ShowRuntimeContextOperation;
import com.alvitra.runtime.mf.operation.thread.ListThreadsOperation;
import com.alvitra.runtime.mf.operation.thread.ShowThreadOperation;
import com.alvitra.runtime.mf.operation.trace.log.ShowLogOperation;
import com.alvitra.sdo.operation.Operation;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.slex.AbstractDSLProvider;
import com.alvitra.slex.GetTransferBufferSizeOperation;
import com.alvitra.slex.HelpOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.SetSessionContextOperation;
import com.alvitra.slex.SetTransferBufferSizeOperation;
import com.alvitra.slex.ShowSessionContextOperation;
import com.alvitra.slex.system.SystemHelpOperation;

import java.util.Set;

/**
 * Activator commands provider.
 * 
 *
 */
class ActivatorDSLProvider extends AbstractDSLProvider<Activator>
{
	ActivatorDSLProvider(Activator activator)
	{
		super("ActivatorDSLProvider", activator);

		registerOperation(new ShutdownOperation());
		registerOperation(new StartMnodeOperation());
		registerOperation(new StopMnodeOperation());
		registerOperation(new RestartMnodeOperation());
		registerOperation(new ShowMnodeStateOperation());
		registerOperation(new SetLogMonitorPropertiesOperation());
		registerOperation(new StartLogMonitorOperation());
		registerOperation(new StopLogMonitorOperation());
		registerOperation(new RestartLogMonitorOperation());
		registerOperation(new DescribeLogMonitorOperation());
		registerOperation(new AddLogEventSourceOperation());
		registerOperation(new RemoveLogEventSourceOperation());
		registerOperation(new ImportDepotImageOperation());
		registerOperation(new DropDepotImageOperation());
		registerOperation(new ListDepotImagesOperation());
		registerOperation(new DescribeDepotImageOperation());
		registerOperation(new StartTnodesOperation());
		registerOperation(new StopTnodesOperation());
		registerOperation(new RestartTnodesOperation());
		registerOperation(new UpgradeOperation());
		registerOperation(new ShowUpgradeLogOperation());
		registerOperation(new AddExternalLogEventTypeOperation());
		registerOperation(new RemoveExternalLogEventTypeOperation());
		registerOperation(new ShowVersionOperation());
		// Generic thread, session and runtime operations from the common packages are registered
		// alongside the Activator-specific ones.
		registerOperation(new ListThreadsOperation<>());
		registerOperation(new ShowThreadOperation<>());
		registerOperation(new StopMnodesOperation());
		registerOperation(new ListNodesOperation());
		registerOperation(new DescribeActivatorOperation());
		registerOperation(new SetTransferBufferSizeOperation<>());
		registerOperation(new GetTransferBufferSizeOperation<>());
		registerOperation(new SetSessionContextOperation<>());
		registerOperation(new ShowSessionContextOperation<>());
		registerOperation(new SyncDepotImageOperation());
		registerOperation(new ShowRuntimeContextOperation<>());
		registerOperation(new CreateClusterOperation());
		registerOperation(new DropClusterOperation());
		registerOperation(new ShowLogOperation<>(false));

		// Called only after the last registration, so activation sees the full operation set.
		activate(activator);
	}

	@Override
	protected String getTagsFilePrefix()
	{
		return "Activator";
	}

	/**
	 * A help variant that consults this provider before falling back to the inherited help
	 * behaviour.
	 */
	class ActivatorSystemHelpOperation extends SystemHelpOperation
	{
		@Override
		protected Operation getNativeOperation(HelpOperation.Definition definition, MFSession session)
		{
			// Looks the named operation up among those visible to this session, and defers to the
			// inherited lookup only when none is found.
			Operation tagOperation = ActivatorDSLProvider.this.getVisibleOperation(definition.getOperationName(), session);

			return tagOperation != null ? tagOperation : super.getNativeOperation(definition, session);
		}

		@Override
		protected SLResponse invokeHelpWithoutParameters(boolean verbose, Set<String> operationSet, MFSession session, String pattern)
		{
			// Both branches build the response from the visible operations that match the pattern;
			// the verbose branch returns it as it is, and the other branch returns the result of
			// convertToUserResponse.
			return verbose ?
					new ActivatorHelpSLResponse(ActivatorDSLProvider.this.listVisibleOperations(session, pattern)) :
					new ActivatorHelpSLResponse(ActivatorDSLProvider.this.listVisibleOperations(session, pattern)).convertToUserResponse();
		}
	}
}
