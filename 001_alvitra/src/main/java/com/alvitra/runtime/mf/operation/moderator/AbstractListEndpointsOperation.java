/*
 * Supplies the shared command syntax, help text and parsing for endpoint-listing commands, leaving
 * subclasses to name the endpoint kind, build the Definition and produce the results. The
 * constructor assembles the syntax by calling overridable hooks, so subclass overrides of
 * getEndpointName and the description methods run before any subclass field is initialized and
 * must not read such fields. A parsed command becomes a Definition carrying node name, event scope
 * and the ALL flag, and invoke forwards the node name to the inherited moderator dispatch. Static
 * helpers classify system consumers and split event filters into ids.
 */
package com.alvitra.runtime.mf.operation.moderator;

import com.alvitra.lib.utils.StringUtils;
import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.runtime.mf.operation.EventScopeModifier;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.dispatcher.ReservedNames;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.moderator.EventConsumerReference;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.EventIdParameter;

import java.util.List;

/**
 * Base class for operations that list endpoints.
 */
abstract class AbstractListEndpointsOperation extends AbstractNodeOperation
{
    AbstractListEndpointsOperation(final String name)
    {
        createDSLSyntax(name);

        setAction(name);
        addForModifier();
        syntax.addModifier(new AtNodeOrAtDomainModifier());
        syntax.addModifier(new EventScopeModifier(false, EventScope.INHERITED));
        // Per the help text, a listing without ALL covers non-system endpoints only; "*" is
        // registered as the alias of ALL.
        syntax.addModifier(new Modifier("ALL").setAlias("*").setRequired(false));

        setCompactSyntax();

        // For example, an endpoint name of "listener" gives "listeners" in the description and in
        // every help line built below.
        String endpointsName = getEndpointName() + "s";

        syntax.setDescription("Returns a list of " + endpointsName + ".");

        syntax.setSyntaxDescription(
                getMainDescription(name, endpointsName) +
                "\n" +
                "Optional parameters:\n" +
                "\n" +
                "   all                - Returns a list of all (system and non-system) " + endpointsName + ".\n" +
                "   at node <NodeName> - Returns a list of " + endpointsName + " in the specified node.\n" +
                "   at domain          - Returns a list of " + endpointsName + " in the sysplex.\n" +
                "   event scope        - Specifies the event scope (OBSERVABLE, GLOBAL, CLUSTER)." +
                getForDescription(endpointsName));

        syntax.setExamples(name + "\n" +
                name + " all\n" +
                name + " at node Sample2\n" +
                name + " at domain all\n" +
                name + " event scope global" +
                getForExamples(name) +
                getSpecificExamples());
    }





    abstract String getEndpointName();

    /**
     * Hook for the command keyword; the default upper-cases the command name, so "list listeners"
     * would become "LIST LISTENERS".
     */
    void setAction(final String name)
    {
        syntax.setAction(name.toUpperCase());
    }


    /**
     * Optional FOR clause taking one event id, with completions from EventIdCompletionAdviser;
     * being a hook, a subclass can override it to register a different clause or none.
     */
    void addForModifier()
    {
        syntax.addModifier(new Modifier("FOR", false)
            .setSyntaxHintSpace()
            .addParameter(new EventIdParameter("EventId")
                .setCompletionAdviser(new EventIdCompletionAdviser())));
    }

    /**
     * Empty hook; a subclass can add syntax adjustments here, after the common modifiers are
     * registered and before the help text is set.
     */
    void setCompactSyntax()
    {
    }


    String getForDescription(String endpointsName)
    {
        return "\n" +
               "   for <EventId>      - Returns a list of " + endpointsName + " for the specified event.\n" +
               "                        Parameter EventId should be put in [] characters.";
    }

    String getForExamples(String name)
    {
        return "\n" +
               name + " for [event.test]\n" +
               name + " for [event.test] all";
    }

    String getMainDescription(String name, String endpointsName)
    {
        return "Returns a list of non-system " + endpointsName + " in the current node.\n";
    }

    String getSpecificExamples()
    {
        return "";
    }


    @Override
    public SLStatement convertDslToSl(final DSLStatement statement) throws ParsingException
    {
        return createDefinition(statement);
    }


    @Override
    public SLResponse invoke(final SLStatement statement, final MFSession session, final long callTimeoutMillis) throws Exception
    {
        // The cast requires a Definition produced by this class's createDefinition; the node name
        // it carries selects the target handed to the inherited invoke overload.
        return invoke(((AbstractListEndpointsOperation.Definition) statement).nodeName, statement, session, callTimeoutMillis, true, false);
    }

    /**
     * A consumer counts as system when any one of three tests holds: its component is a system
     * component, its type is exactly "RuntimeContext", or its consumer name is reserved.
     */
    static boolean isSystemConsumer(String type, String componentName, final String consumerName)
    {
        return isSystemComponent(type, componentName) ||
               type.equals("RuntimeContext") ||
               ReservedNames.isReserved(consumerName);
    }

    List<ComponentReference> getComponents(final EventScope eventScope) throws FabricException
    {
        return callable.getModerator().getFabricNode().getComponents(eventScope);
    }


    /**
     * Splits the consumer's event filter at each '&' to obtain its separate event ids.
     */
    static List<String> getEventIds(final EventConsumerReference consumer)
    {
        return StringUtils.split(consumer.getEventFilter(), '&');
    }




    abstract AbstractListEndpointsOperation.Definition createDefinition(DSLStatement statement) throws ParsingException;




    public static class Definition extends AbstractNodeOperation.Definition
    {
        protected EventScope eventScope;
        protected boolean isAll;


        Definition(final String name, final String nodeName, final EventScope eventScope, final boolean isAll)
        {
            super(name, nodeName);
            this.eventScope = eventScope;
            this.isAll = isAll;
        }

        /**
         * Reads everything from the parsed statement: node name from the AT NODE / AT DOMAIN
         * modifier, event scope from the event scope modifier as declared in the given syntax, and
         * isAll from whether the ALL modifier is present.
         */
        Definition(String name, final DSLStatementSyntax syntax, final DSLStatement statement)
                throws ParsingException
        {
            super(name, AtNodeOrAtDomainModifier.getValue(statement));
            this.eventScope = EventScopeModifier.getValue(syntax, statement);
            this.isAll = statement.existsModifier("ALL");
        }


        public EventScope getEventScope()
        {
            return eventScope;
        }

        public boolean isAll()
        {
            return isAll;
        }
    }
}
