/*
 * Implements "list search tags", which takes no arguments. internalInvoke copies every tag from
 * the provider into a one-column "Tags" row set. mergeResponses combines two such responses into
 * one sorted row set without duplicates.
 */
package com.alvitra.slex.lang;

import com.alvitra.Trace;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLCallable;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.slex.MFSession;

import java.sql.SQLException;
import java.util.Set;
import java.util.TreeSet;

public abstract class ListSearchTagsOperation<T extends SLCallable> extends AbstractDSLOperation<T> {

  protected static final String NAME = "list search tags";

  public ListSearchTagsOperation() {
    createDSLSyntax(NAME);
    syntax.setAction("LIST SEARCH TAGS");

    syntax.setDescription("Shows all search tags in the current context.\n");

    syntax.addTag(OperationTag.session);
  }


  @Override
  public boolean isVisible(MFSession session) {
    return true;
  }

  @Override
  public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
    return new Definition();
  }


  protected SLResponse internalInvoke(SLStatement statement, MFSession mfSession) throws Exception {

    RowSet result = new RowSet(createResultDescriptor());

    // Tags are added in the order the provider returns them; only mergeResponses sorts.
    for (String tag: provider.listTags(mfSession)) {
      result.addToRowSet(new String[] { tag });
    }

    return new SLResponse(result);
  }

  protected static RowMetaData createResultDescriptor() {
    RowMetaData result = new RowMetaData();

    addColumn(result, "Tags");

    return result;
  }

  /**
   * Example: resp1 rows {b, a} and resp2 rows {a, c} give rows a, b, c. Only the first column of
   * each response is read. A null response, or one without a row set, is skipped. The TreeSet both
   * sorts and drops duplicates. A row whose insertion throws SQLException is left out without
   * notice.
   */
  protected SLResponse mergeResponses(SLResponse resp1, SLResponse resp2) {
    final Set<String> set = new TreeSet<>();

    addColumnsToSet(set, resp1);
    addColumnsToSet(set, resp2);

    RowSet result = new RowSet(createResultDescriptor());

    for (String s: set) {
      try {
        result.addToRowSet(new String[] { s });
      }
      catch (SQLException exception) {
        ;
      }
    }

    return new SLResponse(result);
  }

  protected void addColumnsToSet(Set<String> set, SLResponse response) {
    if ((response != null) && (response.getRowSet() != null)) {
      RowSet rowSet = response.getRowSet();
      try {
        // Rewinds first, so a row set that was already read still yields all of its rows.
        rowSet.beforeFirst();

        while (rowSet.next()) {
          set.add(rowSet.getString(1));
        }
      } catch (Exception exception) {
        Trace.logException(this, exception, false);
      }
    }
  }

  public static class Definition extends AbstractSLStatement {

    /**
     * Package-private, so Definitions are created only inside this package, as convertDslToSl
     * does. getScript returns the bare command name.
     */
    Definition() {
      super(NAME);
    }

    public String getScript() {
      return getName();
    }
  }

}
