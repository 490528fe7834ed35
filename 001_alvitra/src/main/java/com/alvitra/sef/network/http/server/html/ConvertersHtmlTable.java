/*
 * Lists the registered converter plugins as an HTML table and renders a detail page for one
 * converter. init takes the plugin names, sorts them alphabetically, and looks up each descriptor
 * to fill a row with its name, class, inbound and outbound semantic types, and description. Names
 * link through the URI registry to ConverterHtml. That page loads the same descriptor by its
 * converterName parameter in init and renders its fields as a properties table in getHtml.
 */
package com.alvitra.sef.network.http.server.html;

import com.alvitra.Trace;
import com.alvitra.omf.mapper.ConverterPluginDescriptor;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.rowset.Row;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.network.http.server.fabric.HTTPServerFabricConnection;
import com.alvitra.sef.network.http.server.servlet.SorUriRegistry;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;

import java.util.Collections;
import java.util.List;

public class ConvertersHtmlTable extends AbstractHtmlTable {
  public static String COLUMN_CONVERTER_NAME = "Converter Name"; //$NON-NLS-1$
  public static String COLUMN_CLASS_NAME = "Class Name"; //$NON-NLS-1$
  public static String COLUMN_INBOUND_SEMANTIC_TYPE = "Inbound Semantic Type"; //$NON-NLS-1$
  public static String COLUMN_OUTBOUND_SEMANTIC_TYPE = "Outbound Semantic Type"; //$NON-NLS-1$
  public static String COLUMN_DESCRIPTION = "Description"; //$NON-NLS-1$

  public static class ConverterLink extends LinkToken {
    public ConverterLink(String converterName, String displayName) {
      super(SorUriRegistry.registry().formatFullUri(ConverterHtml.class, converterName), displayName);
    }
    
    /**
     * Shortcut for the usual case, where the link text is the converter name itself.
     */
    public ConverterLink(String converterName) {
      this(converterName, converterName);
    }
  }

  @SuppressWarnings("nls")
  public ConvertersHtmlTable() {
    ExtendedRowMetaData rowMetaData = new ExtendedRowMetaData();
    rowMetaData.addColumn(COLUMN_CONVERTER_NAME, ExtendedRowMetaData.Align.LEFT);
    rowMetaData.addColumn(COLUMN_CLASS_NAME, ExtendedRowMetaData.Align.LEFT);
    rowMetaData.addColumn(COLUMN_INBOUND_SEMANTIC_TYPE, ExtendedRowMetaData.Align.LEFT);
    rowMetaData.addColumn(COLUMN_OUTBOUND_SEMANTIC_TYPE, ExtendedRowMetaData.Align.CENTER);
    rowMetaData.addColumn(COLUMN_DESCRIPTION, ExtendedRowMetaData.Align.CENTER);
    table = new RowSet(rowMetaData);
  }

  @Override
  public String getTitle() {
    return "Converters"; //$NON-NLS-1$
  }

  @Override
  public void init(RuntimeContext context, HTTPServerFabricConnection userConnection, FabricHTTPRequest restRequest) throws Exception { 
    List<String> converterNames = context.getConverterPluginManager().listConverterPlugins();
    // Collections.sort orders the returned list in place, so rows appear in name order.
    Collections.sort(converterNames);

    for (String name : converterNames) {
      // Each converter has its own try block. If a descriptor fails to load or a column cannot be
      // set, the exception is logged and only that row is left out, while the rest of the table
      // still builds.
      try {
        ConverterPluginDescriptor cnvDesc = context.getConverterPluginManager().getConverterPluginDescriptor(name);
        Row row = table.newRow();
        row.setColumn(COLUMN_CONVERTER_NAME, new ConverterLink(cnvDesc.getName()));
        row.setColumn(COLUMN_CLASS_NAME, cnvDesc.getPluginClassName());
        // Semantic types are shown as links to their own pages rather than as plain text.
        row.setColumn(COLUMN_INBOUND_SEMANTIC_TYPE, new SemanticTypeLink(cnvDesc.getInboundSemanticType()));
        row.setColumn(COLUMN_OUTBOUND_SEMANTIC_TYPE, new SemanticTypeLink(cnvDesc.getOutboundSemanticType()));
        row.setColumn(COLUMN_DESCRIPTION, cnvDesc.getDescription());
        
        table.addToRowSet(row);
      } catch (Exception e) {
        Trace.logException(this, e, false);
      }
    }
  }
  
  public static class ConverterHtml extends AbstractHtmlPage {
    private String converterName;
    ConverterPluginDescriptor converter;

    @Override
    public void init(RuntimeContext context, HTTPServerFabricConnection userConnection, FabricHTTPRequest restRequest) throws Exception {
      // The converter name comes from the URI and is used both for the lookup and for the page
      // title.
      converterName = restRequest.getUriParameterOrThrowException("converterName"); //$NON-NLS-1$
      converter = context.getConverterPluginManager().getConverterPluginDescriptor(converterName);

      // An unknown name fails in init, so getHtml can dereference converter without its own null
      // check.
      if (converter == null) {
        Trace.logError(this, "Converter '" + converterName + "' doesn't exist."); //$NON-NLS-1$ //$NON-NLS-2$
        throw new Exception("Converter '" + converterName + "' doesn't exist."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      }
    }

    @Override
    public String getTitle() {
      return "Converter: " + converterName; //$NON-NLS-1$
    }

    @Override
    public String getHtml() {
      StringBuilder ret = new StringBuilder();
      ret.append(getHeaderHtml());

      PropertiesHtmlTable propTable = new PropertiesHtmlTable(); 

      propTable.addIfNotNull(COLUMN_CONVERTER_NAME, converter.getName());
      propTable.addIfNotNull(COLUMN_CLASS_NAME, converter.getPluginClassName());
      // The detail page shows the semantic types as image links, unlike the plain SemanticTypeLink
      // used in the list table.
      propTable.addIfNotNull(COLUMN_INBOUND_SEMANTIC_TYPE, new SemanticTypeHtml.SemanticTypeImageLink(converter.getInboundSemanticType()));
      propTable.addIfNotNull(COLUMN_OUTBOUND_SEMANTIC_TYPE, new SemanticTypeHtml.SemanticTypeImageLink(converter.getOutboundSemanticType()));
      propTable.addIfNotNull(COLUMN_DESCRIPTION, converter.getDescription());      
      ret.append(propTable.getHtml());

      return ret.toString();
    }
  }
}
