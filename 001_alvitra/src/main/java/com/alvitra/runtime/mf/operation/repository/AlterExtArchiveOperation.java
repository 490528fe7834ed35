/*
 * Implements 'alter ext archive', which replaces an extension archive with a jar fetched from a
 * given location. invoke fetches the jar through getJar, removes the existing extension archive by
 * its normalized name and adds the downloaded file, after which addJarToRepository deletes the
 * temporary directory. Unlike the lib archive variant, no package is unloaded or reloaded.
 * Completion suggests the extension archives currently in the repository.
 */
package com.alvitra.runtime.mf.operation.repository;

import com.alvitra.Trace;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatementSyntax;

import java.io.File;
import java.util.List;

/**
 * <code>AlterExtArchiveOperation</code> replaces the ext archive in the repository.
 * <p>Syntax: alter ext archive &lt;Jar Name&gt; from &lt;location&gt;.
 */
public class AlterExtArchiveOperation extends AbstractAlterOperation {

  public static final String NAME = "alter ext archive";

  public AlterExtArchiveOperation() {
    super(NAME);
  }

  @Override
  protected void createDSLSyntax(String operationName) {
    super.createDSLSyntax(operationName);
    // Runs from the AbstractAlterOperation constructor, so the completion command is added while
    // the syntax is built.
    syntax.addCompletionCommand("list ext archives");
  }

// Create Definition
//-------------------------------------------------------------------------------------------------------

  @Override
  public Definition createDefinition(String jarName, String location) {
    return new Definition(NAME, jarName, location);
  }

  @Override
  protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion comp, MFSession session, List<String> completions) {
    try {
      completions.addAll(callable.getRepositoryAccessor().listExtensionArchives());
    }
    catch (Exception exception) {
      // A failure while listing extension archives is logged and leaves the completion list as it
      // was.
      Trace.logException(this, exception, true);
    }
  }

// Invoke
//-------------------------------------------------------------------------------------------------------

  @Override
  public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
    Definition definition = (Definition) statement;
    File jar = getJar(session, definition);
    // The name used here already ends with .jar because getJar ran first.
    callable.getRepositoryAccessor().removeExtensionArchive(definition.getJarName(), true);
    addJarToRepository(jar, file -> callable.getRepositoryAccessor().addExtensionArchive(jar));
    return new SLResponse();
  }
}
