package com.alvitra.lib.zip.zip4j.exception;

/**
 * Defines the constants used with internal ZipExceptions
 * 
 */
public interface ZipExceptionConstants {
	
	/**
	 * These codes run from 1 to 5 and name the reason a ZipException was raised.
	 */
	int inputZipParamIsNull = 1;	
	int constuctorFileNotFoundException = 2;	
	int randomAccessFileNull = 3;	
	int notZipFile = 4;	
	int WRONG_PASSWORD = 5;	
}
