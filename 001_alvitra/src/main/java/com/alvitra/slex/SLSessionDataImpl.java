/*
 * Holds one session's settings: fetch size, transfer buffer size in bytes, file session context
 * and data object notation. Each starts from its field default. The SET operations in this package
 * change them through the session's SLSessionData, and SHOW SESSION CONTEXT reads the context
 * back. The setters store values without checks, so rules such as a positive buffer size are
 * enforced by the calling operation.
 */
package com.alvitra.slex;

import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.slex.file.SLFileSessionContext;

public class SLSessionDataImpl extends CloneableDataObject implements SLSessionData
{
	private int fetchSize = 300;
	
	/**
	 * 5 * 1024 * 1024 = 5242880 bytes, the same value SizeUnit.MEGABYTES.toBytes(5) gives.
	 */
	private int transferBufferSize = 5 * 1024 * 1024;
	
	private SLFileSessionContext sessionContext = SLFileSessionContext.CLIENT;

	private DataObjectNotation notation = DataObjectNotation.none;
	
	@Override
	public int getFetchSize()
	{
		return fetchSize;
	}

	@Override
	public void setFetchSize(int fetchSize)
	{
		this.fetchSize = fetchSize;
	}
	
	// Returns transferBufferSize in bytes
	@Override
	public int getTransferBufferSize()
	{
		return transferBufferSize;
	}
	
	@Override
	public void setTransferBufferSize(int transferBufferSize)
	{
		this.transferBufferSize = transferBufferSize;
	}

	@Override
	public SLFileSessionContext getSLFileSessionContext()
	{
		return sessionContext;
	}

	@Override
	public void setSLFileSessionContext(SLFileSessionContext sessionContext)
	{
		this.sessionContext = sessionContext;
	}

	@Override
	public void setDataObjectNotation(DataObjectNotation notation)
	{
		this.notation = notation;
	}
	
	@Override
	public DataObjectNotation getDataObjectNotation()
	{
		return notation;
	}

	@Override
	public String toString()
	{
		return "fetchSize = " + fetchSize + ", transferBufferSize = " + transferBufferSize + ", sessionContext = " + sessionContext + ", notation = " + notation;
	}
}
