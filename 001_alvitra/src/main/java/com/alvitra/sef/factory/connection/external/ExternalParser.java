/*
 * Parses a script into an ExecutionStatement, using a context that parses the embedded
 * expressions. Complete mode can be switched.
 */
package com.alvitra.sef.factory.connection.external;

import com.alvitra.tools.parser.ParserException;

public interface ExternalParser {

  ExecutionStatement parse(String script, ExternalParserContext<?> externalParamContext) throws ParserException;

  void setCompleteMode(boolean b);

}
