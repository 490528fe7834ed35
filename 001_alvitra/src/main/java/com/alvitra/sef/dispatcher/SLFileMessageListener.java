package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.cli.http.HTTPFabricConnection;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.OpaqueDatagram;
import com.alvitra.sdo.event.OpaqueDatagramFactory;
import com.alvitra.sdo.operation.SLFileMessage;
import com.alvitra.sef.FabricRequestException;
import com.alvitra.sef.FabricRequestListener;

import java.io.FileNotFoundException;

/**
 * Request listener of the SL file request consumer: it passes each SLFileMessage to the file
 * processor of this side and returns the processor's response as an opaque event.
 */
public class SLFileMessageListener implements FabricRequestListener
{
	private SLFileMessageProcessor slFileMessageProcessor;
	/**
	 * Set on HTTP clients, whose events come from the connection's event factory.
	 */
	private HTTPFabricConnection connection;

	public SLFileMessageListener(SLFileMessageProcessor slFileMessageProcessor)
	{
		this(slFileMessageProcessor, null);
	}

	public SLFileMessageListener(SLFileMessageProcessor slFileMessageProcessor, HTTPFabricConnection connection)
	{
		this.slFileMessageProcessor = slFileMessageProcessor;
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
			SLFileMessage response = this.slFileMessageProcessor.process((SLFileMessage) ((OpaqueDatagram) request).getData());

			return createSLFileMessageResponseEvent(this.connection, response);
		} catch (Exception exception) {
			// A missing file is an expected answer and is not logged.
			if (!(exception instanceof FileNotFoundException)) {
				Trace.logException(this, exception, true);
			}
			throw new FabricRequestException(exception);
		}
	}

	/**
	 * Wraps the response in an "e.sys.sl.FileMessage" event; without a connection the event comes
	 * from the opaque datagram factory of this context.
	 */
	public static OpaqueDatagram createSLFileMessageResponseEvent(HTTPFabricConnection connection, SLFileMessage response)
		throws Exception
	{
		OpaqueDatagram event = connection != null ?
			connection.getEventFactory().createOpaqueEvent(SLFileMessage.EVENT_ID) :
			OpaqueDatagramFactory.getInstance().createEvent(SLFileMessage.EVENT_ID);
		event.setData(response);

		return event;
	}
}
