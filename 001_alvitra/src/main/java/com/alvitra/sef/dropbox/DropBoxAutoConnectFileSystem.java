/*
 * FileSystem wrapper that delays creating the real file system until the first call that takes a
 * path, then forwards every call to it. Creation uses a FileSystemProvider built from the
 * DataspaceStore context, the Session given to the constructor, and the path of that first call.
 * Later calls reuse the same instance whatever path they pass. close releases the instance and
 * clears the field, so the next path call creates a new one from its own path. open() does
 * nothing; the real open happens inside the lazy initializer.
 */
package com.alvitra.sef.dropbox;

import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.persist.RandomAccessInputStream;
import com.alvitra.ds.session.Session;
import com.alvitra.lib.fs.client.FileInfo;
import com.alvitra.lib.fs.client.FilePermissions;
import com.alvitra.lib.fs.client.FileSystem;
import com.alvitra.lib.fs.client.FileSystemProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.FileSystems;
import java.util.List;

public class DropBoxAutoConnectFileSystem implements FileSystem {
	
	/**
	 * Null until the first path call, and null again after close.
	 */
	private FileSystem dropBoxFileSystem;
	/**
	 * Kept for the lifetime of the wrapper, so each re-creation after close uses the same session.
	 */
	private Session session;
	
	public DropBoxAutoConnectFileSystem(Session session) {
		this.session = session;
	}
	
	// Lazily creates and opens the underlying file system on first use.
	private void initDropBoxFileSystem(String path) throws IOException {
		// Only the first call's path reaches createFileSystem: getInfo("/a") followed by
		// list("/b") builds the file system from "/a" alone.
		if (dropBoxFileSystem == null) {
			dropBoxFileSystem = new FileSystemProvider(DataspaceStore.getContext()).createFileSystem(session, path);
			// Opened right after creation, because the no-argument open of this wrapper never
			// forwards.
			dropBoxFileSystem.open();
		}		
	}

	@Override
	public void open() throws IOException {
	}

	@Override
	public void close() throws IOException {
		// Closing before any path call finds null and does nothing.
		if (dropBoxFileSystem != null) {
			dropBoxFileSystem.close();
			// Clearing the field makes the next path call create and open a new instance.
			dropBoxFileSystem = null;
		}		
	}

	@Override
	public URI getPathURI(String path) throws IOException {
		initDropBoxFileSystem(path);
		return dropBoxFileSystem.getPathURI(path);
	}

	@Override
	public FileInfo getInfo(String path) throws IOException {
		initDropBoxFileSystem(path);
		return dropBoxFileSystem.getInfo(path);
	}

	@Override
	public List<FileInfo> list(String path, boolean recursive) throws IOException {
		initDropBoxFileSystem(path);
		return dropBoxFileSystem.list(path, recursive);
	}

	@Override
	public void mkdir(String path) throws IOException {
		initDropBoxFileSystem(path);
		dropBoxFileSystem.mkdir(path);
	}

	@Override
	public void mkdir(String path, FilePermissions permissions) throws IOException {
		initDropBoxFileSystem(path);
		dropBoxFileSystem.mkdir(path, permissions);
	}

	@Override
	public String createTempFile(String dir, String prefix, String suffix) throws IOException {
		// The directory stands in as the path for lazy creation, since the method has no single
		// file path.
		initDropBoxFileSystem(dir);
		return dropBoxFileSystem.createTempFile(dir, prefix, suffix);
	}

	@Override
	public void createNewFile(String path) throws IOException {
		initDropBoxFileSystem(path);
		dropBoxFileSystem.createNewFile(path);
	}

	@Override
	public void createNewFile(String path, FilePermissions permissions) throws IOException {
		initDropBoxFileSystem(path);
		dropBoxFileSystem.createNewFile(path, permissions);
	}

	@Override
	public OutputStream create(String path) throws IOException {
		initDropBoxFileSystem(path);
		return dropBoxFileSystem.create(path);
	}

	@Override
	public OutputStream create(String path, boolean overwrite) throws IOException {
		initDropBoxFileSystem(path);
		return dropBoxFileSystem.create(path, overwrite);
	}

	@Override
	public OutputStream create(String path, boolean overwrite, FilePermissions permissions) throws IOException {
		initDropBoxFileSystem(path);
		return dropBoxFileSystem.create(path, overwrite, permissions);
	}

	@Override
	public OutputStream create(String path, boolean overwrite, FilePermissions permissions, int bufferSize)
			throws IOException {
		// The overloads differ only in the arguments passed through; each one creates the file
		// system first, like every other path method.
		initDropBoxFileSystem(path);
		return dropBoxFileSystem.create(path, overwrite, permissions, bufferSize);
	}

