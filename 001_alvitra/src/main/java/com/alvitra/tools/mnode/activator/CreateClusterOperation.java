/*
 * Defines the "create cluster" command. It adds a cluster name, an optional quoted description and
 * an optional SET PROPERTIES list to the syntax set up by the create/drop cluster superclass.
 * convertDslToSl packs these, plus a timeout and the RESTART MNODE flag, into a Definition. The
 * remaining overrides supply the superclass with its progress message, request id, request payload
 * and worker thread name. The payload is a FabricCluster built from the definition.
 */
package com.alvitra.tools.mnode.activator;

import com.alvitra.runtime.mf.operation.SetParametersModifier;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.exchange.FabricCluster;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.StringParameter;

/**
 * Creates a new cluster.
 */
class CreateClusterOperation extends AbstractCreateDropClusterOperation {
  public static final String NAME = "create cluster";

  CreateClusterOperation() {
    super(NAME);
    syntax.setDescription(
      "Creates a new cluster with the specified parameters." + "\n" +
      "This cluster will include the associated management node and all of its task nodes." + "\n" +
      getDescriptionEnd());
    syntax.setSyntaxDescription(
      "Optional parameters:" + "\n" +
        "\n" +
        "  description       - Description of the cluster." + "\n" +
        "  set properties    - List of the cluster properties." + "\n" +
        "                      This list consist of pairs <name> = '<value>' which must be separated by comma:" + "\n" +
        "                        name  - the name of the property." + "\n" +
        "                        value - the value of the property." + "\n" +
        getSyntaxDescriptionEnd());
    syntax.setExamples(
      "create cluster Primary restart mnode" + "\n" +
        "create cluster Primary description 'Primary cluster.' set properties (name1 = 'value1')");
  }

  /**
   * Adds other parameters.
   */
  @Override
  void addOtherParameters() {
    // The cluster name is the only mandatory part of the statement; the description and properties
    // modifiers are built with the false flag.
    syntax.addActionParameter(new IdentifierParameter("Name"));
    syntax.addModifier(
      new Modifier("DESCRIPTION", false)
        .addParameter(new StringParameter("Description", '\'', '\'')));
    syntax.addModifier(
      new SetParametersModifier("SET PROPERTIES", "Properties", false));
  }

  /*
   * See superclass
   */
  @Override
  public SLStatement convertDslToSl(
    DSLStatement dslStatement)
    throws ParsingException {
    // The description is null when omitted. getTimeout receives 90 as the default, and "RESTART
    // MNODE" comes from the syntax shared with the drop operation.
    return new Definition(
      NAME,
      dslStatement.getParameter("Name").getValue(),
      dslStatement.existsParameter("Description") ? dslStatement.getParameter("Description").getValue() : null,
      SetParametersModifier.getValue(dslStatement, "Properties"),
      getTimeout(dslStatement, 90L),
      dslStatement.existsModifier("RESTART MNODE"));
  }

  /*
   * See superclass
   */
  @Override
  String getPreRequestMessage() {
    return "Adding cluster descriptor to management node and its tnodes...";
  }

  /*
   * See superclass
   */
  @Override
  int getRequestId() {
    // Fixed request id for cluster creation; it must stay distinct from the id returned by the
    // drop operation.
    return 12;
  }

  /*
   * See superclass
   */
  @Override
  Object getRequestData(
    Definition definition) {
    // The description and properties are passed through as parsed, so the description may be null
    // here.
    return new FabricCluster(
      definition.clusterName,
      definition.description,
      definition.properties);
  }

  @Override
  String getThreadName() {
    return "FSYS:Activator.CreateCluster";
  }
}
