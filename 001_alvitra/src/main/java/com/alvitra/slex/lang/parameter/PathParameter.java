package com.alvitra.slex.lang.parameter;

import com.alvitra.slex.lang.DSLSyntaxValidationException;
import com.alvitra.slex.lang.ScriptParser;
import com.alvitra.slex.lang.value.StatementParameterValue;
import com.alvitra.slex.lang.value.StatementValueList;
import com.alvitra.tools.lexer.BufferUtils;

/**
 * Parse in quotes path parameter.<br>
 * The parsed path value is processed with <code>BufferUtils.unslashPath</code>.
 * 
 */
public class PathParameter extends StringParameter {

	/**
	 * Create path parameter.
	 * 
	 * @param syntaxName - parameter syntax name.
	 */
	public PathParameter(String syntaxName) {
		super(syntaxName);
	}

	/**
	 * Create path parameter.
	 * 
	 * @param syntaxName - parameter syntax name.
	 * @param startDelimiter - parameter syntax start delimiter
	 * @param endDelimiter - parameter syntax end delimiter
	 */
	public PathParameter(String syntaxName, Character startDelimiter, Character endDelimiter) {
		super(syntaxName, startDelimiter, endDelimiter);
	}
	
	/**
	 * Parse file path parameter value.
	 */
	public StatementParameterValue parse(StatementValueList statement, ScriptParser scriptParser) throws DSLSyntaxValidationException {
		// The superclass does the quote handling; only a present value is unslashed, so a null or
		// absent result passes through unchanged.
		StatementParameterValue result = super.parse(statement, scriptParser);
		if (result != null && result.isPresent()) {
			result.setValue(BufferUtils.unslashPath(result.getValue()));
		}
		return result;
	}
}
