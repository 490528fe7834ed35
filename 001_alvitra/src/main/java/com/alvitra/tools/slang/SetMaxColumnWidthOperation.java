/*
 * Defines the "set max column width" session operation. Its syntax takes one integer width from 0
 * up to Integer.MAX_VALUE, convertDslToSl turns it into a Definition statement, and invoke hands
 * the width to the callable. Example: "set max column width 80" yields Definition(80), then
 * setMaxColumnWidth(80).
 */
package com.alvitra.tools.slang;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowSetPrinter;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.parameter.IntegerParameter;

class SetMaxColumnWidthOperation extends AbstractSessionOperation {

  /** Constant defining the operation name */
  static private final String NAME = "set max column width";

  SetMaxColumnWidthOperation() {
    createDSLSyntax(NAME);

    syntax.setAction("SET MAX COLUMN WIDTH")
      .addActionParameter(new IntegerParameter("width").setRange(0, Integer.MAX_VALUE));

    syntax.setDescription("Sets a max column width of table responses.\nDefault is "+ RowSetPrinter.DEFAULT_MAX_COLUMN_WIDTH+".");
    syntax.setExamples("set max column width 80");
  }

  static class Definition extends AbstractSLStatement {
    private int width;

    Definition(int width) {
      super(NAME);

      this.width = width;
    }
  }

  @Override
  public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException {
    // Integer.parseInt throws NumberFormatException if the width text is not a decimal integer.
    return new Definition(Integer.parseInt(dsl.getParameter("width").getValue()));
  }

  @Override
  public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
    // The cast relies on the statement having been built by convertDslToSl of this class.
    callable.setMaxColumnWidth(((Definition)statement).width);
    return new SLResponse();
  }

}
