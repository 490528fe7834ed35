/*
 * Sends file messages to a named remote component over the system connection and waits for its
 * reply. open must run first: it resolves the component's request consumer once and caches it.
 * raise stamps the component and session names, and for an MFSession also its name and resource.
 * It wraps the message in an "e.sys.sl.FileMessage" event keyed by the component, sends it with
 * the timeout and unwraps the SLFileMessage reply. One constructor binds a session, the other a
 * listener that sees each reply.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.OpaqueDatagram;
import com.alvitra.sdo.event.OpaqueDatagramFactory;
import com.alvitra.sdo.operation.SLFileMessage;
import com.alvitra.sef.FabricRequestException;
import com.alvitra.sef.moderator.RequestConsumerReference;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.file.SLFileMessageRaiser;
import com.alvitra.slex.slang.SLMessageListener;

import java.io.IOException;

public class SLFileMessageRaiserRemote extends AbstractRuntimeFactory implements SLFileMessageRaiser
{
	private RequestConsumerReference consumerReference;

	private String componentName;
	private String slSessionName;
	private MFSession mfSession;

	private SLMessageListener responseListener;

	public SLFileMessageRaiserRemote(String slCompName, String slSessionName, MFSession mfSession)
	{
		this.componentName = slCompName;
		this.slSessionName = slSessionName;
		this.mfSession = mfSession;
	}

	/**
	 * Leaves the session name and MFSession null, so the requests it sends carry no session.
	 */
	public SLFileMessageRaiserRemote(String slCompName, SLMessageListener responseListener)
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

		// The consumer is looked up only on the first open; later calls reuse it. Lookup failures
		// become an IOException with the cause attached.
		try {
			if (this.consumerReference == null) {
				this.consumerReference = createRequestConsumerReference(this.componentName);
			}
		} catch (Exception exception) {
			throw new IOException("Opening SLFileMessageRaiserRemote failed.", exception);
		}
	}

	@Override
	public void close()
	{
	}

	@Override
	public SLFileMessage raise(SLFileMessage slFileMessage, long timeoutMillis) throws IOException
	{
		try {
			slFileMessage.setComponentName(this.componentName);
			slFileMessage.setSLSessionName(this.slSessionName);
			if (this.mfSession != null) {
				slFileMessage.setSessionName(mfSession.getName());
				slFileMessage.setResourceName(mfSession.getResourceName());
			}
			slFileMessage.setTimeout(timeoutMillis);

			OpaqueDatagram event = OpaqueDatagramFactory.getInstance().createEvent("e.sys.sl.FileMessage");
			event.setData(slFileMessage);
			event.setEventKey(this.componentName);

			// Uses the consumer resolved in open, so raise expects open to have run first.
			ImmutableEventDatagram response = getConnection().raiseSystemRequest(this.consumerReference, event, timeoutMillis);
			// The reply must be an OpaqueDatagram whose data is the SLFileMessage answer; any
			// other type is an error.
			if (!(response instanceof OpaqueDatagram)) {
				throw new IOException("Wrong response received '" + response.getClass().getSimpleName() + "', but expected 'OpaqueDatagram'.");
			}
			SLFileMessage slFileResponse = (SLFileMessage) ((OpaqueDatagram) response).getData();
			if (this.responseListener != null) {
				this.responseListener.onMessage(slFileResponse);
			}

			return slFileResponse;
		} catch (Exception exception) {
			if (!(exception instanceof FabricRequestException)) {
				Trace.logDebug(this, "Exception when raising SLFileMessage.");
				if (Trace.isDebugEnabled(getClass())) {
					Trace.logException(this, exception, true);
				}
			} else if (exception.getCause() instanceof IOException) {
				throw (IOException) exception.getCause();
			}

			if (exception instanceof IOException) {
				throw (IOException) exception;
			}

			throw new IOException(exception);
		}
	}

	/**
	 * Builds the consumer name as component name, ":", then SLFileMessage's consumer name, and
	 * throws when the moderator finds no such consumer.
	 */
	public static RequestConsumerReference createRequestConsumerReference(String componentName) throws Exception
	{
		String requestConsumerName = componentName + ":" + SLFileMessage.getRequestConsumerName();

		RequestConsumerReference result = ((ModeratorImpl)getConnection().getModerator()).lookupRequestConsumer(requestConsumerName, false);
		if (result == null) {
			throw new Exception("Consumer '" + requestConsumerName + "' not found.");
		}

		return result;
	}

	private static AbstractFabricConnection getConnection()
	{
		return ((AbstractRuntimeContext)getContext()).getSystemConnection();
	}
}
