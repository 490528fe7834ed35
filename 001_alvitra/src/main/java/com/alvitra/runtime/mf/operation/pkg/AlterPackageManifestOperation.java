/*
 * Handles the "alter package manifest" statement: the constructor builds its syntax,
 * convertDslToSl turns a parsed statement into a Definition through the inherited
 * parseManifestSyntax (which calls back createManifestDefinition), and invoke hands that
 * Definition to doUpdatePackageManifest on the runtime's package manifest manager.
 */
package com.alvitra.runtime.mf.operation.pkg;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;

import java.util.List;

/**
 * DSL operation which alters particular package in Runtime Package Manifest.
 *
 */
public class AlterPackageManifestOperation extends AbstractPackageOperation {
  public static final String NAME = "alter package manifest";
  
  public static class Definition extends ManifestDefinition {
    public Definition(String type, String name) {
      super(NAME, type, name);
    }
    
    public Definition(String type, String name, boolean autoload, boolean global, int sequence) {
      super(NAME, type, name, autoload, global, sequence);
    }
  }
  
  public AlterPackageManifestOperation() {
    createDSLSyntax(NAME);
    
    syntax.setAction("ALTER PACKAGE MANIFEST").addActionParameter(new PackageTypeNameParameter());
    syntax.addModifier(new PackageAutoloadModifier());
    syntax.addModifier(new PackageSequenceModifier());
    syntax.addModifier(new PackageGlobalModifier());
    syntax.setDescription("Alters the specified package in the Runtime Package Manifest.\n" + getSupportedTypes() + "\nParameter 'global' cannot be specified with other parameters.");
    syntax.setExamples("alter package manifest service.TestPackage autoload true\n" + "alter package manifest service.TestPackage sequence 1\n" +
        "alter package manifest service.TestPackage autoload true sequence 1\n" + "alter package manifest sdo.TestPackage global false");

    syntax.addCompletionCommand("list packages");
  }

  @Override
  protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion comp, MFSession session, List<String> completions) {
    // Only packages already in the runtime manifest are offered, since a non-global update throws
    // when the package is not registered.
    fillRegisteredPackages(completions);
  }
  
  @Override
  public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
    ManifestDefinition definition = (ManifestDefinition)parseManifestSyntax(statement, null);
    // doUpdatePackageManifest applies a scope change alone and skips autoload and sequence
    // whenever global is set, so "autoload true global false" is rejected here rather than having
    // autoload silently dropped.
    if (definition.global != null && (definition.autoload != null || definition.sequence != null)) {
      throw new ParsingException(getSyntaxErrorMessage("Parameter 'global' cannot be specified with other parameters."));
    }

    return definition;
  }
  
  @Override
  public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
    // The cast holds because createManifestDefinition below builds every definition this operation
    // parses.
    doUpdatePackageManifest((Definition)statement, callable.getPackageManifestManager());

    return new SLResponse();
  }

  @Override
  protected ManifestDefinition createManifestDefinition(String packageType, String packageName) {
    // Overrides the base hook, which returns null and would make parseManifestSyntax fail when
    // called with a null result.
    return new Definition(packageType, packageName);
  }
}
