/*
 * Holds a request listener and answers requests by running its onRequest inside a TaskExecutor
 * task bounded by a timeout. The shared consumerState is marked busy with the request during the
 * call and free once it returns. A RequestException from the listener keeps its type, while
 * timeout, interruption and any other failure become EventDispatcherException.
 */
package com.alvitra.lib.dispatcher;

import com.alvitra.lib.concurrent.ExecutedTask;
import com.alvitra.lib.concurrent.TaskExecutor;
import com.alvitra.sdo.AbstractNamedObject;
import com.alvitra.sdo.ImmutableEventDatagram;

import java.util.concurrent.TimeoutException;

/**
 * Basic <tt>EventRequestConsumer</tt> interface implementation. 
 *
 */
public class EventRequestConsumerImpl extends AbstractNamedObject implements EventRequestConsumer {
	
//================================================================================
//	Fields
//================================================================================
	
	/** Assigned listener */
	protected transient RequestListener listener;
	/** Consumer state */
	protected transient ConsumerState consumerState = new ConsumerState();

//================================================================================
//	Constructors
//================================================================================
	
    /**
     * Creates new consumer.
     * 
     * @param name		- consumer name (if <tt>null</tt> auto generated name will be used)
     * @param listener	- request listener
     */
    public EventRequestConsumerImpl(final String name, final RequestListener listener) {
    	super(name);
		this.listener = listener;
	}
    
    /**
     * Sets new name.
     * 
     * @param name - new name
     */
    protected void setName(final String name) {
        // Writes the inherited name field directly.
        this.name = name;
    }

//================================================================================
//	EventRequestConsumer implementation
//================================================================================

	@Override
	public RequestListener getRequestListener() {
		return ( listener );
	}
    
	@Override
	public void setRequestListener(RequestListener requestListener) {
		this.listener = requestListener;
	}

	@Override
	public ConsumerState getCurrentState() {
		return consumerState;
	}
	
	/**
	 * Processes received request.
	 * 
	 * @param request - request to be processed
	 * @param timeout - time to wait for a reply
	 * 
	 * @throws EventDispatcherException
	 * @throws RequestException
	 */
	public ImmutableEventDatagram processRequest(final ImmutableEventDatagram request, long timeout) throws EventDispatcherException, RequestException {
		try {
			// Local class so the task can read this call's request as well as the listener and
			// consumerState; a fresh task and executor are made for each request.
			class RequestExecutedTask implements ExecutedTask<ImmutableEventDatagram, ImmutableEventDatagram> {
				@Override
				public ImmutableEventDatagram execute(ImmutableEventDatagram source) throws RequestException {
					consumerState.busy(source);
					ImmutableEventDatagram result = listener.onRequest(source);
					consumerState.free();
					return ( result );
				}
				@Override
				public String getType() {
					return ( "EXCH" );
				}
				@Override
				public String getName() {
					return ( "Request.Handler:Executor" );
				}
				@Override
				public String getDescription() {
					// The description includes the request's event id.
					return ( "Executes request [" + request.getEventId() + "]." );
				}
			}
			return ( new TaskExecutor<ImmutableEventDatagram, ImmutableEventDatagram>().execute(new RequestExecutedTask(), request, timeout) );
		} catch (RequestException e) {
			// Rethrown as is so the listener's own failure is not wrapped by the catch-all below.
			throw e;
		} catch (TimeoutException e) {
			// Timeout and interruption keep the original exception as the cause.
			throw new EventDispatcherException("Reply timeout expired.", e);
		} catch (InterruptedException e) {
			throw new EventDispatcherException("Waiting of reply interrupted.", e);
		} catch (Throwable e) {
			// Any other Throwable is reduced to its message, or to its class name when the message
			// is null, so a bare NullPointerException yields "java.lang.NullPointerException"; the
			// original is not attached as cause.
			throw new EventDispatcherException(e.getMessage() != null? e.getMessage() : e.getClass().getName());
		}
	}
}
