/*
 * Implements the "drop sdo" command, which removes an SDO class and its related entries from a
 * repository archive. The constructor and fillDSLSyntax define the grammar and help text, and
 * doFillCompletionsList suggests type names. doInvoke first finds the class name, either from an
 * explicit namespace or from a looked-up semantic type, and then the archive that holds it. It
 * removes the semantic type and unloads the packages that use the archive. Next it edits an
 * in-memory copy of the jar, then deletes or rewrites the archive and updates or removes its
 * package. Finally it reloads the packages it unloaded.
 */
package com.alvitra.runtime.mf.operation.edl;

import com.alvitra.lib.loader.MemoryJarFile;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.sdo.mf.admin.SemanticTypeFactoryException;
import com.alvitra.sdo.mf.admin.TypeFactory;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.modifier.Action;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.modifier.Predicate;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.List;
import java.util.Set;

/**
 * Drops SDO.
 */
public class DropSdoOperation extends AbstractSdoOperation {

  /**
   * The statement keyword, passed to createDSLSyntax so the parsed command must start with these
   * words.
   */
  public static final String NAME = "drop sdo";

  /**
   * Registers the help description and examples; the examples cover each optional modifier: ns,
   * archive, clean and force.
   */
  public DropSdoOperation() {
    createDSLSyntax(NAME);
    syntax.setDescription("Drops SDO with specified name.");
    this.syntax.setExamples(
            "drop sdo Employee\n" +
                    "drop sdo Employee clean\n" +
                    "drop sdo Employee force\n" +
                    "drop sdo Employee ns com.employee\n" +
                    "drop sdo Employee ns com.employee archive employee.jar\n" +
                    "drop sdo Employee archive employee.jar clean\n"
    );
    syntax.addCompletionCommand("list types");
  }

  @Override
  protected void fillDSLSyntax() {
    // The DROP action with predicate TYPE limited to SDO forms the "drop sdo" prefix.
    syntax.setAction(new Action("DROP")).setPredicate(new Predicate("TYPE").addPossibleValue("SDO"));
    // This unnamed modifier carries the ObjectName identifier that doInvoke reads first.
    syntax.addModifier(new Modifier()
            .addParameter(new IdentifierParameter("ObjectName")).setSyntaxHintSpace());
    // Named "ifexists" because doInvoke queries it by that name; when present, a missing type or
    // archive ends the command with a warning instead of an error.
    syntax.addModifier(new Modifier("IF EXISTS").setName("ifexists").setRequired(false));
    syntax.addModifier(createNamespaceModifier());
    syntax.addModifier(createArchiveModifier());
    // CLEAN and FORCE are looked up by name with existsModifier, CLEAN in doInvoke and FORCE in
    // removeSemanticType.
    syntax.addModifier(new Modifier("CLEAN", false));
    syntax.addModifier(new Modifier("FORCE", false));
    syntax.addModifier(createNoValidateModifier());
  }

  @Override
  protected String createSyntaxDescription() {
    return "ObjectName specifies semantic type name. Semantic type defines SDO class name. SDO class name is searched in lib/archives." +
            "\nIf the archive is found then SDO class removed from that archive. Also SDO validator class and source code are removed." +
            "\nIf the archive contains no more classes then archive is removed from the repository and from package containing this archive." +
            "\nOperation automatically unloads and loads packages containing archive with dropped SDO.\n" +
            "\nParameters:\n" +
            "\n" +
            "      <ObjectName>          - Name of semantic type or SDO class if namespace is specified.\n" +
            "      if exists             - Drops SDO only if its semantic type exists.\n" +
            "      ns <namespace>        - Java package where SDO class is located.\n" +
            "      archive <ArchiveName> - Archive where SDO class is located.\n" +
            "      clean                 - Removes the package from Runtime Package Manifest if it does not contain more archives and drops it.\n" +
            "      force                 - Drops the associated semantic type without checking for dependencies (e.g. event prototypes).\n" +
            "      no validate           - Indicates not to validate package-dependent entities (semantic types and prototypes).\n" +
            "      with wait             - Executes this operation in synchronous mode (waits until completion).";
  }

