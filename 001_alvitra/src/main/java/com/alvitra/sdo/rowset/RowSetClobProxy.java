/*
 * Implements java.sql.Clob on the client by forwarding each call, by method name and arguments, to
 * the remote lob identified by the id given at construction, through the invokeMethodWithReturn
 * and invokeMethod helpers of AbstractRowSetLobProxy. position(Clob, long) reads the whole search
 * clob locally and sends its text. Character streams come from an inner Reader that pulls
 * characters on demand with getSubString calls on the same proxy, within a window fixed at
 * creation. The ASCII streams and the writer throw SQLException.
 */
package com.alvitra.sdo.rowset;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * Java.sql.Clob proxy to transmit Clobs across remote network. 
 */
public class RowSetClobProxy extends AbstractRowSetLobProxy implements Clob {

	RowSetClobProxy(long id) {
		super(id);
	}

	public long length() throws SQLException {
		// The remote result is read as a Number so that any boxed numeric type converts to long.
		return ((Number)invokeMethodWithReturn("length")).longValue();
	}

	public String getSubString(long pos, int length) throws SQLException {
		return (String)invokeMethodWithReturn("getSubString", pos, length);
	}

	public long position(String searchstr, long start) throws SQLException {
		return (Long)invokeMethodWithReturn("position", searchstr, start);
	}

	public long position(Clob searchstr, long start) throws SQLException {
		return (Long)invokeMethodWithReturn("position", searchstr.getSubString((long)1, (int)searchstr.length()), start);
	}

	public int setString(long pos, String text) throws SQLException {
		return (Integer)invokeMethodWithReturn("setString", pos, text);
	}

	public int setString(long pos, String text, int offset, int len) throws SQLException {
		return (Integer)invokeMethodWithReturn("setString", pos, text, offset, len);
	}

	public void truncate(long len) throws SQLException {
		invokeMethod("truncate", len);
	}

	public void free() throws SQLException {
		invokeMethod("free");
	}

	public Reader getCharacterStream(long pos, long length) throws SQLException {
		return new RowSetClobReaderProxy(pos, length);
	}

	public Reader getCharacterStream() throws SQLException {
		return new RowSetClobReaderProxy();
	}

	public InputStream getAsciiStream() throws SQLException {
		throw new SQLException("getAsciiStream for clob not implemented yet.");
	}

	public OutputStream setAsciiStream(long pos) throws SQLException {
		throw new SQLException("setAsciiStream for clob not implemented yet.");
	}

	public Writer setCharacterStream(long pos) throws SQLException {
		throw new SQLException("setCharacterStream for clob not implemented yet.");
	}
	/**
	 * startOffset is the zero-based start in the clob, offset counts the characters consumed from
	 * that start, and maxLength bounds the window.
	 */
	private class RowSetClobReaderProxy extends Reader {

		private long startOffset = 0L;

		private long offset = 0L;

		private long maxLength = Long.MAX_VALUE;
		
		private boolean isClosed = false;
		
		public RowSetClobReaderProxy() throws SQLException {
			this(1, Long.MAX_VALUE);
		}
		/**
		 * pos is 1-based, like Clob positions. The start is checked against the current remote
		 * length and the window is clipped: for a clob of length 100, pos 91 and length 50 give
		 * startOffset 90 and maxLength 10. An empty clob rejects every start, so even the
		 * no-argument reader throws IllegalArgumentException.
		 */
		public RowSetClobReaderProxy(long pos, long length) throws SQLException {
		       startOffset = pos - 1;
		       maxLength = length;
		       
		       long length2 = RowSetClobProxy.this.length();
		       if (!(startOffset >= 0 && startOffset < length2)) {
		           throw new IllegalArgumentException(
		        		   "pos is negative of greater than clob length");
		       }
		       if (startOffset + maxLength > length2) {
		    	   maxLength = length2 - startOffset;
		       }
		   }
		/**
		 * Each call makes one remote getSubString request for a single character; the end of the
		 * window or an empty reply yields -1.
		 */
		@Override
		public int read() throws IOException {
			checkClosed();
			if (offset >= maxLength) {
				return -1;
			}
			String s = getSubStringForReader(startOffset + offset, 1);
			if (s != null && s.length() == 1) {
				offset++;
				return s.charAt(0);
			}
			return -1;
		}
		@Override
		public int read(char[] b, int off, int len) throws IOException {
			checkClosed();
			if (b == null) {
				throw new NullPointerException();
			} else if (off < 0 || len < 0 || len > b.length - off) {
				throw new IndexOutOfBoundsException();
			} else if (len == 0) {
				return 0;
			}
			if (offset >= maxLength) {
				return -1;
			}
			// The request is limited to what remains of the window, and the count returned is
			// whatever the remote side actually sent, which may be fewer characters.
			len = (int)Math.min(len, maxLength - offset);
			if (len <= 0) {
				return -1;
			}
			String s = getSubStringForReader(startOffset + offset, len);
			if (s == null || s.length() == 0) {
				return -1;
			}
			len = Math.min(s.length(), len);
			s.getChars(0, len, b, off);
			offset += len;
			return len;
		}

		/**
		 * The move is clamped to between 0 and the smaller of maxLength and the current remote
		 * length minus startOffset, and negative n moves backwards. With maxLength 10 and offset
		 * 8, skip(5) leaves offset 10 and returns 2.
		 */
		@Override
		public long skip(long n) throws IOException {
			checkClosed();
			long length = Math.min(maxLength, lengthForStream() - startOffset);
			long oldOffset = offset;
			this.offset += n;
			if (this.offset < 0) {
				this.offset = 0;
			}
			if (this.offset > length) {
				this.offset = length;
			}
			return this.offset - oldOffset;
		}
		/**
		 * Closing only sets the flag and makes no remote call; any later read or skip throws
		 * IOException.
		 */
		@Override
		public void close() throws IOException {
			this.isClosed = true;			
		}
		
		private void checkClosed() throws IOException {
			if (this.isClosed) {
				throw new IOException("Blob input strea is closed.");
			}
		}
		/**
		 * Turns the reader's zero-based position into a 1-based Clob position and wraps
		 * SQLException in an IOException that keeps only the message.
		 */
		private String getSubStringForReader(long offset, int length) throws IOException {
			try {
				return RowSetClobProxy.this.getSubString(offset+1, length);
			} catch (SQLException exception) {
				throw new IOException(exception.getMessage());
			}
		}

		private long lengthForStream() throws IOException {
			try {
				return RowSetClobProxy.this.length();
			} catch (SQLException exception) {
				throw new IOException(exception.getMessage());
			}
		}
	}
}
