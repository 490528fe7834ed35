package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.omf.java.Utils;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.event.OpaqueEvent;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.utils.SDOUtils;
import com.alvitra.sef.FabricRequestException;
import com.alvitra.sef.moderator.AccessorSessionReference;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.SemanticLexiconProcessor;
import com.alvitra.slex.SemanticLexiconProcessorHolder;
import com.alvitra.slex.UnsupportedRequestException;
import com.alvitra.slex.lang.completion.DSLCompletion;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Base implementation of fabric managed interface for accessors.
 */
abstract public class AbstractAccessorProxy implements AccessorProxy
{
	/** The holder of SLEX processor */
    protected final SemanticLexiconProcessorHolder lexiconProcessorHolder;
	/** The wrapper of moderator session */
	protected AccessorSessionReference accessorSession;
	/** Thread pool for interruption of executing command */
	protected ScheduledExecutorService interruptThreadPool = Executors.newScheduledThreadPool(1);
	/**
	 * Guards the race between the timeout task and request completion so an interrupt is never
	 * sent after the request has finished.
	 */
	protected final Object interruptThreadPoolMutex = new Object();
	/** Current execution id used both as executionId and as an indicator of current execution */ 
	private volatile AtomicLong currentExecutionId = new AtomicLong();
	/** Whether to interrupt running command after timeout */
	private boolean isInterruptUnderlyingRequestOnTimeout = false;

    /**
     * The constructor
     * 
     * @param sem SLEX processor instance associated with this accessor
     */
    protected AbstractAccessorProxy(SemanticLexiconProcessor sem)
    {
        this.lexiconProcessorHolder = new SemanticLexiconProcessorHolder<>(sem);
    }
    
    /**
     * The constructor
     * 
     * @param lexiconProcessorHolder holder of SLEX processor instance associated with this accessor
     */
    protected AbstractAccessorProxy(SemanticLexiconProcessorHolder lexiconProcessorHolder)
    {
        this.lexiconProcessorHolder = lexiconProcessorHolder;
    }

	/** Close the managed instance */ 
	@Override
 	public void close()
	{
 	}

	/**
	 * Processes moderator request.
	 * 
	 * @param request request event 
	 * @throws FabricRequestException
	 */
	@Override
	public ImmutableEventDatagram onRequest(ImmutableEventDatagram request) throws FabricRequestException
	{
		try
		{
			if (request.getEventId().equals("e.sys.sl.TextWrapper"))
			{
				final SLTextWrapper wrapper = (SLTextWrapper)((OpaqueEvent)request).getData();
				// Text and statement requests run through the interrupt wrapper; interrupt,
				// completion and flag requests run directly.
				return executeInterruptableRequest(wrapper.getText(), getMFSession(), 
						wrapper.getOperationTimeout(),
						() -> invokeTextRequest(wrapper.getText(), getMFSession(), wrapper.getOperationTimeout()));
			}
			else if (request.getEventId().equals("e.sys.sl.InterruptRequest"))
			{
				final SLInterruptRequest interruptRequest = (SLInterruptRequest)((OpaqueEvent)request).getData();
				return invokeInterruptRequest(interruptRequest.getCommand(), getMFSession());
			}
			else if (request.getEventId().equals("e.sys.sl.StatementWrapper"))
			{
				final SLStatementWrapper wrapper = (SLStatementWrapper)((OpaqueEvent)request).getData();
				return executeInterruptableRequest(wrapper.getStatement().getName(), getMFSession(), 
						wrapper.getOperationTimeout(),
						() -> invokeSLStatementRequest(wrapper.getStatement(), getMFSession(), wrapper.getOperationTimeout()));
			}
			else if (request.getEventId().equals("e.sys.sl.CompleteRequest"))
			{
				final SLCompleteRequest completeRequest = (SLCompleteRequest)((OpaqueEvent)request).getData();
				return invokeDSLCompletionRequest(completeRequest.getCommand(), getMFSession());
			}
			else if(request.getEventId().equals("e.sys.sl.SetInterruptRequest"))
			{
                final SLSetInterruptRequest slSetInterruptRequest = (SLSetInterruptRequest)((OpaqueEvent)request).getData();
                // This flag is per proxy and affects all later requests, not just the current one.
                this.isInterruptUnderlyingRequestOnTimeout = slSetInterruptRequest.isInterruptUnderlyingRequestOnTimeout();
                return createResponseEvent(new SLResponse());
			}
		}
		catch (Exception e)
		{
			// Expected request errors such as unsupported requests, parse errors and dataspace
			// errors are not logged, but every error is rethrown wrapped.
			if(!(e instanceof UnsupportedRequestException) && !(e instanceof ParsingException) && !(e instanceof DataspaceException))
				logError(e);
			throw new FabricRequestException(e);
		}
			
		// Event ids not matched above fall through to invokeOtherRequest, which by default rejects
		// them.
		return invokeOtherRequest(request);
	}
	
