/*
 * Wraps raw audio bytes in an AudioInputStream with a given format, writes them as a WAVE file,
 * and works out whole-second durations.
 */
package com.alvitra.slex.audio;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Utility class for writing wav files.
 *
 */
public class WavFileWriter {

	public static void writeWavFile(OutputStream outputStream, AudioFormat audioFormat, byte[] audioBytes) throws IOException {
		AudioInputStream audioInputStream = convertToAudioInputStream(audioBytes, audioFormat);
		AudioSystem.write(audioInputStream, AudioFileFormat.Type.WAVE, outputStream);
	}
	
	public static AudioInputStream convertToAudioInputStream(final byte audioBytes[], AudioFormat audioFormat) throws IOException {		
		ByteArrayInputStream bais = new ByteArrayInputStream(audioBytes);
		// The frame count is bytes divided by frame size. For example, 32003 bytes with 4-byte
		// frames gives 8000 frames, and the last partial frame is dropped.
		AudioInputStream audioInputStream = new AudioInputStream(bais, audioFormat, audioBytes.length / audioFormat.getFrameSize());
		// rewind to the start of the audio data
		audioInputStream.reset();
		return audioInputStream; 
	}
	
	public static long getAudioInputStreamDurationSeconds(AudioInputStream audioInputStream, AudioFormat audioFormat) {
		// The result is truncated to whole seconds. For example, 8000 frames at 16000 frames per
		// second gives 500 ms, which becomes 0 seconds.
		long milliseconds = (long) ((audioInputStream.getFrameLength() * 1000L) / audioFormat.getFrameRate());
		long duration = (long) (milliseconds / 1000.0);
		return duration;		
	}

}
