package com.alvitra.tools.mnode.activator;

import com.alvitra.runtime.mf.operation.frm.FrmFileReader;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.FabricException;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.ChoiceModifier;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Describes the specified image.
 * Supports broadcasting of the request from a management node to task nodes.
 */
class DescribeDepotImageOperation extends AbstractUpgradeOperation {
  public static final String NAME = "describe depot image";

  DescribeDepotImageOperation() {
    createDSLSyntax(NAME);
    syntax.setAction("DESCRIBE DEPOT IMAGE");

    addVersionModifier(true);
    syntax.addModifier(new ChoiceModifier(false)
      .addPossibleValues("RELEASE NOTES", "STATUS"));

    syntax.setDescription("Describes the specified image.");
    syntax.setExamples(
      "describe depot image 3.5.008.55_jdk8" + "\n" +
        "describe depot image 3.5.008.55_jdk8 release notes" + "\n" +
        "describe depot image 3.5.008.55_jdk8 status");
  }

  /*
   * See superclass
   */
  @Override
  public SLStatement convertDslToSl(
    DSLStatement dslStatement)
    throws ParsingException {
    return new Definition(
      dslStatement.getParameter("Version").getValue(),
      (dslStatement.existsModifier("RELEASE NOTES") ? Option.RELEASE_NOTES :
        (dslStatement.existsModifier("STATUS") ? Option.STATUS : null)));
  }

  /**
   * Executes the operation.
   * @param stmt  operation definition
   * @param session  session
   * @param timeout  timeout
   * @return  response
   * @throws  Exception
   */
  @Override
  public SLResponse invoke(
    SLStatement stmt,
    MFSession session,
    long timeout)
    throws Exception {
    Definition definition = (Definition) stmt;

    // Only STATUS is broadcast to task nodes; the other options are answered by this node alone.
    if (definition.option == Option.STATUS) {
      return invoke((AbstractActivatorOperation.BroadcastDefinition) stmt, session, timeout);
    }
    else {
      return invokeLocal((AbstractActivatorOperation.BroadcastDefinition) stmt, (AbstractMFSession) session, timeout);
    }
  }

  /**
   * Executes the operation locally.
   * @param session  session
   * @return  response
   * @throws  Exception
   */
  @Override
  SLResponse invokeLocal(
    AbstractActivatorOperation.BroadcastDefinition bcd,
    AbstractMFSession session,
    long timeout)
    throws Exception {
    Definition definition = (Definition) bcd;

    // Describe the image at this node
    if (definition.option != Option.STATUS && ! definition.validate) {
      File dir = Activator.getImageDir(definition.version);
      if (! dir.exists()) {
        throw new FabricException("Image not found in depot.");
      }

      File file = getImageFile(definition.version);
      if (! file.exists()) {
        throw new FabricException("Image archive not found in depot.");
      }
      else {
        RowSet rs = new RowSet(createResultDescriptor(definition.option));

        // Read and return release notes
        if (definition.option == Option.RELEASE_NOTES) {
          // Read version and build from manifest
          ImageManifest manifest = Activator.getImageManifest(definition.version);
          // Release notes file name is built from manifest values, e.g. Version "3.5" and Build
          // "008" give "doc/Release_Notes_3.5_008.txt".
          String version = getValue("Version", manifest) + "_" + getValue("Build", manifest);

          // Read release notes
          try (FrmFileReader reader = Activator.getImageReader(file.getAbsolutePath())) {
            // The notes bytes are decoded with the platform default charset.
            rs.addToRowSet(new Object[] {new String(reader.getFile("doc/Release_Notes_" +
              version + ".txt"))});
          }
          catch (Exception e) {
            // Any read failure, including a missing notes entry, is reported with this one
            // message.
            throw new FabricException("Release Notes not available.", e);
          }
        }

        // Read and return manifest
        else {
          ImageManifest manifest = Activator.getImageManifest(definition.version);
          rs.addToRowSet(new Object[] {"Name", definition.version});
          rs.addToRowSet(new Object[] {"Release Date", getValue("ReleaseDate", manifest)});
          rs.addToRowSet(new Object[] {"Version", getValue("Version", manifest)});
          rs.addToRowSet(new Object[] {"Build", getValue("Build", manifest)});
          rs.addToRowSet(new Object[] {"Platform", getValue("Platform", manifest)});
          rs.addToRowSet(new Object[] {"JDK", getValue("JDK", manifest)});
          rs.addToRowSet(new Object[] {"Import Date", getValue("ImportDate", manifest)});
          rs.addToRowSet(new Object[] {"Archive", getValue("Archive", manifest)});
          rs.addToRowSet(new Object[] {"Valid", manifest.isValid()});
        }

        return new SLResponse(rs);
      }
    }

    // Check status of the image at this node
    else {
      return fillStatus(definition);
    }
  }

