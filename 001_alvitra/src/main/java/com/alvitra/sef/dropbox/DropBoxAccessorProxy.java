/*
 * Client-side DropBoxAccessor that names each operation as a string and passes the arguments to
 * the inherited reflective helpers. Those helpers turn failures into DropBoxException. The names
 * used here must match the methods of DropBoxAccessorImpl. raiseSystemRequest sends request
 * datagrams to DropBoxManagerRemoteImpl for nodeName, so setDropBoxManagerRemote and setNodeName
 * must be called before any request is raised. The request timeout lives only in this object.
 */
package com.alvitra.sef.dropbox;

import com.alvitra.lib.fs.client.FileSystem;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sef.dispatcher.AccessibleObjectComponentSimple;
import com.alvitra.sef.dropbox.sdo.DropBox;
import com.alvitra.sef.dropbox.sdo.DropBoxSharedResources;

public class DropBoxAccessorProxy extends AbstractAccessibleObjectProxyForDropBox implements DropBoxAccessor, AutoCloseable, AccessibleObjectComponentSimple {
	private DropBoxManagerRemoteImpl dropBoxManagerRemote;
	private String dropBoxName;
	private String nodeName;

	/**
	 * Stays local: the getter and setter below never forward it, so it does not change the timeout
	 * held by the implementation.
	 */
	private long requestTimeout = 30000;

	// ACCESSIBLE OBJECT

	@Override
	public void close() {
		// Forwarded like every other call, even though the implementation's close in this document
		// does nothing.
		invokeDropBoxMethod("close");
	}

	// PROPERTIES

	public DropBox getDropBox() {
		return invokeDropBoxMethodWithReturn("getDropBox", DropBox.class);
	}

	public String getRootFolder() {
		return invokeDropBoxMethodWithReturn("getRootFolder", String.class);
	}

	public boolean isError() {
		// The Boolean result is unboxed on return, so a null result would throw a
		// NullPointerException.
		return invokeDropBoxMethodWithReturn("isError", Boolean.class);
	}

	public boolean isOpen() {
		return invokeDropBoxMethodWithReturn("isOpen", Boolean.class);
	}

	public Exception getException() {				
		// Returns the implementation's stored exception as a value; it is not thrown.
		return invokeDropBoxMethodWithReturn("getException", java.lang.Exception.class);		
	}

	// FILE SYSTEM

	@Override
	public FileSystem createFileSystem(String userName, DropBoxPathNotation dropBoxPathNotation) {
		return invokeDropBoxMethodWithReturn("createFileSystem", FileSystem.class, userName, dropBoxPathNotation);
	}

	@Override
	public FileSystem createFileSystemOnPath(String dir, String userName, DropBoxPathNotation dropBoxPathNotation) {
		return invokeDropBoxMethodWithReturn("createFileSystemOnPath", FileSystem.class, dir, userName, dropBoxPathNotation);
	}

	@Override
	public DropBoxSharedResources.DropBoxSharedResource createSharedResource(
			String fullPath, 
			String resourceId,
			Long expiresAt, 
			String ownerName, 
			DropBoxSharedResources.DropBoxSharedResource.ShareMethod shareMethod
	) {
		// The argument order must match the implementation's parameter order, because it is passed
		// positionally to the reflective call.
		return invokeDropBoxMethodWithReturn(
			"createSharedResource", 
			DropBoxSharedResources.DropBoxSharedResource.class,
			fullPath, 
			resourceId, 
			expiresAt, 
			ownerName, 
			shareMethod
		);
	}

	@Override
	public void removeSharedResource(String resourceId) {
		invokeDropBoxMethod("removeSharedResource", resourceId);
	}

	// PROXY 

	@Override
	public long getRequestTimeout() {
		return requestTimeout;
	}

	@Override
	public void setRequestTimeout(long requestTimeout) {
		this.requestTimeout = requestTimeout;
	}

	void setDropBoxManagerRemote(DropBoxManagerRemoteImpl dropBoxManagerRemote) {
		this.dropBoxManagerRemote = dropBoxManagerRemote;
	}

	void setDropBoxName(String dropBoxName) {
		this.dropBoxName = dropBoxName;
	}

    void setNodeName(String nodeName) {
    	this.nodeName = nodeName;
    }

	@Override
	public ImmutableEventDatagram raiseSystemRequest(ImmutableEventDatagram request, long timeoutInMillis) throws Exception {
		// Forwards the caller's timeout unchanged; the requestTimeout field is not used here.
		return dropBoxManagerRemote.invokeDropBoxManagerRequest(nodeName, request, timeoutInMillis);
	}

}
