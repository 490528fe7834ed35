/*
 * Server-side accessor that forwards the state and file-system calls directly to its DropBoxImpl.
 * It applies shared-resource changes by passing an update function to
 * DropBoxManagerRemoteImpl.updateDropBox, keyed by the DropBox name. setDropBoxManagerRemote must
 * be called before createSharedResource or removeSharedResource, because both methods read that
 * field. The request timeout is only stored, and close does nothing here. getProxy supplies the
 * client-side counterpart through the AccessibleObject contract.
 */
package com.alvitra.sef.dropbox;

import com.alvitra.lib.fs.client.FileSystem;
import com.alvitra.sef.dii.AccessibleObject;
import com.alvitra.sef.dii.AccessibleObjectProxy;
import com.alvitra.sef.dropbox.sdo.DropBox;
import com.alvitra.sef.dropbox.sdo.DropBoxSharedResources;
import com.alvitra.sef.network.http.server.dropbox.DropBoxException;

import java.util.function.Consumer;

class DropBoxAccessorImpl implements DropBoxAccessor, AccessibleObject {
	private DropBoxImpl impl;
	private long requestTimeout;
	private DropBoxManagerRemoteImpl dropBoxManagerRemote;

	public DropBoxAccessorImpl(DropBoxImpl impl) {
		this.impl = impl;
    }

	@Override
	public void close() {
	}

	@Override
	public void setRequestTimeout(long requestTimeout) {
		this.requestTimeout = requestTimeout;
	}

	@Override
	public long getRequestTimeout() {
		return requestTimeout;
	}

    @Override
    public DropBox getDropBox() {
        return impl.getDropBox();
    }

    @Override
    public String getRootFolder() {
        return impl.getRootFolder();
    }

    @Override
	public boolean isError() {
		return impl.isError();
	}

	@Override
	public boolean isOpen() {
		return impl.isOpen();
	}

    @Override
	public Exception getException() {
		return impl.getException();
	}

	// FILE SYSTEM

    @Override
    public FileSystem createFileSystem(
            String userName, 
            DropBoxPathNotation dropBoxPathNotation
	) {
        return impl.createFileSystem(userName, dropBoxPathNotation);
    }

    @Override
    public FileSystem createFileSystemOnPath(
            String dir, 
            String userName, 
            DropBoxPathNotation dropBoxPathNotation
	) {
    	return impl.createFileSystemOnPath(dir, userName, dropBoxPathNotation);
    }
    
	@Override
	public DropBoxSharedResources.DropBoxSharedResource createSharedResource(
			String fullPath, 
			String resourceId, 
			Long expiresAt,
			String ownerName, 
			DropBoxSharedResources.DropBoxSharedResource.ShareMethod shareMethod
	) {
		// single-element holder so the lambda can hand the created resource back
		DropBoxSharedResources.DropBoxSharedResource[] resource = {null};
		// Runs inside updateDropBox against the DropBox it supplies. The owner's full access is
		// checked in FOLDERS notation, then an explicit id that is already taken is rejected, and
		// only then is the resource created. A null resourceId skips the duplicate check.
		Consumer<DropBox> updateFunction = (DropBox dropBox) -> {
			DropBoxUtils.checkFullAccessAny(dropBox, ownerName, fullPath, DropBoxPathNotation.FOLDERS);			

			if (resourceId != null && dropBox.getSharedResources().getResourceById(resourceId) != null) {
				throw new DropBoxException("Resource with ID " + resourceId + " already exists.");
			}

			// Storing the result in the array is the only way to get it out of the lambda, since
			// captured locals must be effectively final.
			resource[0] = dropBox.getSharedResources().createResource(fullPath, resourceId, expiresAt, ownerName, shareMethod);
		};
		dropBoxManagerRemote.updateDropBox(impl.getDropBox().getName(), updateFunction);
		// Holds null if updateDropBox returned without running the update function.
		return resource[0];
	}
	
	@Override
	public void removeSharedResource(
			String resourceId
		) {
		// Removal goes through the same updateDropBox path, keyed by name, as creation does.
		Consumer<DropBox> updateFunction = (DropBox dropBox) -> {
			dropBox.getSharedResources().removeResource(resourceId);
		};
		dropBoxManagerRemote.updateDropBox(impl.getDropBox().getName(), updateFunction);
	}

	@Override
	public AccessibleObjectProxy getProxy() {
		// A fresh proxy on each call; its manager, DropBox name and node name are set through
		// package-private setters by whoever receives it.
		return new DropBoxAccessorProxy();
	}
	
	public void setDropBoxManagerRemote(DropBoxManagerRemoteImpl dropBoxManagerRemote) {
		this.dropBoxManagerRemote = dropBoxManagerRemote;
	}

}
