/*
 * Implements the parameterless command that lists the prototype model names known to the datagram
 * factory manager, one per row in a single Model column. convertDslToSl always produces an empty
 * Definition. invoke builds a fresh row set on each call, so an empty model list yields the header
 * and no rows.
 */
package com.alvitra.runtime.mf.operation.event;

import com.alvitra.sdo.AbstractEventPrototypeOperation;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

public class ListEventPrototypeModelsOperation extends AbstractEventPrototypeOperation
{
  public static final String NAME = "list event prototype models";

  public ListEventPrototypeModelsOperation()
  {
    createDSLSyntax(NAME);
    syntax.setAction("LIST EVENT PROTOTYPE MODELS");
    syntax.setDescription("Returns the list of event prototype models.");
  }

  public static class Definition extends AbstractSLStatement
  {
    public Definition()
    {
      super(NAME);
    }
  }

  @Override
  public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException
  {
    return new Definition();
  }

  @Override
  public SLResponse invoke(SLStatement stmt, MFSession session, long timeout) throws Exception
  {
    RowSet result = new RowSet(createResultDescriptor());
    // Rows follow the iteration order of listPrototypeModels; no sorting is applied here.
    for(String model : callable.getDatagramFactoryManager().listPrototypeModels())
    {
      result.addToRowSet(new Object[]{model});
    }
    return new SLResponse(result);
  }

  static RowMetaData createResultDescriptor()
  {
    RowMetaData result = new RowMetaData(10);
    addColumn(result, "Model");
    return result;
  }
}
