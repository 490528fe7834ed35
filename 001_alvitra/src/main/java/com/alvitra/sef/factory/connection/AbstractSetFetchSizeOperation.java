/*
 * Registers the SET FETCH SIZE session operation with one numeric FetchSize parameter. Parsing
 * turns that text into a Definition. Invoking it checks the value and stores it in the session
 * data, which later tabular transfers read; 0 means all rows and -1 the default.
 */
package com.alvitra.sef.factory.connection;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLCallable;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.parameter.NumericParameter;

public class AbstractSetFetchSizeOperation<T extends SLCallable> extends AbstractDSLOperation<T> {

  public static final String NAME = "set fetch size";

  /**
   * Public and mutable; the constructor copies it into the syntax, so changing it affects only
   * operations built afterwards.
   */
  public static String description = ""
      + "Sets the size of resulting RowSet's buffer used by the TLP protocol when transferring tabular results.\n"
      + "This option controls how many rows are returned in a single data fetch operation across the network and\n"
      + "applies to any tabular results returned by SLANG or to Connection Factories accessed by SLANG.\n"
      + "Value of 0 means downloading all rows. Value of -1 means use of a default fetch size.\n"
      + "For example, connection factories that access relational databases will use this value to set the JDBC Fetch Size\n"
      + "and MongoDB connections will use this value to set Batch Size for query results.\n" + "\n"
      + "Some experimentation will be needed to determine optimal settings for a given situation so mileage will vary.";

  public AbstractSetFetchSizeOperation() {
    super();

    createDSLSyntax(NAME);

    syntax.setAction("SET FETCH SIZE")
        .addActionParameter(new NumericParameter("FetchSize"));
    syntax.setDescription(description);
    syntax.addTag(OperationTag.session);
  }

  @Override
  public SLStatement convertDslToSl(DSLStatement stmt) throws ParsingException {
    // Integer.parseInt throws NumberFormatException, not ParsingException, for text such as "2.5"
    // or a number beyond the int range.
    return new Definition(Integer.parseInt(stmt.getParameter("FetchSize").getValue()));
  }

  @Override
  public SLResponse invoke(SLStatement stmt, MFSession session, long sequenceId) throws Exception {
    try {
      // The cast expects a Definition made by convertDslToSl. Any other statement type fails here
      // and is rethrown as a plain Exception with its message.
      Definition definition = (Definition) stmt;
      // Allows -1, 0 and any positive value. For example -2 is rejected before the session is
      // touched, so the previous fetch size is kept.
      if (definition.fetchSize < -1) {
        throw new Exception("Fetch size should be greater or equals to -1.");
      }
      session.getSLSessionData().setFetchSize(definition.fetchSize);
      // Success carries no rows; the new value is visible only through the session data.
      return new SLResponse();
    } catch (Exception e) {
      throw new Exception(e.getMessage());
    }
  }

  public static class Definition extends AbstractSLStatement {

    /**
     * Set once by the constructor and read directly by the enclosing class's invoke.
     */
    private int fetchSize;

    protected Definition(int fetchSize) {
      super(NAME);

      this.fetchSize = fetchSize;
    }
  }
}
