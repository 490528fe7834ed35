/*
 * Wraps a timer definition together with the live FabricTimer registered under the same group and
 * name, giving one read view over both. The timer is looked up once, in the constructor, and every
 * getter reads that stored reference. When no timer was found, the state reads as EXPIRED, the
 * repeat count falls back to the defined count, and duration and remaining values read as zero;
 * interval and unit always come from the definition.
 */
package com.alvitra.ds.schema.timer;

import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.lib.timer.FabricTimer;
import com.alvitra.lib.timer.FabricTimerManager;
import com.alvitra.lib.timer.FabricTimerState;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Convenience class for TimerObject info.
 */
public class TimerMetaData
{

	private TimerObject timerObject;
	private FabricTimer timer;

	public TimerMetaData(TimerObject timerObject)
	{
		this.timerObject = timerObject;
		// Because the lookup happens only here, a timer registered after this object is built is
		// not picked up.
		this.timer = FabricTimerManager.getInstance().getTimer(
				getTimerGroup(), getName());
	}

	public String getName()
	{
		return timerObject.getObjectName().name;
	}

	public String getTimerGroup()
	{
		return timerObject.getTimerGroup();
	}
	
	public FabricTimerState getState()
	{
		return timer != null ? timer.getState() : FabricTimerState.EXPIRED;
	}

	public long getInterval()
	{
		return timerObject.getInterval();
	}

	public TimeUnit getTimeUnit()
	{
		return timerObject.getTimeUnit();
	}

	public int getRepeatCount()
	{
		return timer != null ? timer.getRepeatCount() : 
			timerObject.getRepeatCount();
	}

	public long getDuration()
	{
		return this.timer != null ? timer.getDuration() : 0;
	}

	public long getRemainingTime()
	{
		return this.timer != null ? timer.getRemainingTime() : 0;
	}

	public int getRemainingRepeatCount()
	{
		return this.timer != null ? timer.getRemainingRepeatCount() : 0;
	}
	
	public Map<String, String> getParameters() {
		Map<String, String> parameters = new HashMap<String, String>();
		Map<String, Expression> params = timerObject.getParams();
		// A missing parameter map yields a fresh empty map, never null.
		if (params == null) {
			return parameters;
		}
		for (Map.Entry<String, Expression> entry : params.entrySet()) {
			// Each value is rendered back to its SQL text, so callers get strings rather than
			// parsed expressions.
			parameters.put(entry.getKey(), entry.getValue().getSQL());
		}
		
		return parameters;
	}
}
