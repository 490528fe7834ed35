package com.alvitra.lib.dispatcher;

import com.alvitra.sdo.ImmutableEventDatagram;

/**
 * Event listener interface.
 *
 */
public interface EventListener {
	/** 
	 * Processes incoming event.
	 * 
	 * @param event - event datagram
	 * 
	 * @throws EventException
	 */
	void onEvent(ImmutableEventDatagram event) throws EventException;
}
