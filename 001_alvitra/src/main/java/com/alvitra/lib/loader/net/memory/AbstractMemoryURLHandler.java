/*
 * Holds the byte map that a memory protocol handler shares with each connection it opens; each
 * connection looks its entry up by name.
 */
package com.alvitra.lib.loader.net.memory;

import com.alvitra.lib.loader.net.AbstractURLHandler;

import java.util.Map;

/**
 * Abstract memory URL protocol handler.
 */
abstract class AbstractMemoryURLHandler extends AbstractURLHandler
{
	Map<String, byte[]> byteCodes;

	public AbstractMemoryURLHandler(Map<String, byte[]> byteCodes)
	{
		this.byteCodes = byteCodes;
	}
} //AbstractMemoryURLHandler
