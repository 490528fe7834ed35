/*
 * Base for scheduler implementations that binds a system-scoped "event.Scheduler" producer in init
 * and unbinds it in destroy, and gives subclasses helpers that route work through the runtime
 * context's exchange, the system connection and the security manager. init must run before any
 * helper that touches the connection (getComponent, consumer and receiver creation, raiseEvent,
 * raiseRequest, raiseAcknowledgement), because the field stays null until then. Remote calls,
 * broadcasts and time-window changes go through the exchange and surface failures as
 * SchedulerException. Subclasses supply state, recovery, scheduler lookup and the time-window work
 * behind the abstract do* and synchronize methods.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.lib.utils.TimeWindow;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.enums.ReplyMatchStrategy;
import com.alvitra.sdo.enums.RequestDistributionStrategy;
import com.alvitra.sdo.event.AcknowledgementEvent;
import com.alvitra.sdo.operation.Operation;
import com.alvitra.sef.EventConsumer;
import com.alvitra.sef.EventReceiver;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.FabricEventListener;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.EventFlowEntity;
import com.alvitra.sef.scheduler.EventTaskTrigger;
import com.alvitra.sef.scheduler.Scheduler;
import com.alvitra.sef.scheduler.SchedulerAdvisory;
import com.alvitra.sef.scheduler.SchedulerEvent;
import com.alvitra.sef.scheduler.SchedulerException;
import com.alvitra.sef.scheduler.SchedulerState;
import com.alvitra.sef.scheduler.TaskList;
import com.alvitra.sef.security.ComponentOwner;
import com.alvitra.sef.security.SecurityManagerException;
import com.alvitra.sef.security.User;

import java.util.List;
import java.util.Map;

/**
 * This class provides common services for the Scheduler service implementations.
 */
public abstract class AbstractSchedulerImpl extends AbstractRuntimeFactory
{
	//==========================================================================
	// DECLARATIONS
	//==========================================================================

	/** The system connection of the runtime context. */
	private transient AbstractFabricConnection  connection;
	
	//==========================================================================
	// INTERNAL METHODS
	//==========================================================================

	protected AbstractSchedulerImpl()
	{
		super();
	}

	protected abstract SchedulerState  getState();

	protected void  init() throws Exception
	{
		// Get the system-scoped connection and bind an event producer.
		connection = ((AbstractRuntimeContext)getContext()).getSystemConnection();
		// The topic and EventFlowEntity.SCHEDULER used here must match the pair that destroy
		// unbinds.
		connection.bindProducerForSystem("event.Scheduler", EventFlowEntity.SCHEDULER);
	}

	protected abstract void  open() throws Exception;

	protected void  destroy()
	{
		// Any failure is only logged, so destroy never throws; if init never ran, the null
		// connection's NullPointerException is caught and logged the same way.
		try { connection.unbindProducerForSystem("event.Scheduler", EventFlowEntity.SCHEDULER); }
		catch (Exception exc) { Trace.logException(this, exc, true); }
	}

	protected void  update()
	{
		// Persistence is left entirely to the runtime context.
		getContext().saveScheduler();
	}

	protected abstract void  recover() throws Exception;

	protected abstract Scheduler  getScheduler(String name);

	/**
	 * Invokes a scheduler operation on the indicated node. A SchedulerException returned by the
	 * operation is rethrown. If the invocation itself fails then a SchedulerException is thrown.
	 */
	protected Object  invokeRequest(String nodeName, String method, Object... args) throws SchedulerException
	{
		// Delegates to the typed overload with no parameter types; args is handed on as the same
		// array, not wrapped again.
		return (invokeRequest(nodeName, method, null, args));
	}

	/**
	 * Invokes a scheduler operation on the indicated node. A SchedulerException returned by the
	 * operation is rethrown. If the invocation itself fails then a SchedulerException is thrown.
	 */
	protected Object  invokeRequest(String nodeName, String method, Class[] types, Object... args) throws SchedulerException
	{
		Object result;
		try
		{
			AbstractExchange.OperationData operationData
			  = new AbstractExchange.OperationData(method, types, args);
			// The result may be of any type, including a SchedulerException object returned by the
			// remote operation rather than thrown.
			result =
			  getContext().exchange.raiseInternalRequest(nodeName, 140,
			                                             operationData);
		}
		catch (Exception exc)
		{
			// Exchange error 6018 is rethrown under the same code with only its message, dropping
			// the cause. Every other failure becomes 6011 with the original exception as cause,
			// including a SchedulerException thrown by the call itself.
			if (exc instanceof ExchangeException  &&  ((ExchangeException)exc).getErrorCode() == 6018)
			  throw new SchedulerException(6018, exc.getMessage());
			else
			  throw new SchedulerException(6011,
			                               "Invocation of operation '" + method + "' on node '" + nodeName + "' failed.",
			                               exc);
		}
		// There are various possible valid return types of this operation. Therefore the result
		// is returned unchecked here and must be cast by the calling code.
		if (result instanceof SchedulerException)
		  throw (SchedulerException) result;
		else return (result);
	}

