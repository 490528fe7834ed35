/*
 * Implements SHOW EXCHANGE STATE, which reports the Exchange's dynamic configuration parameters as
 * a two-column Property/Value row set. invoke handles the domain summary form itself by reading
 * summary data from the local Exchange. Every other form goes to the inherited invoke with the
 * node name, and invokeLocal lists this node's parameters. When results from several nodes are
 * combined, a dashed delimiter row is put before each node's row set. The static addParameters
 * helpers fill rows in list order.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;

import java.util.List;

/**
 * MF-operation to show information about Exchange state in Sysplex.
 */
public class ShowExchangeStateOperation extends AbstractExchangeOperation {

  public static final String NAME = "show exchange state";

  /**
   * Creates operation to get Exchange state.
   */
  public ShowExchangeStateOperation() {
    super(false, false);

    this.createDSLSyntax(NAME);
    syntax.setAction("SHOW EXCHANGE STATE");
    // SUMMARY is declared inside the compound together with the at-domain modifier, so it belongs
    // to the domain form and not to the at-node form.
    syntax.addModifier(new AtNodeOrAtDomainModifier(
        new CompoundModifier(true).addModifier(AtNodeOrAtDomainModifier.makeAtDomainModifier()).addModifier(
            new Modifier("SUMMARY", false))));
    syntax.setDescription("Shows the actual state of the Exchange in the current node.");
    syntax.setSyntaxDescription("Optional parameters:\n\n" +
        "   at node <NodeName> - Shows the actual state of the Exchange in the specified node.\n" +
        "   at domain          - Shows the actual state of the Exchange of all nodes in Sysplex.\n" +
        "   at domain summary  - Shows a summary of the actual state of the Exchange in Sysplex.");
    syntax.addTag(OperationTag.sysplex);
  }

  @Override
  public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
    // Takes the node name from the at-node or at-domain modifier, and sets the summary flag
    // whenever the SUMMARY word is present.
    return new Definition(AtNodeOrAtDomainModifier.getValue(statement), statement.existsModifier("SUMMARY"));
  }

  @Override
  public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
    Definition definition = (Definition)statement;

    // The check treats nodeName "*" with summary true as the domain summary form. For that form,
    // one row set is built from the summary data of this node's Exchange, and the inherited invoke
    // is never reached.
    if ((definition.nodeName != null) && definition.nodeName.equals("*") && definition.summary)
      return addDynamicParametersSummary(new RowSet(createResultDescriptor()));
    
    // All other forms go to the inherited invoke, including a null node name, plain "at domain"
    // and "at node".
    return invoke(definition.nodeName, statement, session, timeout, true, false);
  }

  @Override
  public SLResponse invokeLocal(FabricNodeReference node, SLStatement statement,
                                AbstractMFSession session, long timeout) throws Exception {
    // Builds a fresh row set on each call and fills it with this node's dynamic parameters; the
    // node and session arguments are not used here.
    return addDynamicParameters(new RowSet(createResultDescriptor()));
  }

  /**
   * Adds a dashed delimiter row to each broadcast row set before the parent handles it, so the
   * results of different nodes stay visibly apart.
   */
  @Override
  protected void addBroadcastRowSet(SLResponse response, RowSet result) throws Exception {
    addDelimiter(result);
    super.addBroadcastRowSet(response, result);
  }

  SLResponse addDynamicParameters(RowSet result) throws Exception {
    // Reaches the Exchange by casting callable to RuntimeContext, then wraps the filled row set in
    // a new response.
    return addParameters(((RuntimeContext)callable).exchange.getDynamicParameters(false), result);
  }

  SLResponse addDynamicParametersSummary(RowSet result) throws Exception {
    return addParameters(((RuntimeContext)callable).exchange.getDynamicParametersSummary(), result);
  }

  /**
   * Fills the given row set without a delimiter and wraps it in a new response.
   */
  static SLResponse addParameters(List<RuntimeExchange.ConfigurationParameter> parameters,
                                  RowSet result) throws Exception {
    addParameters(parameters, result, false);
    return new SLResponse(result);
  }

  /**
   * Creates its own Property/Value row set and returns it bare, without a response wrapper.
   */
  static RowSet addParameters(List<RuntimeExchange.ConfigurationParameter> parameters) throws Exception {
    RowSet result = new RowSet(createResultDescriptor());
    addParameters(parameters, result, false);
    return result;
  }

  /**
   * Appends one row per parameter, in list order, holding its name and its value passed through
   * skipNull. An empty list adds nothing beyond the optional delimiter.
   */
  static void addParameters(List<RuntimeExchange.ConfigurationParameter> parameters,
                            RowSet result, boolean withDelimiter) throws Exception {
    if (withDelimiter)
      addDelimiter(result);

    for (RuntimeExchange.ConfigurationParameter parameter : parameters)
      result.addToRowSet(new Object[] { parameter.name, skipNull(parameter.value) });
  }

  /**
   * Dash strings fill both cells, so the separator row matches the two-column layout.
   */
  private static void addDelimiter(RowSet result) throws Exception {
    result.addToRowSet(new Object[] { "-------------------------", "---------------------" });
  }

  /**
   * Every row this class adds has exactly two cells, matching these two columns.
   */
  static RowMetaData createResultDescriptor() {
    RowMetaData result = new RowMetaData();
    addColumn(result, "Property");
    addColumn(result, "Value");

    return result;
  }

    /**
     * Defines input parameters of SHOW EXCHANGE STATE statement.
     */
  public static class Definition extends AbstractSLStatement {

    /**
     * A null nodeName means the local node; summary only changes the result in invoke, and only
     * when nodeName is "*".
     */
    private String nodeName;
    private boolean summary;

    /**
     * Defines attributes for SHOW EXCHANGE STATE statement.
     *
     * @param nodeName Name of a node. If NULL, the properties of the local node are shown.</br>
     *                 If specified "at domain", the properties of Exchange in all nodes are shown.</br>
     *                 If specified "at domain summary", the summary information of the Exchange state in sysplex
     *                 is shown.
     * @param summary Shows summary information about Exchange in Sysplex
     */
    public Definition(String nodeName, boolean summary) {
      super(ShowExchangeStateOperation.NAME);
      this.nodeName = nodeName;
      this.summary = summary;
    }

    public String getNodeName() {
      return this.nodeName;
    }

    public boolean isSummary() {
      return this.summary;
    }
  }

}
