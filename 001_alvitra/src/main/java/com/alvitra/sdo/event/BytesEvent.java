package com.alvitra.sdo.event;

import com.alvitra.Trace;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SDOFormatException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sef.exchange.FabricAddress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Event datagram class providing an access to event payload in a form of DataInput/DataOutput interfaces (without unnecessary data copying). Their
 * underlying byte array is automatically expanded if necessary. BytesEvent does not support annotation.
 */
public class BytesEvent extends AbstractMutableEvent implements EventDatagram {
	/**
	 * Payload data.
	 */
	private byte[] data;
	
	/**
	 * Shows that event has been reset or coalesced and payload is read-only.
	 *
	 * @see #resetData()
	 */
	private boolean readOnly = false;
	
	/**
	 * Input stream for event payload.
	 */
	private transient DataInputStream inputStream;
	
	/**
	 * Output stream for event payload.
	 */
	private transient DataOutputStream outputStream;
	
	/**
	 * Output stream bytes layer.
	 */
	private transient ByteArrayOutputStream outputBytesStream;
	
	/**
	 * Creates an instance.
	 */
	protected BytesEvent() {
	}
	
	/**
	 * Creates an instance with the given event id.
	 *
	 * @param eventId Event id.
	 */
	protected BytesEvent(String eventId) throws SDOFormatException {
		super(eventId);
	}
	
	/**
	 * Sets event payload. BytesEvent is write-only until {@link #resetData()} call or until it is reset by coalescing. After that BytesEvent
	 * becomes read-only.
	 *
	 * @param data Payload.
	 *
	 * @throws SecurityViolationException If the executing code does not have write access.
	 * @throws SDOException If payload is read-only or updating of data counter failed.
	 */
	public synchronized void setBytes(byte[] data) throws SecurityViolationException, SDOException {
		checkWriteAccess();
		
		this.data = data;
		outputStream = null;
		outputBytesStream = null;
		
		resetDataCounter();
	}
	
	/**
	 * Returns payload data. A copy is returned for protected events without full write access.
	 *
	 * @return Payload data.
	 *
	 * @throws SecurityViolationException If the executing code does not have read access.
	 *
	 * @see #resetData()
	 */
	public synchronized byte[] getBytes() throws SecurityViolationException {
		assertReadAccess();
		// While writing is in progress the payload lives only in the output buffer, so a fresh
		// array of the bytes written so far is returned and data is not used.
		if (outputBytesStream != null) {
			return outputBytesStream.toByteArray();
		}
		// Writers other than full write access get a copy of the payload, so they cannot change it
		// in place; 37 is compared as the full write access value.
		if (isProtected() && (getWriteAccess() != 37)) {
			return data != null ? data.clone() : null;
		}
		
		return data;
	}
	
	/**
	 * Returns the number of bytes present in payload.
	 *
	 * @return Number of bytes.
	 *
	 * @throws SecurityViolationException If payload is protected by security manager and the executing code does not have appropriate permission.
	 */
	public long getBytesLength() throws SecurityViolationException {
		assertReadAccess();
		// Before the first write after setBytes the output stream is null and the length comes
		// from data; a null payload counts as zero bytes.
		if (outputStream != null) {
			return outputStream.size();
		}
		return data != null ? data.length : 0;
	}
	
	public boolean readBoolean() throws SecurityViolationException, SDOException {
		prepareReading();
		try {
			return inputStream.readBoolean();
		} catch (IOException ex) {
			throw newReadingException("boolean", ex);
		}
	}
	
	public byte readByte() throws SecurityViolationException, SDOException {
		prepareReading();
		try {
			return inputStream.readByte();
		} catch (IOException ex) {
			throw newReadingException("byte", ex);
		}
	}
	
	public int readUnsignedByte() throws SecurityViolationException, SDOException {
		prepareReading();
		try {
			return inputStream.readUnsignedByte();
		} catch (IOException ex) {
			throw newReadingException("unsigned byte", ex);
		}
	}
	
	public short readShort() throws SecurityViolationException, SDOException {
		prepareReading();
		try {
			return inputStream.readShort();
		} catch (IOException ex) {
			throw newReadingException("short", ex);
		}
	}
	
	public int readUnsignedShort() throws SecurityViolationException, SDOException {
		prepareReading();
		try {
			return inputStream.readUnsignedShort();
		} catch (IOException ex) {
			throw newReadingException("unsigned short", ex);
		}
	}
	
	public char readChar() throws SecurityViolationException, SDOException {
		prepareReading();
		try {
			return inputStream.readChar();
		} catch (IOException ex) {
			throw newReadingException("char", ex);
		}
	}
	
	public int readInt() throws SecurityViolationException, SDOException {
		prepareReading();
		try {
			return inputStream.readInt();
		} catch (IOException ex) {
			throw newReadingException("int", ex);
		}
	}
	
