/*
 * Remote dropbox file system that forwards each call, by method name and arguments, through the
 * invokeFileSystemMethod helpers it inherits. Calls that need a value pass the expected result
 * class, and boxed primitive results are unboxed here. Random-access reads are refused locally and
 * open() does nothing. close() forwards the close and can also close the accessor if
 * setCloseAccessorOnClose was called beforehand.
 */
package com.alvitra.sef.dropbox;

import com.alvitra.ds.persist.RandomAccessInputStream;
import com.alvitra.lib.fs.client.FileInfo;
import com.alvitra.lib.fs.client.FilePermissions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.List;

public class DropBoxFileSystemProxy extends AbstractAccessibleObjectProxyForDropBox implements DropBoxFileSystem
{
    /**
     * Set only by setCloseAccessorOnClose and never cleared; decides whether close also closes the
     * accessor.
     */
    private boolean setCloseAccessorOnClose;

    @Override
    public void open() throws IOException
    {
        // NOOP
    }

    @Override
    public void close() throws IOException
    {
        try {
            // The accessor is closed in finally, so it is released even if the forwarded close
            // throws.
            invokeFileSystemMethod("close");
        } finally {
            if (setCloseAccessorOnClose && accessor != null) {
                accessor.close();
            }
        }
    }

	@Override
	public URI getPathURI(String path) throws IOException
    {
    	return invokeFileSystemMethodWithReturn("getPathURI", URI.class, path);
    }

	@Override
	public FileInfo getInfo(String path) throws IOException
    {
    	return invokeFileSystemMethodWithReturn("getInfo", FileInfo.class, path);
    }

	@Override
	public List<FileInfo> list(String path, boolean recursive) throws IOException
    {
    	// The raw List class is passed, so the element type of the returned list is not checked
    	// here.
    	return invokeFileSystemMethodWithReturn("list", List.class, path, recursive);
    }

	@Override
	public List<DropBoxFileInfo> listDropBox(String path, boolean recursive) throws IOException
    {
    	return invokeFileSystemMethodWithReturn("listDropBox", List.class, path, recursive);
    }
    
	@Override
	public void mkdir(String path) throws IOException
    {
    	// Overloads send the same method name and differ only in the arguments passed along, here
    	// one path against a path plus permissions.
    	invokeFileSystemMethod("mkdir", path);
    }

	@Override
	public void mkdir(String path, FilePermissions permissions) throws IOException
    {
    	invokeFileSystemMethod("mkdir", path, permissions);
    }

	@Override
	public String createTempFile(String dir, String prefix, String suffix) throws IOException
    {
    	return invokeFileSystemMethodWithReturn("createTempFile", String.class, dir, prefix, suffix);
    }

	@Override
	public void createNewFile(String path) throws IOException
    {
    	invokeFileSystemMethod("createNewFile", path);
    }

	@Override
	public void createNewFile(String path, FilePermissions permissions) throws IOException
    {
    	invokeFileSystemMethod("createNewFile", path, permissions);
    }

	@Override
	public OutputStream create(String path) throws IOException
    {
    	return invokeFileSystemMethodWithReturn("create", OutputStream.class, path);
    }

	@Override
	public OutputStream create(String path, boolean overwrite) throws IOException
    {
    	return invokeFileSystemMethodWithReturn("create", OutputStream.class, path, overwrite);
    }

	@Override
	public OutputStream create(String path, boolean overwrite, FilePermissions permissions) throws IOException
    {
    	return invokeFileSystemMethodWithReturn("create", OutputStream.class, path, overwrite, permissions);
    }

	@Override
	public OutputStream create(String path, boolean overwrite, FilePermissions permissions, int bufferSize) throws IOException
    {
    	return invokeFileSystemMethodWithReturn("create", OutputStream.class, path, overwrite, permissions, bufferSize);
    }

	@Override
	public OutputStream create(String path, boolean overwrite, FilePermissions permissions, int bufferSize, int replication, long blockSize) throws IOException
    {
    	// All six arguments are forwarded in this order, with the ints and the long boxed for the
    	// call.
    	return invokeFileSystemMethodWithReturn("create", OutputStream.class, path, overwrite, permissions, bufferSize, replication, blockSize);
    }

	@Override
	public OutputStream append(String path) throws IOException
    {
    	return invokeFileSystemMethodWithReturn("append", OutputStream.class, path);
    }

	@Override
	public OutputStream append(String path, int bufferSize) throws IOException
    {
    	return invokeFileSystemMethodWithReturn("append", OutputStream.class, path, bufferSize);
    }

