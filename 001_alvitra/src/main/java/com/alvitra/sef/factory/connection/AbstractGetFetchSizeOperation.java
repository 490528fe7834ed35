/*
 * Registers a session-tagged DSL operation with the action GET FETCH SIZE and no parameters. Any
 * parsed statement becomes an empty Definition. Invoking it returns a one-row, one-column RowSet
 * holding the session's current fetch size.
 */
package com.alvitra.sef.factory.connection;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLCallable;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;

public class AbstractGetFetchSizeOperation<T extends SLCallable> extends AbstractDSLOperation<T> {
  
  public static final String NAME = "get fetch size";
  
  public AbstractGetFetchSizeOperation() {
    super();
    
    createDSLSyntax(NAME);
    
    syntax.setAction("GET FETCH SIZE");
    syntax.setDescription("Gets the fetch size.");
    syntax.addTag(OperationTag.session);
  }
  
  @Override
  public SLStatement convertDslToSl(DSLStatement stmt) throws ParsingException {
    return new Definition();
  }
  
  @Override
  public SLResponse invoke(SLStatement stmt, MFSession session, long sequenceId) throws Exception {
    try {
      RowSet rs = new RowSet(createResultDescriptor());
      // The only row holds whatever the session data reports. The statement and sequenceId are not
      // read.
      Object[] data = new Object[] { session.getSLSessionData().getFetchSize() };
      rs.addToRowSet(data);
      return new SLResponse(rs);
    } catch (Exception e) {
      // Callers receive a plain Exception carrying only the original message, not the original
      // exception type.
      throw new Exception(e.getMessage());
    }
  }
  
  /**
   * Builds the result metadata with a single column labelled Fetch Size, matching the one-element
   * row built in invoke.
   */
  static RowMetaData createResultDescriptor() {
    RowMetaData rowMetaData = new RowMetaData(10);
    addColumn(rowMetaData, "Fetch Size");
    return rowMetaData;
  }
  
  /**
   * Carries only the operation name. Its protected constructor limits creation to this package and
   * subclasses.
   */
  public static class Definition extends AbstractSLStatement {
    
    protected Definition() {
      super(NAME);
    }
  }
}
