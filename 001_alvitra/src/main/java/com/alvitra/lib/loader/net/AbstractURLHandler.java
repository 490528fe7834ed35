package com.alvitra.lib.loader.net;

import com.alvitra.Trace;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.Map;

/**
 * Abstract URL protocol handler.
 */
public abstract class AbstractURLHandler extends URLStreamHandler implements URLHandler
{
	private static final String PROTOCOL_PACKAGES = "java.protocol.handler.pkgs"; //$NON-NLS-1$
	private static final String PROTOCOL_HANDLER_PACKAGE = "com.alvitra.lib.loader.net"; //$NON-NLS-1$

	/**
	 * Sets the provided protocol handlers to the URL. It also adds this package to the
	 * <code>java.protocol.handler.pkgs</code> system property.
	 *
	 * @param handlers custom protocol handlers to be set.
	 */
	public static void initHandlers(List<URLHandler> handlers)
	{
		String protocolPackageProp = System.getProperty(PROTOCOL_PACKAGES);

		if (protocolPackageProp == null)
		{
			protocolPackageProp = PROTOCOL_HANDLER_PACKAGE;
		}
		else if (!protocolPackageProp.contains(PROTOCOL_HANDLER_PACKAGE))
		{
			// The '|' separator is the list format the system property expects; the contains check
			// keeps repeated calls from appending the package twice.
			protocolPackageProp = protocolPackageProp + "|" + PROTOCOL_HANDLER_PACKAGE; //$NON-NLS-1$
		}

		System.setProperty(PROTOCOL_PACKAGES, protocolPackageProp);


		try
		{
			// registers the handlers directly in the private handler cache of URL
			Field privHandlers = URL.class.getDeclaredField("handlers"); //$NON-NLS-1$
			// The field is private in URL, so access must be forced before it can be read.
			privHandlers.setAccessible(true);

			@SuppressWarnings("unchecked")
			Map<String, URLHandler> handlersMap = (Map<String, URLHandler>) privHandlers.get(null);

			if (handlers != null)
			{
				for (URLHandler h : handlers)
				{
					// A later handler with the same protocol replaces an earlier one, and any
					// handler URL had already cached for that protocol.
					handlersMap.put(h.getProtocol(), h);
				}
			}
		}
		catch (Exception ex)
		{
			// Failure is logged, not thrown, so the system property set above still stays in
			// effect.
			Trace.logException(URLHandler.class, ex, true);
			Trace.logError(URLHandler.class, "Unable to set custom protocol handlers to URL."); //$NON-NLS-1$
		}
	}

	/*
	 * Replaces platform file separators in the spec with '/' before parsing.
	 *
	 * @see java.net.URLStreamHandler#parseURL(java.net.URL, java.lang.String, int, int)
	 */
	@Override
	protected void parseURL(URL url, String spec, int start, int limit)
	{
		// Lets specs built from file paths on platforms with a different separator parse into the
		// same URL path.
		super.parseURL(url, spec.replace(File.separatorChar, '/'), start, limit);
	}

	@Override
	public synchronized URLConnection openConnection(URL u) throws IOException
	{
		// Routes through the Proxy variant, so subclasses only override openConnection(URL,
		// Proxy).
		return openConnection(u, null);
	}
} //AbstractURLHandler
