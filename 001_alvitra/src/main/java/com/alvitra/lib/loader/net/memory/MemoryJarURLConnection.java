/*
 * Serves a jar's bytes, keyed by the last path segment of the URL file, as
 * application/java-archive.
 */
package com.alvitra.lib.loader.net.memory;

import java.net.URL;
import java.util.Map;

/**
 * Memory jar URL connection
 */
class MemoryJarURLConnection extends AbstractMemoryURLConnection
{
	MemoryJarURLConnection(URL url, Map<String, byte[]> byteCodes)
	{
		super(url, byteCodes);
		// For "/lib/a.jar" the key is "a.jar". A file with no '/' gives lastIndexOf of -1, so the
		// whole file becomes the key.
		entityName = url.getFile().substring(url.getFile().lastIndexOf("/") + 1); //$NON-NLS-1$
	}

	/*
	 * @see com.alvitra.lib.loader.net.memory.AbstractMemoryURLConnection#doGetContentType()
	 */
	@Override
	String doGetContentType()
	{
		return "application/java-archive";//$NON-NLS-1$
	}
} //MemoryJarURLConnection
