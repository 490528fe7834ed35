/*
 * Runs file messages in-process. raise stamps this raiser's component and session names on the
 * request and hands it straight to its own SLFileMessageProcessor, with no transport in between.
 * When a session name is given, verbose messages from the processor are turned into plain
 * SLMessages and forwarded through AbstractOperation.raiseSLMessage.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.sdo.operation.SLFileMessage;
import com.alvitra.sdo.operation.SLMessage;
import com.alvitra.sef.FabricException;
import com.alvitra.slex.file.SLFileMessageRaiser;
import com.alvitra.slex.slang.SLMessageListener;

import java.io.IOException;

public class SLFileMessageRaiserLocal implements SLFileMessageRaiser
{
	private String componentName;
	private String slSessionName;

	private SLFileMessageProcessor slFileMessageProcessor = new SLFileMessageProcessor();

	public SLFileMessageRaiserLocal(final String componentName, final String slSessionName)
	{
		this.componentName = componentName;
		this.slSessionName = slSessionName;
		if (slSessionName != null) {
			// The listener exists only for a named session. An SLFileMessage is rewrapped as an
			// SLMessage with the same text plus this component and session, and a forwarding
			// failure is only logged, so the file operation still completes.
			this.slFileMessageProcessor.setSLMessageListener(new SLMessageListener()
			{
				@Override
				public void onMessage(SLMessage messageText)
				{
					if (messageText instanceof SLFileMessage) {
						messageText = new SLMessage(messageText.getText(), componentName, slSessionName);
					}
					try {
						raiseSLMessage(messageText);
					} catch (FabricException exception) {
						Trace.logException(this, exception, false);
						Trace.logError(this, "Raising SL message '" + messageText + "' failed.");
					}
				}
			});
		}
	}

	/**
	 * Nothing to prepare, since requests go to an in-process processor.
	 */
	@Override
	public void open() throws IOException
	{

	}

	/**
	 * Closes every file this raiser's processor still holds open.
	 */
	@Override
	public void close()
	{
		this.slFileMessageProcessor.close();
	}

	@Override
	public SLFileMessage raise(SLFileMessage slFileMessageRequest, long timeout) throws IOException
	{
		slFileMessageRequest.setComponentName(this.componentName);
		slFileMessageRequest.setSLSessionName(this.slSessionName);

		return slFileMessageProcessor.process(slFileMessageRequest);
	}

	protected void raiseSLMessage(SLMessage slMessage) throws FabricException
	{
		AbstractOperation.raiseSLMessage(slMessage);
	}
}
