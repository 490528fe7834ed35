package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.cli.http.HTTPFabricConnection;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.OpaqueDatagram;
import com.alvitra.sdo.event.OpaqueDatagramFactory;
import com.alvitra.sdo.operation.SLAudioMessage;
import com.alvitra.sef.FabricRequestException;
import com.alvitra.sef.FabricRequestListener;

/**
 * Request listener of the SL audio request consumer: it passes each SLAudioMessage to the audio
 * processor of this side and returns the processor's response as an opaque event.
 */
public class SLAudioMessageListener implements FabricRequestListener
{
	private SLAudioMessageProcessor slAudioMessageProcessor;
	/**
	 * Set on HTTP clients, whose events come from the connection's event factory.
	 */
	private HTTPFabricConnection connection;

	public SLAudioMessageListener(SLAudioMessageProcessor slAudioMessageProcessor)
	{
		this(slAudioMessageProcessor, null);
	}

	public SLAudioMessageListener(SLAudioMessageProcessor slAudioMessageProcessor, HTTPFabricConnection connection)
	{
		this.slAudioMessageProcessor = slAudioMessageProcessor;
		this.connection = connection;
	}

	@Override
	public ImmutableEventDatagram onRequest(ImmutableEventDatagram request) throws FabricRequestException
	{
		if (!(request instanceof OpaqueDatagram)) {
			throw new FabricRequestException("Wrong event datagram '" + request.getClass().getSimpleName() +
				"' received (expected 'OpaqueDatagram').");
		}
		try {
			SLAudioMessage response = this.slAudioMessageProcessor.process((SLAudioMessage) ((OpaqueDatagram) request).getData());

			return createSLAudioMessageResponseEvent(this.connection, response);
		} catch (Exception exception) {
			Trace.logException(this, exception, true);
			throw new FabricRequestException(exception);
		}
	}

	/**
	 * Wraps the response in an "e.sys.sl.AudioMessage" event; without a connection the event comes
	 * from the opaque datagram factory of this context.
	 */
	public static OpaqueDatagram createSLAudioMessageResponseEvent(HTTPFabricConnection connection, SLAudioMessage response)
		throws Exception
	{
		OpaqueDatagram event = connection != null ?
			connection.getEventFactory().createOpaqueEvent(SLAudioMessage.EVENT_ID) :
			OpaqueDatagramFactory.getInstance().createEvent(SLAudioMessage.EVENT_ID);
		event.setData(response);

		return event;
	}
}
