package com.alvitra.slex.audio;

import com.alvitra.Trace;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * Captures microphone audio stream and deliver its bytes to listeners.
 * Designed only for push type listener, not pull.
 *
 */
public class AudioMicrophoneReader {

	/**
	 * Called on the reader thread; an IOException thrown here ends capture for all listeners.
	 */
	public interface AudioMicrophoneBytesListener {
		public void onBytes(byte[] bytes, int bufferLengthInBytes) throws IOException;
	}

	/**
	 * Public and non-final, so changing it affects readers created afterwards.
	 */
	public static int DEFAULT_CHUNK_SIZE_BYTES = 4096;

	private int chunkSizeBytes = DEFAULT_CHUNK_SIZE_BYTES;
	/**
	 * Not synchronized; add listeners before start(), since the reader thread iterates this list.
	 */
	private List<AudioMicrophoneBytesListener> listeners = new ArrayList<>();
	private AudioFormat audioFormat;
	private ExecutorService executor;
	private volatile boolean isRunning = false;
	private Future<?> future;
	/**
	 * Written by the reader thread without synchronization; values read from other threads may
	 * lag.
	 */
	private int totalBytesRead = 0;

	public AudioMicrophoneReader(AudioFormat audioFormat) {
		this.audioFormat = audioFormat;
	}
	
	public void setChunkSizeBytes(int chunkSizeBytes) {
		this.chunkSizeBytes = chunkSizeBytes;
	}

	public void addListener(AudioMicrophoneBytesListener listener) {
		listeners.add(listener);
	}

	public List<AudioMicrophoneBytesListener> getListeners() {
		// Return copy of list to avoid external modification
		return new ArrayList<>(listeners);
	}
	
	public int getTotalBytesRead() {
		return totalBytesRead;
	}

	public boolean isRunning() {
		return isRunning;
	}

	/**
	 * Resets the byte count and starts a new single-thread executor. Calling start twice without
	 * stop replaces the previous executor and future.
	 */
	public void start() {
		totalBytesRead = 0;

		MicrophoneReaderRunnable runnable = new MicrophoneReaderRunnable();
		
		executor = Executors.newSingleThreadExecutor();
		isRunning = true;
		future = executor.submit(runnable);
	}

	/**
	 * Blocks until the reader loop ends, polling once per second. A pending line.read can delay
	 * exit by one buffer. Requires start() to have been called first, since future and executor
	 * are dereferenced.
	 */
	public void stop() {
		isRunning = false;
		
		// Wait for sure for thread finishing
		while (true) {
			try {
				future.get(1, TimeUnit.SECONDS);
				break;
			} catch (InterruptedException | ExecutionException e) { 
				break;
			} catch (TimeoutException e) {
				continue;
			} 
		}
		
		future = null;
		executor.shutdown();
		executor = null;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Private
	////////////////////////////////////////////////////////////////////////////////////////////////

	private class MicrophoneReaderRunnable implements Runnable {
		@Override
		public void run() {
			Trace.logInfo(this, "MicrophoneReaderRunnable start.");

			// getTargetDataLineForRecord can return null; the resulting NullPointerException is
			// caught and logged below.
			try (TargetDataLine line = getTargetDataLineForRecord()) {
				int frameSizeInBytes = audioFormat.getFrameSize();
				// Uses one eighth of the line buffer per read, e.g. 8192-frame buffer with 4-byte
				// frames gives 1024 frames = 4096 bytes.
				int bufferLengthInFrames = line.getBufferSize() / 8;
				int bufferLengthInBytes = bufferLengthInFrames * frameSizeInBytes;

				Trace.logInfo(this, "Reading audio in format: " + line.getFormat());
				Trace.logInfo(this, "frameSizeInBytes: " + frameSizeInBytes + ", bufferLengthInBytes: " + bufferLengthInBytes);

				readLineBytes(line, bufferLengthInBytes);
			} catch (IOException ex) {
				Trace.logException(this, ex, true);
			} catch (Exception ex) {
				Trace.logException(this, ex, true);
			}

			Trace.logInfo(this, "MicrophoneReaderRunnable finished.");
		}
		
		public void readLineBytes(final TargetDataLine line, final int bufferLengthInBytes) throws IOException {
			byte[] data = new byte[bufferLengthInBytes];
			byte[] chunk = new byte[chunkSizeBytes];
			int numBytesRead;
			int chunkOffset = 0;

			line.start();
			
			/**
			 * The value returned from the read() method always contains the number of bytes read while
			 * reading audio or video data from the target data line of an audio input stream. If there were
			 * no errors, then this number will be equal to the buffer size parameter you requested when
			 * you invoked the read() method.
			 */
			while (isRunning) {
				// Read the next chunk of data from the TargetDataLine.
				numBytesRead = line.read(data, 0, bufferLengthInBytes);
				// Stop capturing if end of stream
				if (numBytesRead == -1) {
					// Send last chunk
					callListeners(chunk, chunkOffset, bufferLengthInBytes);
					break;
				} else {
					totalBytesRead += numBytesRead;
				}
				
				// Extend chunk buffer if needed
				if (numBytesRead > chunk.length - chunkOffset) {
					// Save data to extended chunk
					chunk = Arrays.copyOf(chunk, chunkOffset + numBytesRead);
				}
				
				// Copy data to chunk
				System.arraycopy(data, 0, chunk, chunkOffset, numBytesRead);
				
				// Change pointer in chunk
				chunkOffset += numBytesRead;

				// Check if max chunk length is reached and ready for sending
				if (chunkOffset >= chunkSizeBytes) {
					// Notify listeners of chunks
					callListeners(chunk, chunkOffset, bufferLengthInBytes);
					// Reset pointer in chunk
					chunkOffset = 0;
				}
			}
		}

		/**
		 * Empty chunks are never delivered. Every listener receives the same copy, so they must
		 * not mutate it.
		 */
		private void callListeners(byte[] chunk, int length, int bufferLengthInBytes) throws IOException {
			if (length > 0) {
				// Use copy of chunk to avoid listeners data modification
				byte[] chunkCopy = Arrays.copyOf(chunk, length);
				for (AudioMicrophoneBytesListener listener: listeners) {
					listener.onBytes(chunkCopy, bufferLengthInBytes);
				}
			}
		}
	} // MicrophoneReaderRunnable

	/**
	 * Gets the target audio line from the microphone and returns it so it can be read.
	 * If the audio line can't be opened null is returned.
	 * @return the TargetDataLine for reading microphone stream.
	 */
	public TargetDataLine getTargetDataLineForRecord() {
		// Returns null when the format is unsupported or opening fails; the cause is not reported.
		TargetDataLine line;
		DataLine.Info info = new DataLine.Info(TargetDataLine.class, audioFormat);
		if (!AudioSystem.isLineSupported(info)) {
			return null;
		}
		// Obtain and open the line.
		try {
			line = (TargetDataLine) AudioSystem.getLine(info);
			line.open(audioFormat, line.getBufferSize());
		} catch (Exception ex) {
			return null;
		}

		return line;
	}
	
}
