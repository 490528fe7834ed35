package com.alvitra.slex.audio;

import com.alvitra.sdo.operation.SLAudioMessage;

import java.io.IOException;

/**
 * The io operations on streams depend on location
 * of process which uses them.
 * If SLAudioInputStream and other SLAudio* streams are used by
 * remote SlangCaller then they should raise protocol messages
 * to proper component. If SLAudioInputStream and other SLAudio* streams
 * are used by Scriptlet then they should raise requests directly
 * to SEF.
 *
 */
public interface SLAudioMessageRaiser {

	/**
	 * Must succeed before any raise.
	 */
	public void open() throws IOException;
	public void close();

	/**
	 * readTimeout is in milliseconds and bounds waiting for the response.
	 */
	public SLAudioMessage raise(SLAudioMessage audioMessage, long readTimeout) throws IOException;
}
