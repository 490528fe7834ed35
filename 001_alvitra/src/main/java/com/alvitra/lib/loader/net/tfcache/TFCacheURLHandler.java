package com.alvitra.lib.loader.net.tfcache;

import com.alvitra.lib.loader.net.AbstractURLHandler;

import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

/**
 * <code>URL</code> protocol handler for <code>tfcache:</code> URLs, which address entities of the
 * open Runtime Cache by their path in the cache, e.g. <code>tfcache:///lib/a.jar</code>.
 */
public class TFCacheURLHandler extends AbstractURLHandler
{
	public static final String PROTOCOL_NAME = "tfcache"; //$NON-NLS-1$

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
		// The proxy is ignored; content comes from the local cache only.
		return new TFCacheURLConnection(u);
	}
} //TFCacheURLHandler
