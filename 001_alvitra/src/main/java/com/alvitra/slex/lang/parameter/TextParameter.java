/*
 * Takes the rest of the script as free text, cut before the first listed exclusion value found
 * after its start, and stores it under the parameter name.
 */
package com.alvitra.slex.lang.parameter;

import com.alvitra.slex.lang.DSLParameterValidationException;
import com.alvitra.slex.lang.DSLSyntaxValidationException;
import com.alvitra.slex.lang.ScriptParser;
import com.alvitra.slex.lang.value.StatementParameterValue;
import com.alvitra.slex.lang.value.StatementValueList;

import java.util.List;

/**
 * Text, just a collection of words, ends up with given exclusion values.
 */
public class TextParameter extends AbstractParameter<StringParameter> {

	/**
	 * Create text parameter.
	 * 
	 * @param syntaxName - parameter syntax name.
	 */
	public TextParameter(String syntaxName) {
		super(syntaxName);
	}
	
	@Override
	public StatementParameterValue parse(StatementValueList statement, ScriptParser scriptParser) throws DSLSyntaxValidationException {
		int oldPos = scriptParser.getPosition();
		
		String result = scriptParser.getRemainingScript().trim();
		int exclusionStringIndex = -1;
		List<String> exclusionStrings = getExclusionValues();
		// Matching runs on lowercased text, so an exclusion value matches only in its lowercase
		// form; a match at index 0 counts as no match.
		if (exclusionStrings != null && exclusionStrings.size() > 0) {
			String value = result.toLowerCase();
			for (String e : exclusionStrings) {
				exclusionStringIndex = value.toLowerCase().indexOf(e);
				if (exclusionStringIndex > 0) {
					break;
				}
			}
		}
		// For example, "Hello world where x" with the exclusion "where" gives index 12, keeps
		// "Hello world" and advances the parser 11 characters; without a match the parser moves to
		// the end of the script.
		if (exclusionStringIndex > 0) {
			result = result.substring(0, exclusionStringIndex).trim();
			scriptParser.next(result.length());
		} else {
			scriptParser.seek(scriptParser.getLength());
		}

		if (result.length() == 0) {
			if (isRequired()) {
				throw new DSLParameterValidationException("Expected parameter with syntax '" +
					getSyntax(true) + "', after '" + scriptParser.getProcessedScript() + "'.");
			} else {
				return null;
			}
		}
		
		validateValue(result, scriptParser, oldPos);
		return statement.addParameter(getName(), result);
	}
}
