/*
 * Presents one entry of a jar archive as a URLConnection. Content, length and type come from the
 * JarFile and JarArchiveEntry passed in. Permission, header fields, request properties and the
 * caching and interaction flags go to a second connection, opened on the part of the URL's file
 * before the first '!'. That second connection is opened in the constructor, so a URL whose file
 * has no '!' fails there with MalformedURLException. connect() only sets the flag, so the read
 * methods can be called in any order.
 */
package com.alvitra.lib.loader.net.jar;

import com.alvitra.lib.jar.JarArchiveEntry;
import com.alvitra.lib.jar.JarFile;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.UtilitiesException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.Permission;

/**
 * Url connection to an entry in a jar file
 */
public class JarEntryURLConnection extends URLConnection
{
	private JarFile jarFile;
	private JarArchiveEntry entry;

	/**
	 * Connection to the archive itself. The header, request-property and caching methods this
	 * class overrides forward to it, not to the entry.
	 */
	private URLConnection jarFileURLConnection;

	private String contentType;

	/**
	 * Create a new JarEntryURLConnection to the specified URL.
	 *
	 * @param url
	 *            The URL
	 * @exception MalformedURLException
	 *                If the URL contains no '!' separator.
	 */
	public JarEntryURLConnection(URL url, JarFile jarFile, JarArchiveEntry entry) throws IOException
	{
		super(url);

		this.jarFile = jarFile;
		this.entry = entry;

		initJarFileURLConnection();
	}

	/**
	 * Opens a connection to the JAR file part of this URL.
	 */
	private void initJarFileURLConnection() throws IOException
	{
		String spec = url.getFile();
		int separator = spec.indexOf('!');

		if (separator == -1)
			throw new MalformedURLException("no ! found in url spec:" + spec); //$NON-NLS-1$

		// For a URL "jar:file:/lib/a.jar!/res/b.txt" the file part is
		// "file:/lib/a.jar!/res/b.txt", so this connection is opened on "file:/lib/a.jar", using
		// whatever handler that protocol resolves to.
		jarFileURLConnection = (new URL(spec.substring(0, separator++))).openConnection();
	}

	/*
	 * @see java.net.URLConnection#getPermission()
	 */
	@Override
	public Permission getPermission() throws IOException
	{
		return jarFileURLConnection.getPermission();
	}

	/*
	 * @see java.net.URLConnection#connect()
	 */
	@Override
	public void connect() throws IOException
	{
		// Nothing is opened here; getInputStream asks jarFile for the entry on each call.
		connected = true;
	}

	/*
	 * @see java.net.URLConnection#getInputStream()
	 */
	@Override
	public InputStream getInputStream() throws IOException
	{
		connect();
		return jarFile.getInputStream(entry);
	}

	/*
	 * @see java.net.URLConnection#getContentLength()
	 */
	@Override
	public int getContentLength()
	{
		try
		{
			connect();
			// The entry size is a long and is narrowed to int to fit the URLConnection return
			// type.
			return (int) entry.getSize();
		}
		catch (IOException exc)
		{
		}

		return -1;
	}

	/*
	 * @see java.net.URLConnection#getContent()
	 */
	@Override
	public Object getContent() throws IOException
	{
		connect();

		try (InputStream in = getInputStream())
		{
			// The entry's size is passed along with the stream. The stream is closed by the try
			// block, and a UtilitiesException from the read is rethrown wrapped in an IOException.
			return FileIOUtils.getStreamContent(in, entry.getSize());
		}
		catch (UtilitiesException e)
		{
			throw new IOException(e);
		}
	}

	/*
	 * @see java.net.URLConnection#getContentType()
	 */
	@Override
	public String getContentType()
	{
		InputStream iStream = null;

		if (contentType == null)
		{
			try
			{
				connect();

				iStream = getInputStream();
				// guessContentTypeFromStream only inspects streams that support mark and reset, so
				// the entry stream is wrapped in a BufferedInputStream first. A failed read leaves
				// contentType null.
				contentType = guessContentTypeFromStream(new BufferedInputStream(iStream));
			}
			catch (IOException exc)
			{
			}
			finally
			{
				if (iStream != null)
				{
					try
					{
						iStream.close();
					}
					catch (IOException exc)
					{
					}
				}
			}

			// If sniffing the bytes gave nothing, the type is looked up from the entry name, and
			// failing that the fixed unknown type is used. The result is cached in contentType, so
			// later calls skip all of this.
			if (contentType == null)
			{
				contentType = guessContentTypeFromName(entry.getName());
			}

			if (contentType == null)
			{
				contentType = "content/unknown"; //$NON-NLS-1$
			}
		}

		return contentType;
	}

	@Override
	public String getHeaderField(String name)
	{
		return jarFileURLConnection.getHeaderField(name);
	}

	@Override
	public void setRequestProperty(String key, String value)
	{
		jarFileURLConnection.setRequestProperty(key, value);
	}

	@Override
	public String getRequestProperty(String key)
	{
		return jarFileURLConnection.getRequestProperty(key);
	}

	@Override
	public void setAllowUserInteraction(boolean allowuserinteraction)
	{
		jarFileURLConnection.setAllowUserInteraction(allowuserinteraction);
	}

	@Override
	public boolean getAllowUserInteraction()
	{
		return jarFileURLConnection.getAllowUserInteraction();
	}

	@Override
	public void setUseCaches(boolean usecaches)
	{
		jarFileURLConnection.setUseCaches(usecaches);
	}

	@Override
	public boolean getUseCaches()
	{
		return jarFileURLConnection.getUseCaches();
	}

	@Override
	public void setIfModifiedSince(long ifmodifiedsince)
	{
		jarFileURLConnection.setIfModifiedSince(ifmodifiedsince);
	}

	@Override
	public void setDefaultUseCaches(boolean defaultusecaches)
	{
		jarFileURLConnection.setDefaultUseCaches(defaultusecaches);
	}

	@Override
	public boolean getDefaultUseCaches()
	{
		return jarFileURLConnection.getDefaultUseCaches();
	}
} //JarEntryURLConnection