	public long readLong() throws SecurityViolationException, SDOException {
		prepareReading();
		try {
			return inputStream.readLong();
		} catch (IOException ex) {
			throw newReadingException("long", ex);
		}
	}
	
	public float readFloat() throws SecurityViolationException, SDOException {
		prepareReading();
		try {
			return inputStream.readFloat();
		} catch (IOException ex) {
			throw newReadingException("float", ex);
		}
	}
	
	public double readDouble() throws SecurityViolationException, SDOException {
		prepareReading();
		try {
			return inputStream.readDouble();
		} catch (IOException ex) {
			throw newReadingException("double", ex);
		}
	}
	
	public String readUTF() throws SecurityViolationException, SDOException {
		prepareReading();
		try {
			return inputStream.readUTF();
		} catch (IOException ex) {
			throw newReadingException("UTF", ex);
		}
	}
	
	public int readBytes(byte[] value) throws SecurityViolationException, SDOException {
		prepareReading();
		try {
			// An exhausted stream returns -1 rather than 0, so callers can tell end of payload
			// from an empty target array.
			if (inputStream.available() == 0) {
				return -1;
			}
			
			// Reads at most what is left: with 10 bytes remaining and a 16-byte array, 10 bytes
			// are copied and 10 is returned.
			int nReadBytes = Math.min(value.length, inputStream.available());
			
			inputStream.readFully(value, 0, nReadBytes);
			
			return nReadBytes;
		} catch (IOException ex) {
			throw newReadingException("bytes", ex);
		}
	}
	
	public int readBytes(byte[] value, int length) throws SecurityViolationException, SDOException {
		prepareReading();
		try {
			if (inputStream.available() == 0) {
				return -1;
			}
			
			// The length argument is capped by the remaining bytes but not by value.length, so
			// length must not exceed the array size.
			int nReadBytes = Math.min(length, inputStream.available());
			
			inputStream.readFully(value, 0, nReadBytes);
			
			return nReadBytes;
		} catch (IOException ex) {
			throw newReadingException("bytes", ex);
		}
	}
	
	/**
	 * Creates new SDOException for reporting of data reading error.
	 *
	 * @param type Data type being read.
	 * @param ex   Source exception.
	 *
	 * @return SDOException instance.
	 */
	protected SDOException newReadingException(String type, Exception ex) {
		return new SDOException("Stream read error. Type " + type + " for event [" + eventId + "].", ex);
	}
	
	public void writeBoolean(boolean value) throws SecurityViolationException, SDOException {
		prepareWriting();
		try {
			outputStream.writeBoolean(value);
		} catch (IOException ex) {
			throw newWritingException("boolean", ex);
		}
	}
	
	public void writeByte(byte value) throws SecurityViolationException, SDOException {
		prepareWriting();
		try {
			outputStream.writeByte(value);
		} catch (IOException ex) {
			throw newWritingException("byte", ex);
		}
	}
	
	public void writeShort(short value) throws SecurityViolationException, SDOException {
		prepareWriting();
		try {
			outputStream.writeShort(value);
		} catch (IOException ex) {
			throw newWritingException("short", ex);
		}
	}
	
	public void writeChar(char value) throws SecurityViolationException, SDOException {
		prepareWriting();
		try {
			outputStream.writeChar(value);
		} catch (IOException ex) {
			throw newWritingException("char", ex);
		}
	}
	
	public void writeInt(int value) throws SecurityViolationException, SDOException {
		prepareWriting();
		try {
			outputStream.writeInt(value);
		} catch (IOException ex) {
			throw newWritingException("int", ex);
		}
	}
	
	public void writeLong(long value) throws SecurityViolationException, SDOException {
		prepareWriting();
		try {
			outputStream.writeLong(value);
		} catch (IOException ex) {
			throw newWritingException("long", ex);
		}
	}
	
	public void writeFloat(float value) throws SecurityViolationException, SDOException {
		prepareWriting();
		try {
			outputStream.writeFloat(value);
		} catch (IOException ex) {
			throw newWritingException("float", ex);
		}
	}
	
	public void writeDouble(double value) throws SecurityViolationException, SDOException {
		prepareWriting();
		try {
			outputStream.writeDouble(value);
		} catch (IOException ex) {
			throw newWritingException("double", ex);
		}
	}
	
	public void writeUTF(String value) throws SecurityViolationException, SDOException {
		prepareWriting();
		try {
			outputStream.writeUTF(value);
		} catch (IOException ex) {
			throw newWritingException("UTF", ex);
		}
	}
	
	public void writeBytes(byte[] value) throws SecurityViolationException, SDOException {
		writeBytes(value, 0, value.length);
	}
	
	public void writeBytes(byte[] value, int offset, int length) throws SecurityViolationException, SDOException {
		prepareWriting();
		write(value, offset, length);
	}
	
