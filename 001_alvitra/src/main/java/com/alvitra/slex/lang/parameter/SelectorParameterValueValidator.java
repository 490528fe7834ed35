/*
 * Accepts a value only if the selector parser can parse it.
 */
package com.alvitra.slex.lang.parameter;

import com.alvitra.lib.selector.SelectorFormatException;
import com.alvitra.lib.selector.parser.SelectorParser;
import com.alvitra.slex.lang.DSLParameterValidationException;

/**
 * Validator validates parameter value syntax as a selector string.
 */
public class SelectorParameterValueValidator implements ParameterValueValidator {

	@Override
	public void validate(String value) throws DSLParameterValidationException {
		try {
			// The parse result is discarded; the call matters only for its
			// SelectorFormatException, which is rethrown with that exception's text.
			SelectorParser.parse(value);
		} catch (SelectorFormatException s) {
			throw new DSLParameterValidationException("Illegal selector syntax. " + s);
		}
	}

}
