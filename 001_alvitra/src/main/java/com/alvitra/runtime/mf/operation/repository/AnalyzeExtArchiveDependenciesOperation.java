/*
 * Implements 'analyze ext archive' for extension archives. With the entity "ext archive" the base
 * class builds the operation name, action and name parameter. invoke checks that the extension
 * archive exists and then reports its dependencies through doInvokeForArchives with isExt set to
 * true.
 */
package com.alvitra.runtime.mf.operation.repository;

import com.alvitra.Trace;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatementSyntax;

import java.util.List;

/**
 * <code>AnalyzeExtArchiveDependenciesOperation</code> shows dependencies of the specified ext archive in the repository.
 */
public class AnalyzeExtArchiveDependenciesOperation extends AbstractAnalyzeDependenciesOperation {

  public static final String NAME = "analyze ext archive";

  public AnalyzeExtArchiveDependenciesOperation() {
    // The syntax object already exists here because the base constructor created it from
    // getEntity.
    syntax.setDescription("Shows dependencies of the specified extension archive.");
    syntax.addCompletionCommand("list ext archives");
  }

  @Override
  protected String getEntity() {
    // Called from the base constructor, so it returns a constant.
    return "ext archive";
  }

  @Override
  protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion comp, MFSession session, List<String> completions) {
    try {
      completions.addAll(callable.getRepositoryAccessor().listExtensionArchives());
    }
    catch (Exception exception) {
      Trace.logException(this, exception, false);
    }
  }

  @Override
  public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
    Definition definition = (Definition) statement;
    // The check uses the extension archive listing, not the lib archive listing used by 'analyze
    // archive'.
    if(!callable.getRepositoryAccessor().existsExtensionArchive(definition.entityName)) {
      throw new Exception("Archive not found.");
    }
    return doInvokeForArchives(definition, true);
  }
}
