package com.alvitra.slex.file;

import com.alvitra.sdo.operation.SLFileMessage;

import java.io.IOException;

/**
 * This interface defines the method for FileInputStream and FileOutputStream
 * to raise SLFileMessage and get reply back.
 */
public interface SLFileMessageRaiser {
	
	/**
	 * Performs initialization work before using the raiser.
	 * 
	 * @throws IOException
	 * 		if initialization fails
	 */
	void open() throws IOException;
	
	
	
	/**
	 * Clean up the resources after using the raiser.
	 */
	void close();

	

	/**
	 * Raise the SLFileMessage and return the SLFileMessage reply from the 
	 * data node.
	 * 
	 * @param msgToSend
	 * 		message need to raise through SL
	 * @param timeout
	 * 		how long (in milliseconds) to wait for the reply
	 * @return
	 * 		SLFileMessage reply from the data node
	 * @throws IOException	
	 * 		if timeout (if applicable) or other error occurs
	 */
	SLFileMessage raise(SLFileMessage msgToSend, long timeout)
		throws IOException;

}
