/*
 * Supplies SLFileUtils instances to the generic file stream factory, passing the raiser, filename
 * and buffer size through unchanged.
 */
package com.alvitra.slex.file;

/**
 * Creates SLFileUtils instances.
 */
public class SLFileUtilsFactory extends AbstractSLFileStreamFactory<SLFileUtils> {

	/**
	 * 5*1024*1024 = 5,242,880 bytes.
	 */
	public static final int DEFAULT_TRANSFER_BUFFER_SIZE = 5*1024*1024; // 5 MB
	
	@Override
	protected SLFileUtils onCreate(SLFileMessageRaiser raiser, String filename,
			int transferBufferSize) {
		return new SLFileUtils(raiser, filename, transferBufferSize);
	}
}
