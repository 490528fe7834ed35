package com.alvitra.lib.loader.net;

/**
 * Interface for URL protocol handlers.
 */
public interface URLHandler
{
	/**
	 * Returns protocol of a handler.
	 *
	 * @return protocol of the handler
	 */
	String getProtocol();
} //URLHandler
