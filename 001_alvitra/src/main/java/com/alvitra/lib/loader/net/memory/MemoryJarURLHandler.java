/*
 * Handles a protocol whose name the caller chooses, serving in-memory jars by opening a
 * MemoryJarURLConnection over the byte map given at construction.
 */
package com.alvitra.lib.loader.net.memory;

import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

/**
 * In-Memory URL's protocol handler.
 */
public class MemoryJarURLHandler extends AbstractMemoryURLHandler
{
	public static final String PROTOCOL_NAME = "memjar"; //$NON-NLS-1$

	/**
	 * Returned by getProtocol, so AbstractURLHandler.initHandlers registers this handler under
	 * this name rather than PROTOCOL_NAME. Two handlers given the same name replace each other
	 * there, because initHandlers puts them by protocol.
	 */
	private String protocolName;

	public MemoryJarURLHandler(String protocolName, Map<String, byte[]> byteCodes)
	{
		super(byteCodes);
		this.protocolName = protocolName;
	}

	/*
	 * @see com.alvitra.lib.loader.net.URLHandler#getProtocol()
	 */
	@Override
	public String getProtocol()
	{
		return this.protocolName;
	}

	/*
	 * @see java.net.URLStreamHandler#openConnection(java.net.URL, java.net.Proxy)
	 */
	@Override
	public URLConnection openConnection(URL u, Proxy p)
	{
		// The proxy is ignored, and each call gets a new connection over the shared map.
		return new MemoryJarURLConnection(u, byteCodes);
	}
} // MemoryJarURLHandler
