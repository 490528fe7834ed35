package com.alvitra.slex.lang.parameter;

import com.alvitra.slex.lang.DSLParameterValidationException;
import com.alvitra.slex.lang.DSLSyntaxValidationException;
import com.alvitra.slex.lang.ScriptParser;
import com.alvitra.slex.lang.value.StatementParameterValue;
import com.alvitra.slex.lang.value.StatementValueList;

/**
 * Parser parameter implementation class for text strings.<br>
 * To detect string parameter value begin and end the parser can use quotes(double quotes, single quotes) or squared brackets ([]).<br>
 */
public class StringParameter extends AbstractParameter<StringParameter> {

	/**
	 * Create simple parameter.
	 * 
	 * @param syntaxName - parameter syntax name.
	 */
	public StringParameter(String syntaxName) {
		super(syntaxName, '\'', '\'');
	}

	/**
	 * Create string parameter.
	 * 
	 * @param syntaxName - parameter syntax name.
	 * @param startDelimiter - start delimiter parameter. Supported values: ' (single quote), " (double quote), [ (square bracket)
	 * @param endDelimiter - end delimiter parameter. Supported values: ' (single quote), " (double quote), ] (square bracket)
	 */
	public StringParameter(String syntaxName, Character startDelimiter, Character endDelimiter) {
		super(syntaxName, startDelimiter, endDelimiter);
		// Only the matched pairs '', "" and [] are accepted. Null or mixed delimiters fail right
		// away at construction.
		if (startDelimiter == null || endDelimiter == null || !(
			startDelimiter == '\'' && endDelimiter == '\'' ||
			startDelimiter == '"' && endDelimiter == '"' ||
			startDelimiter == '[' && endDelimiter == ']' )) {
			throw new RuntimeException("String parameter delimiters should be quotes ' or \" or squared brackets [].");
		}
	}
	
	@Override
	public StatementParameterValue parse(StatementValueList statement, ScriptParser scriptParser) throws DSLSyntaxValidationException {
		int oldPos = scriptParser.getPosition();
		StatementParameterValue result = super.parse(statement, scriptParser);
		// A null start delimiter cannot happen with these constructors, which reject it. This
		// branch applies only to a subclass that leaves the delimiter unset.
		if (startDelimiter == null) {
			// The bare word null, in any case, gives a null value rather than a string.
			if (result.getValue().equalsIgnoreCase("null")) {
				result.setValue(null);
			} else if (!(result.getValue().startsWith("\"") && 
					result.getValue().endsWith("\"") ||
					result.getValue().startsWith("'")  &&
					result.getValue().endsWith("'") ||
					result.getValue().startsWith("[")  &&
					result.getValue().endsWith("]")
					)) {
				// Rewinds the parser so the error reports the position before the invalid value.
				scriptParser.seek(oldPos);
				throw new DSLParameterValidationException("Invalid string parameter value '" + result.getValue() + 
						"', value should be in quotes or in squared brackets", getSyntax(true), scriptParser.getProcessedScript());
			} else {
				// The first character is recorded as both delimiters, so for "[x]" both are
				// recorded as '['.
				result.setDelimiters(result.getValue().charAt(0), result.getValue().charAt(0));
				// Strips the enclosing pair. For example, "'abc'" becomes "abc".
				result.setValue(result.getValue().substring(1, result.getValue().length() - 1));
			}
		}
		return result;
	}
}
