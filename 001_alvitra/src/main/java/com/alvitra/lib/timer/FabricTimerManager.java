/*
 * Registers timers by group and name and keeps one java.util.Timer per group, which all of that
 * group's timers schedule on. A group and its Timer are created on the first createTimer for that
 * group. They are removed, and the Timer cancelled, when the group's last timer is dropped, either
 * through dropTimer or when a timer stops itself. createTimer and the drop methods synchronize on
 * the manager; the lookup and listing methods read the map directly.
 */
package com.alvitra.lib.timer;

import com.alvitra.lib.utils.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class FabricTimerManager {
	/**
	 * Created on the first getInstance call.
	 */
	private static FabricTimerManager instance = null;
	
	public static FabricTimerManager getInstance() {
		if (instance == null) {
			synchronized(FabricTimerManager.class) {
				if (instance == null) {
					instance = new FabricTimerManager();
				}
			}
		}
		
		return instance;
	}

	/**
	 * For each group, first is the shared Timer and second maps timer names to timers.
	 */
	private Map<String, Pair<Timer, Map<String, FabricTimer>>> timerGroups = new HashMap<String, Pair<Timer, Map<String, FabricTimer>>>();
	
	public synchronized FabricTimer createTimer(String group, String name, FabricTimerTask task, long interval, int repeatCount) throws FabricTimerException {
		Pair<Timer, Map<String, FabricTimer>> timerGroup = getTimerGroup(group);
		// Names must be unique only within a group; the same name may exist in another group.
		if (timerGroup.second.containsKey(name)) {
			throw new FabricTimerException("Timer '" + name + "' already exists in group '" + group + "'.");
		}
		
		FabricTimer result = new FabricTimer(group, name, task, interval, repeatCount, this, timerGroup.first);
		timerGroup.second.put(name, result);
		return result;
	}
	
	synchronized Pair<Timer, Map<String, FabricTimer>> getTimerGroup(String group) {
		Pair<Timer, Map<String, FabricTimer>> result = timerGroups.get(group);
		if (result == null) {
			// Timer(String) starts a non-daemon thread named after the group.
			result = new Pair<Timer, Map<String, FabricTimer>>(new Timer("FSYS:Timers." + group), new HashMap<String, FabricTimer>());
			timerGroups.put(group, result);
		}
		return result;
	}
	
	public void dropTimer(String group, String name) {
		FabricTimer timer = doDropTimer(group, name);
		if (timer != null) {
			// Calls doStop directly rather than stop, so the manager is not asked a second time;
			// the task still receives onStop.
			timer.doStop(FabricTimerState.STOPPED, true);
		}
	}
	
	synchronized FabricTimer doDropTimer(String group, String name) {
		FabricTimer result = null;
		Pair<Timer, Map<String, FabricTimer>> timerGroup = timerGroups.get(group);
		if (timerGroup != null) {
			result = timerGroup.second.remove(name);
			// After the last timer leaves, the group and its Timer are discarded, and a later
			// createTimer for that group builds a new Timer.
			if (timerGroup.second.isEmpty()) {
				timerGroups.remove(group);
				timerGroup.first.cancel();
			}
		}
		
		return result;
	}
	
	public boolean existsTimerGroup(String group) {
		return timerGroups.containsKey(group);
	}

	public List<String> listTimerGroups() {
		return new ArrayList<String>(timerGroups.keySet());
	}
	
	public boolean existsTimer(String group, String name) {
		Pair<Timer, Map<String, FabricTimer>> timerGroup = timerGroups.get(group);
		return timerGroup != null && timerGroup.second.containsKey(name);
	}

	public FabricTimer getTimer(String group, String name) {
		Pair<Timer, Map<String, FabricTimer>> timerGroup = timerGroups.get(group);
		// Returns null when either the group or the name is unknown.
		return timerGroup != null ? timerGroup.second.get(name) : null;
	}

	public List<String> listTimers(String group) {
		// An unknown group gives an empty list rather than null.
		List<String> result = new ArrayList<String>();
		Pair<Timer, Map<String, FabricTimer>> timerGroup = timerGroups.get(group);
		if (timerGroup != null) {
			result.addAll(timerGroup.second.keySet());
		}
		return result;
	}
}
