/*
 * Defines the "add log event source" command, which adds one or more log event sources to the Log
 * Monitor configuration. convertDslToSl turns the parsed TYPE, NAME or ALL, FILE and OFFSET parts
 * into one LogEventSource and an "all" flag, both held in a Definition. invoke either uses that
 * source as given or, when ALL was chosen, expands it into node sources taken from the activator.
 * It then creates a default Log Monitor configuration if none exists and adds the sources to it.
 */
package com.alvitra.tools.mnode.activator;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.moderator.FabricNodeRole;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.IntegerParameter;
import com.alvitra.slex.lang.parameter.LocalPathParameter;
import com.alvitra.tools.log.monitor.LogEventSource;
import com.alvitra.tools.log.monitor.LogMonitor;
import com.alvitra.tools.log.monitor.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Adds a log event source to configuration of Log Monitor.
 */
class AddLogEventSourceOperation extends AbstractLogMonitorOperation {
  public static final String NAME = "add log event source";

  AddLogEventSourceOperation() {
    createDSLSyntax(NAME);
    syntax.setAction("ADD LOG EVENT SOURCE");

    // The completion adviser only suggests MNODE and TNODE; any identifier is still accepted as
    // the source type.
    syntax.addModifier(
      new Modifier("TYPE")
        .addParameter(new IdentifierParameter("SourceType")
          .setCompletionAdviser(new AbstractDSLOperation.AbstractCompletionAdviser<Activator>() {
            @Override
            protected List<String> doGetCompletions(String fullScript, MFSession session) {
              return Arrays.asList("MNODE", "TNODE");
            }
          })));
    // Exactly one of NAME <SourceName> or the literal ALL is taken, so SourceName is absent
    // whenever ALL is used.
    syntax.addModifier(
      new ChoiceModifier()
        .addModifier(new Modifier("NAME").addParameter(new IdentifierParameter("SourceName")))
        .addPossibleValue("ALL"));
    // FILE and OFFSET are built with the false flag, which matches their listing under "Optional
    // parameters" in the syntax description.
    syntax.addModifier(
      new Modifier("FILE", false).addParameter(new LocalPathParameter("LogFilename")));
    syntax.addModifier(
      new Modifier("OFFSET", false).addParameter(new IntegerParameter("LinesOffset")));

    syntax.setDescription("Adds a new log event source to configuration of Log Monitor.");
    syntax.setSyntaxDescription(
      "Parameters:" + "\n" +
        "\n" +
        "   type   - Type of the source." + "\n" +
        "            This parameter has no restrictions on values." + "\n" +
        "            Standard type is a node type (MANAGEMENT_NODE (MNODE) or TASK_NODE (TNODE))." + "\n" +
        "   name   - Name of the source." + "\n" +
        "            This parameter has no restrictions on values." + "\n" +
        "            Standard name is a node name." + "\n" +
        "   all    - Automatically adds all possible sources for the specified source type:" + "\n" +
        "               - MANAGEMENT_NODE: Adds sources for a local management node and its task nodes." + "\n" +
        "               - TASK_NODE:       Adds sources for all task nodes of a local management node." + "\n" +
        "\n" +
        "Optional parameters:" + "\n" +
        "\n" +
        "   file   - Path to the log file." + "\n" +
        "            If path is not specified, it is resolved automatically based on the specified type and source." + "\n" +
        "            Usually there is no need to specify the file path manually." + "\n" +
        "   offset - Defines the place (line number) where the monitor will start reading of the log file." + "\n" +
        "            Values can be following:" + "\n" +
        "               - Null value means reading from the end of the file." + "\n" +
        "               - Negative values means a shift up from the end of the file." + "\n" +
        "               - Positive values means a shift down from the beginning of the file." + "\n" +
        "            Default value is 0."
    );

    syntax.setExamples(
      "add log event source type TNODE name Node1" + "\n" +
      "add log event source type TNODE all" + "\n" +
      "add log event source type MNODE name Node1 offset 1" + "\n" +
      "add log event source type MNODE all" + "\n" +
      "add log event source type MNODE all offset 1");
  }

