package com.alvitra.slex.file;

/**
 * This class creates the instance of SLFileInputStream
 * 
 */
public class SLFileInputStreamFactory
	extends AbstractSLFileStreamFactory<SLFileInputStream> {

	@Override
	protected SLFileInputStream onCreate(SLFileMessageRaiser raiser, String filename, 
		int transferBufferSize) {
		// The transfer buffer size is not used by input streams.
		return new SLFileInputStream(raiser, filename);
	}

}
