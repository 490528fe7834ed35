/*
 * Schedules SQL functions to run after a delay and runs them when they are due. scheduleFunction
 * evaluates the interval and the user key and captures the function's current argument values. It
 * then registers a FutureFunctionCaller under an id from callerIdAllocator and, on a new
 * single-thread executor, schedules execute for that id after the interval. A timer-event consumer
 * created in init can also trigger execute, using the FutureId field of an expired timer event.
 * execute runs the caller against the store, then drops it from the map and frees its id for
 * reuse.
 */
package com.alvitra.ds.future;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.parser.expression.ExpressionFutureFunctionParam;
import com.alvitra.ds.schema.DataspaceSchema;
import com.alvitra.ds.schema.procedure.FunctionSQLInvoked;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.IntervalSecondData;
import com.alvitra.ds.types.OtherTypeWrapper;
import com.alvitra.lib.numalloc.IntNumberAllocator;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.event.MapEvent;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sef.EventAsyncConsumer;
import com.alvitra.sef.FabricEventListener;
import com.alvitra.sef.enums.EventScope;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class FutureFunctionManager implements FabricEventListener{
	/**
	 * Pending callers by id; entries are added on the scheduling thread and removed on executor or
	 * event threads.
	 */
	Map<Integer, FutureFunctionCaller> futures = new ConcurrentHashMap<>();
	DataspaceStore store=null;
	EventAsyncConsumer consumer=null;
	DataspaceSchema sysSchema=null;
	
	IntNumberAllocator callerIdAllocator = new IntNumberAllocator();

	public void init(DataspaceStore store, DataspaceSchema schema) {
		try {
			this.store=store;
			this.sysSchema = schema;
			// Receives only Timer events whose group is DataspaceFutureFunctions and whose state
			// is EXPIRED; a failure here is logged without the exception and is not rethrown.
			consumer = schema.createEventAsyncConsumer("FutureFunctionsTimer", this, "event.Timer", "timerGroup = 'DataspaceFutureFunctions' and timerState = 'EXPIRED'", EventScope.OBSERVABLE, false);
			consumer.start();
		} catch (Exception e) {
			Trace.logError(this, "Unable to init consumer for future functions.");
		}
	}
	public void open(){
		
	}
	public void close(){
		if(consumer!=null){
			consumer.close();
			consumer=null;
		}
	}
	
	public boolean scheduleFunction(Session session, Expression function, Expression interval, Expression userKey){
		
		// The interval may be an IntervalSecondData, any Number or a numeric String. For example,
		// the string "30" gives 30 seconds, while a non-numeric string throws
		// NumberFormatException before the try block below.
		Object i_value = interval.getValue(session);
		long longIntervalValue;
		if(i_value instanceof IntervalSecondData){
			longIntervalValue = ((IntervalSecondData)i_value).getSeconds();
		}else if(i_value instanceof Number){
			longIntervalValue = ((Number)i_value).longValue();
		}else if(i_value instanceof String){
			longIntervalValue = Integer.valueOf((String)i_value);
		}else{
			throw new DataspaceException("Invalid interval value type for future function scheduling, should be interval or number of seconds.");
		}
		
		Object userKeyValue = userKey!=null? userKey.getValue(session) : null;
		
		try {
			Integer callerId = callerIdAllocator.getNumber();
			
			ArrayList<Object> funcParams=new ArrayList<>();
			// Evaluates the arguments now and may rewrite function.nodes in place, so the stored
			// caller later sees parameter placeholders instead of the original expressions.
			checkExpression(session, function.nodes, funcParams);
			
			FutureFunctionCaller.FutureFunctionInfo info = new FutureFunctionCaller.FutureFunctionInfo(
					function.getSQL(), 
					interval.getSQL(), 
					(int)longIntervalValue, 
					System.currentTimeMillis(), 
					(userKeyValue!=null ? userKeyValue.toString() : null)
			);
			// The cast requires the function expression to be a FunctionSQLInvoked; any other
			// expression fails here and is rethrown wrapped in a DataspaceException.
			FutureFunctionCaller caller=new FutureFunctionCaller(callerId,(FunctionSQLInvoked)function,funcParams,session.getCurrentDataspaceName(), info);
			futures.put(callerId, caller);
			
			// The task runs execute(callerId) once, after longIntervalValue seconds.
			Executors.newSingleThreadScheduledExecutor().schedule(() -> execute(callerId), longIntervalValue, TimeUnit.SECONDS);
			
			return true;
			
		} catch (Exception e) {
			Trace.logError(this, "Unable to schedule function for future execution. "+e.getMessage());
			throw new DataspaceException("Unable to schedule function for future execution.", e);
		}
	}
	
	/**
	 * Adds one unwrapped value per argument to futureParams, in order. An existing
	 * ExpressionFutureFunctionParam with nodes adds the value of its first node. A
	 * future-sensitive expression is replaced by a new ExpressionFutureFunctionParam whose index
	 * is the next list position; for example, the third value captured gets index 2. Any other
	 * expression is evaluated as it stands.
	 */
	private void checkExpression(Session session, Expression[] exprs, ArrayList<Object> futureParams) {
		for (int i = 0; i < exprs.length; i++) {
			if(exprs[i] instanceof ExpressionFutureFunctionParam && exprs[i].nodes!=null && exprs[i].nodes.length>0){
				futureParams.add(OtherTypeWrapper.unwrap(exprs[i].nodes[0].getValue(session)));
			}else if(exprs[i] != null && exprs[i].isFutureFunctionSensitive()) { //future sensitive expression: replace it with a parameter holding its current value
				Expression temp = exprs[i];
				exprs[i] = new ExpressionFutureFunctionParam(temp, futureParams.size());
				futureParams.add(OtherTypeWrapper.unwrap(temp.getValue(session)));
			}else{
				futureParams.add(OtherTypeWrapper.unwrap(exprs[i].getValue(session)));
			}
		}
		
	}
	@Override
	public void onEvent(ImmutableEventDatagram eventArg) throws FabricEventException {
		try {
			
			MapEvent event = (MapEvent)eventArg;
			// The timer event carries the caller id in its FutureId field; any failure, including
			// an unknown id, is logged and not rethrown.
			int futureId = event.getInt("FutureId");
			
			execute(futureId);
		} catch (Exception e) {
			Trace.logError(this, "Future function execution failed. "+e.getMessage());
		}
	}
	
	/**
	 * Removal and id release come after the run, so the id cannot be handed out again while its
	 * caller is still registered; an id with no entry leaves function null and throws.
	 */
	private void execute(int futureId) {
		FutureFunctionCaller function = futures.get(futureId);
		function.execute(store);
		
		futures.remove(futureId);
		callerIdAllocator.releaseNumber(futureId);
	}
	/**
	 * Returns the live map, not a copy.
	 */
	public Map<Integer, FutureFunctionCaller> getFutures() {
		return futures;
	}
	
	
}
