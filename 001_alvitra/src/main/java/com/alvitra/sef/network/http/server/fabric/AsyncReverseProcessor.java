/*
 * Holds one long-poll HTTP reverse request per connection open with a Jetty Continuation and
 * answers it with queued messages as a JSON array. Messages from sendReverseMessage go into a
 * MessagesQueue, and sendMessages drains it when the held request is resumed, times out, or comes
 * back already held. continuationReference names the currently suspended continuation. Of resume
 * and the timeout handler, only the caller that wins compareAndSet on it writes the reply. A
 * per-continuation mutex and completed marker keep complete from running twice. When writing
 * fails, the drained batch is put back at the front of the queue unless the connection is gone or
 * the lease limit is exceeded.
 */
package com.alvitra.sef.network.http.server.fabric;

import com.alvitra.Trace;
import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.continuation.Continuation;
import org.eclipse.jetty.continuation.ContinuationListener;
import org.eclipse.jetty.continuation.ContinuationSupport;

/**
 * Reverse processor that uses {@link Continuation} to handle
 * asynchronous messaging.
 *
 */
public class AsyncReverseProcessor implements ReverseProcessor {
	
	/**
	 * Supplies the opened, closed and removed state, the hold timeout, the lease period and
	 * logging.
	 */
	private HTTPServerFabricConnectionImpl connection;
    /**
     * Event threads add to this queue while whichever thread answers the request drains it; every
     * queue method is synchronized on the queue.
     */
    private MessagesQueue messagesQueue;
	
	/**
	 * The suspended continuation waiting for data, or null when none is held; it is cleared by
	 * compareAndSet before a reply is written, so a second resume or timeout finds nothing to
	 * take.
	 */
	private final AtomicReference<Continuation> continuationReference = new AtomicReference<Continuation>();
	/**
	 * Incremented for each hold and decremented in onComplete; read only for logging.
	 */
	private final AtomicLong continuatiosCount = new AtomicLong( 0 );
	/**
	 * Static, so ids are unique across all processors in the JVM; the first id handed out is 1.
	 */
	private final static AtomicLong continuationId = new AtomicLong( 0 );
	/**
	 * Shared by close and the hold setup, so close cannot run between suspending a continuation
	 * and storing it in continuationReference, where resume would find nothing to wake.
	 */
	private final Object closeMutex = new Object();

    /**
     * Request wrapper of the held reverse request
     */
    public static final String ATTRIBUTE_URL = "com.alvitra.sef.network.http.server.fabric.AsyncReverseMessagesSender.url";

    /**
     * The continuation itself, stored so that a re-dispatched request can find it
     */
    public static final String ATTRIBUTE_CONTINUATION = "com.alvitra.sef.network.http.server.fabric.AsyncReverseMessagesSender.continuation";

    /**
     * Time at which the reverse request was held. A request that already carries it is answered at once.
     */
    public static final String ATTRIBUTE_HOLD_TIME = "com.alvitra.sef.network.http.server.fabric.AsyncReverseMessagesSender.hold.time"; 

	/**
	 * For debugging purposes
	 */
    public static final String ATTRIBUTE_CONTINUATION_ID = "com.alvitra.sef.network.http.server.fabric.AsyncReverseMessagesSender.continuation.id"; 

	/**
	 * Continuation mutex needed later for synchronization. To make sure that we resume the right continuation. 
	 */
    public static final String ATTRIBUTE_CONTINUATION_MUTEX = "com.alvitra.sef.network.http.server.fabric.AsyncReverseMessagesSender.continuation.mutex"; 
    
    /**
     * Marker where we put the flag to indicate that continuation was completed
     */
    public static final String ATTRIBUTE_CONTINUATION_COMPLETED = "com.alvitra.sef.network.http.server.fabric.AsyncReverseMessagesSender.continuation.completed"; 
    
	/**
	 * Each processor serves one connection and starts with an empty queue.
	 */
	public AsyncReverseProcessor(HTTPServerFabricConnectionImpl connection) {
		this.connection = connection;
        this.messagesQueue = new MessagesQueue();
	}

