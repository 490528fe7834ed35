/*
 * Serves a session's audio messages on this node. raise stamps the component and session names on
 * the request and hands it to the processor this object owns. When a session name is given, the
 * processor's outgoing messages are forwarded through raiseSLMessage. Audio messages are first
 * turned into plain SL messages. close closes the processor, and open does nothing.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.sdo.operation.SLAudioMessage;
import com.alvitra.sdo.operation.SLMessage;
import com.alvitra.sef.FabricException;
import com.alvitra.slex.audio.SLAudioMessageRaiser;
import com.alvitra.slex.slang.SLMessageListener;

import java.io.IOException;

/**
 * Serves the audio messages of a session on this node with its own processor; the processor's
 * messages go to the session as plain SL messages.
 */
public class SLAudioMessageRaiserLocal implements SLAudioMessageRaiser
{
	private String componentName;
	private String slSessionName;

	private SLAudioMessageProcessor slAudioMessageProcessor = new SLAudioMessageProcessor();

	public SLAudioMessageRaiserLocal(final String componentName, final String slSessionName)
	{
		this.componentName = componentName;
		this.slSessionName = slSessionName;
		// Without a session name no listener is set, so nothing the processor emits is forwarded.
		if (slSessionName != null) {
			this.slAudioMessageProcessor.setSLMessageListener(new SLMessageListener()
			{
				@Override
				public void onMessage(SLMessage messageText)
				{
					if (messageText instanceof SLAudioMessage) {
						// Only the text is kept, readdressed to this component and session.
						messageText = new SLMessage(messageText.getText(), componentName, slSessionName);
					}
					try {
						raiseSLMessage(messageText);
					} catch (FabricException exception) {
						// A failure is logged and the message dropped; the exception does not
						// reach the processor.
						Trace.logException(this, exception, false);
						Trace.logError(this, "Raising SL message '" + messageText + "' failed.");
					}
				}
			});
		}
	}

	@Override
	public void open() throws IOException
	{

	}

	@Override
	public void close()
	{
		this.slAudioMessageProcessor.close();
	}

	@Override
	public SLAudioMessage raise(SLAudioMessage slAudioMessageRequest, long timeout) throws IOException
	{
		slAudioMessageRequest.setComponentName(this.componentName);
		slAudioMessageRequest.setSLSessionName(this.slSessionName);

		return slAudioMessageProcessor.process(slAudioMessageRequest);
	}

	/**
	 * Forwarded messages go through here; a subclass can override it to send them elsewhere.
	 */
	protected void raiseSLMessage(SLMessage slMessage) throws FabricException
	{
		AbstractOperation.raiseSLMessage(slMessage);
	}
}
