/*
 * Implements 'alter archive', which replaces a lib archive in the repository with a jar fetched
 * from a given location. invoke fetches the jar through getJar, then looks up the package that
 * owns the archive. If that package is loaded, it is unloaded before the archive is replaced and
 * loaded again afterwards; otherwise the archive is simply removed and re-added. Completion
 * suggests the archives currently in the repository.
 */
package com.alvitra.runtime.mf.operation.repository;

import com.alvitra.Trace;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.pkg.PackageManifestManager;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatementSyntax;

import java.io.File;
import java.util.List;

/**
 * <code>AlterArchiveOperation</code> replaces the archive in the repository.
 * <p>Syntax: alter archive &lt;Jar Name&gt; from &lt;location&gt;.
 *
 * @see com.alvitra.sef.pkg.PackageManifestManager#loadPackage(String)
 */
public class AlterArchiveOperation extends AbstractAlterOperation {

  public static final String NAME = "alter archive";

  public AlterArchiveOperation() {
    super(NAME);
  }

  @Override
  protected void createDSLSyntax(String operationName) {
    super.createDSLSyntax(operationName);
    // This override runs from the AbstractAlterOperation constructor, so the completion command is
    // registered along with the rest of the syntax.
    syntax.addCompletionCommand("list archives");
  }

// Create Definition
//-------------------------------------------------------------------------------------------------------

  @Override
  protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion comp, MFSession session, List<String> completions) {
    try {
      completions.addAll(callable.getRepositoryAccessor().listArchives());
    }
    catch (Exception exception) {
      // A failure while listing archives is logged and leaves the completion list as it was.
      Trace.logException(this, exception, true);
    }
  }

  @Override
  public Definition createDefinition(String jarName, String location) {
    return new Definition(NAME, jarName, location);
  }

// Invoke
//-------------------------------------------------------------------------------------------------------

  @Override
  public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
    Definition definition = (Definition) statement;
    // getJar runs first so the Definition's jar name already carries the .jar suffix for the
    // package lookup below.
    File jar = getJar(session, definition);
    com.alvitra.repository.pkg.Package pkg = callable.getRepositoryAccessor().getPackageByArchive(definition.getJarName());
    if (pkg != null) {
      // Records whether the package was loaded so that only a previously loaded package is
      // reloaded after the swap.
      boolean loaded = false;
      PackageManifestManager manifestManager = callable.getPackageManifestManager();
      if (manifestManager.isPackageLoaded(pkg.getFullName())) {
        manifestManager.unloadPackage(pkg.getFullName());
        loaded = true;
      }
      updateArchive(jar);
      if (loaded) {
        manifestManager.loadPackage(pkg.getFullName());
      }
    }
    else {
      updateArchive(jar);
    }
    return new SLResponse();
  }

  private void updateArchive(File jar) throws Exception {
    // jar.getName() equals the normalized jar name, since getJar used it as the file name; the old
    // archive is removed before the new one is added and the temporary directory removed.
    callable.getRepositoryAccessor().removeArchive(jar.getName());
    addJarToRepository(jar, file -> callable.getRepositoryAccessor().addArchive(jar));
  }

}
