package com.alvitra.lib.loader.net.jar;

import com.alvitra.lib.loader.TFCacheJarStorage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Connection to a <code>jar:tfcache:</code> URL, i.e. to a jar of the Runtime Cache or to an entry
 * in it. The jar is opened from its file in the cache, so class loaders use the cached jar in
 * place.
 */
public class JarTFCacheURLConnection extends JarURLConnection
{
	private JarFile jarFile;
	private JarEntry jarEntry;

	/**
	 * @param url
	 *            <code>jar:tfcache:</code> URL of a jar or of an entry in it
	 * @param handler
	 *            the handler that opened the connection
	 * @exception IOException
	 *                If the URL contains no '!' separator.
	 */
	public JarTFCacheURLConnection(URL url, JarURLHandler handler) throws IOException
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
			// Only jars registered in the jar storage (lib and ext) can be opened.
			File file = TFCacheJarStorage.getInstance().getJarFileInfo(getJarFileURL()).getFile();
			jarFile = new JarFile(file);

			if (getEntryName() != null)
			{
				jarEntry = jarFile.getJarEntry(getEntryName());

				if (jarEntry == null)
				{
					jarFile.close();
					throw new FileNotFoundException("JAR entry " + getEntryName() + " not found in " + getJarFileURL()); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}

			connected = true;
		}
	}

	/*
	 * @see java.net.JarURLConnection#getJarFile()
	 */
	@Override
	public JarFile getJarFile() throws IOException
	{
		connect();
		return jarFile;
	}

	/*
	 * @see java.net.URLConnection#getInputStream()
	 */
	@Override
	public InputStream getInputStream() throws IOException
	{
		connect();

		if (jarEntry == null)
		{
			throw new IOException("No entry name specified in " + url); //$NON-NLS-1$
		}

		// The jar was opened for this connection only, so it is closed with the stream.
		return new FilterInputStream(jarFile.getInputStream(jarEntry))
		{
			@Override
			public void close() throws IOException
			{
				try
				{
					super.close();
				}
				finally
				{
					jarFile.close();
				}
			}
		};
	}
} //JarTFCacheURLConnection
