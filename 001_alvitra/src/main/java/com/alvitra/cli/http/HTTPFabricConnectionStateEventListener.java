package com.alvitra.cli.http;

/**
 * Interface of class that implements methods which are executed when some state event occurs.
 * Events can be fired when the connection `fails` or `succeeds` which allows the client to
 * act upon these events.
 */
public interface HTTPFabricConnectionStateEventListener {
	
	/**
	 * Method is invoked when connection state is changed 
	 * 
	 */
	public void onStateEvent(HTTPFabricConnectionStateEvent event);
}
