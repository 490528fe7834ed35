package com.alvitra.slex.file;

/**
 * This class creates the instance of SLFileOutputStream 
 * 
 */
public class SLFileOutputStreamFactory
	extends AbstractSLFileStreamFactory<SLFileOutputStream> {

	@Override
	protected SLFileOutputStream onCreate(SLFileMessageRaiser raiser, String filename, 
		int transferBufferSize) {
		// The transfer buffer size is not used by output streams.
		return new SLFileOutputStream(raiser, filename);
	}
	
}