	@Override
	public OutputStream create(String path, boolean overwrite, FilePermissions permissions, int bufferSize,
			int replication, long blockSize) throws IOException {
		initDropBoxFileSystem(path);
		return dropBoxFileSystem.create(path, overwrite, permissions, bufferSize, replication, blockSize);		
	}

	@Override
	public OutputStream append(String path) throws IOException {
		initDropBoxFileSystem(path);
		return dropBoxFileSystem.append(path);
	}

	@Override
	public OutputStream append(String path, int bufferSize) throws IOException {
		initDropBoxFileSystem(path);
		return dropBoxFileSystem.append(path, bufferSize);
	}

	@Override
	public boolean delete(String path, boolean recursive) throws IOException {
		initDropBoxFileSystem(path);
		return dropBoxFileSystem.delete(path, recursive);
	}

	@Override
	public boolean exists(String path) throws IOException {
		initDropBoxFileSystem(path);
		return dropBoxFileSystem.exists(path);
	}

	@Override
	public boolean isFile(String path) throws IOException {
		initDropBoxFileSystem(path);
		return dropBoxFileSystem.isFile(path);
	}

	@Override
	public boolean isDirectory(String path) throws IOException {
		initDropBoxFileSystem(path);
		return dropBoxFileSystem.isDirectory(path);
	}

	@Override
	public InputStream open(String path) throws IOException {
		initDropBoxFileSystem(path);
		return dropBoxFileSystem.open(path);
	}

	@Override
	public InputStream open(String path, int bufferSize) throws IOException {
		initDropBoxFileSystem(path);
		return dropBoxFileSystem.open(path, bufferSize);
	}

	@Override
	public RandomAccessInputStream openForRandomRead(String path) throws IOException {
		// Random-access streams come straight from the underlying file system; this wrapper adds
		// nothing to the stream.
		initDropBoxFileSystem(path);
		return dropBoxFileSystem.openForRandomRead(path);
	}

	@Override
	public RandomAccessInputStream openForRandomRead(String path, int bufferSize) throws IOException {
		initDropBoxFileSystem(path);
		return dropBoxFileSystem.openForRandomRead(path, bufferSize);
	}

	@Override
	public OutputStream openForWrite(String path) throws IOException {
		initDropBoxFileSystem(path);
		return dropBoxFileSystem.openForWrite(path);
	}

	@Override
	public OutputStream openForWrite(String path, int bufferSize) throws IOException {
		initDropBoxFileSystem(path);
		return dropBoxFileSystem.openForWrite(path, bufferSize);
	}

	@Override
	public void writeFileFromInputStream(String path, InputStream inputStream, int bufferSize) throws IOException {
		// The stream is handed over unchanged; only the target path takes part in lazy creation.
		initDropBoxFileSystem(path);
		dropBoxFileSystem.writeFileFromInputStream(path, inputStream, bufferSize);
	}

	@Override
	public void copy(String src, String dst) throws IOException {
		// Only src is used to create the file system, so dst must be reachable from the instance
		// built for src.
		initDropBoxFileSystem(src);
		dropBoxFileSystem.copy(src, dst);
	}

	@Override
	public void rename(String src, String dst) throws IOException {
		initDropBoxFileSystem(src);
		dropBoxFileSystem.rename(src, dst);
	}

	@Override
	public void move(String src, String dst) throws IOException {
		initDropBoxFileSystem(src);
		// As with copy and rename, initialisation keys on the source path.
		dropBoxFileSystem.move(src, dst);
	}

	@Override
	public void setOwner(String path, String username, String groupname) throws IOException {
		initDropBoxFileSystem(path);
		dropBoxFileSystem.setOwner(path, username, groupname);
	}

	@Override
	public void setPermissions(String path, FilePermissions permissions) throws IOException {
		initDropBoxFileSystem(path);
		dropBoxFileSystem.setPermissions(path, permissions);
	}

	@Override
	public int getDefaultReplication(String path) throws IOException {
		// Even this metadata query creates and opens the file system if none exists yet.
		initDropBoxFileSystem(path);
		return dropBoxFileSystem.getDefaultReplication(path);
	}

	@Override
	public long getDefaultBlockSize(String path) throws IOException {
		initDropBoxFileSystem(path);
		return dropBoxFileSystem.getDefaultBlockSize(path);
	}

	@Override
	public String separator() throws IOException {
		// Comes from the JVM's default file system and not from the underlying one, and it does
		// not trigger creation.
		return FileSystems.getDefault().getSeparator();
	}

	@Override
	public boolean isLocal() {
		// Returns a fixed answer without creating the underlying file system.
		return false;
	}

	@Override
	public long truncate(String path, long size) throws IOException {
		initDropBoxFileSystem(path);
		// Forwarded like the other path calls, so its result is whatever the underlying file
		// system returns.
		return dropBoxFileSystem.truncate(path, size);
	}
}
