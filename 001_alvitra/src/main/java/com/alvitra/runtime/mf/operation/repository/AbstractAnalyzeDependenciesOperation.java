/*
 * Base for the 'analyze <entity>' commands that report repository dependencies. A subclass
 * supplies getEntity, from which the constructor derives the operation name, the action keyword
 * and the name parameter, while convertDslToSl reads the value back under the same derived
 * parameter name. doInvokeForArchives asks SemanticUtils for an archive's dependencies and reports
 * them as four rows. getEntity is called from this constructor before subclass fields are
 * initialized, so implementations must return a constant, as both subclasses here do.
 */
package com.alvitra.runtime.mf.operation.repository;

import com.alvitra.lib.utils.StringUtils;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.utils.SemanticUtils;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.parameter.AbstractParameter;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

/**
 * <code>AbstractAnalyzeDependenciesOperation</code> class
 * implements the common logic for the analyze operations.
 */
public abstract class AbstractAnalyzeDependenciesOperation extends AbstractRepositoryOperation {

  protected AbstractAnalyzeDependenciesOperation() {
    createDSLSyntax("analyze " + getEntity());
    // The name parameter is the capitalized entity followed by "Name"; convertDslToSl rebuilds the
    // same string, so the two must stay in step.
    fillSyntax(syntax, getEntity(), new IdentifierParameter(StringUtils.toCapitalized(getEntity()) + "Name"));
  }

  /**
   * Fills DSL Statement Syntax.
   *
   * @param sntx target {@link DSLStatementSyntax}.
   * @param entityName the entity name.
   * @param nameParameter the name parameter.
   */
  public static void fillSyntax(DSLStatementSyntax sntx, String entityName, AbstractParameter nameParameter) {
    // Example: entity "archive" gives the action "ANALYZE ARCHIVE".
    sntx.setAction("ANALYZE " + entityName.toUpperCase())
        .addActionParameter(nameParameter);
  }

// Create Definition
//-------------------------------------------------------------------------------------------------------

  /**
   * Retrieves the entity being analyzed.
   *
   * @return entity name.
   */
  protected abstract String getEntity();

  @Override
  public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
    // getName() supplies the operation name registered by createDSLSyntax, e.g. "analyze archive".
    return new Definition(getName(), statement.getParameter(StringUtils.toCapitalized(getEntity()) + "Name").getValue());
  }

// Invoke
//-------------------------------------------------------------------------------------------------------

  protected SLResponse doInvokeForArchives(Definition definition, boolean isExt) throws Exception {
    RowSet result = new RowSet(createSimpleResultDescriptor());
    // isExt selects whether the name is looked up as an extension archive or a lib archive.
    SemanticUtils.ArchiveDependencies ad = SemanticUtils.getArchiveDependencies(definition.entityName, isExt, callable);
    // By the row labels, the backward lists hold archives this one depends on and the forward
    // lists hold archives that depend on it, each split into ext and lib.
    add(result, "Depends On Ext Archives", ad.backwardExt);
    add(result,"Depends On Lib Archives", ad.backwardLib);
    add(result,"Dependent Ext Archives", ad.forwardExt);
    add(result, "Dependent Lib Archives", ad.forwardLib);
    return new SLResponse(result);
  }

  protected static class Definition extends AbstractSLStatement {

    /**
     * Package-private so subclasses in this package read it directly in their existence checks.
     */
    String entityName;

    Definition(String operationName, String entityName) {
      super(operationName);
      this.entityName = entityName;
    }

    public String getEntityName() {
      return entityName;
    }
  }
}
