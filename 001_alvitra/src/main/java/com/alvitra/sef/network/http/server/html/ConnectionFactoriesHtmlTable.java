/*
 * Builds an HTML listing of connection factories and a detail page for one factory. The table
 * constructor defines two columns, then init fills rows by querying factories for the DB,
 * TRANSPORT and CLIENT scopes in that order, so rows come out grouped by scope. Each name is
 * rendered as a link to the URI registered for ConnectionFactoryHtml. That page, on its own
 * request, splits the name into type and instance name, fetches a describing row set, and renders
 * its name/value pairs as a properties table.
 */
package com.alvitra.sef.network.http.server.html;

import com.alvitra.Trace;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.operation.factory.DescribeConnectionFactoryOperation;
import com.alvitra.runtime.mf.operation.factory.ListConnectionFactoriesOperation;
import com.alvitra.runtime.mf.operation.factory.ListConnectionFactoriesOperation.FactoryScope;
import com.alvitra.sdo.rowset.Row;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.network.http.server.fabric.HTTPServerFabricConnection;
import com.alvitra.sef.network.http.server.servlet.SorUriRegistry;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;

import java.util.List;

public class ConnectionFactoriesHtmlTable extends AbstractHtmlTable {
  public static String COLUMN_FACTORY_NAME = "Name"; //$NON-NLS-1$
  public static String COLUMN_FACTORY_SCOPE = "Scope"; //$NON-NLS-1$

  /**
   * The factory name is formatted into the URI registered for ConnectionFactoryHtml, whose init
   * reads the factoryName URI parameter.
   */
  public static class ConnectionFactoryLink extends LinkToken {
    public ConnectionFactoryLink(String connectionFactoryName, String displayName) {
      super(SorUriRegistry.registry().formatFullUri(ConnectionFactoryHtml.class, connectionFactoryName), displayName);
    }
  }

  @SuppressWarnings("nls")
  public ConnectionFactoriesHtmlTable() throws Exception {
    ExtendedRowMetaData rowMetaData = new ExtendedRowMetaData();
    rowMetaData.addColumn(COLUMN_FACTORY_NAME, ExtendedRowMetaData.Align.LEFT);
    rowMetaData.addColumn(COLUMN_FACTORY_SCOPE, ExtendedRowMetaData.Align.LEFT);
    table = new RowSet(rowMetaData);
  }

  @Override
  public String getTitle() {
    return "Connection Factories"; //$NON-NLS-1$
  }

  @Override
  public void init(RuntimeContext context, HTTPServerFabricConnection userConnection, FabricHTTPRequest restRequest) throws Exception { 
    addNewRows(context, FactoryScope.DB);
    addNewRows(context, FactoryScope.TRANSPORT);
    addNewRows(context, FactoryScope.CLIENT);
  }

  /**
   * Appends one row per factory name returned for the scope; an empty list adds nothing. The scope
   * column shows the enum name lower-cased, so TRANSPORT is shown as transport.
   */
  private void addNewRows(RuntimeContext context, FactoryScope scope) throws Exception {
    List<String> cfList = ListConnectionFactoriesOperation.listConnectionFactories(context, scope, false);
    for (String cf : cfList) {
      Row row = table.newRow();
      row.setColumn(COLUMN_FACTORY_NAME, new ConnectionFactoryLink(cf, cf));
      row.setColumn(COLUMN_FACTORY_SCOPE, scope.toString().toLowerCase());
      table.addToRowSet(row);
    }    
  }

  public static class ConnectionFactoryHtml extends AbstractHtmlPage {
    private String factoryName;
    private RowSet resultRowSet;

    @Override
    public void init(RuntimeContext context, HTTPServerFabricConnection userConnection, FabricHTTPRequest restRequest) throws Exception {
      factoryName = restRequest.getUriParameterOrThrowException("factoryName"); //$NON-NLS-1$
      // Only the first dot splits the name: "A.B.C" gives type "A" and instance name "B.C". A name
      // with no dot is rejected before any lookup.
      int idx = factoryName.indexOf('.');
      if (idx == -1)
        throw new Exception("Specified factory name '" + factoryName + "' is wrong, it should be in format <Type>.<Name>."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

      String factoryType = factoryName.substring(0, idx);
      String factoryInstanceName = factoryName.substring(idx + 1);

      resultRowSet = DescribeConnectionFactoryOperation.getResultRowSet(context, factoryType, factoryInstanceName);
      // A null row set means the factory could not be described, so init fails and getHtml never
      // runs with a null resultRowSet.
      if(resultRowSet == null){
        Trace.logError(this, "Failed to get connection factory '" + factoryName + "' from .tfcache."); //$NON-NLS-1$ //$NON-NLS-2$
        throw new Exception("Failed to get connection factory '" + factoryName + "' from .tfcache."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      }
    }

    @Override
    public String getTitle() {
      return "Connection Factory: " + factoryName; //$NON-NLS-1$
    }

    @Override
    public String getHtml() {
      StringBuilder ret = new StringBuilder();
      ret.append(getHeaderHtml());

      PropertiesHtmlTable propTable = new PropertiesHtmlTable(); 
      // Rows are read by 1-based index up to getRowCount, with column 1 as the property name and
      // column 2 as its value. A row that fails to read is logged and skipped rather than aborting
      // the page.
      int rowCount = 1; 

      while (rowCount <= resultRowSet.getRowCount()){
        try {
          Row currentRow = resultRowSet.getRowAt(rowCount);
          propTable.addIfNotNull((String)currentRow.getColumn(1), currentRow.getColumn(2));
        } catch (Exception e) {
          Trace.logException(this, e, false);
        }
        rowCount++; 
      }
      ret.append(propTable.getHtml());

      return ret.toString();
    }
  }
}
