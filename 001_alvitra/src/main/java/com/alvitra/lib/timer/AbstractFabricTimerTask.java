/*
 * Supplies empty lifecycle hooks, so a task subclass only has to implement execute plus whichever
 * callbacks it actually needs.
 */
package com.alvitra.lib.timer;

public abstract class AbstractFabricTimerTask implements FabricTimerTask {
	public void onStart(FabricTimer timer) {
	}
	
	public void onStop(FabricTimer timer) {
	}

	public void onSuspend(FabricTimer timer) {
	}
	
	public void onResume(FabricTimer timer) {
	}

	public void onReset(FabricTimer timer) {
	}
	
	public void onCancel(FabricTimer timer) {
	}
}
