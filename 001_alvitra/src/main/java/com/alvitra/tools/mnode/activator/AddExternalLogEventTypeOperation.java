package com.alvitra.tools.mnode.activator;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.FabricException;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.tools.log.monitor.LogMonitor;

/**
 * Adds external log event source type to the configuration of Log Monitor.
 */
class AddExternalLogEventTypeOperation extends AbstractLogMonitorOperation {
  public static final String NAME = "add external log event type";

  /**
   * Registers the DSL syntax under NAME with a single identifier parameter; convertDslToSl reads
   * that parameter back by the same "SourceType" key.
   */
  AddExternalLogEventTypeOperation() {
    createDSLSyntax(NAME);
    syntax.setAction("ADD EXTERNAL LOG EVENT TYPE");
    syntax.addActionParameter(new IdentifierParameter("SourceType"));
    syntax.setDescription(
      "Adds a new external Log Event source type to the configuration of Log Monitor." + "\n" +
        "Source type specifies the external Log Event identifier associated with a Log Event to be forwarded." + "\n" +
        "When Log Events are raised anywhere in the sysplex, assuming their Event Scope is GLOBAL" + "\n" +
        "and their sourceType property matches the registered Source Type, such events will be automatically forwarded " + "\n" +
        "to the target system as configured by the Log Monitor and Activator framework." + "\n" +
        "\n" +
        "Source types are case-sensitive.");
    syntax.setExamples(
      "add external log event type TestType");
  }

  /*
   * See superclass
   */
  @Override
  public SLStatement convertDslToSl(
    DSLStatement dslStatement)
    throws ParsingException {
    // The identifier is kept exactly as typed, since source types are matched case-sensitively.
    return new Definition(dslStatement.getParameter("SourceType").getValue());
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

    LogMonitor logMonitor = getLogMonitor();
    // Creates a configuration on first use, so adding a type works even before any configuration
    // exists.
    if (logMonitor.getConfiguration() == null) {
      logMonitor.setConfiguration(makeLogMonitorConfiguration());
    }
    // A duplicate type is rejected with an error instead of being ignored, and the configuration
    // is left unchanged.
    if (logMonitor.existsExternalSourceType(definition.type)) {
      throw new FabricException("Source type already exists.");
    }
    logMonitor.addExternalSourceType(definition.type);

    return new SLResponse();
  }

  /**
   * Parameters of the operation.
   */
  static class Definition extends AbstractSLStatement {
    private String type;

    /**
     * Constructor.
     * @param type  name of external log event source type
     */
    Definition(
      String type) {
      super(NAME);

      this.type = type;
    }

    /**
     * Getter for <code>type</code>.
     * @return  name of external log event source type
     */
    public String getType() {
      return type;
    }
  }
}