	// new reverse request received to hold
	@Override
	public void holdReverseConnection(FabricHTTPRequest url, HttpServletResponse response) throws FabricConnectionException 
    {
    	// An older held continuation is only logged; storing the new continuation below replaces
    	// the reference to it.
    	Continuation currentContinuation = continuationReference.get();
    	if (currentContinuation != null)
    		log( Trace.Level.ERROR, "WARNING: New reverse request received while prevoius continuation {} not yet finished.", currentContinuation.getAttribute( ATTRIBUTE_CONTINUATION_ID));
    	
    	
        // A re-dispatched request already carries a hold time, so it is answered instead of held
        // again; pending messages or a closed connection also force an immediate answer, which may
        // have an empty body.
        if ((url.getRequest().getAttribute(ATTRIBUTE_HOLD_TIME) == null) &&
            (messagesQueue.count() == 0) &&
        	(connection.isOpened()))
        {
    		Continuation continuation = null;
        	long id;
        	long count;
        	synchronized( closeMutex )
	    	{	id = AsyncReverseProcessor.continuationId.incrementAndGet();
	    		count = continuatiosCount.incrementAndGet();
				continuation = ContinuationSupport.getContinuation( url.getRequest() );
				
	            // Jetty returns the continuation tied to the request, so an id already present
	            // means this request object was held before and now gets a fresh id.
	            if( continuation.getAttribute( ATTRIBUTE_CONTINUATION_ID ) != null )
	            	log(Trace.Level.DEBUG, continuation, "upgraded to id {}", id);

	            // When this timeout expires, Jetty calls onTimeout on the listener, which leads to
	            // timeouted.
	            continuation.setTimeout(getReverseConnectionHoldTimeout());
		        continuation.addContinuationListener(new ContinuationListenerImpl());
		        // These attributes live on the request, so resume, timeouted and a re-dispatch of
		        // the same request read the URL, mutex and completed marker back from it.
		        continuation.setAttribute(ATTRIBUTE_URL, url);
		        continuation.setAttribute(ATTRIBUTE_HOLD_TIME, System.currentTimeMillis());
		        continuation.setAttribute(ATTRIBUTE_CONTINUATION, continuation);
		        continuation.setAttribute(ATTRIBUTE_CONTINUATION_ID, id );
		        // A fresh lock object per hold; resume and complete synchronize on it so each
		        // continuation is answered and completed at most once.
		        continuation.setAttribute(ATTRIBUTE_CONTINUATION_MUTEX,new Object() );
		        // Cleared so a request object that was held before counts as not completed.
		        continuation.setAttribute(ATTRIBUTE_CONTINUATION_COMPLETED,null );
		        
	        	// Checked again inside closeMutex because the connection may have closed after the
	        	// check at the top.
	        	if (!connection.isOpened()) {
	            	log(Trace.Level.DEBUG, continuation, "reverse connection not hold because connection was closed");
	        		return;
	        	}
	        	
            	log(Trace.Level.DEBUG, continuation, "holding reverse connection, continuations count {}, timeout {} ms...", count, getReverseConnectionHoldTimeout());
	            // Suspended before being published, so resume never picks up a continuation that
	            // is not yet suspended.
	            continuation.suspend(response);
	            continuationReference.set(continuation);
	        }
        	// check for new data that came after previous response, but before new continuation was assigned
        	if (messagesQueue.count() > 0) 
        		resume();
        }
        else
        {
        	// On this path the request may never have been held, so the continuation can be null;
        	// sendMessages passes it only to log, which handles null.
        	Continuation continuation = (Continuation)url.getRequest().getAttribute(ATTRIBUTE_CONTINUATION);
            sendMessages( continuation, url, response);
        }
    }
	
	
	
	@Override
	public void close() {
		// Taking closeMutex makes close wait for any hold setup in progress; waking the held
		// request flushes whatever is queued.
		synchronized( closeMutex )
    	{
			resume();
    	}
	}

	// server event callback 
	@Override
	public void sendReverseMessage( String msg, boolean direct ) 
    {	messagesQueue.add( msg );
        // The message is queued before waking, so the resumed reply includes it; if no request is
        // held, it waits for the next reverse request.
        resume();
    }

