/*
 * Sends a session's audio messages to a remote request consumer and returns its reply. open must
 * run before raise. It checks the component name and looks up the consumer named
 * "<component>:<audio consumer name>" once, keeping the reference. raise stamps names, session
 * data and timeout on the message and wraps it in an opaque event keyed by the component. It sends
 * this as a system request over the runtime context's system connection and unwraps the answer.
 * The answer is also passed to the response listener when one was given. Failures reach the caller
 * as IOException.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.OpaqueDatagram;
import com.alvitra.sdo.event.OpaqueDatagramFactory;
import com.alvitra.sdo.operation.SLAudioMessage;
import com.alvitra.sef.FabricRequestException;
import com.alvitra.sef.moderator.RequestConsumerReference;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.audio.SLAudioMessageRaiser;
import com.alvitra.slex.slang.SLMessageListener;

import java.io.IOException;

/**
 * Raises the audio messages of a session as system requests to the audio request consumer of the
 * component that owns the sound input, usually the client of the session.
 */
public class SLAudioMessageRaiserRemote extends AbstractRuntimeFactory implements SLAudioMessageRaiser
{
	private RequestConsumerReference consumerReference;

	private String componentName;
	private String slSessionName;
	private MFSession mfSession;

	private SLMessageListener responseListener;

	public SLAudioMessageRaiserRemote(String slCompName, String slSessionName, MFSession mfSession)
	{
		this.componentName = slCompName;
		this.slSessionName = slSessionName;
		this.mfSession = mfSession;
	}

	/**
	 * This form has no session name or session, so raise sends a null session name and leaves the
	 * session and resource names unset.
	 */
	public SLAudioMessageRaiserRemote(String slCompName, SLMessageListener responseListener)
	{
		this.componentName = slCompName;
		this.responseListener = responseListener;
	}

	@Override
	public void open() throws IOException
	{
		if (this.componentName == null) {
			throw new IOException("Component name is not set.");
		}

		try {
			// The lookup runs only once; a later open keeps the existing reference.
			if (this.consumerReference == null) {
				this.consumerReference = createRequestConsumerReference(this.componentName);
			}
		} catch (Exception exception) {
			throw new IOException("Opening SLAudioMessageRaiserRemote failed.", exception);
		}
	}

	@Override
	public void close()
	{
	}

	@Override
	public SLAudioMessage raise(SLAudioMessage slAudioMessage, long timeoutMillis) throws IOException
	{
		try {
			slAudioMessage.setComponentName(this.componentName);
			slAudioMessage.setSLSessionName(this.slSessionName);
			// Session and resource names are only set when the first constructor supplied a
			// session.
			if (this.mfSession != null) {
				slAudioMessage.setSessionName(mfSession.getName());
				slAudioMessage.setResourceName(mfSession.getResourceName());
			}
			slAudioMessage.setTimeout(timeoutMillis);

			OpaqueDatagram event = OpaqueDatagramFactory.getInstance().createEvent(SLAudioMessage.EVENT_ID);
			event.setData(slAudioMessage);
			event.setEventKey(this.componentName);

			// Relies on open having set consumerReference.
			ImmutableEventDatagram response = getConnection().raiseSystemRequest(this.consumerReference, event, timeoutMillis);
			if (!(response instanceof OpaqueDatagram)) {
				throw new IOException("Wrong response received '" + response.getClass().getSimpleName() + "', but expected 'OpaqueDatagram'.");
			}
			// A payload that is not an SLAudioMessage throws ClassCastException, which the catch
			// below turns into an IOException.
			SLAudioMessage slAudioResponse = (SLAudioMessage) ((OpaqueDatagram) response).getData();
			if (this.responseListener != null) {
				this.responseListener.onMessage(slAudioResponse);
			}

			return slAudioResponse;
		} catch (Exception exception) {
			// Request exceptions are not logged here, and an IOException cause is rethrown as is.
			// Other exceptions get a debug line, with a stack trace only when debug is enabled for
			// this class.
			if (!(exception instanceof FabricRequestException)) {
				Trace.logDebug(this, "Exception when raising SLAudioMessage.");
				if (Trace.isDebugEnabled(getClass())) {
					Trace.logException(this, exception, true);
				}
			} else if (exception.getCause() instanceof IOException) {
				throw (IOException) exception.getCause();
			}

			// An IOException passes unchanged; anything else, such as a ClassCastException, is
			// wrapped as the cause of a new IOException.
			if (exception instanceof IOException) {
				throw (IOException) exception;
			}

			throw new IOException(exception);
		}
	}

	public static RequestConsumerReference createRequestConsumerReference(String componentName) throws Exception
	{
		// For example, component "client1" yields "client1:" followed by the audio consumer name.
		String requestConsumerName = componentName + ":" + SLAudioMessage.getRequestConsumerName();

		RequestConsumerReference result = ((ModeratorImpl)getConnection().getModerator()).lookupRequestConsumer(requestConsumerName, false);
		// A missing consumer becomes an exception, which open reports as an IOException.
		if (result == null) {
			throw new Exception("Consumer '" + requestConsumerName + "' not found.");
		}

		return result;
	}

	private static AbstractFabricConnection getConnection()
	{
		// Casts the context to AbstractRuntimeContext to reach its system connection.
		return ((AbstractRuntimeContext)getContext()).getSystemConnection();
	}
}
