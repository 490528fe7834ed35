/*
 * MF session for runtime or service components that, unless built as instant, also opens a
 * companion session on the named dataspace owned by the session's user. getDataspaceSDSSession
 * prefers a session registered for the current system query and otherwise returns the companion.
 * close() shuts the companion, and setSLSessionData copies fetch size, transfer buffer size and
 * file context onto it before passing wrapped data to the superclass.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.ds.AbstractDataspace;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.mf.SLSessionDataDataspaceSessionWrapper;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.trigger.event.SysFunctionUnit;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.security.ComponentOwner;
import com.alvitra.sef.security.User;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.SLSessionData;

public abstract class AbstractRuntimeServiceMFSession extends AbstractMFSession
{
	/**
	 * Stays null for instant sessions or when creation failed, and the methods below then fall
	 * back to superclass behaviour.
	 */
	private transient Session dataspaceSDSSession;

	protected AbstractRuntimeServiceMFSession(String sessionName, String componentName, ComponentOwner owner, boolean routed, boolean instant, RuntimeContext ctx, String qryName, String resName, String dataspaceName)
	{
		super(sessionName, componentName, owner, routed, qryName, resName);
		if (!instant)
		{
			try
			{
				String dsNameTokens[] = NameManager.splitDataspaceName(dataspaceName);
				// Only the last token, the dataspace itself, is looked up; the earlier tokens are
				// its parent names.
				AbstractDataspace dataspace = (AbstractDataspace)ctx.getDataspaceManager().lookup(dsNameTokens[dsNameTokens.length-1]); // dataspace name is given with its parents
				if(dataspace == null)
					throw new Exception("Access to Dataspace component '"+dataspaceName+"' failed.");
				if(!(owner instanceof User))
					throw new Exception("Group cannot be owner of Runtime/Service session.");
				// The cast is reached only after the owner has been confirmed to be a User rather
				// than a group.
				dataspaceSDSSession = dataspace.createSession((User)owner);
				dataspaceSDSSession.setComponentName(componentName);
				dataspaceSDSSession.setSDSRuntimeSession(true);
				dataspaceSDSSession.setSLResourceName(resName);
				dataspaceSDSSession.setSLSessionName(qryName);
			}
			catch(Exception e)
			{
				// Failures are logged and not rethrown, so the session is still built with no
				// dataspace session.
				Trace.logException(this, e, true);
				Trace.logError(this, "Creation of internal "+dataspaceName+" Dataspace session failed.");
			}
		}
	}

	public Session getDataspaceSDSSession()
	{
		if(slSessionName != null)
		{
			// A session registered for the named system query takes priority over this session's
			// own dataspace session.
			Session s = SysFunctionUnit.AbstractGetQueryEntry.getDataspaceSessionForSysQuery(slSessionName);
			if(s != null)
				return s;
		}
		return dataspaceSDSSession;
	}

	public void close()
	{
		if(dataspaceSDSSession != null)
			dataspaceSDSSession.close();
	}

	// we specialize so we propagate the Session values to the Dataspace session (which is used in this case)
	public void setSLSessionData(SLSessionData data)
	{
		if(dataspaceSDSSession == null)
			super.setSLSessionData(data);
		else
		{
			dataspaceSDSSession.setFetchSize(data.getFetchSize());
			dataspaceSDSSession.setTransferBufferSize(data.getTransferBufferSize());
			dataspaceSDSSession.setSLFileSessionContext(data.getSLFileSessionContext());
			// The wrapper ties the data to the dataspace session, so the superclass stores a view
			// that reflects it.
			super.setSLSessionData(new SLSessionDataDataspaceSessionWrapper(data, dataspaceSDSSession));
		}
	}
}
