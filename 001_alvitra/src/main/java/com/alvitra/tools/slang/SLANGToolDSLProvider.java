/*
 * Builds the DSL provider for the SLANG tool, registering every local command it offers under the
 * TOOL_OPERATIONS suggestion group. All registration happens in the constructor. activate is
 * called only after the last registerOperation, so every command is in place before the provider
 * is activated for the tool.
 */
package com.alvitra.tools.slang;

import com.alvitra.runtime.mf.operation.frm.DescribeFrmOperation;
import com.alvitra.slex.AbstractDSLProvider;
import com.alvitra.slex.lang.completion.SuggestionGroup;
import com.alvitra.slex.lang.parameter.LocalPathParameter;

class SLANGToolDSLProvider extends AbstractDSLProvider<SLANGTool>
{
    public SLANGToolDSLProvider(SLANGTool callable) {
        // The provider name, the tool instance and the suggestion group are handed to the base
        // class before any operation is registered.
        super("SLANGToolDSLProvider", callable, SuggestionGroup.TOOL_OPERATIONS);

        // language
        registerOperation(new SLANGToolHelpOperation());
        registerOperation(new DisconnectOperation());
        registerOperation(new ConnectOperation());
        registerOperation(new CreateUserOperation());
        registerOperation(new AlterPasswordOperation());
        registerOperation(new DiscoverOperation());
        registerOperation(new ExitOperation());
        registerOperation(new GenerateCdxOperation());
        registerOperation(new GetMaxColumnWidthOperation());
        registerOperation(new GetNoHeaderOperation());
        registerOperation(new GetReplyTimeoutOperation());
        registerOperation(new MakeDdxOperation());
        // PING NODE uses its own fabric connection, while RECONNECT uses the tool's URL of the
        // latest session.
        registerOperation(new PingNodeOperation());
        registerOperation(new ReconnectOperation());
        registerOperation(new SetMaxColumnWidthOperation());
        registerOperation(new SetNoHeaderOperation());
        registerOperation(new SetReplyTimeoutOperation());
        registerOperation(new SetStatsTimeOperation());
        registerOperation(new DescribeDdxOperation());
        registerOperation(new DescribeClientOperation());
        registerOperation(new ShowVersionOperation());
        registerOperation(new WhoamiOperation());
        registerOperation(new SLANGToolListSearchTagsOperation());
        registerOperation(new SLANGToolDescribeSearchTagOperation());
        registerOperation(new EchoOperation());
        registerOperation(new DescribeFrmManifestOperation());
        // The shared FRM describe operation is reused with a LocalPathParameter constructor
        // reference, so its path parameter is created as a local path.
        registerOperation(new DescribeFrmOperation<>(LocalPathParameter::new));
        registerOperation(new GetSessionTimeoutOperation());
        registerOperation(new SetSessionTimeoutOperation());
        registerOperation(new MakeFrmOperation());
        registerOperation(new GenerateFrmManifestOperation());
        // The access point commands come as a pair: one adds reconnect URLs to the tool and the
        // other removes them.
        registerOperation(new AddAccessPointOperation());
        registerOperation(new RemoveAccessPointOperation());
        registerOperation(new SetReconnectAttemptsOperation());
        registerOperation(new SetReconnectIntervalOperation());
        registerOperation(new SetPromptOperation());
        registerOperation(new GetPromptOperation());
        registerOperation(new GenerateDdxOperation());
        registerOperation(new AlterDdxOperation());
        registerOperation(new SetSessionDiscoveryPropertiesOperation());
        registerOperation(new DescribeSessionDiscoveryOperation());
        // The consumer commands work on the tool's consumer list; REMOVE CONSUMER also reads that
        // list for its name completions.
        registerOperation(new AddConsumerOperation());
        registerOperation(new RemoveConsumerOperation());
        registerOperation(new ListConsumersOperation());
        registerOperation(new StartConsumerOperation());
        registerOperation(new StopConsumerOperation());
        registerOperation(new SetNoPromptOperation());
        registerOperation(new SetSessionCCSIDOperation());

        // Activation comes last, after the full command set has been registered.
        activate(callable);
    }
}