  /**
   * Checks state of the target image and fills request status.
   * @param definition  operation definition
   * @return  response
   * @throws  Exception
   */
  private SLResponse fillStatus(
    Definition definition)
    throws Exception {
    // Null means no problem was found; the first error found is kept.
    String status = null;

    // Check image directory
    File dir = Activator.getImageDir(definition.version);
    if (! dir.exists()) {
      status = getErrorStatus("Image not found in depot.", definition.validate);
    }

    // Check image file
    else {
      File file = getImageFile(definition.version);
      if (! file.exists()) {
        status = getErrorStatus("Image archive not found in depot.", definition.validate);
      }
      // Check size of the file
      long size = file.length();
      if (size > 0) {
        // Size of the file is not yet known
        if (definition.imageSize == -1) {
          definition.imageSize = size;
        }
        // Size is known, check if it is the same as expected
        else if (definition.imageSize != size) {
          status = getErrorStatus("Size of image archive is not valid.", definition.validate);
        }
      }
      // The manifest is checked only if no earlier error was recorded.
      if (status == null) {
        // Check manifest
        ImageManifest manifest = Activator.getImageManifest(definition.version);
        if (! manifest.isValid()) {
          status = getErrorStatus("Image manifest is not valid.", definition.validate);
        }
      }
    }

    // Create result
    RowSet rs = new RowSet(createResultDescriptor(Option.STATUS));
    rs.addToRowSet(new Object[] {
      callable.getNodeName(),
      getHost(),
      status == null ? "OK" : status});

    return new SLResponse(rs);
  }

  /**
   * Returns local host.
   * @return  host name
   */
  private String getHost() {
    try {
      return InetAddress.getLocalHost().toString();
    }
    catch (UnknownHostException e) {
      return "n/a";
    }
  }

  /**
   * Returns error state.
   * @param error  error message
   * @param throwException  indicates whether exception should be thrown
   * @return  error status
   * @throws  FabricException if <code>throwException</code> is set
   */
  private String getErrorStatus(
    String error,
    boolean throwException)
    throws FabricException {
    // In validation mode errors throw; otherwise they become a status text such as "Error: Image
    // not found in depot.".
    if (throwException) {
      throw new FabricException(error);
    }
    else {
      return "Error: " + error;
    }
  }

  /**
   * Defines result table descriptor.
   * @param option  the describe option
   * @return  table descriptor
   */
  private static RowMetaData createResultDescriptor(
    Option option) {
    // Column layout must match the rows each option adds: one column, three columns, or
    // property/value.
    RowMetaData rmd = new RowMetaData();
    if (option == Option.RELEASE_NOTES) {
      addColumn(rmd, "Release Notes");
    }
    else if (option == Option.STATUS) {
      addColumn(rmd, "Node");
      addColumn(rmd, "Host");
      addColumn(rmd, "Status");
    }
    else {
      addColumn(rmd, "Property");
      addColumn(rmd, "Value");
    }
    return rmd;
  }

  /**
   * Defines operation options.
   */
  enum Option {
    RELEASE_NOTES, STATUS
  }

  /**
   * Parameters of the operation.
   */
  static class Definition extends AbstractActivatorOperation.BroadcastDefinition {
    private String version;     // version of the image
    private Option option;      // the requested option
    /**
     * -1 means unknown; the validation constructor keeps -1 for sizes of zero or less.
     */
    private long imageSize = -1;// image archive size (-1 - not yet known)
    private boolean validate = false;

    /**
     * Main constructor.
     * @param version  version of the image
     * @param option  the requested option
     */
    Definition(
      String version,
      Option option) {
      super(NAME, true);

      this.version = version;
      this.option = option;
    }

    /**
     * Constructor for validation of the image.
     * @param version  version of the image
     * @param imageSize  image size
     */
    Definition(
      String version,
      long imageSize) {
      super(NAME, true);
      this.version = version;
      if (imageSize > 0) {
        this.imageSize = imageSize;
      }

      validate = true;
      local = true;
      prepare = false;
    }
  }
}