    // resumes existing continuation and sends all previously enqueued messages
    private void resume() 
    {
		Continuation continuation = continuationReference.get();
		if (continuation != null) 
		{	
			log(Trace.Level.DEBUG, continuation,"resuming reverse connection." );

			// Only one concurrent resume or timeout can swap this continuation for null; the
			// losers do nothing here.
			if (continuationReference.compareAndSet(continuation, null)) 
			{	synchronized( continuation.getAttribute(ATTRIBUTE_CONTINUATION_MUTEX)) 
				{	if( continuation.getAttribute(ATTRIBUTE_CONTINUATION_COMPLETED) == null )
					{	sendMessages( continuation, (FabricHTTPRequest)continuation.getAttribute(ATTRIBUTE_URL), (HttpServletResponse)continuation.getServletResponse());
						// complete synchronizes on the same mutex again, which Java monitors allow
						// on the thread that already holds it.
						complete( continuation );
					}
				}
			}
		}
    }
	
    /**
     * When it wins the compareAndSet it sends whatever is queued and completes the request. If
     * resume already took the continuation, it only calls complete, which the completed marker
     * turns into a no-op.
     */
    private void timeouted( Continuation continuation ) 
    {
		log( Trace.Level.DEBUG, continuation, "reverse connection timeouted.");

		if ((continuation != null) && continuationReference.compareAndSet(continuation, null)) 
		{
            sendMessages(continuation, (FabricHTTPRequest)continuation.getAttribute(ATTRIBUTE_URL), (HttpServletResponse)continuation.getServletResponse());
			complete( continuation );
		}
		else if( continuation != null )
			complete( continuation );
    }
    
    /**
     * The completed marker, checked and set under the per-continuation mutex, makes repeat calls
     * only log. continuation.complete ends the suspended request and leads to onComplete, which
     * lowers the count.
     */
    private void complete( Continuation continuation )
    {
    	synchronized( continuation.getAttribute(ATTRIBUTE_CONTINUATION_MUTEX)) 
    	{	if( continuation.getAttribute(ATTRIBUTE_CONTINUATION_COMPLETED) == null )
			{	log(Trace.Level.DEBUG, continuation,"completing continuation");
				continuation.complete();
				continuation.setAttribute(ATTRIBUTE_CONTINUATION_COMPLETED, new Object() );
			}
			else
				log(Trace.Level.DEBUG, continuation,"already completed");
    	}
    }

    private void sendMessages(Continuation continuation, FabricHTTPRequest url, HttpServletResponse response) 
    {
        // Drains the queue in one step; messages added after this go into the fresh list and wait
        // for the next reply.
        MessagesQueue messagesToSend = messagesQueue.cloneAndClear();
		try 
		{
        	log( Trace.Level.DEBUG, continuation, "sending reply using response stream: @{}, messages count {}, messages size: {}, building response message...",
        			Integer.toHexString( response.hashCode() ), messagesToSend.count(), messagesToSend.getMessagesSize() );
        	
        	long bTimer = System.currentTimeMillis();
            StringBuilder messages = new StringBuilder();
			// With no messages the body is empty, not "[]". Two queued strings {"a":1} and {"b":2}
			// produce [{"a":1},{"b":2}]. Each message is appended as given, without escaping.
			if (messagesToSend.count() > 0) {

				messages.append( "[");
				Iterator<String> iterator = messagesToSend.iterator();
				if (iterator.hasNext()) 
				{
					messages.append( iterator.next() );
					while( iterator.hasNext()) 
					{
						messages.append( "," );
						messages.append( iterator.next() );
					}
				}
				messages.append("]");
			}
        	long bDuration = System.currentTimeMillis()-bTimer;
        	log( Trace.Level.DEBUG, continuation, "sending reply using response stream: @{}, messages count {}, built message size {}, building time {} ms",
        			Integer.toHexString( response.hashCode() ), messagesToSend.count(), messages.length(), bDuration );
				
			response.setContentType("application/json; charset=UTF-8");
			response.getOutputStream().print(messages.toString());
        	log( Trace.Level.DEBUG, continuation, "reply sent.");
		} 
		catch (Exception e) 
		{	log( Trace.Level.ERROR, continuation, "reply failed. Cause: {}", e.getMessage() );

			long holdTime = (Long)url.getRequest().getAttribute(ATTRIBUTE_HOLD_TIME);
			// The failed batch is kept for a retry only while the connection is not removed, is
			// opened and is not closed.
			if( !connection.isRemoved() && connection.isOpened() && (!connection.isClosed()))
			{
				// with a lease period, messages held longer than three hold timeouts are dropped
				if( connection.leasePeriod > 0 && (System.currentTimeMillis() - holdTime) > getReverseConnectionHoldTimeout()  * 3)
				{
					// With a hold timeout of 30000 ms, a positive lease period and a hold set
					// 95000 ms ago, 95000 exceeds 90000, so this batch is dropped.
					log( Trace.Level.ERROR, continuation,
							"reverse response stream was set {} ms ago (limit time {} ms). Accessed {} ms ago (lease period {} ms). Clearing {} of size {} bytes reverse messages.",
							 System.currentTimeMillis() - holdTime, ( getReverseConnectionHoldTimeout() * 3 ), System.currentTimeMillis() - connection.lastAccessTime, connection.leasePeriod, messagesToSend.count(), messagesToSend.getMessagesSize() );
				}
				else
					// returning messages into buffer in order to send it again later.
					messagesQueue.prepend( messagesToSend );
			}
			else
				log( Trace.Level.ERROR, continuation, "connection is opened({}) or removed({}). Clearing {} of size {} bytes reverse messages.", 
						connection.isOpened(), connection.isRemoved(), messagesToSend.count(), messagesToSend.getMessagesSize() );
		}
    }

