package com.alvitra.sef;

import com.alvitra.sdo.ImmutableEventDatagram;

/**
 * The RequestListener defines a public "callback" method for handling requests received
 * by a RequestConsumer. Implementations must handle the responsibility of performing any logic 
 * necessary on the incoming request via the onRequest() method.
 * 
 */
public interface FabricRequestListener {

	/**
	 * This method must be used to create a InfoEvent. The request event contains all the 
	 * necessary criteria or payload to perform some process. The response (information) returns 
	 * an InfoEvent with the results of the process. Typically the process handled is a query 
	 * performed on some data store or perform some value added transaction.
	 * 
	 * @param request
	 */
	public ImmutableEventDatagram onRequest( ImmutableEventDatagram request ) throws FabricRequestException;
	
}
