package com.alvitra.repository.filesystem;

import java.io.Serializable;

/**
 * Details of a file or directory of the file repository, as returned to clients.
 */
public class FSFile implements Serializable, Cloneable {

	/**
	 * Path from the repository root, with '/' as separator.
	 */
	private String path;
	private boolean directory;
	private long size;
	private long lastModified;
	private long creationTimestamp;
	private String ownerId;

	private FSFile(String path, boolean directory) {
		this.path = path;
		this.directory = directory;
	}

	public static FSFile createFile(String path) {
		return new FSFile(path, false);
	}

	public static FSFile createDirectory(String path) {
		return new FSFile(path, true);
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isDirectory() {
		return directory;
	}

	public long getSize() {
		return size;
	}

	public long getLastModified() {
		return lastModified;
	}

	public long getCreationTimestamp() {
		return creationTimestamp;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public void setCreationTimestamp(long creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	/**
	 * All fields are immutable values, so the shallow copy shares nothing changeable.
	 */
	@Override
	public FSFile clone() {
		try {
			return (FSFile) super.clone();
		} catch (CloneNotSupportedException exception) {
			throw new InternalError(exception);
		}
	}
}
