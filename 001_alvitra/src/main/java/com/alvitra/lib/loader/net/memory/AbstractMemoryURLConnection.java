/*
 * Serves a named byte array from a shared map as the content of a URL connection. Subclasses set
 * entityName from the URL. connect() looks that name up and fails with FileNotFoundException if it
 * is absent. The first header query adds content-type, supplied by the subclass, and
 * content-length to the inherited header list, and last-modified is always 0.
 */
package com.alvitra.lib.loader.net.memory;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.Permission;
import java.security.SecurityPermission;
import java.util.Map;

import sun.net.www.MessageHeader;
import sun.net.www.URLConnection;

/**
 * Abstract memory URL connection
 */
abstract class AbstractMemoryURLConnection extends URLConnection
{
	/**
	 * Map shared with the handler that opened this connection; its keys are the names that
	 * subclasses put in entityName.
	 */
	Map<String, byte[]> byteCodes;
	String entityName;

	byte[] content;
	InputStream stream;

	public AbstractMemoryURLConnection(URL url, Map<String, byte[]> byteCodes)
	{
		super(url);
		this.byteCodes = byteCodes;
	}

	/*
	 * @see java.net.URLConnection#connect()
	 */
	@Override
	public void connect() throws IOException
	{
		if (!connected)
		{
			content = byteCodes.get(entityName);

			if (content == null)
			{
				throw new FileNotFoundException(entityName);
			}

			// One stream is created per connection, and getInputStream returns this same object
			// each time, so a second read continues where the first stopped.
			stream = new ByteArrayInputStream(content);
			connected = true;
		}
	}

	private boolean isHeadersInitialized = false;

	private void initializeHeaders()
	{
		try
		{
			// A missing entry is not reported here; the exception from connect is dropped.
			connect();
		}
		catch (IOException e)
		{
		}

		// MessageHeader.add appends a new pair, so this flag keeps repeated header queries from
		// listing each header again.
		if (!isHeadersInitialized)
		{
			properties.add("content-type", doGetContentType()); //$NON-NLS-1$
			properties.add("content-length", String.valueOf(content.length)); //$NON-NLS-1$
			isHeadersInitialized = true;
		}
	}

	abstract String doGetContentType();

	/*
	 * @see sun.net.www.URLConnection#getHeaderField(java.lang.String)
	 */
	@Override
	public String getHeaderField(String name)
	{
		initializeHeaders();
		return super.getHeaderField(name);
	}

	/*
	 * @see sun.net.www.URLConnection#getHeaderField(int)
	 */
	@Override
	public String getHeaderField(int n)
	{
		initializeHeaders();
		return super.getHeaderField(n);
	}

	/*
	 * @see java.net.URLConnection#getContentLength()
	 */
	@Override
	public int getContentLength()
	{
		initializeHeaders();
		return content.length;
	}

	/*
	 * @see sun.net.www.URLConnection#getHeaderFieldKey(int)
	 */
	@Override
	public String getHeaderFieldKey(int n)
	{
		initializeHeaders();
		return super.getHeaderFieldKey(n);
	}

	/*
	 * @see sun.net.www.URLConnection#getProperties()
	 */
	@Override
	public MessageHeader getProperties()
	{
		initializeHeaders();
		return super.getProperties();
	}

	/*
	 * @see java.net.URLConnection#getLastModified()
	 */
	@Override
	public long getLastModified()
	{
		return 0;
	}

	/*
	 * @see java.net.URLConnection#getInputStream()
	 */
	@Override
	public synchronized InputStream getInputStream() throws IOException
	{
		connect();

		if (stream == null)
		{
			throw new FileNotFoundException(entityName);
		}

		return stream;
	}

	private Permission permission;

	/*
	 * @see java.net.URLConnection#getPermission()
	 */
	@Override
	public Permission getPermission() throws IOException
	{
		if (permission == null)
		{
			// Built once and cached. Its name is the entity name, such as "com.x.Foo", and its
			// action is "read".
			permission = new SecurityPermission(entityName, "read"); //$NON-NLS-1$
		}

		return permission;
	}

}
