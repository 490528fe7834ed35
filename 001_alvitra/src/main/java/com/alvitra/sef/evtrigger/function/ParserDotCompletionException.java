/*
 * Parser exception that carries the DotOperation the parser reached, readable through
 * getOperation; it passes empty strings to its parent.
 */
package com.alvitra.sef.evtrigger.function;

import com.alvitra.sef.evtrigger.function.fields.DotOperation;
import com.alvitra.tools.parser.ParserException;

public class ParserDotCompletionException extends ParserException {

  private DotOperation dotOperation;

  public ParserDotCompletionException(DotOperation dotOperation) {
    super("", "");
    this.dotOperation = dotOperation;
  }

  public DotOperation getOperation() {
    return dotOperation;
  }

}
