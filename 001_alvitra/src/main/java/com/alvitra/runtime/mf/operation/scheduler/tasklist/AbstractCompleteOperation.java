/*
 * Base for commands that signal a Completion Event for a Task List or a Task. The constructor
 * builds the syntax from hooks: the subclass's setAction, an optional facets block and an at node
 * modifier, followed by help text and examples. Facets are off by default. A subclass enables them
 * by overriding addFacetsModifier, getFacetsDescription, getFacetsExample and getValues so that
 * they call the package-private do... methods. doInvoke unwraps the Definition and passes the
 * collected values to the subclass's four-argument doInvoke. Those values are null when facets are
 * not enabled.
 */
package com.alvitra.runtime.mf.operation.scheduler.tasklist;

import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.BlockModifier;

import java.util.HashMap;
import java.util.Map;

abstract class AbstractCompleteOperation extends AbstractTaskListOperation {

  /**
   * The constructor calls overridable methods, so subclass overrides run before the subclass's own
   * fields are initialised.
   */
  protected AbstractCompleteOperation(String name) {
    createDSLSyntax(name);
    setAction();
    addModifiers();

    syntax.setDescription(doGetDescription());
    syntax.setSyntaxDescription("Optional parameters:\n" +
                                "\n" +
                                getFacetsDescription() +
                                "   at node - Executes this command in the specified node, setting the 'nodeName' parameter\n" +
                                "             of a Completion Event to the specified node name.");
    syntax.setExamples(getExamplePrefix() + "\n" +
                        getExamplePrefix() + " at node Node1" +
                        getFacetsExample());
  }

  protected abstract void setAction();

  protected void addModifiers() {
    addFacetsModifier();
    syntax.addModifier(new AtNodeOrAtDomainModifier(false));
  }

  /**
   * A hook that does nothing by default. Subclasses that support facets override it to call
   * doAddFacetsModifier.
   */
  protected void addFacetsModifier() {
  }

  void doAddFacetsModifier() {
    // Builds a syntax of the form facets { (key value), ... }: curly brackets around a repeatable
    // inner block, each holding one property whose value is named Value. An example is 'facets
    // {(key1 1.5), (key2 5)}'.
    syntax.addModifier(new BlockModifier("FACETS","SetFacetsBlock",false)
                 .setBrackets('{','}')
                 .addModifier(
                   wrapToRepeatable(new BlockModifier("","SetFacetsInnerBlock")
                                      .addModifier(createPropertyModifier(false,"","Value")))
                               )
                   );
  }

  protected abstract String doGetDescription();

  protected String getFacetsDescription() {
    return "";
  }

  String doGetFacetsDescription() {
    return "   facets  - Adds the specified facets to a Completion Event.\n" +
           "             These facets can be used in Conditional Rules of the receiving Task List.\n";
  }

  private String getExamplePrefix() {
    return getName() + " " + getExampleObjectName();
  }

  protected abstract String getExampleObjectName();

  protected String getFacetsExample() {
    return "";
  }
  
  String doGetFacetsExample() {
    return "\n" + getExamplePrefix() + " facets {(key1 1.5), (key2 5)}";
  }

  @Override
  public SLStatement convertDslToSl(DSLStatement  dslStatement) throws ParsingException {
    return new AbstractSchedulerOperation.Definition(getName(),dslStatement);
  }

  @Override
  protected SLResponse doInvoke(SLStatement statement, MFSession session, long timeout) throws Exception {
    AbstractSchedulerOperation.Definition definition = (AbstractSchedulerOperation.Definition)statement;
    // The subclass's response is discarded, and the caller always receives a new empty SLResponse.
    doInvoke(definition,session,timeout,getValues(definition));
    return new SLResponse();
  }

  protected abstract SLResponse doInvoke(AbstractSchedulerOperation.Definition definition, 
                                         MFSession          session    , 
                                         long               timeout    , 
                                         Map<String,Object> values     ) 
    throws Exception;
  
  protected Map<String,Object> getValues(AbstractSchedulerOperation.Definition definition) throws Exception {
    // A null result means no facets are collected. Subclasses that offer facets override this
    // method to return doGetValues.
    return null;
  }
  
  protected Map<String,Object> doGetValues(AbstractSchedulerOperation.Definition definition) throws Exception {
    // A new map is created for each call. setValues fills it from the statement, using Value as
    // the name of each property's value.
    Map<String,Object> values = new HashMap<String,Object>();
    setValues(definition.statement,values);
    return values;
  }

  protected void setValues(DSLStatement dslStatement, Map<String,Object> values) throws Exception {
    super.setValues(dslStatement,values,"Value",false);
  }

}