	/**
	 * Executes the request and interrupts it after given timeout.
	 * 
     * @param statement string passed as text wrapper
     * @param session MF session
     * @param timeout request timeout
     * @param runnable request parameters
     * @return event containing {@link SLResponse} the result of request processing
     * @throws Exception
	 */
	protected <T> T executeInterruptableRequest(String statement, MFSession session, 
			long timeout, InvokeInterruptedRequest<T> runnable) throws Exception
	{
		// Each call gets a new id; the timeout task interrupts only if its id is still the latest,
		// so it never interrupts a newer command.
		long currentExecutionIdLocal = currentExecutionId.incrementAndGet();
		AtomicBoolean currentExecutionFinished = new AtomicBoolean(false);
		ScheduledFuture<?> scheduledFuture = null;
		// No interrupt is scheduled for timeouts of zero or less, or when interruption is switched
		// off.
		if (isInterruptUnderlyingRequestOnTimeout && timeout > 0)
		{
			scheduledFuture = interruptThreadPool.schedule(() -> {
				synchronized (interruptThreadPoolMutex)
				{
					if (!currentExecutionFinished.get())
					{
						if (currentExecutionIdLocal == currentExecutionId.get())
						{
							Trace.logInfo(this, "Interrupting command execution, id: {}, command: {}, timeout: {} ms", currentExecutionIdLocal, statement, timeout);
							try
							{
								invokeInterruptRequest(statement, session);
							}
							catch (Exception e)
							{
								Trace.logError(this, "Failed to interrupt command, id: {}", currentExecutionIdLocal);
								Trace.logException(this, e, true);
							}
						}
						else
						{
							Trace.logInfo(this, "Current execution is already finished, don't cancel it, id: {}, command: {}, timeout: {} ms", currentExecutionIdLocal, statement, timeout);
						}
					}
					else
					{
						Trace.logDebug(this, "Current execution is already finished, don't cancel it, id: {}, command: {}, timeout: {} ms", currentExecutionIdLocal, statement, timeout);
					}
				}
			}, timeout + 1000, TimeUnit.MILLISECONDS);
		}
		
		try
		{
			return formatMissingTypesIfNeeded(runnable.run());
		}
		finally
		{
			synchronized (interruptThreadPoolMutex)
			{
				// Marking finished and cancelling under the mutex ensures a task already running
				// sees the flag before it can interrupt.
				currentExecutionFinished.set(true);
				if (scheduledFuture != null)
					scheduledFuture.cancel(true);
			}
		}
	}

	/**
	 * Adds missing types and aliases to exception message
	 */
	private <T> T formatMissingTypesIfNeeded(T response) throws SDOException
	{
		// Use this only for sessions from the Slang tool
		if (getMFSession() != null && getMFSession().isFromSlangTool())
		{
			if (response instanceof OpaqueEvent) 
			{
				if (((OpaqueEvent)response).getData() instanceof SLResponse)
				{
					SLResponse data = (SLResponse)((OpaqueEvent)response).getData();
					Object newData = formatMissingTypesInSLResponseIfNeeded(data);
					// The event is updated only when a new response replaced the original one.
					if (newData != data)
						((OpaqueEvent)response).setData(newData);
				}
			}
		}
		return response;
	
	}

	private SLResponse formatMissingTypesInSLResponseIfNeeded(SLResponse response)
	{
		if (!response.isOK() && response.getException() != null)
		{
			String error = formatMissingTypesInException(response.getException());
			if (error != null)
				return new SLResponse(error, false);
			else
				return response;
		}
		else
			return response;
	}

	private String formatMissingTypesInException(Throwable exception)
	{
		// Check if it is VGraphException or KGraphException on any level of in chain of causes
		Throwable cause = exception;
		while (cause != null)
		{
			// Matched by simple class name, so these exception types are detected without a
			// compile-time dependency.
			if (
					cause.getClass().getSimpleName().equals("KGraphException") ||
					cause.getClass().getSimpleName().equals("VGraphException")
				)
			{
				return Utils.formatExceptionWithUnrepeatedCauses(exception);
			}
			
			// Stops on a self-referencing cause to avoid an endless loop.
			if (cause == cause.getCause())
				break;
			cause = cause.getCause();
		}
		return null;
	}

