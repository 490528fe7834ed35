package com.alvitra.sdo.security.cipher;

/**
 * An interface to represent the cipher algorithms.
 * 
 */
public interface EventDatagramCipherSuite {
	
	/**
	 * Returns the name of the cipher suite.
	 */
	public String getName();
}