	/**
	 * Broadcasts a request to all Scheduler instances and returns the collected results.
	 */
	protected <T> List<T>  broadcastRequest(String method, Object... args) throws SchedulerException
	{
		// Same delegation pattern as invokeRequest: no explicit parameter types.
		return (broadcastRequest(method, null, args));
	}
	
	/**
	 * Broadcasts a request to all Scheduler instances and returns the collected results.
	 */
	protected <T> List<T>  broadcastRequest(String method, Class[] types, Object... args) throws SchedulerException
	{
		AbstractExchange.OperationData operationData = new AbstractExchange.OperationData(method, types, args);
		// The element type T is unchecked; each caller fixes it by the type it assigns the list
		// to.
		return (getContext().exchange.broadcastSchedulerRequest(operationData));
	}

	protected abstract Map<String,TimeWindow>  getTimeWindowsMap();

	protected abstract void  synchronizeTimeWindowsInSysplex(Map<String, TimeWindow> timeWindows,
	                                                         boolean forceUpdate)
	                         throws SchedulerException;

	protected abstract void  synchronizeTimeWindowsInNode(Map<String, TimeWindow> timeWindows) throws SchedulerException;

	protected void  addTimeWindow(TimeWindow window) throws SchedulerException
	{
		// Passes this scheduler to the exchange; a SchedulerException propagates unchanged, and
		// anything else is wrapped as 6011 "Unexpected exception." with its cause.
		try { getContext().exchange.addTimeWindow(this, window); }
		catch (Exception exc)
		{ if (exc instanceof SchedulerException) throw (SchedulerException)exc; else throw new SchedulerException(6011, "Unexpected exception.", exc); }
	}

	protected abstract void  doAddTimeWindow(TimeWindow window) throws SchedulerException;

	protected void  removeTimeWindow(String name) throws SchedulerException
	{
		// Same error handling as addTimeWindow, identifying the window only by name.
		try { getContext().exchange.removeTimeWindow(this, name); }
		catch (Exception exc)
		{ if (exc instanceof SchedulerException) throw (SchedulerException)exc; else throw new SchedulerException(6011, "Unexpected exception.", exc); }
	}

	protected abstract boolean  doRemoveTimeWindow(String name) throws SchedulerException;

	protected void  setTimeWindow(TimeWindow window) throws SchedulerException
	{
		// Same error handling as addTimeWindow; the whole window object is passed.
		try { getContext().exchange.changeTimeWindow(this, window); }
		catch (Exception exc)
		{ if (exc instanceof SchedulerException) throw (SchedulerException)exc; else throw new SchedulerException(6011, "Unexpected exception.", exc); }
	}

	protected abstract boolean  doSetTimeWindow(TimeWindow window) throws SchedulerException;

	protected AbstractFabricConnection  getConnection()
	{
		return (connection);
	}

	/**
	 * Returns the fabric component of the system connection.
	 */
	protected FabricComponent  getComponent()
	{
		// Reads the component straight off the connection, so it also needs init to have run
		// first.
		return (connection.component);
	}

	protected EventConsumer  createEventConsumer(String name, FabricEventListener listener,
	                                             String id,   String filter,    EventScope scope)
	                         throws Exception
	{
		// Synchronous counterpart of createEventAsyncConsumer; both pass the same arguments plus a
		// trailing false.
		return (connection.createSystemEventConsumer(name, listener, id, filter, scope, false));
	}

	protected EventConsumer  createEventAsyncConsumer(String name, FabricEventListener listener,
	                                                  String id,   String filter,    EventScope scope)
	                         throws Exception
	{
		return (connection.createSystemEventAsyncConsumer(name, listener, id, filter, scope, false));
	}

	/**
	 * Marks the sink event flow of the consumer as belonging to the given event task
	 * trigger and records the trigger's job, list, task, node and user as entity parameters.
	 */
	protected void  completeSinkEventFlow(EventConsumer connector, EventTaskTrigger trigger)
	{
		// The consumer may have no event flow.
		SinkEventFlowImpl eventFlow = ((AbstractFabricConsumer)connector).eventFlow;
		if (eventFlow != null)
		{
			eventFlow.setEntity(EventFlowEntity.SCHEDULER_EVENT_TASK_TRIGGER);
			eventFlow.setEntityName(trigger.getName());
			// convertNull stores "*" for absent names, so all five parameters are always present;
			// a trigger with no list name records list = "*".
			eventFlow.addEntityParameter("job",  convertNull(trigger.getJobName()));
			eventFlow.addEntityParameter("list", convertNull(trigger.getListName()));
			eventFlow.addEntityParameter("task", convertNull(trigger.getTaskName()));
			eventFlow.addEntityParameter("node", convertNull(trigger.getNodeName()));
			eventFlow.addEntityParameter("user", convertNull(trigger.getUserName()));
		}
	}

