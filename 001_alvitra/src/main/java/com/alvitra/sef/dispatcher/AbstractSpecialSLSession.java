package com.alvitra.sef.dispatcher;

import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.FabricRequestException;
import com.alvitra.sef.network.LinkAddress;
import com.alvitra.sef.security.User;
import com.alvitra.slex.UnsupportedRequestException;
import com.alvitra.slex.slang.SLMessageListener;
import com.alvitra.slex.slang.SLSessionException;
import com.alvitra.slex.slang.SpecialSLSession;

/**
 * SLANG session that bypasses the fabric exchange: it talks over its own connection to one
 * process, a node in diagnostic mode or an Activator. The subclass makes the connection and
 * carries the requests; this class opens and closes the session and turns the commands into
 * request wrappers.
 */
public abstract class AbstractSpecialSLSession extends AbstractSLSession implements SpecialSLSession
{
	/**
	 * Sent to open the session; the digest is made from the user name and password.
	 */
	public static class ConnectRequestData extends CloneableDataObject
	{
		public String componentName;
		public String slSessionName;
		public String userName;
		public String digest;
		/**
		 * Process id of the connecting process, -1 if it does not tell it.
		 */
		public long pid = -1;
		public boolean fromSlangTool;

		public ConnectRequestData(String componentName, String slSessionName, String userName, String digest,
				boolean fromSlangTool)
		{
			this(componentName, slSessionName, userName, digest, -1, fromSlangTool);
		}

		public ConnectRequestData(String componentName, String slSessionName, String userName, String digest,
				long pid, boolean fromSlangTool)
		{
			this.componentName = componentName;
			this.slSessionName = slSessionName;
			this.userName = userName;
			this.digest = digest;
			this.pid = pid;
			this.fromSlangTool = fromSlangTool;
		}
	}

	/**
	 * Answer to the connect request; user is null when the other side runs without security.
	 */
	public static class ConnectReplyData extends CloneableDataObject
	{
		public User user;
		public String domain;
		public String nodeName;
		public String banner;

		public ConnectReplyData(User user, String domain, String nodeName, String banner)
		{
			this.user = user;
			this.domain = domain;
			this.nodeName = nodeName;
			this.banner = banner;
		}
	}

	protected AbstractClientContext context;
	protected String url;
	private String userName;
	private String domain;

	transient SLMessageListener slMessageListener;
	transient AbstractSLANGTool.NodeShutdownListener nodeShutdownListener;

	/**
	 * Connects at once; a failure to connect is reported with its cause, e.g. a
	 * SecurityManagerException for wrong credentials.
	 */
	protected AbstractSpecialSLSession(AbstractClientContext context, long sessionId, String url,
			String userName, String password, long timeout, boolean fromSlangTool) throws SLSessionException
	{
		this.context = context;
		this.url = url;
		this.userName = userName;
		this.sessionName = getPrefix() + "SLSession" + sessionId;

		ConnectReplyData reply;
		try {
			reply = connect(timeout, userName, password, fromSlangTool);
		}
		catch (Exception exception) {
			throw new SLSessionException(7010, getPrefix() + " session opening failed.", exception);
		}

		this.nodeName = reply.nodeName;
		this.banner = reply.banner;
		this.domain = reply.domain;
		this.mfSession = new SLSessionMFSession(sessionName, null, reply.user);
		this.isOpened = true;
		initCompleter();

		logInfo(getPrefix() + " session '" + sessionName + "' opened.");
	}

	/**
	 * Name of the session on the served side, e.g. "DiagnosticSession3".
	 */
	protected static String getMFSessionName(String prefix, long sessionId)
	{
		return prefix + "Session" + sessionId;
	}

	protected LinkAddress getAddress() throws FabricException
	{
		return new LinkAddress(url);
	}

	@Override
	public String getURL()
	{
		return url;
	}

	@Override
	public String getUserName()
	{
		return userName;
	}

	@Override
	public String getDomain()
	{
		return domain;
	}

	@Override
	public boolean isAvailable()
	{
		return isOpened;
	}

	@Override
	public void setSLMessageListener(SLMessageListener listener) throws SLSessionException
	{
		checkOpened();
		this.slMessageListener = listener;
	}

	void setNodeShutdownListener(AbstractSLANGTool.NodeShutdownListener listener)
	{
		this.nodeShutdownListener = listener;
	}

	@Override
	public SLResponse invokeRequest(SLStatement request, long timeout) throws SLSessionException
	{
		return invokeWrapper(new SLStatementWrapper(request, timeout), timeout);
	}

	@Override
	public SLResponse invokeRequest(String request, long timeout) throws SLSessionException
	{
		return invokeWrapper(new SLTextWrapper(request, timeout), timeout);
	}

	@Override
	public SLResponse invokeCompleteRequest(String request, long timeout) throws SLSessionException
	{
		return invokeWrapper(new SLCompleteRequest(request, timeout), timeout);
	}

	/**
	 * The served side answers only commands, so a session command is one request.
	 */
	@Override
	public SLResponse[] invokeSessionCommand(String request, long timeout) throws SLSessionException
	{
		return new SLResponse[] { invokeRequest(request, timeout) };
	}

	/**
	 * The served side offers no interruption, so no command is ever interrupted.
	 */
	@Override
	public boolean interruptCommand(String request) throws SLSessionException
	{
		checkOpened();
		return false;
	}

	/**
	 * Failures of the request come back as a failed response.
	 */
	private SLResponse invokeWrapper(CloneableDataObject request, long timeout) throws SLSessionException
	{
		checkOpened();
		try {
			return doInvokeRequest(request, timeout);
		}
		catch (Exception exception) {
			return new SLResponse(exception instanceof FabricRequestException && exception.getCause() != null ?
				exception.getCause() : exception);
		}
	}

	@Override
	SLResponse processResponse(SLResponse response) throws SLSessionException
	{
		if (response == null)
			return new SLResponse(new UnsupportedRequestException());
		else if (!response.isOK() && response.getException() == null && response.getText() == null)
			return new SLResponse("Operation failed.", false);
		return response;
	}

	@Override
	public synchronized void close()
	{
		if (isOpened) {
			doClose();
			logInfo(getPrefix() + " session '" + sessionName + "' closed.");
		}
	}

	/**
	 * Called when the connection is lost: the session is closed and the node shutdown listener is
	 * told.
	 */
	protected synchronized void forcedClose()
	{
		if (isOpened) {
			doClose();
			logInfo(getPrefix() + " session '" + sessionName + "' forcibly closed.");
			if (nodeShutdownListener != null)
				nodeShutdownListener.onNodeShutdown(false);
		}
	}

	private void doClose()
	{
		isOpened = false;
		closeConnection();
		context.removeSpecialSession(this);
	}

	protected abstract ConnectReplyData connect(long timeout, String userName, String password, boolean fromSlangTool)
		throws Exception;

	protected abstract void closeConnection();

	protected abstract String getPrefix();

	protected abstract SLResponse doInvokeRequest(CloneableDataObject request, long timeout) throws Exception;

	protected abstract void logInfo(String message);
}
