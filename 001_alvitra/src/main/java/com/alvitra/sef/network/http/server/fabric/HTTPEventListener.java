/*
 * Forwards fabric events and requests to an HTTP client. Each one is wrapped with the consumer
 * name and a unique id, serialized to JSON and queued on the connection's reverse processor.
 * Non-direct consumers get fire-and-forget delivery. For direct consumers, a completion waiter
 * keyed by the id is registered first, and the call blocks until the client's confirmation
 * completes it or the timeout passes; the reply then becomes an ack or an exception.
 * setFabricConnection must run before any event, since it supplies the serializer.
 */
package com.alvitra.sef.network.http.server.fabric;

import com.alvitra.Trace;
import com.alvitra.cli.http.HTTPClientException;
import com.alvitra.omf.json.jackson.JSONSerializer;
import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sef.FabricEventListener;
import com.alvitra.sef.FabricRequestException;
import com.alvitra.sef.FabricRequestListener;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;

public class HTTPEventListener implements FabricEventListener, FabricRequestListener 
{
	private transient HTTPServerFabricConnection fabricConnection;
	private String consumerName;
	private boolean isDirectConsumer = false;
	private transient JSONSerializer jsonFabricSerializer;

	public HTTPEventListener( String consumer, boolean isDirectConsumer)
	{
		this.consumerName = consumer;
		this.isDirectConsumer = isDirectConsumer;
	}

	public void setFabricConnection( HTTPServerFabricConnection connection )
	{
		this.fabricConnection = connection;
		// The serializer is picked from the connection's HTTP request and stays null until this is
		// called.
		this.jsonFabricSerializer = HTTPUtils.getJsonSerializerForFabric(fabricConnection.getHttpRequest());
	}

	@Override
	public ImmutableEventDatagram onRequest( ImmutableEventDatagram request ) throws FabricRequestException 
	{
		ImmutableEventDatagram ack = null;
		try 
		{	if( Trace.isDebugEnabled(getClass() ))
				Trace.logDebug(this, "Http client request: " + request.getEventId() );

			// Each new wrapper draws the next unique id, which is what ties the client's later
			// confirmation to its waiter.
			HTTPEventTransmitter wrapper = new HTTPEventTransmitter( consumerName, request );
			if( isDirectConsumer )
				ack = onDirectRequest(wrapper);
			else
				onAsyncEvent(wrapper);
		} 
		catch (FabricEventException error) 
		{	Trace.logError(this, "Http listener error: " + error );
			// A FabricEventException is only wrapped; any other exception is also raised on the
			// connection before being wrapped.
			throw new FabricRequestException(error);
		}
		catch (Exception error) {
			Trace.logError(this, "Http listener error on sending reply: " + error );
			raiseHTTPClientException(error);
			throw new FabricRequestException(error);
		}
		// Stays null for non-direct consumers, which get no acknowledgement.
		return ack;
	}

	@Override
	public void onEvent(ImmutableEventDatagram event) throws FabricEventException 
	{
		try 
		{	HTTPEventTransmitter wrapper = new HTTPEventTransmitter( consumerName, event );
			if( isDirectConsumer )
				onDirectEvent(wrapper);
			else
				onAsyncEvent(wrapper);
		} 
		catch (FabricEventException error) 
		{	if (!Trace.isBroadcastEnabled(getClass().getName()))
				Trace.logError(this, "Http listener error: " + error);
			// Rethrown unchanged, whereas onRequest wraps it in FabricRequestException.
			throw error;
		}
		catch (Exception error) 
		{	if (!Trace.isBroadcastEnabled(getClass().getName()))
				Trace.logError(this, "Http listener error on sending reply: " + error);
			raiseHTTPClientException(error);
			throw new FabricEventException(error);
		}
	}


	
	protected Object onDirectEvent(HTTPEventTransmitter wrapper) throws InterruptedException, IAbstractExceptionEvent
	{
		try 
		{
			// only for direct event, because only for direct event client sends confirmation
			HTTPEventCompletionWaiter waiter = fabricConnection.createEventCompletionWaiter( wrapper.getEventUniqueId() );

			// The waiter is registered before sending, so a confirmation that arrives very quickly
			// still finds it.
			sendJson(wrapper, true );
			
			if( Trace.isDebugEnabled(getClass() ))
				Trace.logDebug(this, "Waiting for confirmation on event: " + ((ImmutableEventDatagram)wrapper.getEvent()).getEventId() + ", to consumer: " + consumerName );
						
			try {
				// An interruption is swallowed; the completed check below decides the outcome
				// either way.
				waiter.waitForCompletion( fabricConnection.getFileTransfersDirectConsumersTimeout() );
			} catch (InterruptedException ex) {}

			if( !waiter.completed() )
				throw new FabricEventException( 1018, "Event confirmation was not received from client during " + fabricConnection.getFileTransfersDirectConsumersTimeout() + " ms, event: " + ((ImmutableEventDatagram)wrapper.getEvent()).getEventId() + ", to consumer: " + consumerName );
			
			if( Trace.isDebugEnabled(getClass() ))
				Trace.logDebug(this, "Confirmation was received, event: " + ((ImmutableEventDatagram)wrapper.getEvent()).getEventId() + ", to consumer: " + consumerName + ", reply: " + waiter.getReply() );

			Object reply = waiter.getReply();
			// A reply that is an exception is thrown as a FabricEventException; any other reply,
			// including null, is returned.
			if( reply instanceof FabricEventException)
				throw (FabricEventException)reply;
			else if( reply instanceof Exception)
				throw new FabricEventException((Exception)reply);
			return reply;

		} finally {
			// Runs on every path, so waiters never outlive their event.
			fabricConnection.removeEventCompletionWaiter( wrapper.getEventUniqueId() );
		}
	}

	
	protected ImmutableEventDatagram onDirectRequest(HTTPEventTransmitter wrapper) throws Exception
	{
		ImmutableEventDatagram ack = null; 

		// send notification to client
		Object reply = onDirectEvent(wrapper);
		// Exception replies were already thrown by onDirectEvent. Here null means no ack, a
		// datagram becomes the ack, and any other type is rejected.
		if( reply != null )
		{	if( reply instanceof ImmutableEventDatagram )
				ack = (ImmutableEventDatagram)reply;
			else if( reply instanceof Exception )
				throw (Exception)reply;
			else
				throw new FabricEventException( 1018, "Unknown answer class, expected ImmutableEventDatagram, received: " + reply.getClass().toString() );
		}
		return ack;
	}

	
	protected void onAsyncEvent( HTTPEventTransmitter wrapper ) throws IAbstractExceptionEvent
	{
		sendJson( wrapper, false );
	}	

	public void raiseHTTPClientException( Exception exception )
	{
		try 
		{
			HTTPClientException httpClientException;
			if (exception instanceof HTTPClientException) 
				httpClientException = (HTTPClientException)exception;
			else 
				httpClientException = new HTTPClientException(1018, exception);

			// Any failure while raising is only logged, so the caller still throws the original
			// error.
			HTTPFabricEventSourceFactory.coalesce(httpClientException, fabricConnection.getFabricAddress() );
			fabricConnection.raiseException(httpClientException, EventScope.INHERITED);
		} 
		catch (Exception fail) 
		{	Trace.logError(this, "Raising http client exception failed: " + fail);
		}
	}

	protected void sendJson( Object object, boolean direct ) throws IAbstractExceptionEvent
	{
		String reply = jsonFabricSerializer.serialize(object);

		// A null serialization sends nothing to the client.
		if( reply != null)
			fabricConnection.getReverseProcessor().sendReverseMessage(reply, direct);
	}
}
