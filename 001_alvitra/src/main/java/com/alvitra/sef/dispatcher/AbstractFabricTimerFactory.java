package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.lib.timer.AbstractFabricTimerTask;
import com.alvitra.lib.timer.FabricTimer;
import com.alvitra.lib.timer.FabricTimerException;
import com.alvitra.lib.timer.FabricTimerManager;
import com.alvitra.lib.timer.FabricTimerState;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.MapEvent;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.moderator.EventFlowEntity;

import java.util.Map;

/**
 * Abstract Fabric timer factory.
 * 
 */
public abstract class AbstractFabricTimerFactory
	extends AbstractFabricContextFactory 
{
	/**
	 * Creates and schedules the timer task.
	 * 
	 * @param group Timer group
	 * @param name Timer name
	 * @param interval Timer interval (in milliseconds)
	 * @param repeatCount Timer repeat count
	 * @param connection Fabric connection
	 */
	protected static FabricTimer createTimer(String group, String name, long interval, int repeatCount, FabricConnection connection)
		throws FabricTimerException, FabricEventDispatcherException
	{
		// The connection must be an AbstractFabricConnection, otherwise the cast throws
		// ClassCastException.
		return doCreateTimer(group, name, interval, repeatCount, ((AbstractFabricConnection)connection).component);
	}

	/**
	 * Creates and schedules timer task
	 * 
	 * @param group Timer group
	 * @param name Timer name
	 * @param interval Timer interval (in milliseconds)
	 * @param repeatCount Timer repeat count
	 * @param component Fabric component
	 */
	protected static FabricTimer createTimer(String group, String name, long interval, int repeatCount, FabricComponent component) 
		throws FabricTimerException, FabricEventDispatcherException
	{
		return doCreateTimer(group, name, interval, repeatCount, (AbstractFabricComponent)component);
	}

    /**
     * Creates and schedules timer task
     * 
     * @param group Timer group
     * @param name Timer name
     * @param interval Timer interval (in milliseconds)
     * @param repeatCount Timer repeat count
     * @param component Fabric component
     */
    private static FabricTimer doCreateTimer(String group, String name, long interval, int repeatCount, AbstractFabricComponent component) 
        throws FabricTimerException, FabricEventDispatcherException
    {
        // A new Task is built per timer, and its constructor binds the producer and event flow
        // before the timer is scheduled.
        return FabricTimerManager.getInstance().createTimer(group, name, new Task(component), interval, repeatCount);
    }
	
	/**
	 * Event timer task.
	 * 
	 */
	private static class Task extends AbstractFabricTimerTask {
		
		/**
		 * Component responsible for timer.
		 */
		private AbstractFabricComponent component;
		
		/**
		 * Constructor.
		 */
		private Task (AbstractFabricComponent component) throws FabricEventDispatcherException {
			this.component = component;
			// The producer binding and source event flow opened here are released only in onStop,
			// so each started timer must eventually be stopped.
			component.bindProducerForSystem("event.Timer");
			component.addSourceEventFlow(
					"event.Timer", EventFlowEntity.RUNTIME_TIMER, null, component.getEventScope(), true);
		}
		
		/* (non-Javadoc)
		 * @see com.alvitra.lib.timer.AbstractFabricTimerTask#onStart(com.alvitra.lib.timer.FabricTimer)
		 */
		public void onStart (FabricTimer timer) {
			raiseTimerEvent(timer, FabricTimerState.STARTED);
		}
		
		/* (non-Javadoc)
		 * @see com.alvitra.lib.timer.AbstractFabricTimerTask#execute(com.alvitra.lib.timer.FabricTimer)
		 */
		public void execute (FabricTimer timer) {
			raiseTimerEvent(timer, FabricTimerState.EXPIRED);
		}
		
		/* (non-Javadoc)
		 * @see com.alvitra.lib.timer.AbstractFabricTimerTask#onStop(com.alvitra.lib.timer.FabricTimer)
		 */
		public void onStop(FabricTimer timer) {
			raiseTimerEvent(timer, FabricTimerState.STOPPED);
			// Unbinding happens after the STOPPED event is raised, since raising needs the
			// producer still bound.
			component.unbindProducerForSystem("event.Timer");
			component.removeSourceEventFlow(
					"event.Timer", EventFlowEntity.RUNTIME_TIMER, null);
		}
		
		/* (non-Javadoc)
		 * @see com.alvitra.lib.timer.AbstractFabricTimerTask#onSuspend(com.alvitra.lib.timer.FabricTimer)
		 */
		public void onSuspend(FabricTimer timer) {
			raiseTimerEvent(timer, FabricTimerState.SUSPENDED);
		}
		
		/* (non-Javadoc)
		 * @see com.alvitra.lib.timer.AbstractFabricTimerTask#onResume(com.alvitra.lib.timer.FabricTimer)
		 */
		public void onResume(FabricTimer timer) {
			raiseTimerEvent(timer, FabricTimerState.RESUMED);
		}
		
		/* (non-Javadoc)
		 * @see com.alvitra.lib.timer.AbstractFabricTimerTask#onReset(com.alvitra.lib.timer.FabricTimer)
		 */
		public void onReset(FabricTimer timer) {
			raiseTimerEvent(timer, FabricTimerState.RESET);
		}
		
		/* (non-Javadoc)
		 * @see com.alvitra.lib.timer.AbstractFabricTimerTask#onCancel(com.alvitra.lib.timer.FabricTimer)
		 */
		public void onCancel(FabricTimer timer) {
			// Cancel raises its event but does not unbind the producer or remove the event flow;
			// only onStop does.
			raiseTimerEvent(timer, FabricTimerState.CANCELLED);
		}
		
		/**
		 * Raises timer event.
		 */
		private void raiseTimerEvent (FabricTimer timer, FabricTimerState timerState) {
			try {
				MapEvent event = (MapEvent) 
					EventDatagramFactory.getInstance().createEvent("event.Timer");
				
				event.setEventStringProperty("timerGroup", timer.getGroup());
				event.setEventStringProperty("timerName", timer.getName());
				event.setEventStringProperty("timerState", timerState.name());
				
				// Every timer value is copied into the event body, next to the group, name and
				// state properties.
				for (Map.Entry<String, Object> entry : timer.getValues()) {
					event.setObject(entry.getKey(), entry.getValue());
				}
				
				component.raiseSystemEvent(event);
			}
			catch (Exception e) {
				Trace.logException(this, e, true);
				Trace.logError(this, "Raising 'event.Timer' event failed.");
			}
		}
	}
}
