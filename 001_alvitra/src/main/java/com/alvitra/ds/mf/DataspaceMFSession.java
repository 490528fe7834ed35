/*
 * Gives an MF session its own dataspace Session, created for the owner and marked interactive. The
 * Session is tagged with the component, SL session and resource names. Transaction calls delegate
 * to that Session, and SL session settings are copied into it before being wrapped.
 */
package com.alvitra.ds.mf;

import com.alvitra.ds.AbstractDataspace;
import com.alvitra.ds.session.Session;
import com.alvitra.sdo.excp.DatabaseSQLException;
import com.alvitra.sef.security.ComponentOwner;
import com.alvitra.sef.security.User;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFContext;
import com.alvitra.slex.SLSessionData;

public class DataspaceMFSession extends AbstractMFSession {
	protected transient Session session = null;
	
	protected transient MFContext context = null;
	
	public  DataspaceMFSession(String name, String componentName, ComponentOwner owner, boolean isRouted, AbstractDataspace dataspace, String slSessionName, String resourceName) {
		super(name, componentName, owner, isRouted, slSessionName, resourceName);
		// The owner must be a User, otherwise the cast throws.
		session = dataspace.createSession((User) owner);
		session.setMFSession(this);
		session.setInteractive(true);
		session.setComponentName(componentName);
		session.setSLSessionName(slSessionName);
		session.setSLResourceName(resourceName);
	}
	
	public void beginTran() throws DatabaseSQLException {
		session.startTransaction();
	}
	
	public void commitTran() throws DatabaseSQLException {
		session.commit(false);
	}
	
	public void rollbackTran() throws DatabaseSQLException {
		session.rollback(false);
	}
	
	public void setAutocommit(boolean autocommit) throws DatabaseSQLException {
		session.setAutoCommit(autocommit);
	}
	
	@Override
	public MFContext getContext() {
		return context;
	}
	
	@Override
	public void setContext(MFContext context) {
		// Only a DataspaceContainerContext or null is accepted; any other context is ignored and
		// the previous one is kept.
		if(context instanceof DataspaceContainerContext){
			this.context = context;
		}
		else if(context == null){
			this.context = null;
		}
	}
	
	public Session getSession() {
		return session;
	}
	
	@Override
	public void setSLSessionData(SLSessionData slSessionData) {
		session.setFetchSize(slSessionData.getFetchSize());
		session.setTransferBufferSize(slSessionData.getTransferBufferSize());
		session.setSLFileSessionContext(slSessionData.getSLFileSessionContext());
		
		// The wrapper is stored first, and the Session then receives it through getSLSessionData,
		// so both hold the same object.
		super.setSLSessionData(new SLSessionDataDataspaceSessionWrapper(slSessionData, session));

		session.setSLSessionData(this.getSLSessionData());
	}
	
	public boolean isVirtualServer() {
		// True only when a Session exists and it has a server context.
		return session != null && session.serverContext != null;
	}

}
