package com.alvitra.lib.file;

import com.alvitra.sdo.excp.ServiceFrameworkException;

/**
 * Default serializer to system line separator appended string. 
 */
public class DefaultFSCustomSerializer implements FSCustomSerializer {

	/**
	 * Appends the platform line separator to record.toString() and encodes with the platform
	 * default charset, so output differs between systems; a null record throws
	 * NullPointerException.
	 */
	public byte[] toByteArray(Object record) throws ServiceFrameworkException {
		String lineSepar = System.getProperty("line.separator");
		return (record.toString() + lineSepar).getBytes();
	}
}
