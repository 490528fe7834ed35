/*
 * File entry returned by dropbox listings: the FileInfo data plus dropbox-specific fields that
 * callers set after construction. All three constructors delegate to FileInfo and leave the extra
 * fields null until their setters are called. The extra fields are plain values with no checks:
 * each setter stores what it gets and each getter returns it.
 */
package com.alvitra.sef.dropbox;

import com.alvitra.lib.fs.client.FileInfo;
import com.alvitra.lib.fs.client.FilePermissions;
import com.alvitra.sef.dropbox.dsl.LsDropBoxOperation;
import com.alvitra.sef.dropbox.sdo.DropBoxSharedResources;
import com.alvitra.sef.network.http.server.dropbox.FolderType;

import java.util.List;

public class DropBoxFileInfo extends FileInfo
{
	private FolderType 									folderType;
	/**
	 * Kind of resource, using the enum defined by the listing operation.
	 */
	private LsDropBoxOperation.DropBoxResourceType 		resourceType;
	private String 										managedResourceName;
	/**
	 * Holds the list reference as given; the setter does not copy it, so later changes to the
	 * caller's list show up here.
	 */
	private List<DropBoxSharedResources.DropBoxSharedResource> sharedResources;
	/**
	 * Path of the entry within its dropbox, held apart from the path given to the constructor.
	 */
	private String 										dropBoxPath;

	public DropBoxFileInfo(String name, String path)
	{
		super(name, path);
	}

	public DropBoxFileInfo(String name, String path, long size, boolean isdir, long ctime, long mtime, long atime, FilePermissions perm, String owner, String group, String symlink, long blocksize, short replication)
	{
		super(name, path, size, isdir, ctime, mtime, atime, perm, owner, group, symlink, blocksize, replication);
	}

	public DropBoxFileInfo(FileInfo fileInfo)
	{
		super(fileInfo);
	}

	public void setFolderType(FolderType folderType)
	{
		this.folderType = folderType;
	}

	public FolderType getFolderType()
	{
		return folderType;
	}

	public void setResourceType(LsDropBoxOperation.DropBoxResourceType resourceType)
	{
		this.resourceType = resourceType;
	}

	public LsDropBoxOperation.DropBoxResourceType getResourceType()
	{
		return resourceType;
	}

	public void setManagedResourceName(String managedResourceName)
	{
		this.managedResourceName = managedResourceName;
	}

	public String getManagedResourceName()
	{
		return managedResourceName;
	}

	public void setSharedResources(List<DropBoxSharedResources.DropBoxSharedResource> sharedResources)
	{
		this.sharedResources = sharedResources;
	}

	public List<DropBoxSharedResources.DropBoxSharedResource> getSharedResources()
	{
		return sharedResources;
	}

	public void setDropBoxPath(String dropBoxPath)
	{
		this.dropBoxPath = dropBoxPath;
	}

	public String getDropBoxPath()
	{
		return dropBoxPath;
	}

}
