/*
 * Implements 'analyze archive' for lib archives. With the entity "archive" the base class builds
 * the syntax 'ANALYZE ARCHIVE <ArchiveName>'. invoke checks that the archive exists and then
 * reports its dependencies through doInvokeForArchives with isExt set to false.
 */
package com.alvitra.runtime.mf.operation.repository;

import com.alvitra.Trace;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatementSyntax;

import java.util.List;

/**
 * <code>AnalyzeArchiveDependenciesOperation</code> shows dependencies of the specified archive in the repository.
 */
public class AnalyzeArchiveDependenciesOperation extends AbstractAnalyzeDependenciesOperation {

  public static final String NAME = "analyze archive";

  public AnalyzeArchiveDependenciesOperation() {
    // The syntax object already exists here because the base constructor created it from
    // getEntity.
    syntax.setDescription("Shows dependencies of the specified archive.");
    syntax.addCompletionCommand("list archives");
  }

  @Override
  protected String getEntity() {
    // Called from the base constructor, so it returns a constant.
    return "archive";
  }

  @Override
  protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion comp, MFSession session, List<String> completions) {
    try {
      completions.addAll(callable.getRepositoryAccessor().listArchives());
    }
    catch (Exception exception) {
      Trace.logException(this, exception, false);
    }
  }

  @Override
  public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
    Definition definition = (Definition) statement;
    // A missing archive is reported by throwing, whereas 'describe archive' returns an
    // unsuccessful response instead.
    if(!callable.getRepositoryAccessor().existsArchive(definition.entityName)) {
      throw new Exception("Archive not found.");
    }
    return doInvokeForArchives(definition, false);
  }
}
