/*
 * Shared base for the alter operations that replace a jar in the repository. The constructor
 * builds the syntax '<name> <JarName> FROM <Location>', and convertDslToSl reads both values and
 * hands them to the subclass's createDefinition. At invoke time a subclass first calls getJar,
 * which copies the jar from the location into a fresh temporary directory under the startup
 * directory, then calls addJarToRepository, which passes that file to a repository add method and
 * deletes the temporary directory afterwards. getJar may rewrite the Definition's jar name, so
 * callers read the name from the Definition only after calling it.
 */
package com.alvitra.runtime.mf.operation.repository;

import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.utils.Utils;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.file.SLFileUtils;
import com.alvitra.slex.file.SLFileUtilsFactory;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.SLFilePathParameter;
import com.alvitra.slex.lang.parameter.SyntaxParameter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * <code>AbstractAlterOperation</code> class
 * implements the common logic for altering operations.
 */
abstract class AbstractAlterOperation extends AbstractRepositoryOperation {

  /**
   * Suffix appended by getJar when the given jar name lacks it; the check lower-cases the name
   * first.
   */
  private static final String FILE_EXTENSION = ".jar";

  protected AbstractAlterOperation(String name) {
    // Passing true marks every alter operation as an admin operation through
    // AbstractRepositoryOperation(boolean).
    super(true);
    createDSLSyntax(name);
    syntax.setAction(name.toUpperCase());
    // The exclusion value keeps the keyword FROM from being accepted as the jar name.
    syntax.addActionParameter((SyntaxParameter) new IdentifierParameter("JarName").
              addExclusionValue("FROM"));
    syntax.addModifier((AbstractModifier) new Modifier("FROM").
              addParameter(new SLFilePathParameter("Location")).setSyntaxHint(SyntaxHint.SPACE));
    // Example for 'alter archive': "alter archive Example.jar from 'C:\AlviTra\Temp'".
    syntax.setExamples(name + " Example.jar from 'C:\\AlviTra\\Temp'");
  }

// Create Definition
//-------------------------------------------------------------------------------------------------------

  @Override
  public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
    // The parameter names must match those registered in the constructor; Location is the
    // parameter of the FROM modifier.
    return createDefinition(statement.getParameter("JarName").getValue(),
                            statement.getParameter("Location").getValue());
  }

  public abstract Definition createDefinition(String jarName, String location);

  /**
   * jarName is mutable because getJar normalizes it to end with the jar extension.
   */
  public static class Definition extends AbstractSLStatement {
    private String jarName;
    private String location;

    public Definition(String operationName, String jarName, String location) {
      super(operationName);
      this.jarName = jarName;
      this.location = location;
    }

    public String getJarName() {
      return jarName;
    }

    public void setJarName(String jarName) {
      this.jarName = jarName;
    }

    public String getLocation() {
      return location;
    }
  }

// Obtain Jar File
//-------------------------------------------------------------------------------------------------------

  /**
   * Downloads Jar file from the specified location.
   *
   * @param session session.
   * @param definition statement definition.
   * @return local File pointing to the downloaded file.
   * @throws Exception if IOErrors happened.
   */
  protected File getJar(MFSession session, Definition definition) throws Exception {
    String filename = definition.getJarName();
    // Example: "Example" becomes "Example.jar"; "Example.JAR" is kept unchanged because the
    // comparison is done on the lower-cased name.
    if (!filename.toLowerCase().endsWith(FILE_EXTENSION)) {
      filename += FILE_EXTENSION;
      // Writing the suffixed name back lets later steps, such as lookup or removal by archive
      // name, use the same name as the downloaded file.
      definition.setJarName(filename);
    }
    try {
      // Each call makes a new temporary directory under the callable's startup directory;
      // addJarToRepository later deletes this whole directory.
      File jar = new File(FileIOUtils.createTempDir(new File(callable.getStartupDir())), filename);
      // The source path is location + "/" + filename, e.g. 'C:\AlviTra\Temp/Example.jar'; the
      // try-with-resources closes the output stream before the caller gets the jar.
      try (OutputStream stream = Files.newOutputStream(jar.toPath())) {
        ((SLFileUtils) new SLFileUtilsFactory().
            create(session, definition.location + "/" + filename)).readFile(stream);
        return jar;
      }
    }
    catch (IOException exception) {
      // Only IOException is wrapped with the archive name; other exceptions from the file
      // utilities propagate as thrown.
      throw new Exception("Obtaining archive '" + filename + "' failed.", exception);
    }
  }

// Add Jar To Repository
//-------------------------------------------------------------------------------------------------------

  /**
   * Adds jar file to repository.
   *
   * @param jar archive File instance.
   * @param addArchiveMethod reference to repository 'addArchive' method.
   * @throws Exception in case of process errors.
   */
  protected void addJarToRepository(File jar, Utils.Consumer<File> addArchiveMethod) throws Exception {
    try {
      // The supplied method, typically a repository addArchive or addExtensionArchive call,
      // receives the downloaded file.
      addArchiveMethod.accept(jar);
    }
    finally { // delete temporary folder
      // The whole parent directory is removed whether the add succeeded or threw, so the jar must
      // sit in its own temporary directory as getJar creates it, and the File is gone once this
      // returns.
      FileIOUtils.deleteFileDir(jar.getParentFile());
    }
  }
}
