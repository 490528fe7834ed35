/*
 * Turns a schema input stream into an XsdSchema: each parse overload wraps the stream in an
 * InputStreamReader, using the given charset name or the platform default, and passes it with
 * optional type and alias maps to the subclass's onParse. The schema, context and stack fields are
 * state for subclasses; nothing here reads or writes them. Static helpers derive camel-case
 * aliases from names.
 */
package com.alvitra.omf.xsd;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Stack;

/**
 * Base class for XSD parsers.
 *
 */
public abstract class AbstractParser implements Parser {
    protected XsdSchema schema;
    protected Context context;
    protected Stack<Context> stack = new Stack<Context>();

    static class Context {
	XsdTag tag;
	XsdElement element;

	Context(XsdTag tag) {
	    super();
	    this.tag = tag;
	}

	Context(XsdTag tag, XsdElement element) {
	    super();
	    this.tag = tag;
	    this.element = element;
	}
    }

    @Override
    public XsdSchema parse(InputStream in) throws XsdException {
	return parse(in, (Map<String, String>)null, (Map<String, String>)null);
    }

    @Override
    public XsdSchema parse(InputStream in, String encoding) throws XsdException, UnsupportedEncodingException {
	return parse(in, null, null, encoding);
    }

    @Override
    public XsdSchema parse(InputStream in, Map<String,String> types, Map<String,String> aliases) throws XsdException {
	return onParse(new InputStreamReader(in), types, aliases);
    }

    @Override
    public XsdSchema parse(InputStream in, Map<String,String> types, Map<String,String> aliases, String encoding) throws XsdException, UnsupportedEncodingException {
	// An unknown charset name makes the InputStreamReader constructor throw
	// UnsupportedEncodingException before onParse runs.
	return onParse(new InputStreamReader(in, encoding), types, aliases);
    }

    abstract protected XsdSchema onParse(Reader reader, Map<String,String> types, Map<String,String> aliases) throws XsdException;

    /**
     * A given alias wins; otherwise the camel-case form is returned, or null when it changes
     * nothing: "order-id" yields "orderId", while "orderId" yields null.
     */
    public static String resolveAlias(String originalAlias, String name) {
	if (originalAlias != null) {
	    return originalAlias; // user-defined
	}

	String camelCaseAlias = camelCaseName(name);
	if (name.equals(camelCaseAlias)) {
	    return null;
	}

	return camelCaseAlias;
    }

    public static String camelCaseName(String name) {
	StringBuilder alias = new StringBuilder();

	for (int pos = 0; pos < name.length(); pos++) {
	    int start = pos;
	    char ch = name.charAt(pos);
	    // skip separators; the character following them is upper-cased
	    while (pos < name.length() && ".-=~*&^%$#@!;,/".indexOf(ch) >= 0) {
		ch = ++pos < name.length() ? name.charAt(pos) : ch;
	    }
	    if (pos > start) {
		// Separators at the end of the name are dropped, so "id-" gives "id".
		if (pos == name.length()) {
		    break;
		}
		char uppered = Character.toUpperCase(ch);
		alias.append(uppered);
	    } else {
		alias.append(ch);
	    }
	}

	return alias.toString();
    }
}
