package com.alvitra.slex.audio;

import javax.sound.sampled.AudioFormat;

/**
 * Factory to create SLAudioInputStream.
 * Used for both cases - server and client.
 */
public class SLAudioInputStreamFactory extends AbstractSLAudioStreamFactory<SLAudioInputStream> {

	@Override
	protected SLAudioInputStream onCreate(SLAudioMessageRaiser slAudioMessageRaiser, 
			AudioFormat audioFormat, int transferBufferSize) {
		// transferBufferSize is unused for input streams.
		return new SLAudioInputStream(slAudioMessageRaiser, audioFormat);
	}

}
