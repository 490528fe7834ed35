/*
 * Lifecycle states of a dataspace store; SUSPECT counts as online, and RECOVERY_FAILED counts as
 * started without being online.
 */
package com.alvitra.ds.core;

public enum DataspaceStoreState {
	SHUTDOWN,
	OPENING,
	ONLINE,
	RECOVERY_FAILED,
	SUSPECT,
	CLOSING;
	
	public boolean isOnline(){
		switch(this){
			case ONLINE: 
			case SUSPECT: return true;
			default: return false;
		}
	}
	public boolean isStarted(){
		switch(this){
			case ONLINE: 
			case SUSPECT: 
			case RECOVERY_FAILED: return true;
			default: return false;
		}
	}
}
