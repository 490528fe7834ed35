/*
 * Turns a class-file URL into a class name and serves that class's bytes from the shared map as
 * application/x-java-class.
 */
package com.alvitra.lib.loader.net.memory;

import java.net.URL;
import java.util.Map;

/**
 * Memory class URL connection
 */
class MemoryClassURLConnection extends AbstractMemoryURLConnection
{
	MemoryClassURLConnection(URL url, Map<String, byte[]> byteCodes)
	{
		super(url, byteCodes);
		// For file "/com/x/Foo.class", the leading character and the six-character ".class" suffix
		// are cut off, giving "com/x/Foo". Slashes then become dots, so the map key is
		// "com.x.Foo".
		entityName = url.getFile().substring(1, url.getFile().length() - ".class".length()).replaceAll("/", "."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/*
	 * @see com.alvitra.lib.loader.net.memory.AbstractMemoryURLConnection#doGetContentType()
	 */
	@Override
	String doGetContentType()
	{
		return "application/x-java-class"; //$NON-NLS-1$
	}
} // MemoryClassURLConnection
