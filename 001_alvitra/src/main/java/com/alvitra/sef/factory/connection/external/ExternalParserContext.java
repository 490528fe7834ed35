/*
 * An expression parser that works from a settable position, so a host lexer can hand off and then
 * resume.
 */
package com.alvitra.sef.factory.connection.external;

public interface ExternalParserContext<T> extends ExternalResolveTypeContext {

  T parseExpression();

  int getPosition();

  void setPosition(int pos);

}