	@Override
	public boolean delete (String path, boolean recursive) throws IOException
    {
    	// The Boolean result is unboxed, so a null result would throw NullPointerException here;
    	// the same holds for the other boolean and numeric calls below.
    	return invokeFileSystemMethodWithReturn("delete", Boolean.class, path, recursive).booleanValue();
    }

	@Override
	public boolean exists(String path) throws IOException
    {
    	return invokeFileSystemMethodWithReturn("exists", Boolean.class, path).booleanValue();
    }

	@Override
	public boolean isFile(String path) throws IOException
    {
    	return invokeFileSystemMethodWithReturn("isFile", Boolean.class, path).booleanValue();
    }

	@Override
	public boolean isDirectory(String path) throws IOException
    {
    	return invokeFileSystemMethodWithReturn("isDirectory", Boolean.class, path).booleanValue();
    }

	@Override
	public InputStream open(String path) throws IOException
    {
    	return invokeFileSystemMethodWithReturn("open", InputStream.class, path);
    }

	@Override
	public InputStream open(String path, int bufferSize) throws IOException
    {
    	return invokeFileSystemMethodWithReturn("open", InputStream.class, path, bufferSize);
    }

	@Override
	public RandomAccessInputStream openForRandomRead (String path) throws IOException
    {
		// Fails every time without forwarding anything, in both overloads.
		throw new IOException("RandomAccessInputStream is not supported for remote dropboxes.");
    }

	@Override
	public RandomAccessInputStream openForRandomRead (String path, int bufferSize) throws IOException
    {
		throw new IOException("RandomAccessInputStream is not supported for remote dropboxes.");
    }

	@Override
	public OutputStream openForWrite(String path) throws IOException
    {
    	return invokeFileSystemMethodWithReturn("openForWrite", OutputStream.class, path);
    }

	@Override
	public OutputStream openForWrite(String path, int bufferSize) throws IOException
    {
    	return invokeFileSystemMethodWithReturn("openForWrite", OutputStream.class, path, bufferSize);
    }

	@Override
	public void writeFileFromInputStream(String path, InputStream in, int bufferSize) throws IOException
	{
    	// The input stream object itself is passed as an argument of the forwarded call.
    	invokeFileSystemMethod("writeFileFromInputStream", path, in, bufferSize);
	}

	@Override
	public void copy(String srcPath, String dstPath) throws IOException
    {
    	invokeFileSystemMethod("copy", srcPath, dstPath);
    }

	@Override
	public void rename(String srcName, String dstName) throws IOException
    {
    	invokeFileSystemMethod("rename", srcName, dstName);
    }

	@Override
	public void renameInternal(String srcName, String dstName) throws IOException
    {
		// Forwarded under its own name, separate from rename above.
		invokeFileSystemMethod("renameInternal", srcName, dstName);
    }

	@Override
	public void move(String srcName, String dstName) throws IOException
    {
		invokeFileSystemMethod("move", srcName, dstName);
    }

	@Override
	public void setOwner(String file, String username, String groupname) throws IOException
    {
		invokeFileSystemMethod("setOwner", file, username, groupname);
    }

	@Override
	public void setPermissions(String file, FilePermissions permission) throws IOException
    {
		invokeFileSystemMethod("setPermissions", file, permission);
    }

	@Override
	public int getDefaultReplication(String path) throws IOException
    {
		return invokeFileSystemMethodWithReturn("getDefaultReplication", Integer.class, path).intValue();
    }

	@Override
	public long getDefaultBlockSize(String path) throws IOException
    {
		// Requests the result as Integer and widens it to long, so the value that comes back must
		// be an Integer.
		return invokeFileSystemMethodWithReturn("getDefaultBlockSize", Integer.class, path).intValue();
    }

	@Override
	public String separator() throws IOException
    {
		// Sent with no arguments beyond the name, and fetched again on every call rather than
		// cached.
		return invokeFileSystemMethodWithReturn("separator", String.class);
    }

	@Override
	public long getSize(String file) throws IOException
    {
		return invokeFileSystemMethodWithReturn("getSize", Long.class, file).longValue();
    }

	@Override
	public boolean isLocal()
	{
		// Fixed at false, since each operation here goes through the remote invoke helpers.
		return false;
	}

    @Override
    public long truncate(String path, long size) throws IOException
    {
        return invokeFileSystemMethodWithReturn("truncate", Long.class, path, size).longValue();
    }

    /**
     * Takes effect only at the next close; there is no way to turn it back off.
     */
    public void setCloseAccessorOnClose()
    {
        this.setCloseAccessorOnClose = true;
    }

	@Override
	public String getFullOsPath(String path) throws IOException
	{
		 // Returns the path string as the remote call gives it.
		 return invokeFileSystemMethodWithReturn("getFullOsPath", String.class, path);
	}
}
