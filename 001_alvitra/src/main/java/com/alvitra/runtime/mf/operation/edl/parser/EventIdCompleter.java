/*
 * Completes user event ids by gathering ids from the fabric context's datagram factories into a
 * new prefix tree on every call and matching the typed prefix against it. Builder-style setters
 * choose which factories are consulted, set an optional filter that checks each id's prototype,
 * and decide whether ids are wrapped in square brackets.
 */
package com.alvitra.runtime.mf.operation.edl.parser;

import com.alvitra.repository.types.Prototype;
import com.alvitra.sef.dispatcher.AbstractOperation;
import com.alvitra.sef.evtrigger.function.TriggerFunctionParserContext;
import com.alvitra.sef.mf.admin.FabricContext;
import com.alvitra.slex.lang.PrefixTree;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.PrefixCompleter;
import com.alvitra.slex.lang.completion.SuggestionGroup;
import com.alvitra.tools.console.autocompletion.PrefixTreeCompleter;

import java.util.List;

public class EventIdCompleter implements PrefixCompleter
{

    private FabricContext context;
    /**
     * By default all three categories are enabled, there is no filter and no brackets.
     */
    private boolean inBrackets = false;
    private boolean events = true;
    private boolean exceptions = true;
    private boolean advisories = true;
    private EventIdFilter filter = null;

    public EventIdCompleter(TriggerFunctionParserContext context)
    {
        this(context.getFabricContext());
    }

    public EventIdCompleter(FabricContext fabricContext)
    {
        this.context = fabricContext;
    }

    public EventIdCompleter setFilter(EventIdFilter filter)
    {
        this.filter = filter;
        return this;
    }

    public EventIdCompleter inBrackets(boolean inBrackets)
    {
        this.inBrackets = inBrackets;
        return this;
    }

    /**
     * The only* methods clear the other two categories, while the with* methods add one category
     * and keep the rest; onlyEvents().withAdvisories() consults events and advisories.
     */
    public EventIdCompleter onlyEvents()
    {
        events = true;
        exceptions = false;
        advisories = false;
        return this;
    }

    public EventIdCompleter onlyExceptions()
    {
        events = false;
        exceptions = true;
        advisories = false;
        return this;
    }

    public EventIdCompleter onlyAdvisories()
    {
        events = false;
        exceptions = false;
        advisories = true;
        return this;
    }

    public EventIdCompleter withEvents()
    {
        this.events = true;
        return this;
    }

    public EventIdCompleter withExceptions()
    {
        this.exceptions = true;
        return this;
    }

    public EventIdCompleter withAdvisories()
    {
        this.advisories = true;
        return this;
    }

    public EventIdCompleter withAll()
    {
        this.events = true;
        this.exceptions = true;
        this.advisories = true;
        return this;
    }

    public EventIdCompleter none()
    {
        this.events = false;
        this.exceptions = false;
        this.advisories = false;
        return this;
    }

    @Override
    public DSLCompletion complete(String prefix)
    {
        PrefixTree<Object> tree = new PrefixTree<Object>(true);
        if (events)
        {
            // The events category covers both the event and the opaque datagram factories.
            addEventsFrom(tree, context.getEventDatagramFactory().listEventIds());
            addEventsFrom(tree, context.getOpaqueDatagramFactory().listEventIds());
        }
        if (exceptions)
        {
            addEventsFrom(tree, context.getExceptionDatagramFactory().listEventIds());
        }
        if (advisories)
        {
            addEventsFrom(tree, context.getAdvisoryDatagramFactory().listEventIds());
        }
        return new PrefixTreeCompleter<Object>(tree).completeDsl(prefix);
    }

    private void addEventsFrom(PrefixTree<Object> tree, List<String> eventIds)
    {
        for (String eventId : eventIds)
        {
            // Ids that isUserEvent rejects are never offered, whatever the filter would say.
            if (AbstractOperation.isUserEvent(eventId))
            {
                if (filter != null)
                {
                    // The prototype is looked up only when a filter is set, and an id whose
                    // prototype the filter rejects is skipped.
                    Prototype p = context.getDatagramPrototypeCache().lookupPrototype(eventId);
                    if (!filter.accept(p))
                    {
                        continue;
                    }
                }
                // With inBrackets, id X is stored as [X], the form of the parser's [<eventId>]
                // placeholder.
                tree.add(inBrackets ? "[" + eventId + "]" : eventId, SuggestionGroup.EVENT_ID);
            }
        }
    }

    public interface EventIdFilter
    {

        boolean accept(Prototype p);
    }
}
