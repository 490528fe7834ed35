/*
 * Callback contract: execute runs on each scheduled run, and each on* method runs after the
 * matching FabricTimer lifecycle change.
 */
package com.alvitra.lib.timer;

public interface FabricTimerTask {
	public void execute(FabricTimer timer);
	public void onStart(FabricTimer timer);	
	public void onStop(FabricTimer timer);
	public void onSuspend(FabricTimer timer);
	public void onResume(FabricTimer timer);
	public void onReset(FabricTimer timer);
	public void onCancel(FabricTimer timer);
}
