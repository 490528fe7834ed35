/*
 * Registers the 'validate package' command: the constructor builds its DSL syntax, completion
 * offers package names, convertDslToSl turns a parsed statement into a Definition holding the
 * package type and name, and invoke asks the package manifest manager to validate the package
 * whose full name is built from that type and name. A no-argument SLResponse is returned once
 * validation returns, and any failure reaches the caller only as an exception thrown from
 * validatePackage.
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
 * <code>ValidatePackageOperation</code> class implements the 'validate package' operation.
 */
public class ValidatePackageOperation extends AbstractPackageOperation {

  public static final String NAME = "validate package";

  public ValidatePackageOperation() {
    createDSLSyntax(NAME);
    syntax.setAction("VALIDATE PACKAGE")
          .addActionParameter(new AbstractPackageOperation.PackageTypeNameParameter());
    syntax.setDescription(
        "Validates all entities that depend on the specified package (semantic types, event prototypes etc).\n" +
        "Only SDO or Collection packages can be validated. Package must be loaded to be validated.");
    syntax.setExamples("validate package sdo.TestPackage\n");
    syntax.addCompletionCommand("list packages");
  }

  @Override protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion comp, MFSession session, List<String> completions) {
    // Completion candidates come from the inherited fillLoadedPackages helper; the statement
    // context and session are not consulted.
    fillLoadedPackages(completions);
  }

  @Override
  public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
    return new Definition(NAME, getPackageType(statement), getPackageName(statement));
  }

  @Override
  public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
    Definition definition = (Definition) statement;
    // getType converts the parsed package type before Package.getFullName joins it with the name,
    // so the manager receives one full package name; its result is not inspected.
    callable.getPackageManifestManager().validatePackage(com.alvitra.repository.pkg.Package.getFullName(getType(definition.packageType), definition.packageName));
    return new SLResponse();
  }
}
