package com.alvitra.lib.loader.net.tfcache;

import com.alvitra.lib.jar.RandomAccessFileChannel;
import com.alvitra.lib.loader.Helper;
import com.alvitra.lib.loader.TFCacheJarStorage;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.lib.utils.URLUtils;
import com.alvitra.repository.cache.TFCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;

/**
 * Connection to an entity of the Runtime Cache. The cache holds its entities open and locked, so
 * the content is read through the cache's own file handle, without moving its position.
 */
class TFCacheURLConnection extends URLConnection
{
	private static final String LIB_PREFIX = "lib" + File.separator; //$NON-NLS-1$
	private static final String EXT_PREFIX = "ext" + File.separator; //$NON-NLS-1$

	private RandomAccessFile file;

	TFCacheURLConnection(URL url)
	{
		super(url);
	}

	/*
	 * @see java.net.URLConnection#connect()
	 */
	@Override
	public void connect() throws IOException
	{
		if (!connected)
		{
			file = openFile();
			connected = true;
		}
	}

	/**
	 * Jars of the lib and ext directories come from the jar storage, which needs no cache
	 * transaction (class loaders read them at any time); any other entity is taken from the open
	 * cache within the caller's transaction.
	 */
	private RandomAccessFile openFile() throws IOException
	{
		String pathInCache = StringUtils.trimSlashes(URLUtils.getFsPathByUrl(url));

		if (pathInCache.startsWith(LIB_PREFIX) || pathInCache.startsWith(EXT_PREFIX))
		{
			return TFCacheJarStorage.getInstance().getJarFile(url);
		}

		TFCache cache = Helper.getTfCache();
		if (cache == null)
		{
			throw new IOException("Runtime Cache is not opened, '" + url + "' cannot be read."); //$NON-NLS-1$ //$NON-NLS-2$
		}

		try
		{
			return cache.getEntityAsFile(pathInCache);
		}
		catch (Exception exception)
		{
			throw new IOException("Reading '" + pathInCache + "' from Runtime Cache failed.", exception); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/*
	 * @see java.net.URLConnection#getInputStream()
	 */
	@Override
	public InputStream getInputStream() throws IOException
	{
		connect();
		// Each stream reads from the start with a position of its own; closing it leaves the
		// cache's file open.
		return Channels.newInputStream(new RandomAccessFileChannel(file));
	}

	/*
	 * @see java.net.URLConnection#getContentLengthLong()
	 */
	@Override
	public long getContentLengthLong()
	{
		try
		{
			connect();
			return file.length();
		}
		catch (IOException exc)
		{
			return -1;
		}
	}

	/*
	 * @see java.net.URLConnection#getContentLength()
	 */
	@Override
	public int getContentLength()
	{
		long length = getContentLengthLong();
		// A length that does not fit an int is reported as unknown.
		return length <= Integer.MAX_VALUE ? (int) length : -1;
	}
} //TFCacheURLConnection