  /*
   * See superclass
   */
  @Override
  public SLStatement convertDslToSl(
    DSLStatement dslStatement)
    throws ParsingException {
    // The source name is null when ALL was chosen; invoke then ignores this name and builds the
    // node sources itself.
    LogEventSource source = new LogEventSource(
      getSourceType(dslStatement),
      dslStatement.existsParameter("SourceName") ? dslStatement.getParameter("SourceName").getValue() : null);
    if (dslStatement.existsParameter("LogFilename")) {
      source.setLogFilename(dslStatement.getParameter("LogFilename").getValue());
    }
    if (dslStatement.existsParameter("LinesOffset")) {
      // Integer.parseInt throws NumberFormatException for text outside the int range, for example
      // "3000000000".
      source.setLinesOffset(Integer.parseInt(dslStatement.getParameter("LinesOffset").getValue()));
    }
    // The ALL flag is stored apart from the source, so the parsed type and offset can still be
    // reused for each generated source.
    return new Definition(
      source,
      dslStatement.existsModifier("ALL"));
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

    // Obtain definitions of the new sources
    List<LogEventSource> sources = new ArrayList<>();
    // In ALL mode the generated sources take only the type, node name and lines offset from the
    // parsed source, so a FILE value given with ALL is not passed on.
    if (definition.all) {
      // This type check runs before the try block, so its message reaches the caller unwrapped
      // instead of being replaced by the task-node failure message.
      if (! Utils.equalsNullSafe(definition.source.getSourceType(), FabricNodeRole.MANAGEMENT_NODE.name()) &&
        ! Utils.equalsNullSafe(definition.source.getSourceType(), FabricNodeRole.TASK_NODE.name())) {
        throw new FabricException("Parameter 'all' can be used only with MNODE or TNODE source types.");
      }
      try {
        // For a management-node type, the local node's own source comes first, followed by one
        // TASK_NODE source per name from getTnodeNames. With the offset 1 example and two task
        // nodes, that gives three sources, each with offset 1.
        if (Utils.equalsNullSafe(definition.source.getSourceType().toUpperCase(), FabricNodeRole.MANAGEMENT_NODE.name())) {
          sources.add(new LogEventSource(
            FabricNodeRole.MANAGEMENT_NODE.name(),
            callable.getNodeName(),
            definition.source.getLinesOffset()));
        }
        ((Activator) callable).getTnodeNames().forEach(n ->
          sources.add(new LogEventSource(
            FabricNodeRole.TASK_NODE.name(),
            n,
            definition.source.getLinesOffset())));
      }
      catch (Exception e) {
        // Any failure in the block above is reported with this message, including a failure in
        // getNodeName, and the original exception is kept as the cause.
        throw new FabricException("Obtaining task node names from management node failed.", e);
      }
    }
    else {
      sources.add(definition.source);
    }

    // Add the sources to the existing configuration of Log Monitor
    LogMonitor logMonitor = getLogMonitor();
    // The configuration is created lazily, so addSources always runs against a configuration even
    // on first use.
    if (logMonitor.getConfiguration() == null) {
      logMonitor.setConfiguration(makeLogMonitorConfiguration());
    }
    logMonitor.addSources(sources, null);

    return new SLResponse();
  }

  /**
   * Parameters of the operation.
   */
  static class Definition extends AbstractSLStatement {
    /**
     * Holds the type, name, file and offset exactly as parsed; in ALL mode it only supplies the
     * type and offset.
     */
    private LogEventSource source;
    private boolean all;

    /**
     * Constructor.
     * @param source  log event source
     * @param all  indicates whether to add all sources of the source type
     */
    Definition(
      LogEventSource source,
      boolean all) {
      super(NAME);

      this.source = source;
      this.all = all;
    }

    /**
     * Getter for <code>source</code>.
     * @return  log event source
     */
    LogEventSource getSource() {
      return source;
    }

    /**
     * Indicates whether to add all sources of the source type.
     * @return  True if all sources should be added.
     */
    boolean isAll() {
      return all;
    }
  }
}
