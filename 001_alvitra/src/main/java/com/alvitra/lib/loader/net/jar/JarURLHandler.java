package com.alvitra.lib.loader.net.jar;

import com.alvitra.lib.jar.JarArchiveEntry;
import com.alvitra.lib.jar.JarFile;
import com.alvitra.lib.loader.net.URLHandler;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import sun.net.www.protocol.jar.Handler;

/**
 * <code>URL</code> protocol handler for <code>jar:</code> URLs with support for
 * <code>jar:tfcache:</code> URLs. Other <code>jar:</code> URLs are handled by the
 * standard JAR handler.
 */
public class JarURLHandler extends Handler implements URLHandler
{
	public static final String PROTOCOL_NAME = "jar"; //$NON-NLS-1$

	private JarFile jarFile;
	private JarArchiveEntry entry;

	public JarURLHandler()
	{

	}

	public JarURLHandler(JarFile jarFile, JarArchiveEntry entry)
	{
		this.jarFile = jarFile;
		this.entry = entry;
	}

	/*
	 * @see com.alvitra.lib.loader.net.URLHandler#getProtocol()
	 */
	@Override
	public String getProtocol()
	{
		return PROTOCOL_NAME;
	}

	/*
	 * Overriden for tfcache: url support
	 *
	 * @see sun.net.www.protocol.jar.Handler#openConnection(java.net.URL)
	 */
	@Override
	protected URLConnection openConnection(URL u) throws IOException
	{
		String urlFile = u.getFile();
		// Only "jar:tfcache:" URLs are handled here; all other jar URLs go to the standard
		// handler.
		boolean tfCacheURLConnection = urlFile.startsWith("tfcache:"); //$NON-NLS-1$

		if (tfCacheURLConnection)
		{
			// A handler built with a jar file and entry serves that entry for every tfcache URL it
			// opens, whatever the path.
			if (jarFile != null && entry != null)
			{
				return new JarEntryURLConnection(u, jarFile, entry);
			}
			else
			{
				// Without a preset entry, this handler is passed to the connection.
				return new JarTFCacheURLConnection(u, this);
			}
		}
		else
		{
			return super.openConnection(u);
		}
	}
} //JarURLHandler