  @Override
  protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion comp, MFSession session, List<String> completions) {
    // Suggests every name returned by listUserSemanticTypes, whatever the completion context in
    // comp.
    completions.addAll(callable.getSemanticTypeCache().listUserSemanticTypes());
  }

  @Override
  protected SLResponse doInvoke(Definition definition, AbstractDSLOperation.FeedbackInvoker feedbackInvoker) throws Exception {
    DSLStatement statement = definition.statement;
    String objectName = statement.getParameter("ObjectName").getValue();
    String archiveName = statement.getParameter("ArchiveName").getValue();
    boolean ifexists = statement.getModifier("ifexists").isPresent();
    SemanticType semanticType = null;
    String fullClassName;
    // With a namespace the semantic type stays null, so no type lookup or type removal happens;
    // for example, ns com.employee and Employee give com.employee.Employee.
    if (statement.existsParameter("namespace")) {
      fullClassName = statement.getParameter("namespace").getValue() + "." + objectName;
    } else {
      // Look for semantic type with specified name.
      objectName = resolveTypeName(objectName);

      semanticType = callable.getSemanticTypeCache().lookupSemanticType(objectName);
      // An unknown type with "if exists" returns an empty response after a warning; without it the
      // command fails before anything is changed.
      if (semanticType == null) {
        if (ifexists) {
          feedbackInvoker.addFeedback("\n");
          feedbackInvoker.addWarning("Semantic type '" + objectName + "' does not exist.");
          return new SLResponse();
        } else {
          throw new Exception("Semantic type '" + objectName + "' does not exist. If this is an orphaned type, use a fully qualified namespace to drop.");
        }
      }

      // System types are rejected here, before any unload or archive edit.
      if (semanticType.isSystem()) {
        throw new Exception("System semantic type '" + objectName + "' cannot be removed.");
      }

      fullClassName = semanticType.getClassName();
    }

    // With "if exists" this can yield null, and the next check then stops the command before any
    // change.
    archiveName = lookupArchiveWithClass(archiveName, semanticType, fullClassName, ifexists);

    if (archiveName == null && ifexists) {
      feedbackInvoker.addFeedback("\n");
      feedbackInvoker.addWarning("Archive '" + archiveName + "' does not contain specified SDO class '" + fullClassName + "'.");
      return new SLResponse();
    }

    // Remove semantic type.
    removeSemanticType(semanticType, definition.statement, feedbackInvoker);

    // Unload
    Set<String> unloadedPackages = unloadPackagesWithArchive(archiveName, isNoValidate(statement), feedbackInvoker, "\n");

    // All entry removals below work on this in-memory copy; it is only persisted through
    // addArchive, or dropped when the archive is removed.
    MemoryJarFile jarFile = new MemoryJarFile(callable.getRepositoryAccessor().getArchive(archiveName));

    // Also drop nested classes.
    removeSdoNestedClasses(jarFile, fullClassName, feedbackInvoker);

    // Remove source file and class file from jar file.
    jarFile.removeEntry(SdoUtils.getSrcPathInJar(fullClassName));
    // Paths come from SdoUtils; for com.employee.Employee the EDL and HTML entries use the
    // subpaths com.employee.edl.Employee and com.employee.html.Employee.
    jarFile.removeEntry(SdoUtils.getClassPathInJar(fullClassName));
    jarFile.removeEntry(SdoUtils.getEDLPathInJar(fullClassName));
    jarFile.removeEntry(SdoUtils.getHtmlPathInJar(fullClassName));

    // Remove validator source file and class file from jar file.
    jarFile.removeEntry(SdoUtils.getValidatorSrcPathInJar(fullClassName));
    // The validator lives in the validator subpackage, for example
    // com.employee.validator.Employee.
    jarFile.removeEntry(SdoUtils.getValidatorClassPathInJar(fullClassName));

    boolean showWarningOnClean = false;
    // May be null when no package holds the archive, and both branches below allow for that.
    com.alvitra.repository.pkg.Package pkg = callable.getRepositoryAccessor().getPackageByArchive(archiveName);
    // An archive with no entries left is deleted outright and detached from its package.
    if (jarFile.listEntries().size() == 0) {
      callable.getRepositoryAccessor().removeArchive(archiveName);
      feedbackInvoker.addFeedback("Archive '" + archiveName + "' removed.\n");
      // Remove package too if it does not contain archive
      if (pkg != null) {
        pkg.removeJAR(archiveName);
        // With CLEAN, the package is removed only when no jars remain; otherwise the clean warning
        // is raised.
        if (statement.existsModifier("CLEAN")) {
          if (pkg.listJARs().isEmpty()) {
            // Unregister package in RPM for a clean state before removing it.
            if (callable.getPackageManifestManager().existsPackage(pkg.getFullName())) {
              callable.getPackageManifestManager().removePackage(pkg.getFullName());
              feedbackInvoker.addFeedback("Package '" + pkg.getFullName() + "' unregistered in Runtime Package Manifest.\n");
            }
            callable.getRepositoryAccessor().removePackage(pkg.getType(), pkg.getName(), false);
            feedbackInvoker.addFeedback("Package '" + pkg.getFullName() + "' removed.\n");
          } else {
            showWarningOnClean = true;
          }
        } else {
          // Without CLEAN the package is kept and refreshed.
          updatePackage(pkg, feedbackInvoker);
        }
      }
    } else {
      // A non-empty archive keeps its package, so CLEAN can never take effect here and only
      // produces the warning.
      if (statement.existsModifier("CLEAN")) {
        showWarningOnClean = true;
      }
      // Archive is not empty. Update archive and package in the repository
      callable.getRepositoryAccessor().removeArchive(archiveName);
      // The archive is replaced by removing it and adding it again with the edited jar bytes.
      callable.getRepositoryAccessor().addArchive(archiveName, jarFile.getJarBytes());
      feedbackInvoker.addFeedback("Archive '" + archiveName + "' recreated.\n");

      updatePackage(pkg, feedbackInvoker);
    }

    // Load
    loadPackages(unloadedPackages, isNoValidate(statement), feedbackInvoker, "");

    // Emitted after the reload so the warning is the last feedback line.
    if (showWarningOnClean) {
      feedbackInvoker.addFeedback("\n");
      feedbackInvoker.addWarning("Package and associated archives were not removed because active object references exist.\n");
    }

    return new SLResponse();
  }

  /**
   * Does nothing for a null type (the namespace path). FORCE skips the dependency check, and a
   * factory failure is rethrown with the type name attached.
   */
  private void removeSemanticType(SemanticType semanticType, DSLStatement statement, AbstractDSLOperation.FeedbackInvoker feedbackInvoker) throws Exception {
    if (semanticType != null) {
      try {
        feedbackInvoker.addLongFeedback("Removing semantic type '" + semanticType.getTypeName() + "'...");
        TypeFactory.removeSemanticType(semanticType.getTypeName(), statement.existsModifier("FORCE"));
        feedbackInvoker.completeLongFeedback();
      } catch (SemanticTypeFactoryException exc) {
        throw new Exception("Removing semantic type '" + semanticType.getTypeName() + "' failed.", exc);
      }
    }
  }

  /**
   * Does nothing for a null package, so archives without a package need no special case.
   */
  private void updatePackage(com.alvitra.repository.pkg.Package pkg, AbstractDSLOperation.FeedbackInvoker feedbackInvoker) throws Exception {
    if (pkg != null) {
      updatePackageObject(pkg);
      feedbackInvoker.addFeedback("Package '" + pkg.getFullName() + "' updated.\n");
    }
  }

}
