/*
 * Gives an InputStream view of audio that is held at the far end of an SLAudioMessageRaiser. Each
 * call, open, read or close, becomes one SLAudioMessage request that carries the operation,
 * format, stream id, verbose flag and error flag. The call then waits up to readTimeout for the
 * reply. open must come first. It opens the raiser and takes the audio format from the reply.
 * close sends CLOSE_READING and then releases the raiser.
 */
package com.alvitra.slex.audio;

import com.alvitra.Trace;
import com.alvitra.sdo.operation.SLAudioMessage;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import javax.sound.sampled.AudioFormat;

/**
 * InputStream over audio data. Every operation is raised as an SLAudioMessage
 * request through an SLAudioMessageRaiser.
 * 
 * Note : this class doesn't have a local buffer - everything is handled at the 
 * remote responsible end.
 * 
 */
public class SLAudioInputStream extends InputStream {
	
	/**
	 * This value goes unchanged to raiser.raise as the wait limit for every request.
	 */
	public static long DEFAULT_TIMEOUT		= 30000;
	
	/**
	 * The id is stamped on every message. If it is replaced after open, later requests carry a
	 * different id than OPEN_FOR_READ did.
	 */
	private String uniqueStreamId 			= UUID.randomUUID().toString();
	private AudioFormat audioFormat;
	private long readTimeout		= DEFAULT_TIMEOUT;
	
	/**
	 * The stream starts as closed, so calling close or closeReading before open sends nothing.
	 */
	private boolean isClosed 			= true;
	private boolean isError				= false;
	private boolean verbose				= true; // true by default
	//used for progress info 
	private long processedSize			= 0;
	
	private SLAudioMessageRaiser raiser;

	protected SLAudioInputStream(SLAudioMessageRaiser raiser, final AudioFormat audioFormat) {
		super();
		this.raiser = raiser;
		this.audioFormat = audioFormat;
	}
	
	public long getReadTimeout() {
		return readTimeout;
	}
	
	public void setReadTimeout(final long readTimeout) {
		this.readTimeout = readTimeout;
	}
	
	public SLAudioInputStream open() throws IOException {
		raiser.open();
		// isClosed is cleared before the OPEN_FOR_READ request. If that request throws, close()
		// still sends CLOSE_READING and releases the raiser.
		isClosed = false;
		final SLAudioMessage response = raiseSLAudioMessage(createAudioMessage(SLAudioMessage.AudioOperation.OPEN_FOR_READ));
		audioFormat = response.getAudioFormat();
		return this;
	}
	
	/**
	 * This sends CLOSE_READING but leaves isClosed and the raiser as they are, so a later close()
	 * sends CLOSE_READING again.
	 */
	public void closeReading() {
		if (isClosed) {
			return;
		}
		try {
			raiseSLAudioMessage(createAudioMessage(SLAudioMessage.AudioOperation.CLOSE_READING));
		} catch (Exception exception) {
			// logged and ignored
			Trace.logException(this, exception, true);
		}
	}
	
	@Override
	public void close() {
		if (isClosed) {
			return;
		}
		try {
			raiseSLAudioMessage(createAudioMessage(SLAudioMessage.AudioOperation.CLOSE_READING));
		} catch (Exception exception) {
			// logged and ignored
			Trace.logException(this, exception, true);
		}
		raiser.close();
		isClosed = true;
	}
	
	@Override
	public int read() throws IOException {
		// request a single byte
		final SLAudioMessage audioMessage = createAudioMessage(SLAudioMessage.AudioOperation.READ);
		audioMessage.setLength(1);
		final SLAudioMessage response = raiseSLAudioMessage(audioMessage);
		// check response
		if (response.getLength() != 1) {
			// Any reply length other than 1 is returned as it is. For example, -1 passes through
			// as end of stream.
			return response.getLength();
		}

		// copy result to output
		processedSize += response.getLength();
		// The mask maps the signed byte to 0..255, so a 0xFF byte returns 255 and -1 stays free to
		// mean end of stream.
		return response.getBytes()[0] & 0xff;
	}
	
	@Override
	public int read(final byte[] b, final int off, int len) throws IOException {
		// These checks follow the InputStream.read contract. A zero length returns 0 without
		// sending a request.
		if (b == null) {
            throw new NullPointerException();
        } else if (off < 0 || len < 0 || len > b.length - off) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return 0;
        }
		final SLAudioMessage audioMessage = createAudioMessage(SLAudioMessage.AudioOperation.READ);
		audioMessage.setLength(len);
		final SLAudioMessage response = raiseSLAudioMessage(audioMessage);
		// check response
		if (response.getLength() == -1) {
			return -1;
		}
		if (response.getLength() == 0) {
			return 0;
		}

		// copy result to output
		processedSize += response.getLength();
		// the response may hold more bytes than requested
		len = Math.min(response.getLength(), len);
		// The copy is capped at the requested length, but processedSize has already counted the
		// whole reply. For example, a 100-byte request answered with 150 bytes copies 100 and adds
		// 150.
		System.arraycopy(response.getBytes(), 0, b, off, len);
		return len;
	}

	protected SLAudioMessage raiseSLAudioMessage(final SLAudioMessage audioMessage) throws IOException {
		return raiser.raise(audioMessage, readTimeout);
	}
	
	protected SLAudioMessage createAudioMessage(final SLAudioMessage.AudioOperation audioOperation) {
		final SLAudioMessage audioMessage = new SLAudioMessage();
		audioMessage.setOperation(audioOperation);
		audioMessage.setVerbose(verbose);
		audioMessage.setAudioFormat(audioFormat);
		audioMessage.setUniqueStreamId(uniqueStreamId);
		// Once setError has been called, every later message carries the error mark.
		if (isError) {
			audioMessage.setError();
		}
		return audioMessage;
	}
	
	void setError() {
		isError = true;
	}

	public boolean isVerbose() {
		return verbose;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}
	
	public long getProcessedSize() {
		return processedSize;
	}

	public SLAudioInputStream setUniqueStreamId(final String uniqueStreamId) {
		this.uniqueStreamId = uniqueStreamId;
		return this;
	}

	public AudioFormat getAudioFormat() {
		return audioFormat;
	}

}
