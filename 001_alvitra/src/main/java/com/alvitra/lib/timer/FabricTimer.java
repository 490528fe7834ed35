/*
 * Wraps a java.util.Timer task that calls a FabricTimerTask's execute every interval milliseconds,
 * counts down an optional repeat limit and tells the task about lifecycle changes through its on*
 * hooks. Start, cancel, reset and resume all go through doStartWithoutCheck, which schedules a
 * fresh UnderlyingTask on the group's shared Timer and marks the timer STARTED. Stop, cancel,
 * reset and suspend first cancel the current UnderlyingTask. When the countdown reaches zero, the
 * run stops the timer and has the manager drop it, and from then on start, cancel, reset, suspend
 * and resume throw.
 */
package com.alvitra.lib.timer;

import com.alvitra.sdo.AbstractNamedObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class FabricTimer extends AbstractNamedObject {
	private String group;
	private FabricTimerTask task;
	private long interval;
	private int repeatCount;
	/**
	 * Caller-supplied attributes carried with the timer; every accessor below synchronizes on the
	 * timer.
	 */
	private Map<String, Object> values = new HashMap<String, Object>();

	private transient FabricTimerManager manager;	
	private transient Timer underlyingTimer;
	private transient UnderlyingTask underlyingTask;
	private transient FabricTimerState state = FabricTimerState.CREATED;
	/**
	 * In startTime, stopTime and nextExecutionTime, -1 means not set.
	 */
	private transient long startTime = -1;
	private transient long stopTime = -1;
	private transient long nextExecutionTime = -1;
	/**
	 * Holds -1 for an indefinite timer; decrementRemainingRepeatCount only lowers positive values,
	 * so an indefinite count never reaches the 0 that ends the run loop.
	 */
	private transient int remainingRepeatCount;
	/**
	 * Time left when suspend was called, used as the first delay on resume.
	 */
	private transient long remainingInterval;

	FabricTimer(String group, String name, FabricTimerTask task, long interval, int repeatCount, FabricTimerManager manager, Timer underlyingTimer) throws FabricTimerException {
		super(name);
		
		// The interval also becomes the Timer period, which must be positive.
		if (interval <= 0) {
			throw new FabricTimerException("Interval must be positive.");
		}
		
		this.group = group;
		this.task = task;
		this.interval = interval;
		this.repeatCount = repeatCount <= 0 ? -1 : repeatCount; // indefinite for values <= 0
		this.manager = manager;
		this.underlyingTimer = underlyingTimer;
		this.remainingRepeatCount = this.repeatCount;
	}
	
	public String getGroup() {
		return group;
	}

	public String getName() {
		return super.getName();
	}
	
	public long getInterval() {
		return interval;
	}

	public int getRepeatCount() {
		return repeatCount;
	}
	
	public FabricTimerState getState() {
		return state;
	}
	
	public void start() throws FabricTimerException {
		// A delay of -1 makes doStartWithoutCheck use the interval, so the first execution comes
		// one interval after start.
		doStart(-1);
	}
	
	public void start(Date startTime) throws FabricTimerException {
		// Turns an absolute time into a delay: null gives 0 and an immediate first run, while a
		// past date gives a negative delay that doStartWithoutCheck replaces with the interval.
		doStart(startTime != null ? startTime.getTime() - System.currentTimeMillis() : 0);
	}

	public void start(long delay) throws FabricTimerException {
		if (delay < 0) {
			throw new FabricTimerException("Delay is negative."); 
		}
		
		doStart(delay);
	}
	
	synchronized void doStart(long delay) throws FabricTimerException {
		checkState();
		
		// Only CREATED or CANCELLED timers start; calling start on a STARTED or SUSPENDED timer
		// does nothing.
		if (state == FabricTimerState.CREATED || state == FabricTimerState.CANCELLED) {
			doStartWithoutCheck(delay);
			task.onStart(this);
		}
	}
	
	public void stop() {
		stopAndDrop(true);
	}
	
	private synchronized void stopAndDrop(boolean forced) {
		// The guard makes repeated stops do nothing, so the manager is asked to drop the timer
		// only once.
		if (state != FabricTimerState.STOPPED) {
			doStop(FabricTimerState.STOPPED, forced);
			manager.doDropTimer(group, name);
		}
	}

	/**
	 * Records the stop moment, so getRemainingTime and getDuration freeze at that point.
	 */
	private synchronized void doStop(FabricTimerState newState) {
		cancelUnderlyingTask();
		this.state = newState;
		this.stopTime = System.currentTimeMillis();
	}
	
	synchronized void doStop(FabricTimerState newState, boolean forced) {
		doStop(FabricTimerState.STOPPED);
		task.onStop(this);
		// When the countdown ended on its own, the next execution is cleared and getRemainingTime
		// returns -1; after a forced stop it keeps returning the time that was left.
		if (!forced) {
			nextExecutionTime = -1;
		}
	}
	
	public void cancel() throws FabricTimerException {
		checkState();
		
		if (state != FabricTimerState.CANCELLED) {
			// Cancelling skips the current cycle and counts it as one repeat; with 3 left it drops
			// to 2 and reschedules one interval out, but with 1 left it drops to 0 and stays
			// CANCELLED.
			if (remainingRepeatCount == 1) {
				doCancel();
			} else {
				doCancel();
				doStartWithoutCheck(-1);
			}
		}
	}
	
	private void doCancel() {
		doStop(FabricTimerState.CANCELLED);
		decrementRemainingRepeatCount();
		task.onCancel(this);
	}
	
	public void reset() throws FabricTimerException {
		checkState();
		
		// Works from any state except STOPPED, restores the full repeat count and restarts one
		// interval from now; the task gets onReset, not onStart.
		doStop(FabricTimerState.RESET);
		this.remainingRepeatCount = repeatCount;
		this.doStartWithoutCheck(-1);
		task.onReset(this);
	}
	
	public void suspend() throws FabricTimerException {
		checkState();
		
		if (state == FabricTimerState.STARTED && state != FabricTimerState.SUSPENDED) {
			cancelUnderlyingTask();
			// Read while still STARTED, so stopTime is -1 and this yields nextExecutionTime minus
			// now.
			this.remainingInterval = getRemainingTime();
			this.nextExecutionTime = -1;
			this.state = FabricTimerState.SUSPENDED;
			task.onSuspend(this);
		}
	}
	
	public void resume() throws FabricTimerException {
		checkState();

		if (state == FabricTimerState.SUSPENDED) {
			// With interval 1000 and 400 ms left at suspend, the next run comes 400 ms after
			// resume and then every 1000 ms; startTime is kept, so getDuration includes the
			// suspended time.
			doStartWithoutCheck(remainingInterval);
			task.onResume(this);
		}
	}
	
	public synchronized long getRemainingTime() {
		if (state == FabricTimerState.SUSPENDED) {
			return remainingInterval;
		} else {
			// Measured up to stopTime once stopped, or up to now while running.
			return nextExecutionTime != -1 ? nextExecutionTime - (stopTime != -1 ? stopTime : System.currentTimeMillis()) : -1;
		}
	}
	
	public int getRemainingRepeatCount() {
		return remainingRepeatCount;
	}

	public synchronized long getDuration() {
		return startTime != -1 ? (stopTime != -1 ? stopTime : System.currentTimeMillis()) - startTime : -1;
	}
	
	private void checkState() throws FabricTimerException {
		if (state == FabricTimerState.STOPPED) {
			throw new FabricTimerException("Timer is " + state.name().toLowerCase() + ".");
		}
	}

	/**
	 * Each call builds a new TimerTask because a java.util.TimerTask cannot be scheduled twice;
	 * any scheduling failure is wrapped in FabricTimerException.
	 */
	synchronized void doStartWithoutCheck(long delay) throws FabricTimerException {
		if (delay < 0) {
			delay = interval;
		}
		
		underlyingTask = new UnderlyingTask();

		try {
			underlyingTimer.schedule(underlyingTask, delay, interval);
		} catch (Exception e) {
			throw new FabricTimerException("Scheduling of timer's task failed.", e);
		}
		
		// A cancel that used up the count gets the full count back when the timer is started
		// again.
		if (state == FabricTimerState.CANCELLED && remainingRepeatCount == 0) {
			remainingRepeatCount = repeatCount;
		}

		// Coming from SUSPENDED, the original startTime is kept; any other start resets it.
		if (state != FabricTimerState.SUSPENDED) {
			startTime = System.currentTimeMillis();
			nextExecutionTime = startTime + delay; 
		} else {
			nextExecutionTime = System.currentTimeMillis() + delay;
		}
		
		stopTime = -1;
		state = FabricTimerState.STARTED;
	}
	
	private void cancelUnderlyingTask() {
		if (underlyingTask != null) {
			underlyingTask.cancel();
			underlyingTask = null;
		}
	}
	
	public synchronized void addValue(String name, Object value) {
		values.put(name, value);
	}
	
	public synchronized void removeValue(String name) {
		values.remove(name);
	}
	
	public synchronized void clearValues() {
		values.clear();
	}
	
	public synchronized Object existsValue(String name) {
		return values.containsKey(name);
	}
	
	public synchronized Object getValue(String name) {
		return values.get(name);
	}
	
	public synchronized List<Map.Entry<String, Object>> getValues() {
		// A snapshot list: later puts and removes on the map do not change it.
		return new ArrayList<Map.Entry<String, Object>>(values.entrySet());
	}

	private synchronized void decrementRemainingRepeatCount() {
		if (remainingRepeatCount > 0) {
			remainingRepeatCount--;
		}
	}

	private class UnderlyingTask extends TimerTask {
		public void run() {
			task.execute(FabricTimer.this);
			decrementRemainingRepeatCount();
			// An estimate of the next run, taken as now plus one interval.
			nextExecutionTime = System.currentTimeMillis() + interval;
			if (remainingRepeatCount == 0) {
				// Passing false clears nextExecutionTime, because no run follows.
				FabricTimer.this.stopAndDrop(false);
			}
       }
	}
}
