/*
 * Defines the hidden SETUP ROUTED SESSION statement. Parsing turns the optional component name
 * into a Definition, and invoke answers with data for setting up a routed session. Given a name,
 * the response holds a pair of the looked-up component and its request consumer named
 * sys$SessionManager, or no object when the lookup finds nothing. Without a name, it holds the
 * list of observable components whose model is DATASPACE or SERVICE.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.lib.utils.Pair;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.ComponentModel;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.parameter.ExpressionParameter;
import com.alvitra.slex.lang.parameter.SyntaxParameter;

import java.util.stream.Collectors;

/**
 * Gets the DataSpaces and services to which routed SLANG sessions can be created.
 *
 * For internal use only.
 */
public class SetupRoutedSessionOperation extends AbstractOperation<RuntimeContext> {

  public static final String NAME = "setup routed session";

  /**
   * Creates an instance of operation to get components for routed sessions.
   */
  public SetupRoutedSessionOperation() {
    createDSLSyntax(SetupRoutedSessionOperation.NAME);

    // The single parameter is marked not required, so the statement parses with or without a
    // component name.
    syntax.setAction("SETUP ROUTED SESSION").
      addActionParameter((SyntaxParameter)new ExpressionParameter("ComponentName").setRequired(false));

    syntax.setDescription("Returns data for setup of routed SLANG session.");
    syntax.addTag(OperationTag.session);
    syntax.addTag("system");
    syntax.addTag("internal");
  }

  /**
   * Returns false for every session, so a check that has no statement never shows this operation.
   */
  @Override
  public boolean isVisible(MFSession session) {
    return false;
  }

  /**
   * The call super.isVisible(session) applies the parent's rule, not the false override above, and
   * the statement must also be a Definition whose isVisible flag is set.
   */
  @Override
  public boolean isVisible(MFSession session, SLStatement statement) {
    return super.isVisible(session) && (statement instanceof Definition) && ((Definition)statement).isVisible;
  }

  @Override
  public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
    // A statement parsed from DSL text always gets isVisible false, so it fails the
    // statement-level visibility check.
    return new Definition(statement.existsParameter("ComponentName") ?
        statement.getParameter("ComponentName").getValue() : null, false);
  }

  @Override
  public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
    Definition definition = (Definition)statement;
    SLResponse result = new SLResponse();

    // With a name, only that one component is looked up in the fabric node.
    if (definition.componentName != null) {
      ComponentReference component = callable.getModerator().getFabricNode().lookupComponent(
          ((Definition)statement).componentName);
      // When the lookup returns null, the response object stays unset instead of an error being
      // raised.
      if (component != null)
        result.setObject(new Pair<>(component, component.lookupRequestConsumer("sys$SessionManager")));
    } else {
      // Without a name, the observable components are filtered down to the DATASPACE and SERVICE
      // models and collected into a list.
      result.setObject(callable.getModerator().getFabricNode().getComponents(EventScope.OBSERVABLE).stream().filter(
          component -> component.getModel() == ComponentModel.DATASPACE || component.getModel() == ComponentModel.SERVICE).
          collect(Collectors.toList()));
    }

    return result;
  }

    /**
     * Defines input parameters of SETUP ROUTED SESSION statement.
     */
  static class Definition extends AbstractSLStatement {

    /**
     * Null when the statement named no component, which selects the listing branch of invoke.
     */
    private String componentName;
    private boolean isVisible;

    Definition(String componentName, boolean isVisible) {
      super(SetupRoutedSessionOperation.NAME);
      this.componentName = componentName;
      this.isVisible = isVisible;
    }
  }
}
