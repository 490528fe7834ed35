/*
 * Declares ways to build an XsdSchema from a stream: with or without an encoding, and optionally
 * with type-name and alias maps that the implementations key by element path.
 */
package com.alvitra.omf.xsd;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

public interface Parser
{
	public XsdSchema parse(InputStream inputStream) throws XsdException;
	public XsdSchema parse(InputStream inputStream, String encoding) throws XsdException, UnsupportedEncodingException;
	public XsdSchema parse(InputStream inputStream, Map<String, String> typeMap, Map<String, String> aliasMap) throws XsdException;
	public XsdSchema parse(InputStream inputStream, Map<String, String> typeMap, Map<String, String> aliasMap, String defaultEncoding) throws XsdException, UnsupportedEncodingException;
}
