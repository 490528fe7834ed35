/*
 * Defines the DSL grammar shared by the create and alter event trigger commands and turns a parsed
 * statement into an EventTriggerDefinition. The constructor prepares the syntax object and fills
 * it through fillEventTriggerSyntax. convertDslToSl reads the statement with
 * parseEventTriggerSlangDefinition and hands the definition to the subclass's
 * createEventTriggerOperation. mergeParametersForAlter copies the event scope and enable state
 * from an existing definition when an alter statement leaves them out. Nested advisers and a
 * script completer supply interactive completions, and the completer re-parses the partial
 * statement to learn which event type the script acts on.
 */
package com.alvitra.sef.service.mf.impl;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceStoreManager;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.TriggerFunctionContextImpl;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.evtrigger.EventTriggerDefinition;
import com.alvitra.sef.evtrigger.function.TriggerFunctionParser;
import com.alvitra.sef.evtrigger.function.TriggerFunctionParserContextImpl;
import com.alvitra.sef.service.ServiceContext;
import com.alvitra.service.osf.config.ServiceConfigurationException;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.completion.CompletionAdviser;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.ScriptCompleter;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.AbstractParameter;
import com.alvitra.slex.lang.parameter.EnumParameter;
import com.alvitra.slex.lang.parameter.EventIdParameter;
import com.alvitra.slex.lang.parameter.ExpressionParameter;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.SyntaxParameter;
import com.alvitra.tools.lexer.CommonTokenType;
import com.alvitra.tools.lexer.Lexer;
import com.alvitra.tools.lexer.LexerException;
import com.alvitra.tools.lexer.LexerFactory;
import com.alvitra.tools.lexer.Token;

import java.util.ArrayList;
import java.util.List;

/**
 * Operations to create event triggers.
 */
public abstract class AbstractAlterCreateEventTriggerOperationImpl extends AbstractServiceOperation {

    /**
     * Offers the service's event handler names, unchanged, as candidates for the BEFORE EVENT
     * HANDLER parameter, with matching that is case sensitive.
     */
    public static class EventHandlerCompletionAdviser implements CompletionAdviser<ServiceContext>{

        @Override
        public List<String> getCompletions(String script, String
            processedScript, ServiceContext callable, MFSession session) {
            return callable.listEventHandlers();
        }

        @Override
        public boolean isCaseSensitive() {
            return true;
        }
    }

    /**
     * Wraps each actionable event id in brackets to match the event id form the grammar expects,
     * e.g. event.response.employees becomes [event.response.employees], as in the samples' "after
     * event [event.response.employees]".
     */
    public static class ActionableEventsCompletionAdviser implements CompletionAdviser<ServiceContext>{

        @Override
        public List<String> getCompletions(String script, String
            processedScript, ServiceContext callable, MFSession session) {
            List<String> result = new ArrayList<String>();
            for (String eventId: callable.listActionableEvents()) {
                result.add("["+eventId+"]");
            }
            return result;
        }

        @Override
        public boolean isCaseSensitive() {
            return true;
        }
    }


    public AbstractAlterCreateEventTriggerOperationImpl(String name,
        String description) {
        // createDSLSyntax runs before the fill, which then writes action, modifiers and
        // description into this.syntax.
        createDSLSyntax(name);
        fillEventTriggerSyntax(name, description, this.syntax);
    }

