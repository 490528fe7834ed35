/*
 * Dataspace operation named "sql" that runs the SQL text of an SQLStatement on the dataspace and
 * answers with an empty SLResponse. Its DSL syntax is built from the name at construction, but
 * each of its parsing entry points throws ParsingException, so it never turns text into a
 * statement.
 */
package com.alvitra.ds.mf.impl;

import com.alvitra.ds.AbstractDataspace;
import com.alvitra.ds.mf.operation.SQLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;

public class SQLStatementImpl extends AbstractDSLOperation<AbstractDataspace> {

  public static final String NAME = "sql";

  protected SQLStatementImpl(){
    createDSLSyntax(NAME);
  }

  @Override
  public SLResponse invoke(SLStatement command, MFSession session, long timeout) throws Exception {
    // Any statement other than an SQLStatement fails with ClassCastException. The timeout is not
    // used, and exceptions from execute propagate to the caller.
    callable.execute(((SQLStatement)command).getSQL(), session);
    return new SLResponse();
  }

  @Override
  public DSLStatement parseDsl(String input) throws ParsingException {
    throw new ParsingException("This operation does not support parsing.");
  }

  public SLStatement parse(String input) throws ParsingException {
    throw new ParsingException("This operation does not support parsing.");
  }

  @Override
  public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
    throw new ParsingException("This operation does not support parsing.");
  }
}