	public void writeObject(Object value) throws SecurityViolationException, SDOException {
		// Access is checked here so that an unsupported type still fails on a read-only event with
		// the read-only error; each typed write below prepares again.
		prepareWriting();
		
		if (value instanceof Boolean) {
			writeBoolean(((Boolean) value).booleanValue());
		} else if (value instanceof Character) {
			writeChar(((Character) value).charValue());
		} else if (value instanceof Byte) {
			writeByte(((Byte) value).byteValue());
		} else if (value instanceof Short) {
			writeShort(((Short) value).shortValue());
		} else if (value instanceof Integer) {
			writeInt(((Integer) value).intValue());
		} else if (value instanceof Long) {
			writeLong(((Long) value).longValue());
		} else if (value instanceof Float) {
			writeFloat(((Float) value).floatValue());
		} else if (value instanceof Double) {
			writeDouble(((Double) value).doubleValue());
		} else if (value instanceof String) {
			writeUTF((String) value);
		} else if (value instanceof byte[]) {
			writeBytes((byte[]) value);
		} else {
			// A null value reaches this branch and fails on getClass() with a NullPointerException
			// rather than an SDOException.
			throw new SDOException("Invalid data type '" + value.getClass().getName() + "' for event [" + eventId + "].");
		}
	}
	
	/**
	 * Clears event payload. Input stream, output stream and bytes array objects are discarded and event returns to write-only mode.
	 *
	 * @throws SecurityViolationException If the executing code does not have write access.
	 */
	public void clearData() throws SecurityViolationException {
		// Unlike setBytes this skips checkWriteOnly, so it is the only way back from read-only to
		// write-only mode.
		assertState();
		assertWriteAccess();
		
		data = null;
		inputStream = null;
		outputStream = null;
		outputBytesStream = null;
		readOnly = false;
	}
	
	/**
	 * Completes writing of the payload: written data becomes the payload and event becomes read-only, so that {@link #readBoolean()},
	 * {@link #readBytes(byte[])} and other data reading methods can be called. BytesEvent stays read-only until the following {@link #clearData()}
	 * call.
	 *
	 * @throws SecurityViolationException If the executing code does not have read access.
	 *
	 * @see #clearData()
	 * @see #setBytes(byte[])
	 * @see #getBytes()
	 * @see #getBytesLength()
	 */
	public void resetData() throws SecurityViolationException {
		// Needs only read access, since it ends writing and switches the event to reading.
		assertReadAccess();
		doResetData();
	}
	
	@Override
	protected void doCoalesce(FabricAddress sourceAddress) throws SDOException {
		super.doCoalesce(sourceAddress);
		// A coalesced event is frozen for reading just as after resetData.
		doResetData();
	}
	
	@Override
	protected Object getAcknowledgementData() throws SecurityViolationException, SDOException {
		return getBytes();
	}
	
	/**
	 * Invoked in {@link #readBoolean()}, {@link #readBytes(byte[])} and other methods for preparing input stream.
	 */
	protected synchronized void prepareReading() throws SecurityViolationException, SDOException {
		assertReadAccess();
		checkReadOnly();
		
		// The input stream is built once and kept, so successive reads continue from the last
		// position until the payload is reset or cleared.
		if (inputStream == null) {
			// A null payload reads as an empty stream, so the first read fails with a reading
			// exception instead of a NullPointerException.
			inputStream = new DataInputStream(new ByteArrayInputStream((data != null) ? data : new byte[0]));
		}
	}
	
	/**
	 * Invoked in {@link #writeBoolean(boolean)}, {@link #writeBytes(byte[])} and other methods for preparing output stream.
	 */
	protected synchronized void prepareWriting() throws SecurityViolationException, SDOException {
		checkWriteAccess();
		
		// The first write moves any payload set by setBytes into the buffer, so later writes
		// append after it, and data is cleared so the buffer is the only copy.
		if (outputStream == null) {
			createOutputStream();
			
			if (data != null) {
				write(data);
				data = null;
			}
			resetDataCounter();
		} else {
			// On later writes the buffer is handed to cloneData, so a buffer shared with a clone
			// is copied before it is changed.
			cloneData();
		}
	}
	
	/**
	 * Invoked in {@link #prepareWriting()} and {@link #setBytes(byte[])} for write access checking.
	 *
	 * @throws SecurityViolationException If the executing code does not have write access.
	 * @throws SDOException If payload is read-only.
	 */
	protected void checkWriteAccess() throws SecurityViolationException, SDOException {
		assertState();
		assertWriteAccess();
		checkWriteOnly();
	}
	
	/**
	 * Checks that payload of the event is read-only.
	 *
	 * @throws SDOException If payload is not read-only.
	 */
	protected void checkReadOnly() throws SDOException {
		if (!readOnly) {
			throw new SDOException("Reading of event [" + eventId + "] failed: data is write-only.");
		}
	}
	
