package com.alvitra.lib.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * a simple subclass of InputStream that wraps a RandomAccessFile.
 * 
 */
public class RandomAccessFileInputStream extends InputStream {
	
	private final RandomAccessFile raf;
	private long loc;

	/**
	 * @param raf
	 *            the file to read from.
	 */
	public RandomAccessFileInputStream(RandomAccessFile raf) {
		this.raf = raf;
		this.loc = 0;
	}
	
	public int read() throws IOException {
		// Every read seeks to this stream's own offset under the file's lock, so several streams
		// can share one RandomAccessFile.
		synchronized(raf) {	
			raf.seek(loc++);
			return raf.read();
		}
	}
	
	public int read(byte[] b, int off, int len) throws IOException {
		synchronized(raf) {						
			raf.seek(loc);
			int ret = raf.read(b, off, len);
			// At end of file ret is -1, and the offset is left unchanged.
			if(ret > 0)
				loc+=ret;
			return ret;
		}
	}
}
