package com.alvitra.slex.lang.parameter;

/**
 * Parser parameter implementation for SL file path.
 * Parameter value is always enclosed in single quotes.
 * 
 */
public class SLFilePathParameter extends PathParameter {

	public SLFilePathParameter(String syntaxName) {
		// The value must be enclosed in single quotes, matching the quote check in
		// SLFilePathCompleter.
		super(syntaxName, '\'', '\'');
		setCompleter(new SLFilePathCompleter<Object>());
	}
}
