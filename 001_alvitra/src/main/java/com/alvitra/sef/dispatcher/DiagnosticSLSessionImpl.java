/*
 * A diagnostic session: its numeric name comes from an allocator shared by the class, and connect
 * creates a ClientExchange that then carries requests, log messages and the close. connect must
 * run before closeConnection, doInvokeRequest or logInfo, because they use the exchange field that
 * connect assigns.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.lib.numalloc.LongNumberAllocatorSimple;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.slex.slang.SLSessionException;

class DiagnosticSLSessionImpl extends AbstractSpecialSLSession {
	private ClientExchange exchange;
	
	/**
	 * Static, so all instances draw from one allocator; each constructor call takes one number for
	 * the session name.
	 */
	private static final LongNumberAllocatorSimple SESSION_NAME_ALLOCATOR =
			new LongNumberAllocatorSimple();
	
	
	DiagnosticSLSessionImpl(AbstractClientContext context, String address, 
			String userId, String password, long timeout, 
			boolean fromSlangTool) throws SLSessionException {
		super(context, SESSION_NAME_ALLOCATOR.getNumber(), 
				address, userId, password, timeout, fromSlangTool);
	}

	@Override
	protected ConnectReplyData connect(long timeout,
			String userId, String password, boolean fromSlangTool) 
					throws Exception {
		exchange = new ClientExchange(this);
		// The new exchange's core is set up before it connects to the session's address.
		exchange.initCore();
		return exchange.connect(getAddress(), timeout, getComponentName(),
				getName(), userId, password, fromSlangTool);
	}

	@Override
	protected void closeConnection() {
		exchange.exchangeConnection.close(true);		
	}
	
	/**
	 * Uses the same fixed prefix that getPrefix returns.
	 */
	protected static String getMFSessionName(long sessionId) {
		return getMFSessionName("Diagnostic", 
				sessionId);
	}
	
	@Override
	protected String getPrefix() {
		return "Diagnostic";
	}
	
	
	@Override
	protected SLResponse doInvokeRequest(CloneableDataObject request, 
			long transactionTimeout) throws Exception {
		// The exchange's reply is cast to SLResponse, so a reply of any other type raises
		// ClassCastException here.
		return (SLResponse) exchange.raiseDiagnosticRequest(
				(byte) 2, request, 
				transactionTimeout);
	}	
	
	@Override
	protected void logInfo(String logMessage) {
		exchange.logInfo(logMessage);
	}
}
