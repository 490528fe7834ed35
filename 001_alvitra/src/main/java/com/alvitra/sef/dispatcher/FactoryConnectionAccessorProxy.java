/*
 * Serves one factory-connection session. It wraps a FactoryConnectionMFSession bound to the owning
 * component and answers requests on behalf of the abstract accessor. Text requests run through the
 * superclass. Any object carried in the returned SLResponse is registered in a per-proxy object
 * cache, so later dataspace-call events can address it by id and invoke it through that same
 * cache. Closing the proxy clears the cache through clearAndCloseAll and removes the owning
 * component from the runtime.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.ds.mf.SLDataspaceCall;
import com.alvitra.ds.session.Session;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.event.OpaqueEvent;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.FabricRequestException;
import com.alvitra.sef.dii.AccessibleObject;
import com.alvitra.sef.dii.AccessibleObjectProxy;
import com.alvitra.sef.dii.AccessibleObjectsCache;
import com.alvitra.sef.factory.connection.FactoryConnectionMFSession;
import com.alvitra.sef.security.ComponentOwner;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.SLSessionData;

class FactoryConnectionAccessorProxy extends AbstractAccessorProxy
	implements AccessibleObject
{
	private FactoryConnectionComponentImpl component;
	private FactoryConnectionMFSession session;
	private RuntimeContext context;
	/**
	 * Per-session registry of objects handed to clients, keyed by long id. Lookup, invocation,
	 * conversion to proxies and removal all go through it.
	 */
	private AccessibleObjectsCache cache = new AccessibleObjectsCache();

	FactoryConnectionAccessorProxy(RuntimeContext context,
		String sessionName, String componentName,
		ComponentOwner owner, boolean managedEntity,
		FactoryConnectionComponentImpl component,
		String slSessionServiceName, SLSessionData sessionData)
	{
		// The lexicon processor is read once, here. The component returns null for it while no
		// factory service is assigned.
		super(component.getLexiconProcessor());
		this.component = component;
		session = new FactoryConnectionMFSession(sessionName,
			componentName, owner, managedEntity,
			component, slSessionServiceName);
		session.setSLSessionData(sessionData);
		this.context = context;
		// Registering itself under id 0 lets a dataspace call with object id 0 reach this proxy.
		cache.putAccessibleObject(0L, this);
	}
	protected void logError(Throwable th)
	{
		Trace.logException(this, th, true);
		component.logError("Processing of DSL statement failed. "
			+ th.getMessage());
	}
	protected MFSession getMFSession()
	{
		return session;
	}
    public void close()
    {
        // The superclass closes first, then the cache is cleared and closed, and only then is the
        // component removed from the dynamic components manager. Closing a session therefore also
        // takes out the component it belongs to.
        super.close();
		cache.clearAndCloseAll();
		context.getDynamicComponentsManager().removeComponent(component);
    }
	protected ImmutableEventDatagram invokeOtherRequest(
		ImmutableEventDatagram request) throws FabricRequestException
	{
		ImmutableEventDatagram response;
		// Only dataspace-call events are handled here; any other event id falls through to the
		// superclass. A failure while handling the call is logged and rethrown as
		// FabricRequestException.
		if (request.getEventId()
			.equals("e.sys.sl.DataspaceCall"))
		{
			try
			{
				response = createResponseEvent(processCall(
					(SLDataspaceCall)((OpaqueEvent)request).getData()));
			} catch(Exception e)
			{
				logError(e);
				throw new FabricRequestException(e);
			}
		} else
			response = super.invokeOtherRequest(request);
		return response;
	}
	protected SLResponse processCall(SLDataspaceCall dataspaceCall)
	{
		AccessibleObject target;
		// The lookup only decides whether a target exists. The call itself is dispatched by
		// cache.invoke with the whole call, not with the looked-up object.
		target = cache.getAccessibleObject(dataspaceCall.objectId());
		SLResponse response;
		if (target != null)
		{
			try
			{
				response = new SLResponse();
				response.setObject(cache.invoke(dataspaceCall));
			} catch(Exception e)
			{
				// Invocation errors are returned inside the response rather than thrown, so the
				// caller's catch is not reached by them.
				response = new SLResponse(e);
			}
		} else
			response = new SLResponse(
				"Unable to find callable object.", false);
		return response;
	}
	protected ImmutableEventDatagram invokeTextRequest(String request,
		MFSession session, long timeout) throws Exception
	{
		ImmutableEventDatagram response;
		response = super.invokeTextRequest(request, session, timeout);
		if (response instanceof OpaqueEvent)
		{
			Object data = ((OpaqueEvent)response).getData();
			if (data instanceof SLResponse)
			{
				// The result object is put into the cache. When its proxy form is a RowSet, it
				// moves to the rowset slot and the object slot is cleared.
				Object proxy = cache.putAndConvertToProxy(((SLResponse)data).getObject());
				if (proxy instanceof RowSet)
				{
					((SLResponse)data).setRowSet((RowSet)proxy);
					((SLResponse)data).setObject(null);
				}
			}
		}
		return response;
	}
	public void eraseFromObjectCache(Session session,Long key)
	{
		cache.removeAccessibleObject(key);
	}
	public AccessibleObjectProxy getProxy()
	{
		return null;
	}
}