	/**
	 * Invokes interruption request on running command or script.
	 * 
     * @param command command string or script
     * @param session MF session
     * @return event with {@link SLResponse}
     * @throws Exception
     */
	protected ImmutableEventDatagram invokeInterruptRequest(String command, MFSession session) throws Exception
	{
		doInvokeInterruptRequest(command, session);
		return createResponseEvent(new SLResponse());
	}

	protected void doInvokeInterruptRequest(String command, MFSession session) throws Exception
	{
		// The default proxy cannot interrupt; subclasses override this to support interruption.
		throw new Exception("This command cannot be interrupted.");
	}

	/**
	 * Invokes textual statement request.
	 * 
     * @param statement string passed as text wrapper
     * @param session MF session
     * @param timeout request timeout
     * @return event containing {@link SLResponse} the result of request processing
     * @throws Exception
     */
	protected ImmutableEventDatagram invokeTextRequest(String statement, MFSession session, long timeout) throws Exception
	{
		return createResponseEvent(lexiconProcessorHolder.getSemanticLexiconProcessor().invoke(statement, session, timeout));
	}

	/**
	 * Invokes SL statement request.
	 * 
     * @param statement {@link SLStatement} object
     * @param session MF session
     * @param timeout request timeout
     * @return event containing {@link SLResponse} the result of request processing
     * @throws Exception
     */
	protected ImmutableEventDatagram invokeSLStatementRequest(SLStatement statement, MFSession session, long timeout) throws Exception
	{
		return createResponseEvent(lexiconProcessorHolder.getSemanticLexiconProcessor().invoke(statement, session, timeout));
	}

	/**
	 * Returns suggestions for given DSL string.
	 * 
     * @param dsl DSL string passed as complete request
     * @param session MF session
     * @return event containing {@link SLResponse} the result of request processing
     * @throws Exception
     */
	protected ImmutableEventDatagram invokeDSLCompletionRequest(String dsl, MFSession session) throws Exception
	{
        DSLCompletion dslCompletion = lexiconProcessorHolder.getSemanticLexiconProcessor().completeDsl(dsl, session);
		// A help prefix that yields only an error is answered with an empty completion instead of
		// the error.
		if (dslCompletion != null && dslCompletion.getException() != null && dslCompletion.getCompletion() == null && 
				(dslCompletion.getSuggestions() == null || dslCompletion.getSuggestions().size() == 0) && isHelpCommand(dsl))
		{
			 // Special case for console when dsl is '? ' or 'help '
			dslCompletion = new DSLCompletion();
		}

		SLResponse response = new SLResponse();
		if (dslCompletion != null)
			response.setObject(dslCompletion.sort());
		
		return createResponseEvent(response);
	}

	private boolean isHelpCommand(String command)
	{
		if (command == null)
			return false;
		command = command.trim();
		// Trimming first means a bare "?" or "help" without a following space does not match.
		return command.startsWith("? ") || command.startsWith("help ");
	}

	/**
	 * Processes other unspecified request.
	 * 
     * @param statement unspecified {@link ImmutableEventDatagram} request
     * @return event containing {@link SLResponse} the result of request processing
     * @throws FabricRequestException
     */
	protected ImmutableEventDatagram invokeOtherRequest(ImmutableEventDatagram statement) throws FabricRequestException
	{
		throw new FabricRequestException("Invocation of request [" + statement.getEventId() + "] is not supported.");
	}

	/**
	 * Creates response event.
	 * 
     * @param request
     * @return opaque event
     * @throws Exception
     */
	protected static OpaqueEvent createResponseEvent(SLResponse request) throws Exception
	{
		return SDOUtils.createOpaqueEvent(request.getEventId(), request);
	}

	/**
	 * Returns managed MF session instance.
	 * 
     * @return MF session
     */
	protected abstract MFSession getMFSession();

    /** {@inheritDoc} */
	@Override
	public AccessorSessionReference getAccessorSession()
	{
		return accessorSession;
	}
	
	/**
	 * Sets the wrapper of the session.
	 * 
     * @param session the wrapper of moderator session
     */
	protected void setAccessorSession(AccessorSessionReference session)
	{
		this.accessorSession = session;
	}
	
	@Override
	public String getOwner()
	{
		return getMFSession().getOwnerName();
	}
	
	protected abstract void logError(Throwable e);

	public interface InvokeInterruptedRequest<T>
	{
		T run() throws Exception;
	}
}