	protected void  raiseEvent(EventDatagram event, EventScope scope) throws Exception
	{
		connection.component.raiseSystemEvent(event, scope);
	}

	protected AcknowledgementEvent  raiseRequest(SchedulerEvent event, EventScope scope, long timeout) throws Exception
	{
		// The request uses the AUCTION distribution strategy and REPLY_TO matching, and the
		// caller's timeout is passed through unchanged.
		return (connection.component.
		          raiseSystemRequest(event, scope, RequestDistributionStrategy.AUCTION,
		                             ReplyMatchStrategy.REPLY_TO, timeout));
	}

	protected void  raiseAcknowledgement(AcknowledgementEvent acknowledgement, EventScope scope) throws Exception
	{
		connection.raiseAcknowledgement(acknowledgement, scope, -1L);
	}

	protected void  raiseAdvisory(SchedulerAdvisory advisory, EventScope scope)
	{
		// Catches even Throwable and logs both the exception and an error line, so a failed
		// advisory never reaches the caller.
		try { getContext().exchange.raiseSystemAdvisory(advisory, scope, true); }
		catch (Throwable exc)
		{ Trace.logException(this, exc, true); Trace.logError(this, "Raising Scheduler Advisory failed."); }
	}

	protected void  raiseException(SchedulerException exception, EventScope scope)
	{
		// Same swallow-and-log handling as raiseAdvisory, so reporting an exception cannot itself
		// throw.
		try { getContext().exchange.raiseSystemException(exception, scope); }
		catch (Throwable exc)
		{ Trace.logException(this, exc, true); Trace.logError(this, "Raising Scheduler Exception failed."); }
	}

	protected EventReceiver  createCompletionEventReceiver(TaskList taskList) throws SchedulerException
	{
		try
		{
			// Receives the completion events of this task list that are addressed either
			// to this node or to all nodes (empty node name).
			String nodeName = getContext().getName();
			String listName = taskList.getName();
			// Any failure while creating the receiver is wrapped as 6151 with its cause.
			return (connection.
			          createSystemEventReceiver("sys$Receiver_" + listName,
			                                    "event.Scheduler.Completion",
			                                    String.format("(%s = '' OR %s = '%s')",
			                                                  "nodeName",
			                                                  "nodeName", nodeName)
			                                    + String.format(" AND %s = '%s'",
			                                                    "listName", listName),
			                                    taskList.getEventScope(), false));
		}
		catch (Exception exc)
		{ throw new SchedulerException(6151, exc); }
	}

	protected User  getUser(String userName) throws SchedulerException
	{
		// The security error code and message carry over into the SchedulerException, but the
		// original exception is not kept as cause.
		try { return (getContext().securityManagerImpl.doGetUser(userName)); }
		catch (SecurityManagerException exc)
		{ throw new SchedulerException(exc.getErrorCode(), exc.getErrorMessage()); }
	}

	protected ComponentOwner  getOwner(String ownerName) throws SchedulerException
	{
		// Same translation as getUser.
		try { return (getContext().securityManagerImpl.getComponentOwner(ownerName, false)); }
		catch (SecurityManagerException exc)
		{ throw new SchedulerException(exc.getErrorCode(), exc.getErrorMessage()); }
	}

	protected boolean  existsUser(String userName)
	{
		return (getContext().securityManagerImpl.existsUser(userName));
	}

	protected Operation<?>  getDSLOperation(String statement) throws SchedulerException
	{
		return (getContext().getLexiconProcessor().getOperation(statement));
	}

	protected void  checkSemanticType(String key, Object value) throws SchedulerException
	{
		// Checks the exact runtime class of value; a null value throws NullPointerException
		// instead of SchedulerException.
		if (!getContext().getSemanticTypeCache().existsSemanticClass(value.getClass()))
		  throw new SchedulerException(6152, "Invalid value for key '" + key + "' (semantic type not found).");
	}

	protected static void  throwInsufficientRights(String operation) throws SchedulerException
	{
		// Always throws, with code 6092 and the operation name as message; it never returns
		// normally.
		throw new SchedulerException(6092, operation);
	}
	
	// Helper
	
	private static String  convertNull(String s)
	{
		// Maps null to the "*" placeholder and leaves every other string, including "", unchanged.
		return (s == null ? "*" : s);
	}
}