    /**
     * Subclasses turn the parsed definition into the concrete SL statement for their command.
     */
    protected abstract SLStatement createEventTriggerOperation(
        EventTriggerDefinition eventTriggerDefinition);

    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement)
        throws ParsingException {

        // Parsing errors surface here as ParsingException before any subclass code runs.
        EventTriggerDefinition eventTriggerDefinition =
            parseEventTriggerSlangDefinition(dslStatement);

        return createEventTriggerOperation(eventTriggerDefinition);
    }

    /**
     * Fills event trigger syntax
     * @param name command name
     * @param description command description
     * @param syntax DSL syntax object
     */
    public static void fillEventTriggerSyntax(String name, String description, DSLStatementSyntax syntax) {
        // The command name becomes the action keyword in upper case, e.g. "create event trigger"
        // becomes "CREATE EVENT TRIGGER".
        syntax.setAction(name.toUpperCase());
        syntax.addActionParameter(new IdentifierParameter("TriggerName"));

        // The optional scope accepts the constant names of EventScope; the parser upper-cases what
        // the user typed before matching it.
        syntax.addModifier(new Modifier("EVENT SCOPE")
            .addParameter(new EnumParameter("EventScope", EventScope.class))
            .setRequired(false));

        // The trigger attaches either before a named event handler or after an actionable event
        // id; the parser reads whichever of HandlerName or ActionableEventId is present.
        syntax.addModifier(new ChoiceModifier()
            .addModifier(new Modifier("BEFORE EVENT HANDLER")
                .addParameter(new IdentifierParameter("HandlerName")
                    .setCompletionAdviser(new EventHandlerCompletionAdviser())))
            .addModifier(new Modifier("AFTER EVENT")
                .addParameter(new EventIdParameter("ActionableEventId")
                    .setCompletionAdviser(new ActionableEventsCompletionAdviser()))));

        // This is an optional alias for the source event. AS and => are interchangeable, told
        // apart internally as _AS_1 and _AS_2, and the identifier is stored under the name
        // SourceEventName.
        syntax.addModifier(new CompoundModifier("SOURCE_EVENT_AS")
            .addModifier(new Modifier("SOURCE EVENT"))
            .addModifier(new ChoiceModifier("_AS")
                .addPossibleValue("AS", "_AS_1")
                .addPossibleValue("=>", "_AS_2"))
            .addParameter(new IdentifierParameter("Identifier").setName("SourceEventName"))
            .setRequired(false));

        // The choice is named "__AS" with values __AS_1 and __AS_2 so it stays distinct from the
        // source alias choice; the identifier is stored as ActionableEventName.
        syntax.addModifier(new CompoundModifier("ACTIONABLE_EVENT_AS")
            .addModifier(new Modifier("ACTIONABLE EVENT"))
            .addModifier(new ChoiceModifier("__AS")
                .addPossibleValue("AS", "__AS_1")
                .addPossibleValue("=>", "__AS_2"))
            .addParameter(new IdentifierParameter("Identifier").setName("ActionableEventName"))
            .setRequired(false));

        // The optional WHEN clause takes a parenthesised selector or boolean expression, kept as
        // SelectorStatement, with quotes honoured.
        syntax.addModifier(new Modifier("WHEN")
            .addParameter(new ExpressionParameter(
                "RPL Selector or Boolean Expression", '(', ')')
                .setName("SelectorStatement")
                .setIgnoreQuotes(false))
            .setRequired(false));

        // The cast restores the CompoundModifier type after the chained setters so addModifier and
        // addParameter can be called. The braced script body is stored as TriggerScript, one-line
        // comments are skipped, and the body is always handed to ServiceEventTriggerCompleter for
        // completion.
        syntax.addModifier(((CompoundModifier) new CompoundModifier("AS_TRIGGER_SCRIPT_COMPOUND")
            .setCompactSyntax("as\n   {\n     <RPL Script>\n   }")
            .setSyntaxHint(new SyntaxHint("", true)))
            .addModifier(new Modifier("AS").setName("AS_TRIGGER_SCRIPT"))
            .addParameter(new ExpressionParameter("RPL Script",'{','}')
                .setCompleter(new ServiceEventTriggerCompleter())
                .setAlwaysComplete(true)
                .setName("TriggerScript")
                .setIgnoreQuotes(false)
                .setSkipOneLineComments(true)));

        // ENABLED and ENABLE both switch auto-enable on; DISABLED and DISABLE only make the choice
        // present.
        syntax.addModifier(new ChoiceModifier("ENABLED_DISABLED")
            .addPossibleValues("ENABLED", "DISABLED", "ENABLE", "DISABLE")
            .setRequired(false)
            .setCompactSyntax("[ enable ]")
            .setSyntaxHint(new SyntaxHint("", true)));

        syntax.setDescription(description);
    }

    /**
     * Returns event trigger sample, which is used by event trigger command manual page.
     * @return sample
     */
    public static String getEventTriggerSamples() {
        // The samples switch the statement delimiter to ## so the semicolons inside each script
        // body stay part of one statement, and reset the delimiter at the end.
        return "set delimiter ##\n" +
                "\n" +
                "/**\n" +
                " * Logger trigger\n" +
                " */\n" +
                " create event trigger LoggerTrigger\n" +
                " event scope inherited\n" +
                " after event [event.response.employees]\n" +
                " as\n" +
                " {\n" +
                "  event e = this.getCurrentEvent();\n" +
                "  string text = \'sample header message\';\n" +
                "  log.error(text, e, 'xml');\n" +
                "  log.debug(text, e, 'xml');\n" +
                "  log.info(text, e, 'xml');\n" +
                "  log.error(text, e, 'json');\n" +
                "  log.debug(text, e, 'json');\n" +
                "  log.info(text, e, 'json');\n" +
                "  log.error(text, e.data, 'xml');\n" +
                "  log.debug(text, e.data, 'json');\n" +
                "  log.info(text, e.data, 'xml');\n" +
                "}\n" +
                "##\n" +
                "\n" +
                "// Event publisher trigger\n" +
                "/**\n" +
                " * Re-raises incoming event on the same event id.\n" +
                " */\n" +
                " create event trigger EventPublisherTrigger\n" +
                " event scope inherited\n" +
                " after event [event.response.employees]\n" +
                " as\n" +
                " {\n" +
                "  raise event this.getCurrentEvent();\n" +
                " }\n" +
                "##\n" +
                "\n" +
                "/**\n" +
                " * Re-raises incoming event on the new event id.\n" +
                " */\n" +
                " create event trigger EventPublisherTriggerOn\n" +
                " event scope inherited\n" +
                " after event [event.response.employees]\n" +
                " as\n" +
                " {\n" +
                "  raise event this.getCurrentEvent() on [event.new.response.employees];\n" +
                " }\n" +
                "##\n" +
                "\n" +
                "/**\n" +
                " * Raises employee events based on incoming event employees\n" +
                " */\n" +
                " create event trigger EventPublisherTriggerMulti\n" +
                " event scope inherited\n" +
                " after event [event.response.employees]\n" +
                " as\n" +
                " {\n" +
                "  event e = this.getCurrentEvent();\n" +
                "  for (Employee employee : (list)e.data.employees) {\n" +
                "   event event1 = new [event.response.employee];\n" +
                "   events.copyEIM(e, event1);\n" +
                "   event1.data = employee;\n" +
                "   raise event event1;\n" +
                "  }\n" +
                " }\n" +
                "##\n" +
                "\n" +
                "set delimiter\n";
    }

    /**
     * Parses event trigger syntax and returns instance of {@link EventTriggerDefinition}
     *
     * @param dslStatement syntax object
     * @return event trigger definition
     * @throws ParsingException
     */
    public static EventTriggerDefinition parseEventTriggerSlangDefinition(
        DSLStatement dslStatement) throws ParsingException {
        // Any failure, including an unknown scope name rejected by EventScope.valueOf, is rethrown
        // as a ParsingException that carries only the original message.
        try {
            EventTriggerDefinition result = new EventTriggerDefinition();
            result.setName(dslStatement.getParameter("TriggerName").getValue());
            if (dslStatement.getParameter("HandlerName").isPresent())
                result.setEventHandlerName(
                    dslStatement.getParameter("HandlerName").getValue());

            if (dslStatement.getParameter("ActionableEventId").isPresent())
                result.setActionableEventId(
                    dslStatement.getParameter("ActionableEventId").getValue());

            // The value is upper-cased before valueOf, so lower-case input such as "inherited"
            // from the samples matches an upper-case constant name.
            if (dslStatement.getParameter("EventScope").isPresent())
                result.setEventScope(EventScope.valueOf(
                    dslStatement.getParameter("EventScope").getValue().toUpperCase()));

            if (dslStatement.getParameter("SourceEventName").isPresent())
                result.setSourceEventAlias(
                    dslStatement.getParameter("SourceEventName").getValue());

            if (dslStatement.getParameter("ActionableEventName").isPresent())
                result.setActionableEventAlias(
                    dslStatement.getParameter("ActionableEventName").getValue());

            if (dslStatement.getParameter("SelectorStatement").isPresent())
                result.setEventSelector(
                    dslStatement.getParameter("SelectorStatement").getValue());

            // The script is stored with its enclosing braces.
            result.setTriggerScript(
                "{" + dslStatement.getParameter("TriggerScript").getValue() + "}");


            // Auto-enable is true only when the choice is present and its value is ENABLED or
            // ENABLE; an absent choice, DISABLED or DISABLE all give false.
            result.setAutoEnable(dslStatement.existsModifier("ENABLED_DISABLED") &&
                (dslStatement.existsModifier("ENABLED") ||
                dslStatement.existsModifier("ENABLE")));

            // The statement text is kept as written; mergeParametersForAlter may later insert an
            // event scope clause into it.
            result.setFullSyntax(dslStatement.getOriginalStatement());
            return result;
        } catch (Exception ex) {
            throw new ParsingException(ex.getMessage());
        }
    }

    /**
     * Helper method for alter event trigger operation.
     *
     * Merges parameters, which are defined for the new definition and do not provided
     * in syntax, with old one.
     *
     * @param dslStatement  specific DSL object
     * @param oldEventTriggerDefinition    old slangDefinition
     * @param newEventTriggerDefinition    new slangDefinition
     * @throws ParsingException
     */
    public static void mergeParametersForAlter(DSLStatement dslStatement,
        EventTriggerDefinition oldEventTriggerDefinition,
        EventTriggerDefinition newEventTriggerDefinition)  throws ParsingException {

        // Without an old definition the new one stays exactly as parsed.
        if (oldEventTriggerDefinition == null)
            return;

        // When no scope was given, the old scope is inserted into the stored statement text as
        // well as into the definition, so the saved text matches the effective scope.
        if (!dslStatement.getParameter("EventScope").isPresent()) {
            try {
                Lexer<LexerFactory.DummyTokenType> lexer = LexerFactory
                    .createLexer(newEventTriggerDefinition.getFullSyntax());
                lexer.setSkipComments(true);

                // The tokens for create, event, trigger and the trigger name are read in order,
                // leaving the lexer positioned right after the name, where the clause is spliced
                // in.
                Token<LexerFactory.DummyTokenType> createToken = lexer.readToken("create");
                lexer.readToken("event");
                lexer.readToken("trigger");
                lexer.readToken(CommonTokenType.LITERAL);

                // For example, an old scope of INHERITED gives " EVENT SCOPE INHERITED".
                String eventScope = " EVENT SCOPE "
                    + oldEventTriggerDefinition.getEventScope();
                // The case of the second character of the create keyword decides the case of the
                // clause: "create" has a lower-case 'r', so the clause becomes " event scope
                // inherited", while "CREATE" keeps it upper case.
                if (!Character.isUpperCase((createToken.getValue()).charAt(1))) {
                    eventScope = eventScope.toLowerCase();
                }
                // For example, "create event trigger T after event [x] as {...}" becomes "create
                // event trigger T event scope inherited after event [x] as {...}".
                newEventTriggerDefinition.setFullSyntax(lexer.substring(0, lexer.getCurrentPosition()) + eventScope
                        + lexer.substring(lexer.getCurrentPosition(), lexer.getLength()));
            } catch (LexerException e) {
                Trace.logError(AbstractAlterCreateEventTriggerOperationImpl.class,
                    "Failed to parse new trigger full syntax '{}'. Cause: {}",
                    newEventTriggerDefinition.getFullSyntax(), e.getMessage());
                // The failure is logged together with the text that could not be parsed; the
                // exception then ends the merge before the scope or enable state is copied.
                throw new ParsingException(e.getMessage());
            }
            newEventTriggerDefinition.setEventScope(oldEventTriggerDefinition.getEventScope());
        }

        // The old enable state is kept only when the alter statement names none of ENABLED,
        // DISABLED, ENABLE or DISABLE.
        if (!dslStatement.existsModifier("ENABLED_DISABLED")) {
            newEventTriggerDefinition.setAutoEnable(oldEventTriggerDefinition.isAutoEnable());
        }

    }

    /**
     * Scripts completer for create event trigger syntax contains script.
     * The aim of completer is to insert into completion editor
     * all possible event IM member names, class member names,
     * function names, etc.
     */
    public static class ServiceEventTriggerCompleter implements ScriptCompleter<ServiceContext> {


        /**
         * One static operation instance is shared by every completion and is used only for its
         * parseDsl method.
         */
        private static CreateEventTriggerOperationImpl operation =
            new CreateEventTriggerOperationImpl();

        @Override
        public DSLCompletion complete(String script, String processedScript,
           ServiceContext callable, MFSession session){
            // Alter statements are rewritten to create form so they parse with the create grammar.
            processedScript = AlterEventTriggerOperationImpl.replaceAlterWithCreate(processedScript);
            // An empty script body and "enabled" are appended so the partial statement, which ends
            // where the script starts, parses as a complete create statement.
            processedScript = processedScript +" {} enabled";
            try {
                DSLStatement dslStatement = operation.parseDsl(processedScript);
                EventTriggerDefinition trigger = parseEventTriggerSlangDefinition(dslStatement);
                // The script being edited replaces the empty placeholder body that came from the
                // appended "{}".
                trigger.setTriggerScript(script);

                TriggerFunctionContextImpl functionContext =
                    new TriggerFunctionContextImpl(DataspaceStoreManager.getRuntimeContext());
                // The same object serves both as the function context and, through this reference,
                // as the parser context.
                TriggerFunctionParserContextImpl parserContext = functionContext;

                String eventId = null;

                // The event id of a named handler's request takes precedence; the AFTER EVENT id
                // is used only when no handler is named.
                if (trigger.getEventHandlerName() != null) {
                    try {
                        eventId = callable.getEventHandler(trigger.getEventHandlerName()).getRequestEventId();
                    } catch (ServiceConfigurationException e) {
                        // The configuration error is replaced by a message naming the handler,
                        // which ends up in the returned DSLCompletion.
                        throw new Exception("Event handler '"+trigger.getEventHandlerName()+"' doesn't.");
                    }
                } else if (trigger.getActionableEventId() != null) {
                    eventId = trigger.getActionableEventId();
                }

                // With neither a handler nor an actionable event id there is no event type to
                // complete against, so completion ends with an error result.
                if (eventId == null) {
                    throw new Exception("No actionable event defined for trigger " + trigger.getName());
                }

                parserContext.setActionableEventType(eventId);
                // Aliases are registered only when non-empty; the source alias is bound to the
                // same event id as the actionable event.
                if (trigger.getSourceEventAlias() != null && trigger.getSourceEventAlias().length() > 0)
                    parserContext.setSourceEventAlias(trigger.getSourceEventAlias(), eventId);
                if (trigger.getActionableEventAlias() != null && trigger.getActionableEventAlias().length() > 0)
                    parserContext.setActionableEventAlias(trigger.getActionableEventAlias());

                // The service component and the parsed definition are attached before the parser
                // is built from this context.
                functionContext.setComponent(callable);
                functionContext.setEventTriggerDefinition(trigger);


                TriggerFunctionParser triggerParser = new TriggerFunctionParser(parserContext);
                // The trigger parser produces the completions for the script text alone, with the
                // actionable event type and aliases set above.
                return triggerParser.complete(script);

            } catch (Exception ex) {
                // Every failure comes back as a DSLCompletion that wraps the exception, so the
                // caller receives an error result instead of a thrown exception.
                return new DSLCompletion(ex);
            }
        }
    }
}
