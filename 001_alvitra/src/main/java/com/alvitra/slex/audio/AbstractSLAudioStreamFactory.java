/*
 * Builds audio streams for a session by choosing how their messages will be carried. Each public
 * create overload collects a file session context, component name, session name, transfer buffer
 * size and an optional MFSession from whatever session object it is given. It then turns them into
 * an SLAudioMessageRaiser and passes that raiser, the audio format and the buffer size to the
 * subclass's onCreate. A CLIENT context gives a remote raiser tied to the MFSession, and a SERVER
 * context gives a local raiser. One overload skips the context and builds a remote raiser around a
 * response listener.
 */
package com.alvitra.slex.audio;

import com.alvitra.ds.session.Session;
import com.alvitra.sef.dispatcher.SLAudioMessageRaiserLocal;
import com.alvitra.sef.dispatcher.SLAudioMessageRaiserRemote;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.file.SLFileSessionContext;
import com.alvitra.slex.slang.SLMessageListener;

import javax.sound.sampled.AudioFormat;

/**
 * Abstract factory to create streams.
 *
 * @param <T> type of stream created, e.g. SLAudioInputStream
 */
abstract class AbstractSLAudioStreamFactory<T> {
	
	/**
	 * The context comes from the MFSession's SL session data, and everything else is read from the
	 * same MFSession by the three-argument overload.
	 */
	public T create(MFSession mfSession, final AudioFormat audioFormat) {
		final SLFileSessionContext slFileSessionContext = mfSession.getSLSessionData().getSLFileSessionContext();
		return create(slFileSessionContext, mfSession, audioFormat);
	}

	public T create(Session slSession, final AudioFormat audioFormat) {
		// Session supplies its own transfer buffer size and MFSession instead of the 5 MiB
		// default.
		return create(slSession.getSLFileSessionContext(), slSession.getComponentName(), slSession.getSLSessionName(), audioFormat, slSession.getTransferBufferSize(), slSession.getMFSession());
	}

	public T create(SLFileSessionContext slFileSessionContext, MFSession mfSession, final AudioFormat audioFormat) {
		// The buffer size is taken from the session data, not from the MFSession itself.
		return doCreate(slFileSessionContext, mfSession, mfSession.getComponentName(), mfSession.getSLSessionName(), audioFormat, mfSession.getSLSessionData().getTransferBufferSize());
	}

	public T create(final SLFileSessionContext slFileSessionContext, final String componentName, final String slSessionName, final AudioFormat audioFormat) {
		// default transfer buffer size of 5 MiB
		return create(slFileSessionContext, componentName, slSessionName, audioFormat, 5242880, null);
	}

	/**
	 * mfSession may be null, as the four-argument overload passes; only the CLIENT branch hands it
	 * on.
	 */
	public T create(final SLFileSessionContext slFileSessionContext, final String componentName, final String slSessionName, final AudioFormat audioFormat, final int transferBufferSize, final MFSession mfSession) {
		return onCreate(createSLAudioMessageRaiser(slFileSessionContext, componentName, slSessionName, mfSession), audioFormat, transferBufferSize);
	}

	/**
	 * No context switch happens here: the remote raiser gets the component name and listener but
	 * no session name or MFSession.
	 */
	public T create(final String componentName, final SLMessageListener responseListener, final AudioFormat audioFormat, final int transferBufferSize) {
		return onCreate(new SLAudioMessageRaiserRemote(componentName, responseListener), audioFormat, transferBufferSize);
	}

	private T doCreate(final SLFileSessionContext slFileSessionContext, MFSession mfSession, final String componentName, 
			final String slSessionName, final AudioFormat audioFormat, final int transferBufferSize) {
		return onCreate(createSLAudioMessageRaiser(slFileSessionContext, componentName, slSessionName, mfSession), audioFormat, transferBufferSize);
	}
	
	protected SLAudioMessageRaiser createSLAudioMessageRaiser(SLFileSessionContext slFileSessionContext,
			String componentName, String slSessionName, MFSession mfSession) {
		// A null context fails when the switch runs, with a NullPointerException.
		switch (slFileSessionContext) {
		case CLIENT: return new SLAudioMessageRaiserRemote(componentName, slSessionName, mfSession);
		case SERVER: return new SLAudioMessageRaiserLocal(componentName, slSessionName);
		default: throw new RuntimeException("Invalid SLFileSessionContext!");
		}
	}

	/**
	 * Subclasses may ignore transferBufferSize; SLAudioInputStreamFactory does.
	 */
	protected abstract T onCreate(SLAudioMessageRaiser slAudioMessageRaiser, AudioFormat audioFormat, int transferBufferSize);
	
}
