/*
 * Defines the console command that removes one event prototype by its event id. The constructor
 * registers the grammar: an EventId parameter, an optional FORCE flag, and a pointer to the
 * prototype listing command for completion. convertDslToSl turns a parsed statement into a
 * Definition holding the id and whether FORCE was present. invoke then applies that Definition to
 * the prototype cache and factory reached through callable.
 */
package com.alvitra.runtime.mf.operation.event;

import com.alvitra.sdo.AbstractEventPrototypeOperation;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.EventIdParameter;

import java.util.List;

public class DropEventPrototypeOperation extends AbstractEventPrototypeOperation
{
  public static final String NAME = "drop event prototype";

  public DropEventPrototypeOperation()
  {
    super(true);
    createDSLSyntax(NAME);
    syntax.setAction("DROP EVENT PROTOTYPE").
    addActionParameter(new EventIdParameter("EventId"));
    syntax.addModifier(new Modifier("FORCE", false).setSyntaxHintSpace());
    syntax.setDescription("Drops an event prototype with the specified event id.\n" +
        "Parameter EventId should be put in double quotes or in [] characters.");
    syntax.setSyntaxDescription("Optional parameters:\n\n" +
        "Drops the event prototype without checking for its active event flows.");
    syntax.setExamples(
        "drop event prototype [event.Example]\n" +
        "drop event prototype [event.Example] force"
    );
    syntax.addCompletionCommand("list event prototypes");
  }
  
  @Override
  protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion comp, MFSession session, List<String> completions)
  {
    // Fills completions from getUserEventIds; neither comp nor session is consulted here.
    getUserEventIds(completions);
  }

  @Override
  public SLStatement convertDslToSl(DSLStatement stmt) throws ParsingException
  {
    // existsModifier only reports presence, so 'drop event prototype [event.Example] force' yields
    // force = true and the form without force yields false.
    return new Definition(stmt.getParameter("EventId").getValue(), stmt.existsModifier("FORCE"));
  }

  public static class Definition extends AbstractSLStatement
  {
    String eventId;
    boolean force;

    public Definition(String eventId, boolean force)
    {
      super(NAME);
      this.eventId = eventId;
      this.force = force;
    }
  }

  @Override
  public SLResponse invoke(SLStatement stmt, MFSession session, long timeout) throws Exception
  {
    Definition args = (Definition) stmt;
    // The existence check comes first so that an unknown id gives a failure response instead of
    // reaching removePrototype; the force flag is passed through unchanged.
    if(callable.getDatagramPrototypeCache().existsEventId(args.eventId))
    {
      callable.getDatagramPrototypeFactory().removePrototype(args.eventId, args.force);
      return new SLResponse();
    }
    else
    {
      return new SLResponse("Event prototype not found.", false);
    }
  }
}
