/*
 * Implements 'describe archive', with syntax 'DESCRIBE ARCHIVE <ArchiveName> [SEMANTIC TYPES]'.
 * convertDslToSl stores the name and whether the TYPES modifier is present in a Definition. invoke
 * returns an unsuccessful "Archive not found." response for an unknown archive; otherwise it
 * delegates to doDescribeArchive, giving it a getter for the archive URL and a handler that adds a
 * Package row when the archive belongs to a package. Completion suggests the archives currently in
 * the repository.
 */
package com.alvitra.runtime.mf.operation.repository;

import com.alvitra.Trace;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.List;

/**
 * <code>DescribeArchiveOperation</code> shows information about the specified archive or, optionally,
 * the semantic types whose classes are located in it.
 * <p>Syntax: describe archive &lt;Jar Name&gt; [semantic types]
 */
public class DescribeArchiveOperation extends AbstractRepositoryOperation {

  public static final String NAME = "describe archive";

  public DescribeArchiveOperation() {
    createDSLSyntax(NAME);
    syntax.setAction("DESCRIBE ARCHIVE")
          .addActionParameter(new IdentifierParameter("ArchiveName"));
    // Passing false makes SEMANTIC TYPES optional, so the plain property table is the default
    // output.
    addTypesModifier(false);
    syntax.setDescription("Shows information about the specified archive.");
    syntax.setSyntaxDescription(
        "Optional parameters:\n"
            +"\n"
            + "   semantic types - Shows a list of semantic types whose classes are located in this archive.");
    syntax.addCompletionCommand("list archives");
  }

// Create Definition
//-------------------------------------------------------------------------------------------------------

  @Override protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion comp, MFSession session, List<String> completions) {
    try {
      completions.addAll(callable.getRepositoryAccessor().listArchives());
    }
    catch (Exception exception) {
      // A failure while listing archives is logged and leaves the completion list as it was.
      Trace.logException(this, exception, false);
    }
  }

  @Override
  public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
    // existsModifier("TYPES") is true when the compound SEMANTIC TYPES modifier was given, which
    // switches the output to the Type/Valid table.
    return new Definition(statement.getParameter("ArchiveName").getValue(), statement.existsModifier("TYPES"));
  }

// Invoke
//-------------------------------------------------------------------------------------------------------

  @Override
  public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
    Definition definition = (Definition) statement;

    if(!callable.getRepositoryAccessor().existsArchive(definition.jarName)){
      // The missing archive is reported through a response flagged false rather than by throwing.
      return new SLResponse("Archive not found.", false);
    }

    // The URL getter is called only in property mode, after the existence check above has passed.
    return doDescribeArchive(definition, false, () -> callable.getRepositoryAccessor().getArchiveURL(definition.jarName),
        rowSet-> {
      // Any failure while looking up the owning package is swallowed, so the description still
      // succeeds with the Package row omitted; when present, the row appears before the Semantic
      // Types row.
      try {
        com.alvitra.repository.pkg.Package pkg = callable.getRepositoryAccessor().getPackageByArchive(definition.jarName);
        if(pkg != null) {
          addValues(rowSet, "Package", pkg.getFullName());
        }
      }
      catch (Exception ignored) {
        // the package row is optional
      }
    });
  }
  
  /**
   * Fixes the operation name to NAME so the parser only passes the archive name and the types
   * flag.
   */
  static class Definition extends DescribeDefinition {
    Definition(String jarName, boolean types) {
      super(NAME, jarName, types);
    }
  }
}
