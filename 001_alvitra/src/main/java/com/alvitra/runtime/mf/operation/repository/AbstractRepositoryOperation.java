/*
 * Base class for repository commands. Every syntax created through createDSLSyntax is tagged as a
 * repository operation, and addTypesModifier adds an optional or mandatory SEMANTIC TYPES
 * modifier. doDescribeArchive builds either a Type/Valid table of the semantic types related to an
 * archive or a Property/Value table of archive facts, choosing by the definition's types flag. The
 * no-argument constructor makes a non-admin operation and the boolean one lets subclasses such as
 * the alter operations mark themselves admin. The nested definitions carry parsed values for the
 * describe and drop archive operations.
 */
package com.alvitra.runtime.mf.operation.repository;

import com.alvitra.lib.loader.TFCacheJarStorage;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dispatcher.AbstractOperation;
import com.alvitra.sef.mf.admin.FabricContext;
import com.alvitra.sef.utils.SemanticUtils;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * <code>AbstractRepositoryOperation</code> class is the base class for operations
 * that manage repository entities.
 */
public abstract class AbstractRepositoryOperation extends AbstractOperation<RuntimeContext> {

  protected AbstractRepositoryOperation() {
    super(false, false);
  }

  protected AbstractRepositoryOperation(boolean adminOperation) {
    super(adminOperation, false);
  }

  @Override
  protected void createDSLSyntax(String operationName) {
    super.createDSLSyntax(operationName);
    // Each operation built through this method gets the repository tag, so overriding subclasses
    // must call super first, as the alter operations do.
    syntax.addTag(OperationTag.repository);
  }

  /**
   * Adds SEMANTIC TYPES modifier to syntax.
   * @param mandatory whether the modifier is required.
   */
  protected void addTypesModifier(boolean mandatory) {
    // A compound modifier of SEMANTIC followed by TYPES; the describe operation detects it by
    // checking only for the TYPES modifier.
    syntax.addModifier(((CompoundModifier) new CompoundModifier(mandatory).setSyntaxHintSpace()).
        addModifier(new Modifier("SEMANTIC", false)).
        addModifier(new Modifier("TYPES")));
  }

// Describe
//-----------------------------------------------------------------------------

  protected static RowMetaData createResultDescriptorForDescribe(boolean types) {
    RowMetaData result =  new RowMetaData();
    // The column pair chosen here matches the branch doDescribeArchive takes for the same flag, so
    // each added row has two values in the right order.
    if (types) {
      addColumn(result, "Type");
      addColumn(result, "Valid");
    }
    else {
      addColumn(result, "Property");
      addColumn(result, "Value");
    }
    return result;
  }

  protected SLResponse doDescribeArchive(DescribeDefinition definition, boolean isExt,
      Callable<URL> jarGetter, Consumer<RowSet> otherParametersHandler)
          throws Exception {
    RowSet result = new RowSet(createResultDescriptorForDescribe(definition.types));
    if(definition.types) {
      // In types mode jarGetter and otherParametersHandler are never called, so no archive URL is
      // resolved.
      addTypes(SemanticUtils.getRelatedSemanticTypes(definition.jarName, isExt, callable), result);
    }
    else {
      URL jarUrl = jarGetter.call();

      addValues(result, "Name", definition.jarName);

      // Size and dates are read from the local cached copy that TFCacheJarStorage holds for the
      // archive URL.
      File file = TFCacheJarStorage.getInstance().getJarFileInfo(jarUrl).getFile();
      addValues(result, "Size", Scale.BYTES.format(file.length()));
      addValues(result, "Created On", formatCreationDate(file));
      addValues(result, "Last Modified On", formatDate(file.lastModified()));
      // The handler is optional; when given, its rows appear after the date rows and before the
      // Semantic Types row, as fixed by this call order.
      if(otherParametersHandler != null) {
        otherParametersHandler.accept(result);
      }
      // The single-URL list restricts the lookup to this archive; callable must be a FabricContext
      // for the cast to succeed, and the row value is the list of type names.
      addValues(result, "Semantic Types", SemanticUtils.getRelatedSemanticTypes(Arrays.asList(jarUrl), (FabricContext) callable).
          stream().map(SemanticType::getTypeName).collect(Collectors.toList()));
    }
    return new SLResponse(result);
  }

  protected void addTypes(List<SemanticType> types, RowSet result) {
    // One row per semantic type: its name and its validity flag.
    types.forEach(type->add(result, type.getTypeName(), type.isValid()));
  }

  /**
   * Parsed values for describe operations; types selects the semantic-types table instead of the
   * property table.
   */
  static class DescribeDefinition extends AbstractSLStatement {

    String jarName;
    boolean types;

    DescribeDefinition(String operationName, String jarName, boolean types) {
      super(operationName);
      this.jarName = jarName;
      this.types = types;
    }
  }

  /**
   * <code>DropDefinition</code> class is the definition for the 'drop archive' related operations.
   */
  protected static class DropDefinition extends AbstractSLStatement {
    protected String jarName;
    protected boolean all;
    /**
     * True also when ALL is given without WITH TYPES, as set in the constructor.
     */
    protected boolean withTypes;
    protected boolean force;
    protected String nodeName;

    protected DropDefinition(String operationName, DSLStatement statement) {
      super(operationName);
      jarName = statement.getParameter("JarName").getValue();
      all = statement.existsModifier("ALL");
      force = statement.existsModifier("FORCE");
      // The target node or domain is read by AtNodeOrAtDomainModifier from the statement.
      nodeName = AtNodeOrAtDomainModifier.getValue(statement);
      // ALL implies WITH TYPES, so withTypes is true whenever all is.
      withTypes = all || statement.existsModifier("WITH TYPES");
    }
  }
}
