package com.alvitra.sef;

import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.excp.FabricEventException;

/**
 * The EventListener defines a public "callback" method for handling events received by 
 * an EventSink. Implementations must handle the responsibility of performing any logic 
 * necessary on the incoming event via the onEvent() method.
 * 
 */
public interface FabricEventListener {

	/**
	 * This method must handle the arrival of the Event. The provided Event instance must contain
	 * all of the necessary properties.  
	 * 
	 * @param event
	 */
	public void onEvent( ImmutableEventDatagram event ) throws FabricEventException;
	
}
