/*
 * Implements the command that lists event ids from the prototype cache, showing for each whether
 * any component produces it and any consumer matches it. convertDslToSl accepts either a standard
 * event filter or a like pattern, plus ALL, and rejects a statement that has both a filter and a
 * pattern. invoke selects ids through listEvents and fetches the moderator's components and
 * consumers once. It writes user events as it goes and holds system events back, so they are
 * appended after every user row.
 */
package com.alvitra.runtime.mf.operation.event;

import com.alvitra.lib.filter.Filter;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.sdo.mf.admin.DatagramPrototypeCache;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.moderator.EventConsumerReference;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.EventIdParameter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ListEventsOperation extends AbstractEventOperation
{
  public static final String NAME = "list events";

  /**
   * Filter and pattern are set after construction by convertDslToSl; once parsing succeeds, at
   * most one of them is non-null.
   */
  public static class Definition extends AbstractSLStatement
  {
    private boolean isAll;
    private String eventFilter;
    private String pattern;
    
    public Definition()
    {
      super(NAME);
    }
    
    public Definition(boolean isAll)
    {
      super(NAME);
      this.isAll = isAll;
    }

    public boolean isAll()
    {
      return isAll;
    }

    public String getEventFilter()
    {
      return eventFilter;
    }
    
    public void setEventFilter(String eventFilter)
    {
      this.eventFilter = eventFilter;
    }
    
    public String getPattern()
    {
      return pattern;
    }
    
    public void setPattern(String pattern)
    {
      this.pattern = pattern;
    }
  }

  public ListEventsOperation()
  {
    createDSLSyntax(NAME);
    syntax.setAction("LIST EVENTS");
    syntax.addModifier(new Modifier("ALL", false).setAlias("*"));
    ChoiceModifier modifier = new ChoiceModifier();
    // The ChoiceModifier makes the bare EventFilter and the LIKE form alternatives, and
    // setRequired(false) lets both be omitted.
    modifier.addModifier(new Modifier().addParameter(new EventIdParameter("EventFilter", true)));
    modifier.addModifier(createLikeModifier());
    syntax.addModifier(modifier.setRequired(false));
    syntax.setDescription("Returns a list of user events.");
    syntax.setSyntaxDescription("Optional parameters:\n\n" +
        "   all         - Returns a list of all (user and system) events.\n" +
        "   EventFilter - Returns a list of user events whose event id matches the specified filter.\n" +
        "                 Parameter EventFilter should be put in double quotes or in [] characters.\n" +
        "                 This is a standard event filter that can contain metacharacters '*', '#' and '!'.\n" +
        "   like        - Returns a list of events whose event id matches the specified pattern.\n" +
        getLikeModifierDescription("                 ", "\n"));
    syntax.setExamples(
        "list events\n" +
        "list events [event.#]\n" +
        "list events [event.mail.*]]\n" +
        "list events [event.!mail.#]]\n" +
        "list events all [event.#]\n" +
        "list events all like '.*xmpp.*'"
    );
  }

  @Override
  public SLStatement convertDslToSl(DSLStatement stmt) throws ParsingException
  {
    Definition result = new Definition(stmt.existsModifier("ALL"));
    if(stmt.existsParameter("EventFilter"))
    {
      result.setEventFilter(stmt.getParameter("EventFilter").getValue());
    }
    result.setPattern(getLikeParameterValue(stmt));
    // A statement that somehow carries both values is rejected with a ParsingException, so invoke
    // never sees both set.
    if(result.eventFilter != null && result.pattern != null)
    {
      throw new ParsingException(getSyntaxErrorMessage("Parameters 'EventFilter' and 'Pattern' cannot be specified together."));
    }
    return result;
  }

  @Override
  public SLResponse invoke(SLStatement stmt, MFSession session, long timeout) throws Exception
  {
    Definition args = (Definition) stmt;
    RowSet result = new RowSet(createResultDescriptor());
    // Both lists use INHERITED scope and are fetched once, then reused for every row instead of
    // being fetched per id.
    List<ComponentReference> components = callable.getModerator().getComponents(EventScope.INHERITED);
    List<EventConsumerReference> consumers = callable.getModerator().getEventConsumers(EventScope.INHERITED);
    List<String> systemEvents = new ArrayList<String>();
    for(String eventId : listEvents(args))
    {
      // Reserved ids never appear; other system ids appear with ALL, or without it only when
      // isVisibleEvent accepts them.
      if(!isReservedEvent(eventId))
      {
        boolean isSystem = isNonUserEvent(eventId);
        if(isSystem)
        {
          if(args.isAll || isVisibleEvent(eventId))
          {
            systemEvents.add(eventId);
          }
        }
        else
        {
          add(eventId, components, consumers,
              callable.getDatagramPrototypeFactory().isPrototypeGlobal(eventId), false, result);
        }
      }
    }
    // System rows are written after the loop, so they follow all user rows whatever order the
    // cache returned the ids in.
    for(String eventId : systemEvents)
    {
      add(eventId, components, consumers, true, true, result);
    }
    return new SLResponse(result);
  }
  
  private List<String> listEvents(Definition args) throws Exception
  {
    DatagramPrototypeCache cache = callable.getDatagramPrototypeCache();
    // The filter takes precedence, then the like pattern, else every cached id; the pattern must
    // match the whole id, so '.*xmpp.*' finds ids containing xmpp anywhere.
    if(args.eventFilter != null)
    {
      return cache.listEventIdsByFilter(new Filter(args.eventFilter));
    }
    else if(args.pattern != null)
    {
      Pattern p = compileExtendedPattern(args.pattern);
      return cache.listEventIds().stream().filter(eventId -> p.matcher(eventId).matches()).collect(Collectors.toList());
    }
    else
    {
      return cache.listEventIds();
    }
  }

  /**
   * Writes one row per id; the producer and consumer cells are 'x' or '-' strings, while the two
   * flags are stored as Boolean objects.
   */
  private static void add(String eventId, List<ComponentReference> components, List<EventConsumerReference> consumers,
      boolean isSystem, boolean isGlobal, RowSet result) throws SQLException
  {
    result.addToRowSet(new Object[]{
        StringUtils.wrapEventId(eventId),
        hasProducer(eventId, components),
        hasConsumer(eventId, consumers),
        isGlobal,
        isSystem
    });
  }

  /**
   * Returns 'x' at the first component bound to the id, and '-' otherwise, including for an empty
   * list; e.g. with three components where only the second binds the id, 'x' comes after two
   * checks.
   */
  private static String hasProducer(String eventId, List<ComponentReference> componentReferences)
  {
    for(ComponentReference reference : componentReferences)
    {
      if(reference.isBoundEventId(eventId))
      {
        return "x";
      }
    }
    return "-";
  }

  /**
   * Uses the same marker scheme as hasProducer, but asks each consumer reference through
   * matchesEventId.
   */
  private static String hasConsumer(String eventId, List<EventConsumerReference> consumerReferences)
  {
    for(EventConsumerReference reference : consumerReferences)
    {
      if(reference.matchesEventId(eventId))
      {
        return "x";
      }
    }
    return "-";
  }

  private static RowMetaData createResultDescriptor()
  {
    RowMetaData result = new RowMetaData();
    addColumn(result, "Event");
    addColumn(result, "Producers");
    addColumn(result, "Consumers");
    addColumn(result, "System");
    addColumn(result, "Global");
    return result;
  }
}