    private long getReverseConnectionHoldTimeout() {
        return connection.getReverseConnectionHoldTimeout();
    }
    
    private void log( Trace.Level level, String msg, Object... args )
    {
    	connection.log( level, msg, args );
    }
    
    /**
     * Prefixes the continuation id; a null continuation logs as "ContinuationId null".
     */
    private void log( Trace.Level level, Continuation continuation, String msg, Object... args )
    {
    	// level check avoids building the prefixed message when it is not needed
    	if( Trace.isEnabled(connection.getClass(), level))
    	{
        	Object id = continuation != null ? continuation.getAttribute(ATTRIBUTE_CONTINUATION_ID) : null;
        	connection.log(level, "ContinuationId "+id+", "+msg, args);
    	}
    }
    
    /**
     * A new instance is registered on each continuation held in holdReverseConnection.
     */
    class ContinuationListenerImpl implements ContinuationListener 
    {
		/**
		 * Runs once per completed continuation, so the count falls back as held requests finish.
		 */
		@Override
        public void onComplete( Continuation continuation ) 
		{	long count = continuatiosCount.decrementAndGet();
        	log( Trace.Level.DEBUG, continuation, "completed, continuations count: {}", count );
        }

        @Override
        public void onTimeout(Continuation continuation) {
            timeouted( continuation );
        }
    }

    /**
     * Every method locks the queue. messagesSize is the sum of the string lengths, in chars, of
     * the non-null messages added.
     */
    public static class MessagesQueue {
        private List<String> messages = new LinkedList<String>();
        private long messagesSize = 0;

        MessagesQueue()
        {}
        
        public synchronized void add(String message) {
            messages.add(message);
            if (message != null)
                messagesSize += message.length();
        }

        public synchronized void prepend(MessagesQueue messages) {
            // Inserts the batch at the front in its own order, so retried messages go out before
            // newer ones.
            this.messages.addAll(0, messages.messages);
            this.messagesSize += messages.messagesSize;
        }

        /**
         * The lock covers only creating the iterator, not walking it; sendMessages walks a batch
         * from cloneAndClear that only it references.
         */
        public synchronized Iterator<String> iterator() {
            return messages.iterator();
        }

        public synchronized long getMessagesSize() {
            return messagesSize;
        }

        public synchronized int count() {
            return messages.size();
        }

        /**
         * Hands over the current list instead of copying it and starts a new empty one, so
         * draining costs the same for any queue length.
         */
        public synchronized MessagesQueue cloneAndClear() {
            MessagesQueue cloned = new MessagesQueue();
            cloned.messages = messages;
            cloned.messagesSize = messagesSize;
            
            messages = new LinkedList<String>();
            messagesSize = 0;

            return cloned;
        }
    }

}
