/*
 * Handles the "memclass" protocol by opening a MemoryClassURLConnection over the byte map given at
 * construction.
 */
package com.alvitra.lib.loader.net.memory;

import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

/**
 * In-Memory URL's protocol handler.
 */
public class MemoryClassURLHandler extends AbstractMemoryURLHandler
{
	public static final String PROTOCOL_NAME = "memclass"; //$NON-NLS-1$

	public MemoryClassURLHandler(Map<String, byte[]> byteCodes)
	{
		super(byteCodes);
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
	 * @see java.net.URLStreamHandler#openConnection(java.net.URL, java.net.Proxy)
	 */
	@Override
	public URLConnection openConnection(URL u, Proxy p)
	{
		// The proxy is ignored. AbstractURLHandler's one-argument openConnection calls this with
		// null, and each call gets a new connection sharing the same map.
		return new MemoryClassURLConnection(u, byteCodes);
	}
} // MemoryClassURLHandler
