/*
 * Contract for working with one DropBox: reading its state, building FileSystem views for a user
 * in a chosen path notation, and creating or removing shared resources. In this document it is
 * implemented by DropBoxAccessorImpl and by DropBoxAccessorProxy, which forwards to it.
 */
package com.alvitra.sef.dropbox;

import com.alvitra.lib.fs.client.FileSystem;
import com.alvitra.sef.dropbox.sdo.DropBox;
import com.alvitra.sef.dropbox.sdo.DropBoxSharedResources;

public interface DropBoxAccessor {
	/**
	 * DropBoxConnectionService picks OS for owners and users with full access, and FOLDERS for
	 * everyone else.
	 */
	public enum DropBoxPathNotation {
		OS,
		FOLDERS
	}

	public void close();

	public void setRequestTimeout(long timeout);

	public long getRequestTimeout();

    public DropBox getDropBox();

    public String getRootFolder();

	public boolean isError();

	public boolean isOpen();

	public Exception getException();

	public FileSystem createFileSystem(
			String userName, 
			DropBoxPathNotation dropBoxPathNotation
	);

	public FileSystem createFileSystemOnPath(
			String dir, 
			String userName, 
			DropBoxPathNotation dropBoxPathNotation
	);

	public DropBoxSharedResources.DropBoxSharedResource createSharedResource(
			String fullPath, 
			String resourceId, 
			Long expiresAt,
			String ownerName, 
			DropBoxSharedResources.DropBoxSharedResource.ShareMethod shareMethod
	);

	public void removeSharedResource(
			String resourceId	
	);

	// Properties
	
	public default boolean isS3() {
		// Derived from getRootFolder on each call, so on the proxy every check costs one
		// reflective invocation.
		return DropBoxUtils.isS3Path(getRootFolder()); 
	}

}