	/**
	 * Checks that payload of the event is write-only.
	 *
	 * @throws SDOException If payload is not write-only.
	 */
	protected void checkWriteOnly() throws SDOException {
		if (readOnly) {
			throw new SDOException("Writing of event [" + eventId + "] failed: data is read-only.");
		}
	}
	
	/**
	 * Invoked in {@link #prepareWriting()} for creating output stream and associated output bytes stream.
	 */
	protected void createOutputStream() {
		outputBytesStream = new ByteArrayOutputStream();
		outputStream = new DataOutputStream(outputBytesStream);
	}
	
	/**
	 * Invoked in {@link #prepareWriting()} for writing bytes array to the current output stream.
	 */
	protected void write(byte[] value) throws SDOException {
		write(value, 0, value.length);
	}
	
	/**
	 * Invoked in {@link #writeBytes(byte[], int, int)} for writing bytes array to the current output stream.
	 */
	protected void write(byte[] value, int offset, int length) throws SDOException {
		try {
			outputStream.write(value, offset, length);
		} catch (IOException ex) {
			throw newWritingException("bytes", ex);
		}
	}
	
	/**
	 * Creates new SDOException for reporting about data writing error.
	 *
	 * @param type Data type being written.
	 * @param ex   Source exception.
	 *
	 * @return SDOException instance.
	 */
	protected SDOException newWritingException(String type, Exception ex) {
		return new SDOException("Stream write error. Type " + type + " for event [" + eventId + "].", ex);
	}
	
	/**
	 * Implementation of {@link #resetData()} method.
	 */
	protected synchronized void doResetData() {
		// Only a write-only event takes the buffer as payload; calling this again on a read-only
		// event keeps data and just rewinds reading.
		if (!readOnly) {
			if (outputStream != null) {
				data = outputBytesStream.toByteArray();
			}
		}
		
		// Dropping the input stream makes the next read start from the first byte.
		inputStream = null;
		outputStream = null;
		outputBytesStream = null;
		readOnly = true;
	}
	
	/**
	 * Creates a copy of this event. The copy gets its own input stream positioned as the input stream of this event.
	 *
	 * @return This event copy.
	 */
	@Override
	public synchronized BytesEvent clone() {
		BytesEvent result = (BytesEvent) super.clone();
		
		try {
			if (inputStream != null) {
				result.inputStream = new DataInputStream(new ByteArrayInputStream((data != null) ? data : new byte[0]));
				if (data != null) {
					// Skips the bytes this event has already consumed: with 20 bytes and 5 still
					// available, the clone skips 15.
					result.inputStream.skip(data.length - inputStream.available());
				}
			}
		} catch (IOException ex) {
			Trace.logException(this, ex, true);
			Trace.logError(this, "Cloning of input stream for event [" + eventId + "] failed. Input stream will be reset in event clone.");
			// If positioning fails, the clone reads from the beginning instead of failing the
			// clone.
			result.inputStream = new DataInputStream(new ByteArrayInputStream((data != null) ? data : new byte[0]));
		}
		
		return result;
	}
	
	/**
	 * Replaces the output stream with a new one holding a copy of the written data.
	 */
	@Override
	protected void doCloneData() throws SDOException {
		try {
			if (outputStream != null) {
				ByteArrayOutputStream outputBytesStreamClone = new ByteArrayOutputStream();
				DataOutputStream outputStreamClone = new DataOutputStream(outputBytesStreamClone);
				// The copy gives this event a buffer of its own, so writes no longer reach a
				// buffer shared with a clone.
				outputStreamClone.write(outputBytesStream.toByteArray());
				outputStream = outputStreamClone;
				outputBytesStream = outputBytesStreamClone;
			}
		} catch (IOException ex) {
			throw new SDOException("Cloning of bytes stream failed for event [" + eventId + "].", ex);
		}
	}
	
	/**
	 * Replaces payload data with its copy.
	 */
	@Override
	protected void doCloneReturnData() throws SDOException {
		if (data != null) {
			data = data.clone();
		}
	}
	
	/**
	 * On attempt to annotate bytes event throws SDOException.
	 * @param propertyName Annotation property name.
	 * @param sdrPath Annotation SDRPath.
	 *
	 * @throws SDOException Always.
	 */
	@Override
	public void addAnnotation(String propertyName, String sdrPath) throws SecurityViolationException, SDOException {
		throw new SDOException("BytesEvent does not support annotation.");
	}
	
	public boolean equals(Object other) {
		// Read-only state is part of equality, so the same bytes in writing and reading mode are
		// not equal.
		return (this == other) || ((other instanceof BytesEvent) && super.equals(other) && Arrays.equals(data, ((BytesEvent) other).data) && (readOnly == ((BytesEvent) other).readOnly));
	}
}
